/*
 * Enumerates the three kinds of change to a contact list.
 */
package ru.cynetra.chatvdvoem.core;

public enum ContactListAction {
    REMOVED, MODIFIED, ADDED
}
