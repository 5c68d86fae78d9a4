/*
 * Enum of named screen identifiers; the constants carry no data or behaviour.
 */
package ru.cynetra.chatvdvoem;

enum CurrentFragment {
    SETTINGS,
    CONTACT_LIST,
    SAVED_CHAT_LIST,
    MAIN_FRAGMENT,
    CONTACT_CHAT,
    REG_FRAGMENT,
    ADD_CONTACT_FRAGMENT,
    STICKERS_LIST,
    FULLSCREEN_PHOTO,
    TOPICS,
    VIP_USERS, CONTACT_SETTINGS
}
