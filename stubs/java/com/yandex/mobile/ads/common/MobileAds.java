package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for com.yandex.mobile.ads.common.MobileAds (Yandex Mobile Ads SDK, not served): there
 * is nothing to set up, so initialize reports completion on the main thread.
 */
public class MobileAds {

    public interface InitializationListener {
        void onInitializationCompleted();
    }

    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }
}
