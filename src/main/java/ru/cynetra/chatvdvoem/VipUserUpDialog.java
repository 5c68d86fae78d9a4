package ru.cynetra.chatvdvoem;

/**
 * Raises the user's own VIP entry to the top of the VIP list for a day, a week or a month at the
 * VIP prices, checking the coin balance first.
 */
public class VipUserUpDialog extends VipExtendDialog {
    @Override
    int title() {
        return R.string.vip_up_title;
    }

    @Override
    int noCoinsMessage() {
        return R.string.no_coins_vip_to_top;
    }

    /**
     * The period is sent as its toString() text, so that text is what the server receives.
     */
    @Override
    void send(ChatService service, Period period) {
        // One raise at a time: the entry goes up for the chosen period.
        service.vipToTop(period.toString(), 1);
    }
}
