/*
 * Shows one bitmap full screen with an optional seconds countdown and swipe-down-to-close. The
 * bitmap, start time and lifetime are static and must be set through setBitmap before the fragment
 * is shown. When a countdown is set, a runnable on the app handler updates the counter every
 * second and closes the preview once the lifetime has passed. onResume and onStop switch the
 * action bar, full-screen mode and ChatService registration on and off. The countdown also stops
 * while the fragment is hidden.
 */
package ru.cynetra.chatvdvoem;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class FullScreenPhotoPreview extends Fragment {
    private static Logger log = Logger.getInstanse();
    /**
     * Static, so the data set by setBitmap is shared by every instance and is read again on each
     * onResume.
     */
    private static Bitmap bmp;
    // liveTime in ms
    private static int liveTime;
    /**
     * Start of the countdown in System.currentTimeMillis() time; -1 turns the countdown off.
     */
    private static long timer;

    private Handler handler = ChatApp.getContext().handler;
    private Runnable imgTimer;
    private ImageView photo;
    private TextView counter;
    private FragmentManager fm;

    public FullScreenPhotoPreview() {
        // Each run reschedules itself one second later, until the elapsed time exceeds liveTime.
        this.imgTimer = new Runnable() {
            @Override
            public void run() {
                long ts = System.currentTimeMillis();
                long diff = ts - timer;
                // The comparison is strict: with liveTime 10,000 and 10,500 ms elapsed the preview
                // closes, while exactly 10,000 keeps it open.
                if (diff > liveTime) {
                    close();
                    return;
                }

                handler.postDelayed(this, 1000);
                log.v("Scheduled new update for fullscreen photo");
                if (FullScreenPhotoPreview.this.counter != null) {
                    FullScreenPhotoPreview.this.counter.setText(FullScreenPhotoPreview.this.convertDiff(diff));
                }
            }
        };
    }

    private String convertDiff(long diff) {
        // Whole seconds are dropped: liveTime 10,000 ms with 3,400 ms elapsed gives 10 − 3 = 7.
        int seconsLeft = liveTime / 1000 - (int)(diff / 1000);
        return Integer.toString(seconsLeft);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ChatActivity ctx = ((ChatActivity)getActivity());
        this.fm = getFragmentManager();
        ctx.setCurrentFragment(CurrentFragment.FULLSCREEN_PHOTO);

        ActionBar bar = ctx.getSupportActionBar();
        bar.setTitle(R.string.stickers);
        bar.setSubtitle(null);

        View v = inflater.inflate(R.layout.photo_fullscreen, null);
        this.photo = v.findViewById(R.id.fullScreenImage);
        this.counter = v.findViewById(R.id.timeCounter);

        // timer == -1 means no countdown is shown
        if(timer != -1) {
            long diff = System.currentTimeMillis() - timer;
            // onResume removes this callback and posts it again, so only one copy of the timer
            // runs.
            handler.post(imgTimer);
            counter.setText(convertDiff(diff));
        } else {
            counter.setVisibility(View.GONE);
        }

        photo.setOnTouchListener(new TouchHandler(photo, v));
        return v;
    }

    /**
     * Stops the countdown before leaving, so no update runs after the fragment is popped, and
     * drops the shared bitmap.
     */
    private void close() {
        handler.removeCallbacks(imgTimer);
        fm.popBackStack();
        this.bmp = null;
    }

    /**
     * All three values are static and are read when the next preview is created and resumed.
     */
    public static void setBitmap(Bitmap bitmap, long timer, int liveTime) {
        FullScreenPhotoPreview.liveTime = liveTime;
        FullScreenPhotoPreview.bmp = bitmap;
        FullScreenPhotoPreview.timer = timer;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters from ChatService while hidden; onResume registers again.
        ChatService.registerFragment((FullScreenPhotoPreview)null);

        FragmentActivity act = this.getActivity();
        ActionBar bar = ((ChatActivity)act).getSupportActionBar();
        bar.show();

        ((ChatActivity) act).setFullscreenMode(false);
        // Stops the countdown when hidden; onResume starts it again.
        handler.removeCallbacks(imgTimer);
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatService.registerFragment(this);

        FragmentActivity act = this.getActivity();
        ActionBar bar = ((ChatActivity)act).getSupportActionBar();
        bar.hide();

        ((ChatActivity)act).setFullscreenMode(true);
        // The bitmap is set again on each resume from the static field.
        photo.setImageBitmap(FullScreenPhotoPreview.bmp);
        // The countdown goes on, once, and closes a photo whose time ran out while hidden.
        if (timer != -1) {
            handler.removeCallbacks(imgTimer);
            handler.post(imgTimer);
        }
    }

    private void onSwipeDown() {
        this.close();
    }

    /**
     * Lets the user drag the photo up and down but not above the top edge. On release, a drag
     * shorter than a sixth of the parent's height springs back; a longer one slides the photo to
     * the bottom and closes the preview.
     */
    class TouchHandler implements View.OnTouchListener {
        private ImageView view;
        private View parentView;
        private Logger log = Logger.getInstanse();
        private Float initialPos = null;
        private float dY;

        public TouchHandler(ImageView view, View parentView) {
            this.view = view;
            this.parentView = parentView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float rawY = 0;
            switch (event.getAction()) {
                // The first touch ever records the resting Y, so later drags measure from the
                // original place. dY keeps the gap between the photo's top and the finger, so the
                // photo moves without jumping.
                case MotionEvent.ACTION_DOWN:
                    if(this.initialPos == null) {
                        this.initialPos = this.view.getY();
                    }

                    // getRawY() is the screen coordinate for Y axis.
                    dY = this.view.getY() - event.getRawY();

                    break;

                case MotionEvent.ACTION_MOVE:
                    rawY = event.getRawY();
                    // The new top follows the finger plus the stored gap; a negative value is
                    // ignored.
                    float newY = rawY + dY;
                    if (newY < 0) {
                        // can't drag above the top edge
                        break;
                    }
                    this.view.setY(rawY + dY);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if(this.initialPos == null) {
                        this.log.d("initialPos is null");
                        break;
                    }

                    rawY = event.getRawY();
                    // The limit uses integer division: with a parent 1,200 px high it is 200 px,
                    // so a 150 px drag springs back.
                    if(rawY + dY - this.initialPos < parentView.getHeight() / 6) {
                        this.resetPos();
                        break;
                    }

                    // The slide-out lasts 200 ms and the close is posted with the same delay, so
                    // the back stack is popped as the animation ends.
                    ObjectAnimator.ofFloat(view,"Y", this.view.getY(), parentView.getBottom()).setDuration(200).start();
                    handler.postDelayed(() -> onSwipeDown(), 200);

                    default:
                        return false;
            }
            return false;
        }

        /**
         * Does nothing before the first touch, since there is no resting position yet.
         */
        public void resetPos() {
            if (this.initialPos != null) {
                ObjectAnimator.ofFloat(view, "Y", this.view.getY(), this.initialPos).setDuration(200).start();
            }
        }
    }
}
