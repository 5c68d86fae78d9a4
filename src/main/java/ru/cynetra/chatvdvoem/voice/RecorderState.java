/*
 * Names the states of a voice recording, including sending and error.
 */
package ru.cynetra.chatvdvoem.voice;

public enum RecorderState {
    NOT_STARTED,
    RECORDING,
    RECORDED,
    SENDING,
    ERROR
}
