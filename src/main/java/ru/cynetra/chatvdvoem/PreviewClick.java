package ru.cynetra.chatvdvoem;

interface PreviewClick {
    /**
     * Receives the grid position of the clicked pack's first sticker.
     */
    void onItemClick(int stickerPosition);
}
