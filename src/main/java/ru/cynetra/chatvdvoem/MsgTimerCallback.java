/*
 * Receives the topic whose messages or photos MsgTimer's timers say to delete.
 */
package ru.cynetra.chatvdvoem;

interface MsgTimerCallback {
    void deleteMessages(String topic);
    void deletePhotos(String topic);
}
