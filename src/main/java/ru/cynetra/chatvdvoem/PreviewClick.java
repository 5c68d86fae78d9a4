package ru.cynetra.chatvdvoem;

interface PreviewClick {
    /**
     * Receives the id of the clicked item.
     */
    void onItemClick(int itemId);
}
