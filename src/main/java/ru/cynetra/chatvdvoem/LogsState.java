package ru.cynetra.chatvdvoem;

/**
 * Five states: not started, running, done, error or canceled.
 */
enum LogsState {
    NOT_STARTED,
    RUNNING,
    DONE,
    ERROR,
    CANCELED
}
