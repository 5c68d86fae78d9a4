package ru.cynetra.chatvdvoem;

import ru.cynetra.chatvdvoem.core.Contact;

/**
 * Set on VipUsersAdapter. Calls come only while a listener is set.
 */
public interface VipUserClickListener {
    /**
     * Called with the VIP user whose row was tapped.
     */
    void onVipUserClick(Contact contact);

    /**
     * Called with the VIP user whose row was long-pressed.
     */
    void onVipUserLongClick(Contact contact);
}
