/*
 * An Android activity that shows a live preview through the legacy Camera API, lets the user cycle
 * flash modes, switch cameras, tap to focus, and take one picture. The captured JPEG bytes, the
 * rotation computed for them and the camera id are kept in static fields, so other code can read
 * them after the activity finishes with RESULT_OK. onResume posts configureCamera, which reopens
 * the camera and sets picture size, focus and flash. configurePreview starts the preview once both
 * cameraReady and surfaceRedy are true, and whichever of them becomes true second triggers it. A
 * capture runs takePhoto, then optionally autoFocus and onAutoFocus, then takePicture and
 * onPictureTaken, which stores the bytes and closes the activity; release on pause runs on a
 * worker HandlerThread under the activity's lock.
 */
package ru.cynetra.chatvdvoem.camera;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.cynetra.chatvdvoem.ChatService;
import ru.cynetra.chatvdvoem.Logger;
import ru.cynetra.chatvdvoem.R;

@SuppressWarnings("deprecation")
public class NewCamera extends AppCompatActivity implements OnClickListener, SurfaceHolder.Callback, PictureCallback, AutoFocusCallback,
        View.OnTouchListener {

    /**
     * Bundle keys under which onSaveInstanceState stores flashMode and cameraId for onCreate to
     * restore.
     */
    private static final String KEY_FLASH_MODE = "FLASH";
    private static final String KEY_CAMERA_ID = "CAMERA";
    /**
     * Static so the bytes outlive the activity; set only in onPictureTaken and dropped by
     * clearPhoto.
     */
    private static byte[] lastPhoto;
    /**
     * Since configureCamera sets the picture rotation to 0, the camera does not rotate the bytes;
     * this holds the rotation recalcRotation computed when the capture began.
     */
    private static int lastOrientation;
    private static int cameraIdStatic;
    /**
     * Only written by setSrc and read by fromRandomChat(); it starts as true.
     */
    private static boolean fromRandomChat = true;

    private static Logger log = Logger.getInstanse();

    public static void clearPhoto() {
        lastPhoto = null;
    }

    public static boolean fromRandomChat() {
        return fromRandomChat;
    }

    public static byte[] getLastPhoto() {
        return lastPhoto;
    }

    public static int getLastPhotoCameraID() {
        return cameraIdStatic;
    }

    public static int getLastPhotoOrientataion() {
        return lastOrientation;
    }

    public static void setSrc(boolean fromRandomChat) {
        NewCamera.fromRandomChat = fromRandomChat;
    }

    /**
     * Set from CameraInfo.facing in configureCamera; it flips the sign of the device angle in
     * recalcRotation.
     */
    private boolean isFrontCamera;
    /**
     * True only when the open camera offers FOCUS_MODE_AUTO; takePhoto then focuses before
     * capturing.
     */
    private boolean hasAutofocus = false;
    private ImageView switchCamera, takePhoto, flashModeImg, focusArea;
    private SurfaceView preview;
    private Handler handler = new Handler();
    /**
     * An index into flashModes, not a mode name. It is restored from the bundle, but
     * configureCamera resets it whenever a camera opens.
     */
    private int flashMode;
    private OrientationEventListener orientListener;
    private long autoFocusTime;

    /**
     * Maps a flash mode name to the image level of flashModeImg: off 0, on 1, auto 2.
     */
    private Map<String, Integer> imageToIndexMapping = new HashMap<String, Integer>();
    /**
     * The only flash modes the button can show; the camera's own list is intersected with this
     * set.
     */
    private Set<String> supportedFlashModes = new HashSet<String>();
    /**
     * The cycle order for the flash button. It is filled from a HashSet, so its order follows the
     * set's iteration and not the camera's list.
     */
    private List<String> flashModes = new LinkedList<String>();
    private Camera camera;
    private SoundPool sp;
    private int photoSound;
    /**
     * cameraOrientation is the sensor's mounting angle from CameraInfo; photoOrientation is the
     * derived picture rotation in degrees.
     */
    private int cameraId, photoOrientation, cameraOrientation;
    /**
     * Written by the OrientationEventListener with the device angle in 0..359; it is volatile
     * because a different thread from the one that reads it may write it.
     */
    private volatile int orientation;
    /**
     * The preview starts only when both flags are true, so the camera open and the surface
     * creation can finish in either order.
     */
    private boolean cameraReady = false, surfaceRedy = false;
    private boolean focusOnTouchSupport = false;
    /**
     * Hides the focus marker after a tap-to-focus result.
     */
    private Handler focusImgHandler = new Handler();
    /**
     * Bound to the HandlerThread created in onCreate; it runs the camera release, the delayed
     * unmute and the final cleanup.
     */
    private Handler handlerWorker;
    /**
     * True below API 17, where the shutter sound cannot be turned off through the camera; each
     * capture then mutes the system stream with disableSound.
     */
    private boolean useSoundhack = false;
    private long takePictureTime;

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        log.d("autoFocus time : %d", SystemClock.elapsedRealtime() - autoFocusTime);
        log.d("Camera focused! [success = %b, cameraId = %d ]", success, cameraId);
        if (focusOnTouchSupport)

        {
            if (success) {
                focusArea.setImageResource(R.drawable.ic_focus_ok);
            } else {
                focusArea.setImageResource(R.drawable.ic_focus_fail);
            }
            focusImgHandler.postDelayed(focusVisibility, 400);

        } else {
            // Disabling the button also blocks takePhoto, which checks isEnabled, so a second tap
            // or volume key cannot start another focus during this capture.
            takePhoto.setEnabled(false);
            // The orientation and camera id are captured now, so turning the device while the
            // picture is taken does not change them.
            lastOrientation = photoOrientation;
            cameraIdStatic = cameraId;
            try {
                takePictureTime = SystemClock.elapsedRealtime();
                if (useSoundhack) {
                    disableSound();
                }
                // Only the JPEG callback is given, so the bytes arrive in onPictureTaken.
                camera.takePicture(null, null, null, this);

            } catch (Exception e) {
                log.e("takePicture error! (has autofocus)", e);
                // Re-enabled so the user can try again after a failed capture.
                takePhoto.setEnabled(true);
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.takePhoto:
                takePhoto();
                break;

            case R.id.flashModeImg:
                log.d("try to change flashmode");
                // A list holding only "off" comes from a camera that reports no supported flash
                // modes, so the button shows a toast instead of cycling.
                if ((flashModes.size() == 1) && (flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
                    Toast.makeText(this, R.string.noFlash, Toast.LENGTH_SHORT).show();
                } else {
                    // Wraps the index around the list. For example, with three modes and flashMode
                    // 2, it becomes 3, equals the size, and resets to 0.
                    flashMode++;
                    if (flashMode == flashModes.size()) {
                        flashMode = 0;
                    }
                    String newFlashMode = flashModes.get(flashMode);
                    // flashModes only ever holds names that are keys in imageToIndexMapping, so
                    // the lookup does not return null when unboxed.
                    flashModeImg.setImageLevel(imageToIndexMapping.get(newFlashMode));
                    try {
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setFlashMode(newFlashMode);
                        camera.setParameters(parameters);
                        log.d("new flashMode is: %s", newFlashMode);
                        log.d("Configured flashMode: %s", camera.getParameters().getFlashMode());
                    } catch (Exception e) {
                        log.e("can't set flashmode!", e);
                    }
                }

                break;

            case R.id.switchCamera:
                // The button stays disabled until configureCamera reposts the re-enable 500 ms
                // after reopening, which keeps rapid taps from switching twice; with one camera
                // it is enabled again at once.
                handler.removeCallbacks(enableswitchBtn);
                switchCamera.setEnabled(false);
                int cameraCount = Camera.getNumberOfCameras();
                if (cameraCount == 1) {
                    Toast.makeText(this, R.string.oneCamera, Toast.LENGTH_SHORT).show();
                    switchCamera.setEnabled(true);
                } else {
                    // Steps through the ids and wraps around. With two cameras, id 1 becomes 2 and
                    // then 0; configureCamera releases the old camera before opening the new one.
                    cameraId++;
                    if (cameraId == cameraCount) {
                        cameraId = 0;
                    }
                    configureCamera();
                }
                break;

        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys act as a shutter button; returning true consumes the key, so the stream
        // volume is not changed.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            log.d("Volume button pressed. Action: %s", event.getAction());

            takePhoto();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        long currentTime = SystemClock.elapsedRealtime();
        log.d("\"takePicture\" time: %d", currentTime - takePictureTime);
        takePhoto.setEnabled(false);

        // The system shutter sound is turned off or muted, so when the SOUND_ENABLED preference is
        // on (default true) the app plays its own sound through the SoundPool.
        boolean soundEnabled = pref.getBoolean("SOUND_ENABLED", true);

        if (soundEnabled) {
            sp.play(photoSound, 1, 1, 1, 0, 1);
        }
        // Keeps a reference to the camera's array, which callers read through getLastPhoto.
        lastPhoto = data;
        // Replaces the RESULT_CANCELED set in onCreate; this is the only place a success result is
        // set.
        setResult(RESULT_OK);
        log.d("Picture recived. Size in bytes: %d", data.length);
        finish();
    }


    /**
     * Returns the long side divided by the short side, so it is always ≥ 1 and ignores
     * orientation. For example, 1920x1080 and 1080x1920 both give about 1.778. When both values
     * are 0 it returns NaN.
     */
    private float getRatio(float h, float w) {
        return w > h ? (w / h) : (h / w);
    }

    private Runnable focusVisibility = new Runnable() {

        @Override
        public void run() {
            focusArea.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning without acting leaves tap-to-focus off for cameras that cannot focus or cannot
        // accept focus and metering areas.
        if (!hasAutofocus || !focusOnTouchSupport) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Any focus still running is cancelled so the new request replaces it.
            camera.cancelAutoFocus();

            // Removes a pending hide from an earlier result so the marker stays visible for this
            // tap.
            focusImgHandler.removeCallbacks(focusVisibility);

            float x = event.getX();
            float y = event.getY();
            int faH = focusArea.getHeight();
            int faW = focusArea.getWidth();
            // Centres the marker on the touch point in view pixels.
            focusArea.setY((int) y - faH / 2);
            focusArea.setX((int) x - faW / 2);
            try {
                Rect rect = calculateFocusArea(event.getX(), event.getY());
                log.d("focus rect: %s", rect.toString());

                Parameters p = camera.getParameters();
                List<Camera.Area> list = new ArrayList<Camera.Area>();

                // The Camera.Area weight must be in 1..1000. With a single area, the same
                // rectangle also drives metering, so exposure follows the tap.
                list.add(new Camera.Area(rect, 800));
                p.setFocusAreas(list);
                p.setMeteringAreas(list);

                camera.setParameters(p);

                this.autoFocusTime = SystemClock.elapsedRealtime();
                // The result arrives in onAutoFocus, which in this mode only swaps the marker
                // image and hides it 400 ms later.
                camera.autoFocus(this);
                focusArea.setVisibility(View.VISIBLE);
                focusArea.setImageResource(R.drawable.ic_focus);

            } catch (Exception e) {
                log.e("can't set focus areas", e);
                // If the area parameters are rejected, focusing is still tried without areas.
                try {
                    this.autoFocusTime = SystemClock.elapsedRealtime();
                    camera.autoFocus(this);
                    focusArea.setVisibility(View.VISIBLE);
                    focusArea.setImageResource(R.drawable.ic_focus);

                } catch (Exception e1) {
                    log.e("autoFocus, attempt #2", e1);
                }
            }
        }
        return false;
    }

    // Maps a touch point on the preview to a focus rectangle in camera coordinates (-1000..1000)
    private Rect calculateFocusArea(float touchx, float touchy) {

        // The side length is 1.2 times the marker's pixel width, used as camera units. For
        // example, a 100 px marker gives 120.
        final int areaSize = (int) (focusArea.getWidth() * 1.2);

        // Maps 0..width onto -1000..1000. For example, a touch at x = 540 in a 1080 px wide view
        // gives 0, and clamp then returns a left edge of -60, with the right edge at 60.
        int rawX = Float.valueOf(touchx / preview.getWidth() * 2000 - 1000).intValue();

        int areaLeft = clamp(rawX, areaSize);

        int rawY = Float.valueOf(touchy / preview.getHeight() * 2000 - 1000).intValue();

        int areaTop = clamp(rawY, areaSize);

        int leftx = areaLeft;
        int rightx = areaLeft + areaSize;
        int upy = areaTop;
        int downy = areaTop + areaSize;
        // These checks cut any edge that clamp left outside -1000..1000. For example, rawX 990
        // gives left 940 and right 1060, so right becomes 1000.
        if (leftx < -1000) {
            log.w("left is out of range: %d", leftx);
            leftx = -1000;
        }
        if (upy < -1000) {
            log.w("top is out of range: %d", upy);
            upy = -1000;
        }
        if (rightx > 1000) {
            log.w("right is out of range: %d", rightx);
            rightx = 1000;
        }
        if (downy > 1000) {
            log.w("bottom is out of range: %d", downy);
            downy = 1000;
        }

        return new Rect(leftx, upy, rightx, downy);
    }

    /**
     * Returns the left or top edge for a centre x. If the area fits, the edge is x - areaSize/2.
     * If it overflows on the positive side, the edge is 1000 - areaSize/2, and calculateFocusArea
     * cuts the far edge. If it overflows on the negative side, the edge is -1000. With areaSize
     * 120: x 100 gives 40, x 990 gives 940, and x -990 gives -1000.
     */
    private int clamp(int x, int areaSize) {
        int v;
        if (Math.abs(x) + areaSize / 2 > 1000) {
            if (x > 0) {
                v = 1000 - areaSize / 2;
            } else {
                v = -1000;
            }
        } else {
            v = x - areaSize / 2;
        }

        return v;
    }

    /**
     * Delay in milliseconds between onResume and configureCamera.
     */
    private static final long CAMERA_DELAY = 100;
    private SharedPreferences pref;
    /**
     * Posted by configureCamera 500 ms after a camera opens; the null check covers a run before
     * the views are found.
     */
    private Runnable enableswitchBtn = new Runnable() {

        @Override
        public void run() {
            if (switchCamera != null) {
                switchCamera.setEnabled(true);
            }
        }
    };

    /**
     * Synchronized with the release that onPause posts to the worker thread. It releases the
     * current camera, opens cameraId, sets shutter sound, focus, flash and picture size, marks the
     * camera ready, starts the preview if the surface exists, and schedules the switch button to
     * be enabled again.
     */
    private synchronized void configureCamera() {
        // After onPause's release, cameraReady is false, so this block is skipped and the camera
        // is not released twice.
        if (cameraReady) {
            cameraReady = false;
            try {
                camera.stopPreview();
            } catch (Exception e) {
                log.e("can't stop preview", e);
            }
            try {
                camera.release();
            } catch (Exception e) {
                log.e("can't release camera", e);
            }
        }
        // The target ratio comes from the preview view's current size. A view not yet laid out
        // gives NaN, and the size choice then falls back to index 0.
        float ratio = getRatio(preview.getHeight(), preview.getWidth());
        try {
            // Camera.open throws when another client holds the camera; the activity then ends with
            // RESULT_CANCELED.
            this.camera = Camera.open(cameraId);
        } catch (Exception e) {
            log.e("Can't open camera!", e);
            setResult(RESULT_CANCELED);
            Toast.makeText(this, R.string.cameraBussy, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (camera == null) {
            Toast.makeText(this, R.string.cameraBussy, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraOrientation = info.orientation;
        isFrontCamera = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? true : false;
        log.d("Camera %d opened!", cameraId);
        log.d("cameraOrientation = %d , isCameraFacing = %b", cameraOrientation, isFrontCamera);
        Camera.Parameters parameters = this.camera.getParameters();

        boolean canDisableShutterSound = false;
        // On API 17 and later, the camera is asked to drop its shutter sound when CameraInfo
        // allows it. useSoundhack stays false there even when it is not allowed, so the mute
        // through disableSound is only used below API 17.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            canDisableShutterSound = info.canDisableShutterSound;
            log.d("canDisableShutterSound = %b", canDisableShutterSound);
            if (canDisableShutterSound) {
                boolean res = this.camera.enableShutterSound(false);
                log.d("enableShutterSound returns %b", res);
            }
            useSoundhack = false;
        } else {
            useSoundhack = true;
        }
        log.d("soundHack usage: %b", useSoundhack);

        // Tap-to-focus needs API 15 or later and at least one focus area and one metering area.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            log.i("API level is %d. focusOnTouchSupport disabled", android.os.Build.VERSION.SDK_INT);
            focusOnTouchSupport = false;
        } else {
            int maxNumMeteringAreas = parameters.getMaxNumMeteringAreas();
            int maxNumFocusAreas = parameters.getMaxNumFocusAreas();
            log.i("maxNumMeteringAreas = %d, maxNumFocusAreas = %d", maxNumMeteringAreas, maxNumFocusAreas);
            if ((maxNumFocusAreas > 0) && (maxNumMeteringAreas > 0)) {
                focusOnTouchSupport = true;
            } else {
                focusOnTouchSupport = false;
            }
        }
        log.d("Current configuration for camera %d:", cameraId);
        List<String> focusModes = parameters.getSupportedFocusModes(), flashModesList = parameters
                .getSupportedFlashModes();
        List<String> antibandingList = parameters.getSupportedAntibanding();
        if (antibandingList != null) {
            log.d("antibandingList = %s", antibandingList.toString());
            // Auto antibanding is chosen only when the camera lists it.
            if (antibandingList.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
                parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            }
        }
        if (flashModesList == null) {
            log.d("flashModesList = null");
        } else {
            log.d("flashModesList = %s", flashModesList.toString());
        }
        if (focusModes == null) {
            log.d("focusModes = null");
        } else {
            log.d("focusModes = %s", focusModes.toString());
        }

        // JPEG quality 60 on the 0..100 scale.
        parameters.setJpegQuality(60);
        // Picture sizes are sorted by area, largest first; only sizes with a side over 900 are
        // kept; and the one whose ratio is nearest the preview's wins. For example, with
        // 4000x3000, 1920x1080 and 1280x720 against a 1.778 view, the two 16:9 sizes tie and
        // 1280x720 is chosen. If no size passes the filter, the largest overall is used.
        List<Size> sizes = parameters.getSupportedPictureSizes();
        if (sizes == null) {
            sizes = Collections.emptyList();
        }
        if (sizes.size() > 0) {

            sortSizes(sizes);

            List<Size> newSizes = new LinkedList<Size>();
            List<Float> ratios = new LinkedList<Float>();
            for (int i = 0; i < sizes.size(); i++) {
                Size size = sizes.get(i);
                float ration = getRatio(size.height, size.width);

                if ((size.height > 900) || (size.width > 900)) {
                    newSizes.add(size);
                    ratios.add(ration);
                }
            }
            log.d("# # # appropriate picture sizes  # # # ");
            for (int i = 0; i < newSizes.size(); i++) {
                Size size = newSizes.get(i);
            }
            log.d("Ideal ratio %f", ratio);
            int bestRatioIndex = -1;
            Size pictureSize = null;
            if (newSizes.size() > 0) {
                // getBestRatioIndex uses <=, so among equal deltas the last index wins; with the list
                // sorted by descending area this picks the smallest size of the best-matching
                // ratio.
                bestRatioIndex = getBestRatioIndex(ratios, ratio);
                pictureSize = newSizes.get(bestRatioIndex);
            } else {
                pictureSize = sizes.get(0);
            }
            // Logs the chosen index, or -1 when the unfiltered largest size was used.
            log.d("Selected picture size: %d", bestRatioIndex);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        // FOCUS_MODE_AUTO is preferred because only it allows autoFocus calls; a fixed focus
        // camera, or one that lists neither mode, keeps hasAutofocus false.
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                hasAutofocus = true;
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                hasAutofocus = false;
            } else {
                hasAutofocus = false;
            }
        } else {
            hasAutofocus = false;
        }

        // The camera's flash modes are reduced to off, on and auto. The camera starts with flash
        // off when that is offered, otherwise with the first mode in flashModes.
        if ((flashModesList != null) && flashModesList.size() > 0) {
            Set<String> flashModesFromList = new HashSet<String>();
            flashModesFromList.addAll(flashModesList);
            flashModesFromList.retainAll(supportedFlashModes);
            flashModes.clear();
            flashModes.addAll(flashModesFromList);
            if (flashModesFromList.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                // flashModes comes from a set and has no duplicates, so lastIndexOf gives the only
                // position of "off".
                flashMode = flashModes.lastIndexOf(Camera.Parameters.FLASH_MODE_OFF);
                flashModeImg.setImageLevel(imageToIndexMapping.get(Camera.Parameters.FLASH_MODE_OFF));
            } else {
                String defaultFlashMode = flashModes.get(0);
                flashMode = 0;
                flashModeImg.setImageLevel(imageToIndexMapping.get(defaultFlashMode));
                parameters.setFlashMode(defaultFlashMode);
            }
        } else {
            // With no flash list, the parameters are not changed; the single "off" entry makes the
            // flash button show the noFlash toast.
            flashModes.clear();
            flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
            flashMode = flashModes.lastIndexOf(Camera.Parameters.FLASH_MODE_OFF);
            flashModeImg.setImageLevel(imageToIndexMapping.get(Camera.Parameters.FLASH_MODE_OFF));
        }
        // With rotation 0 the JPEG is delivered unrotated, and photoOrientation records the
        // rotation instead.
        parameters.setRotation(0);

        camera.setParameters(parameters);
        cameraReady = true;
        // If the surface already exists, the preview starts here; otherwise surfaceCreated or
        // surfaceChanged starts it later.
        if (surfaceRedy) {
            configurePreview();
        }
        // Recomputes photoOrientation for the new camera's mounting angle and facing.
        recalcRotation();
        handler.postDelayed(enableswitchBtn, 500);
    }

    /**
     * Returns early until the surface exists. The display orientation is fixed at 90 degrees, and
     * the preview view is resized to match the chosen preview size.
     */
    private void configurePreview() {
        if (!surfaceRedy) {
            return;
        }
        log.d("Configuring camera preview");
        try {
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
        } catch (Throwable e) {
            log.e("Can't configure preview", e);
            return;
        }
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception e) {
            log.e("Can't read camera parameters", e);
            setResult(RESULT_CANCELED);
            Toast.makeText(this, R.string.cameraBussy, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        float ratio = getRatio(preview.getHeight(), preview.getWidth());
        List<Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            sortSizes(sizes);
            List<Float> ratios = new ArrayList<Float>(sizes.size());
            for (int i = 0; i < sizes.size(); i++) {
                Size size = sizes.get(i);
                ratios.add(getRatio(size.height, size.width));
            }
            // Unlike picture sizes, preview sizes are not filtered. Ties on ratio go to the later,
            // smaller size.
            int bestRatioIndex = getBestRatioIndex(ratios, ratio);
            Size ps = sizes.get(bestRatioIndex);
            float previewRatio = (float) ps.width / ps.height;
            // Keeps the view height and derives the width. For example, with a 1920 px high view
            // and a 1280x720 preview, the ratio is about 1.778 and the width becomes 1080.
            int newHeight = preview.getHeight(), newWidth = (int) (newHeight / previewRatio);
            // The cast requires the preview's parent to be a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) preview.getLayoutParams();
            layoutParams.height = newHeight;
            layoutParams.width = newWidth;
            parameters.setPreviewSize(ps.width, ps.height);
            preview.setLayoutParams(layoutParams);
        } else {
            log.e("previewSizes is null!");
        }

        camera.setParameters(parameters);
        camera.startPreview();
    }


    // Mutes the system stream for a while so the shutter sound is not heard
    private void disableSound() {
        final int stream = AudioManager.STREAM_SYSTEM;
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        manager.setStreamMute(stream, true);
        log.d("Sound muted for stream %d", stream);
        // The unmute is posted 2000 ms later on the worker thread. onDestroy posts its cleanup
        // with the same delay, so an unmute posted earlier runs before that looper quits.
        handlerWorker.postDelayed(new Runnable() {

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void run() {
                AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);

                manager.setStreamMute(stream, false);
                log.d("Sound UNmuted for stream %d", stream);
            }
        }, 2000);
    }

    /**
     * Returns the index whose ratio is nearest ideal. Because of <=, ties go to the later index.
     * An empty list gives 0, and a NaN ideal fails every comparison, so the result is also 0.
     */
    private int getBestRatioIndex(List<Float> ratios, float ideal) {
        int bestIndex = 0;
        float delta = Float.MAX_VALUE;

        for (int i = 0; i < ratios.size(); i++) {
            float r = ratios.get(i);
            float tDelta = Math.abs(r - ideal);
            if (tDelta <= delta) {
                delta = tDelta;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The default result; only onPictureTaken replaces it.
        setResult(RESULT_CANCELED);
        // While enabled (from onResume until onPause), each orientation reading updates
        // orientation and recomputes photoOrientation.
        orientListener = new OrientationEventListener(getApplicationContext()) {

            @Override
            public void onOrientationChanged(int orient) {
                if (orient == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    log.e("Device orientation cannot be determined");
                } else {
                    orientation = orient;
                    recalcRotation();
                }
            }
        };

        imageToIndexMapping.put(Camera.Parameters.FLASH_MODE_OFF, 0);
        imageToIndexMapping.put(Camera.Parameters.FLASH_MODE_ON, 1);
        imageToIndexMapping.put(Camera.Parameters.FLASH_MODE_AUTO, 2);
        supportedFlashModes.add(Parameters.FLASH_MODE_OFF);
        supportedFlashModes.add(Parameters.FLASH_MODE_ON);
        supportedFlashModes.add(Parameters.FLASH_MODE_AUTO);
        // finish() does not return, so the rest of onCreate still runs after the toast.
        if (Camera.getNumberOfCameras() == 0) {
            Toast.makeText(this, R.string.noCamera, Toast.LENGTH_SHORT).show();
            finish();
        }
        // requestWindowFeature must come before setContentView, otherwise Android throws.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_camera_activity);
        preview = (SurfaceView) findViewById(R.id.preview);
        flashModeImg = (ImageView) findViewById(R.id.flashModeImg);
        flashModeImg.setOnClickListener(this);
        switchCamera = (ImageView) findViewById(R.id.switchCamera);
        // The switch button stays disabled until the first configureCamera posts enableswitchBtn.
        handler.removeCallbacks(enableswitchBtn);
        switchCamera.setEnabled(false);
        switchCamera.setOnClickListener(this);
        takePhoto = (ImageView) findViewById(R.id.takePhoto);
        takePhoto.setOnClickListener(this);
        focusArea = (ImageView) findViewById(R.id.focusArea);
        surfaceHolder = preview.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers were required for camera previews on old Android versions; later versions
        // ignore the type.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        photoSound = sp.load(this, R.raw.photo, 1);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A restored state reuses the saved camera id, which falls back to -1 if the key is
        // missing. A fresh start uses id 1 when there is more than one camera, and id 0 otherwise.
        if (savedInstanceState != null) {
            flashMode = savedInstanceState.getInt(KEY_FLASH_MODE, 0);
            cameraId = savedInstanceState.getInt(KEY_CAMERA_ID, -1);
            log.d("Camera window restored");
        } else {
            if (Camera.getNumberOfCameras() > 1) {
                cameraId = 1;
            } else {
                cameraId = 0;
            }
            log.d("Camera window started");
        }
        preview.setOnTouchListener(this);

        // The worker thread lives until the cleanup that onDestroy posts quits its looper.
        HandlerThread threadCamera = new HandlerThread("Camera start/stop thread");
        threadCamera.start();
        Looper cameraLooper = threadCamera.getLooper();
        // Closing this way keeps RESULT_CANCELED.
        findViewById(R.id.closeCamera).setOnClickListener(v -> finish());
        handlerWorker = new Handler(cameraLooper);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops orientation updates while the activity is not visible.
        orientListener.disable();

        // Release runs on the worker thread while configureCamera runs on the main thread, so both
        // touch camera and cameraReady under the activity's lock; a camera that configureCamera
        // already released and replaced is left to it.
        final Camera pausedCamera = camera;
        handlerWorker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (NewCamera.this) {
                    if (cameraReady && camera == pausedCamera) {
                        camera.stopPreview();
                        camera.release();
                        cameraReady = false;
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on resume as well as on start.
        ChatService.registerCameraActivity(this);
        orientListener.enable();
        // Reopens the camera, which onPause released, after CAMERA_DELAY on the main thread.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                configureCamera();

            }
        }, CAMERA_DELAY);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_FLASH_MODE, flashMode);
        outState.putInt(KEY_CAMERA_ID, cameraId);

    }

    protected void onStart() {
        super.onStart();
        ChatService.registerCameraActivity(this);
    }

    /**
     * Clears the registration that onStart and onResume made.
     */
    protected void onStop() {
        super.onStop();
        ChatService.registerCameraActivity(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sound pool and the worker thread end 2000 ms on, after the shutter sound and an
        // unmute that disableSound posted.
        handlerWorker.postDelayed(() -> {
            sp.release();
            handlerWorker.getLooper().quit();
        }, 2000);
    }

    /**
     * Rounds the device angle to the nearest multiple of 90 and combines it with the sensor angle.
     * For example, 300 rounds to 270, and 350 rounds to 360. A back camera at 90 with a device
     * angle of 90 gives 180; a front camera at 270 with a device angle of 90 gives 180. The +360
     * keeps the front camera result from going negative.
     */
    private void recalcRotation() {

        int orient_90 = (orientation + 45) / 90 * 90;
        if (isFrontCamera) {
            photoOrientation = (cameraOrientation - orient_90 + 360) % 360;
        } else {
            photoOrientation = (cameraOrientation + orient_90) % 360;
        }

    }

    /**
     * Sorts in place by pixel area, largest first, so index 0 is the biggest size.
     */
    private void sortSizes(List<Size> sizes) {
        Collections.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                int ls = lhs.height * lhs.width;
                int rs = rhs.height * rhs.width;
                if (ls == rs) {
                    return 0;
                }
                if (ls < rs) {
                    return 1;
                }
                return -1;
            }
        });
    }

    private SurfaceHolder surfaceHolder;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A surface size change stops and restarts the preview, so the size is picked again for
        // the new view dimensions.
        surfaceRedy = true;
        if (cameraReady) {
            camera.stopPreview();
            configurePreview();
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceRedy = true;
        if (cameraReady) {
            configurePreview();

        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag stops configureCamera from starting a preview on a surface that no
        // longer exists.
        surfaceRedy = false;
    }

    private void takePhoto() {
        // Ignores presses before configureCamera finishes or after onPause releases the camera.
        if (!cameraReady) {
            log.w("Camera is not ready. Cant' take picture.");
            return;
        }
        // onAutoFocus disables the button while its capture runs; a volume key then must not
        // focus again, since autoFocus during a capture throws.
        if (!takePhoto.isEnabled()) {
            return;
        }
        log.d("hasAutofocus = %b, focusOnTouchSupport = %b", hasAutofocus, focusOnTouchSupport);
        // A camera with autofocus but without focus areas focuses first, and onAutoFocus then
        // captures. In every other case the capture starts at once; with tap-to-focus, the user
        // focuses beforehand by tapping.
        if (hasAutofocus && !focusOnTouchSupport) {
            log.d("\"autoFocus\" with no \"focusOnTouch\" support");
            autoFocusTime = SystemClock.elapsedRealtime();
            camera.cancelAutoFocus();
            camera.autoFocus(this);
        } else {
            lastOrientation = photoOrientation;
            cameraIdStatic = cameraId;
            try {
                log.d("\"takePicture\" with no focus");
                takePictureTime = SystemClock.elapsedRealtime();
                if (useSoundhack) {
                    disableSound();
                }
                // In this path the button is not disabled until onPictureTaken runs.
                camera.takePicture(null, null, null, this);
            } catch (Exception e) {
                log.e("takePicture error! (no autofocus)", e);
            }
        }
    }

}
