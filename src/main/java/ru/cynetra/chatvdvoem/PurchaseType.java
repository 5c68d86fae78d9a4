/*
 * Kinds of coin purchases, each paired with the string resource id of the label shown for it in
 * the purchases list.
 */
package ru.cynetra.chatvdvoem;

enum PurchaseType {
    set_vip(R.string.p_set_vip),
    vip_updated_to_top(R.string.p_vip_to_top),
    topic_design_add(R.string.p_topic_design),
    topic_to_top(R.string.p_topi_to_top),
    stickers(R.string.p_sticker),
    set_vip_week(R.string.p_vip_week),
    set_vip_month(R.string.p_vip_month),
    clear_ban_user(R.string.p_clear_ban),
    send_credits(R.string.p_send_credits),
    ;

    /**
     * Read by the purchases adapter, which passes it to getString to fill the row's type column.
     */
    public final int descr;

    PurchaseType(int descr) {
        this.descr = descr;
    }
}
