/*
 * Callbacks for ban-state changes, a VIP check and clicks on VIP offers.
 */
package ru.cynetra.chatvdvoem;

interface BanListener {
    boolean hasVip();
    void onBanStateChanged(boolean isBanned);

    void onVipPromoClicked();

    void onExtendVipClicked();
}
