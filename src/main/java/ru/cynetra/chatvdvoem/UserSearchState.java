/*
 * The steps of a user search, each shown by UserSearchFragment as panels.
 */
package ru.cynetra.chatvdvoem;

public enum UserSearchState {
    NOT_STARTED,
    SEARCHING,
    SEARCHING_NEXT,
    DONE,
    NOT_FOUND,
    ERROR
}
