/*
 * Receives the tag of the preview cell the user tapped.
 */
package ru.cynetra.chatvdvoem;

interface ImagePreviewListener {
    void onImageSelected(String pathName);
}
