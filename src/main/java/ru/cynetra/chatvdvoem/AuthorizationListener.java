package ru.cynetra.chatvdvoem;

/**
 * Callback reporting whether the user accepted or declined.
 */
interface AuthorizationListener {
    void onUserDecided(boolean accept);
}
