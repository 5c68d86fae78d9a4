/*
 * States a chat screen passes through, from first start to reconnecting.
 */
package ru.cynetra.chatvdvoem;

public enum ChatActivityState {
    FIRST_START, WAITING_FOR_STRANGER, CHAT_IN_PROGRESS, STOPPING, CHAT_FINISHED, RECONNECTING
}
