package ru.cynetra.chatvdvoem;

import android.graphics.Bitmap;

interface PhotoClickListener {
    /**
     * timeSecs is in seconds.
     */
    void onPhotoClick(Bitmap bitmap, long timeSecs, int targetDimension);
}
