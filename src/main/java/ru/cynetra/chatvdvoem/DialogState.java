/*
 * Lists eight named states, covering errors, kinds of disconnect, rating the app and bans.
 */
package ru.cynetra.chatvdvoem;

enum DialogState {
    ERROR, DISONNECT,
    DISONNECT_GRACEFUL,
    ERROR_CONENCTION,
    RATE_APP, USER_BANNED, RANDOM_CHAT_BANNED,
    DISONNECT_BY_USER
}
