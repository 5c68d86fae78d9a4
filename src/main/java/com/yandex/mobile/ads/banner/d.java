/*
 * Passes ad-loading callbacks on to a public BannerAdEventListener, delivering each event on the
 * main thread. Load requests enter through a(t1), which wraps the request as a banner request for
 * the s2 controller. Results come back through the x1 callbacks, and some of them notify the
 * controller before the listener call is queued. Every listener call runs inside a Runnable posted
 * to a main-looper Handler and reads the listener under lock, so a listener cleared to null before
 * the Runnable runs receives nothing.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yandex.mobile.ads.base.o;
import com.yandex.mobile.ads.common.AdImpressionData;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.impl.hy0;
import com.yandex.mobile.ads.impl.m3;
import com.yandex.mobile.ads.impl.q2;
import com.yandex.mobile.ads.impl.s2;
import com.yandex.mobile.ads.impl.t1;
import com.yandex.mobile.ads.impl.x1;
import com.yandex.mobile.ads.impl.z1;

public class d implements x1 {

    @NonNull
    private final s2 adController;
    @NonNull
    private final Object lock = new Object();
    @NonNull
    private final Handler handler;

    @Nullable
    private BannerAdEventListener bannerAdEventListener;

    public d(@NonNull Context context, @NonNull q2 adConfiguration) {
        // Because the Handler is bound to the main looper, listener callbacks arrive on the UI
        // thread whichever thread delivers the event.
        handler = new Handler(Looper.getMainLooper());
        adController = new s2(context, adConfiguration);
    }

    @Override
    public void c() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (bannerAdEventListener != null) {
                        bannerAdEventListener.onReturnedToApplication();
                    }
                }
            }
        });
    }

    public void a(@NonNull t1 adRequest) {
        final m3 adRequestData = new m3(o.BANNER, adRequest);
        adController.b(adRequestData);
    }

    @Override
    public void b() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (bannerAdEventListener != null) {
                        // A click is reported as two listener calls, onAdClicked then
                        // onLeftApplication, inside one Runnable, so no other posted event can run
                        // between them.
                        bannerAdEventListener.onAdClicked();
                        bannerAdEventListener.onLeftApplication();
                    }
                }
            }
        });
    }

    @Override
    public void a(@NonNull final hy0.a_2 requestListener) {
        adController.a(requestListener);
    }

    @Override
    public void a(@NonNull z1 adError) {
        // The controller learns of the failure synchronously, before the listener notification is
        // queued.
        adController.a(adError.b());

        // The error is built outside the Runnable, so the posted code captures a ready
        // AdRequestError made from the error's two parts.
        final AdRequestError adRequestError = new AdRequestError(adError.a(), adError.b());

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (bannerAdEventListener != null) {
                        bannerAdEventListener.onAdFailedToLoad(adRequestError);
                    }
                }
            }
        });
    }

    @Override
    public void a(@NonNull final AdImpressionData impressionData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (bannerAdEventListener != null) {
                        bannerAdEventListener.onImpression(impressionData);
                    }
                }
            }
        });
    }

    @Override
    public void a() {
        // The controller is notified first, on the calling thread, and onAdLoaded follows only
        // when the main thread runs the posted Runnable.
        adController.a();

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (bannerAdEventListener != null) {
                        bannerAdEventListener.onAdLoaded();
                    }
                }
            }
        });
    }

    /**
     * Passing null detaches the listener, and events already posted but not yet run then find null
     * and are dropped.
     */
    void a(@Nullable BannerAdEventListener bannerAdEventListener) {
        this.bannerAdEventListener = bannerAdEventListener;
    }
}
