package ru.cynetra.chatvdvoem;

/**
 * Callbacks for the ban screen: VIP state and the VIP purchase or extend actions.
 */
interface BanListener {
    boolean hasVip();
    void onBanStateChanged(boolean s);

    void onVipPromoClicked();

    void onExtendVipClicked();
}
