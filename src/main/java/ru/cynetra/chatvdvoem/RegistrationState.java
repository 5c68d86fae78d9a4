/*
 * Declares a package-private enum with no constants.
 */
package ru.cynetra.chatvdvoem;

enum RegistrationState {
}
