package ru.cynetra.chatvdvoem;

import android.graphics.Bitmap;

interface PhotoClickListener {
    /**
     * timerStart is when the photo's countdown started, in epoch ms, or -1 for none; lifetimeMs is
     * how long it may be shown from then, in ms.
     */
    void onPhotoClick(Bitmap bitmap, long timerStart, int lifetimeMs);
}
