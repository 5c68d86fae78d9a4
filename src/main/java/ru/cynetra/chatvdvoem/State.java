package ru.cynetra.chatvdvoem;

/**
 * Plain enum with five constants and no fields or behaviour.
 */
enum State {
	NOT_STARTED, RATE, SENDING, ERROR, DONE
}
