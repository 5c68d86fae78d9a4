/*
 * End-to-end tests of photo, voice and sticker exchange in ChatActivity, driven under Robolectric
 * against the shared server and a second client (Peer). Most tests start the app through
 * JobSupport, optionally register through ChatService and credit coins on the server, then open a
 * chat with the peer by queueing the app first and then queueing the peer in the same region. Each
 * check covers both what the peer receives over the server and what the chat list or dialogs show.
 * Device hardware is played by shadows: camera info is registered before any camera screen opens,
 * the JPEG is handed to the camera screen's stored callback by reflection, and the recorder's
 * output file is written by the test itself. The private helpers share the controller and act
 * fields, so every test that uses them calls start() first.
 */
package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ru.cynetra.chatvdvoem.camera.NewCamera;
import ru.cynetra.chatvdvoem.core.ServiceSettings;
import ru.cynetra.chatvdvoem.voice.VipNeededDialog;

/**
 * Photos, voice messages and stickers in a chat with a stranger, a second
 * client of the stand-in server. Robolectric's camera, recorder, extractor and player are the
 * device: the test hands the camera's picture and the microphone's file over as a device would.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = MediaJobsTest.AnyAudioExtractor.class)
public class MediaJobsTest {

    /**
     * The device's decoder: every file it is given reads as one second of 16-bit mono audio; held
     * counts the extractors given a file and not released.
     */
    @Implements(MediaExtractor.class)
    public static class AnyAudioExtractor extends ShadowMediaExtractor {
        /**
         * Static, so the count carries over between tests in one process; the voice test compares
         * it against its own baseline, not against zero.
         */
        static final AtomicInteger held = new AtomicInteger();

        /**
         * Adds a track for this path before delegating, so the superclass has a track for the data
         * source when it is set.
         */
        @Implementation
        protected void setDataSource(String path) {
            MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 22050, 1);
            // The duration key is in microseconds: 1000000 µs is one second, which the chat row
            // later shows as "00:01".
            format.setLong(MediaFormat.KEY_DURATION, 1000000);
            // The track's sample data is a 4096-byte buffer that is zero-filled when created,
            // whatever the file on the path contains.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[4096]);
            super.setDataSource(path);
            // Counted only after the superclass call returns; a data source that throws leaves
            // held unchanged.
            held.incrementAndGet();
        }

        @Implementation
        protected void release() {
            // Each release lowers the count by one, so held returns to its earlier value only when
            // every extractor that was given a file has been released.
            held.decrementAndGet();
        }
    }

    /**
     * Set by start(); null in a test that never calls it, such as the camera-only test, so helpers
     * that read act cannot run there.
     */
    private ActivityController<ChatActivity> controller;
    private ChatActivity act;

    /**
     * Runs after every test, including those that never started the app, which is why the service
     * can be null here.
     */
    @After
    public void leaveTheQueue() {
        ChatService service = ChatService.getInstanse();
        // Only a client still queued for a stranger is taken off the queue, so a later test's peer
        // cannot be paired with this leftover search.
        if (service != null && service.getState() == ChatActivityState.WAITING_FOR_STRANGER) {
            service.stopChat();
        }
    }

    private void start() {
        controller = JobSupport.start();
        act = controller.get();
    }

    private ChatService service() {
        return ChatService.getInstanse();
    }

    /**
     * Generic so callers assign without a cast; gives null for an id that is absent from the
     * current screen.
     */
    private <T extends View> T view(int id) {
        return act.findViewById(id);
    }

    /**
     * The assertion needs performClick to return true, which it does only when the view has a
     * click listener; a missing view fails with a NullPointerException instead.
     */
    private void click(int id) {
        assertTrue(view(id).performClick());
    }

    private Fragment shown() {
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns at once instead of waiting, so callers poll it inside waitUntil; unlike
     * JobScreens.dialog it looks only at the activity's own fragments, not at child fragment
     * managers.
     */
    private <T extends DialogFragment> T dialog(Class<T> type) {
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * raises NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The app's user registers (the registration's calls) and, for the paid features, is given coins. */
    private void register(int coins) {
        // Eleven digits: nextInt gives 0..8999998, so the suffix is 1000000..9999998, e.g. 7900 +
        // 1234567 = 79001234567.
        String phone = "7900" + (1000000 + new Random().nextInt(8999999));
        service().sendRegRequest(phone, "Tester", "secret1");
        JobSupport.waitUntil("the code sent", () -> JobSupport.server().lastCode(phone) != null);
        service().confirmCode(phone, JobSupport.server().lastCode(phone), false, false);
        // A non-null secret from the service is what this helper takes as the sign that
        // registration has finished.
        JobSupport.waitUntil("registered", () -> service().getSecret() != null);
        // With zero coins the crediting and its wait are skipped, so register(0) only registers.
        if (coins > 0) {
            JobSupport.server().addCoins(service().getGuid(), coins);
            // Waits for the exact amount, which holds only for a new account whose balance started
            // at zero; register(10) waits until the balance reads 10.
            JobSupport.waitUntil("coins credited", () -> service().getBalance().getValue() == coins);
        }
    }

    /**
     * Returns {Peer, chat id}; callers cast both elements, and the peer uses the chat id in the
     * messages it sends into this chat.
     */
    private Object[] chatWithStranger() throws Exception {
        click(R.id.newChatBtnCenter);
        // The peer queues only after the app's waiting message shows, so the app is already in the
        // queue when the peer arrives.
        JobSupport.waitUntil("the search shown", () -> view(R.id.waitingMsg).getVisibility() == View.VISIBLE);
        Peer peer = JobSupport.peer();
        // The peer takes the region the app stored in preferences under REGION, falling back to
        // Utils.getRegion(), so both clients search in the same region.
        peer.send("set_region", "region", android.preference.PreferenceManager.getDefaultSharedPreferences(act)
                .getString("REGION", Utils.getRegion()));
        peer.send("goto_next", "uid", peer.uid, "guid", peer.guid, "room", "regular", "ruid", "nextChat#1");
        // The chat_connected event the peer receives carries the chat id.
        String chat = peer.await("chat_connected").getString("chat");
        // The app-side sign of the pairing: its message input becomes enabled.
        JobSupport.waitUntil("the chat input enabled", () -> view(R.id.msgText).isEnabled());
        return new Object[] {peer, chat};
    }

    private ListView chatList() {
        return view(R.id.chatList);
    }

    /**
     * Builds a fresh row view from the adapter with no recycled view, so it reflects the adapter's
     * current data rather than laid-out children; it needs at least one row, since an empty list
     * gives index -1.
     */
    private View lastRow() {
        int last = chatList().getAdapter().getCount() - 1;
        return chatList().getAdapter().getView(last, null, chatList());
    }

    /**
     * Reads the whole response into memory; the class runs with Conscrypt off, so https URLs here
     * go through the JDK's TLS.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Registers camera id 0 as the only camera, back-facing with a 90-degree sensor orientation;
     * it must run before any camera screen is set up.
     */
    static void oneBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void photoFromTheCameraGoesToTheStrangerAndAReceivedOneOpensFullScreenForTenSeconds() throws Exception {
        oneBackCamera();
        start();
        register(0);
        // With the permission already granted, the photo button opens the camera screen at once;
        // the guest test shows the permission request path instead.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Object[] peerAndChat = chatWithStranger();
        Peer peer = (Peer) peerAndChat[0];

        click(R.id.sendPhotoBtn);
        // The camera screen started by the tap is run and its picture is delivered before the chat
        // activity resumes.
        takePicture(controller);

        // The own photo row is recognised by a visible imageOut view in the last row.
        JobSupport.waitUntil("my photo row", () -> lastRow().findViewById(R.id.imageOut) != null
                && lastRow().findViewById(R.id.imageOut).getVisibility() == View.VISIBLE);
        // The peer receives the photo as a send_message whose text is "Image_msg:" followed by an
        // https URL.
        JSONObject sent = peer.await("send_message");
        String msg = sent.getString("message");
        assertTrue(msg, msg.startsWith("Image_msg:https://"));
        String url = msg.substring("Image_msg:".length());
        // A non-empty download shows the upload reached the server and is served back.
        assertTrue(fetch(url).length > 0);

        // The stranger's photo: loaded, counted down from 10 s, opened full screen, then removed.
        peer.send("send_message", "uid", peer.uid, "chat", peerAndChat[1], "guid", peer.guid, "message", "Image_msg:" + url,
                "ratio", "1.33", "ruid", "0:1");
        // Loaded means the incoming image view is visible and its progress indicator has gone.
        JobSupport.waitUntil("the stranger's photo loaded", () -> {
            View row = lastRow();
            return row.findViewById(R.id.imageIn) != null
                    && row.findViewById(R.id.imageIn).getVisibility() == View.VISIBLE
                    && row.findViewById(R.id.progressInImage).getVisibility() == View.GONE;
        });
        // The index is taken once; the later rebuilds of this row assume no new rows are added
        // after the stranger's photo.
        int last = chatList().getAdapter().getCount() - 1;
        View row = chatList().getAdapter().getView(last, null, chatList());
        String left = ((TextView) row.findViewById(R.id.imgTimerIn)).getText().toString();
        // The countdown text must be 1..10, so at least part of the ten seconds remains.
        assertTrue(left, Integer.parseInt(left) > 0 && Integer.parseInt(left) <= 10);
        // The click listener appears only once the picture is decoded, so clicking earlier would
        // not open the full screen.
        JobSupport.waitUntil("the picture decoded", () -> {
            View r = chatList().getAdapter().getView(last, null, chatList());
            return r.findViewById(R.id.imageIn).hasOnClickListeners();
        });
        chatList().getAdapter().getView(last, null, chatList()).findViewById(R.id.imageIn).performClick();
        JobSupport.waitUntil("full screen", () -> shown() instanceof FullScreenPhotoPreview);
        assertNotNull(((ImageView) view(R.id.fullScreenImage)).getDrawable());
        // The full screen shows its own countdown, again within 1..10.
        String count = ((TextView) view(R.id.timeCounter)).getText().toString();
        assertTrue(count, Integer.parseInt(count) > 0 && Integer.parseInt(count) <= 10);
        // The app left and shown again: the countdown goes on.
        controller.pause().stop().start().resume();
        JobSupport.waitUntil("the full screen closed at the photo's end", () -> shown() instanceof ChatFragment
                && view(R.id.chatList) != null);
        // After the ten seconds the row swaps the image for the removed-photo text.
        JobSupport.waitUntil("the photo's 10 s over", () -> {
            View r = chatList().getAdapter().getView(last, null, chatList());
            return r.findViewById(R.id.imageInRemoved).getVisibility() == View.VISIBLE;
        });
        View gone = chatList().getAdapter().getView(last, null, chatList());
        assertEquals(act.getString(R.string.photoRemoved), ((TextView) gone.findViewById(R.id.imageInRemoved)).getText());
        assertEquals(View.GONE, gone.findViewById(R.id.imageIn).getVisibility());
    }

    /** Takes a picture on the camera screen the chat screen opened, as the device would. */
    static void takePicture(ActivityController<ChatActivity> controller) throws Exception {
        // Takes and removes the intent the chat screen started, so a later getNextStartedActivity
        // does not see it again.
        Intent camIntent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(NewCamera.class.getName(), camIntent.getComponent().getClassName());
        // Pauses the chat activity as Android does when another activity comes to the front.
        controller.pause();
        ActivityController<NewCamera> cam = Robolectric.buildActivity(NewCamera.class, camIntent).setup();
        // The switch-camera button being enabled is taken as the sign that the camera has opened.
        JobSupport.waitUntil("the camera open", () -> cam.get().findViewById(R.id.switchCamera).isEnabled());
        assertTrue(cam.get().findViewById(R.id.takePhoto).performClick());
        // The device delivers the JPEG to the callback the screen gave takePicture.
        Object camera = field(cam.get(), "camera");
        // Reads, by reflection, the JPEG callback that the shadow camera stored when the screen
        // called takePicture; the test then invokes it itself.
        Camera.PictureCallback jpegCallback = (Camera.PictureCallback) field(camera, "mJpegCallback");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40×30 bitmap compressed as JPEG at quality 80 serves as the captured picture.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        jpegCallback.onPictureTaken(jpeg.toByteArray(), (Camera) camera);
        // The camera screen must finish on its own after receiving the picture.
        assertTrue(cam.get().isFinishing());
        cam.pause().stop().destroy();
        // Resumes the chat activity, as the return from the camera screen would.
        controller.resume();
    }

    @Test
    public void cameraPausedAndResumedWhileTheReleaseWaitsKeepsTheReopenedCamera() throws Exception {
        oneBackCamera();
        // Built with no intent and without start(), so the chat app and its fields are not
        // involved in this test.
        ActivityController<NewCamera> cam = Robolectric.buildActivity(NewCamera.class).setup();
        JobSupport.waitUntil("the camera open", () -> cam.get().findViewById(R.id.switchCamera).isEnabled());
        Camera first = (Camera) field(cam.get(), "camera");
        // The worker thread is still busy (as a device's slow release) when the screen comes back.
        Handler worker = (Handler) field(cam.get(), "handlerWorker");
        // The latch keeps a task on the camera screen's worker handler blocked until the test
        // releases it.
        CountDownLatch busy = new CountDownLatch(1);
        worker.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // The pause and resume happen while that worker task is still blocked.
        cam.pause().resume();
        // Waits until the first camera reports released while the worker is still held.
        JobSupport.waitUntil("the camera reopened", () -> shadowOf(first).isReleased());
        busy.countDown();
        // After the latch opens, idling the worker's looper lets the work queued behind the
        // blocked task finish.
        shadowOf(worker.getLooper()).idle();
        Camera now = (Camera) field(cam.get(), "camera");
        // The screen must hold a different Camera object after resuming, and it must not be
        // released.
        assertTrue(now != first);
        assertFalse(shadowOf(now).isReleased());
        cam.pause().stop().destroy();
    }

    @Test
    public void photoToAContactIsDeliveredAndTheContactsPhotoShows() throws Exception {
        oneBackCamera();
        start();
        register(0);
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Peer peer = JobSupport.peer();
        // A random nickname for the peer; awaiting the echoed set_unname confirms the server
        // applied it.
        peer.send("set_unname", "unname", "Friend" + new Random().nextInt(100000), "ruid", "n1");
        peer.await("set_unname");
        String me = service().getGuid();
        // A text sent to the app's guid makes the peer a contact with a stored chat; msg_sent
        // confirms delivery.
        peer.send("send_to_guid", "to", me, "message", "Hi, it's me", "ruid", "m1");
        peer.await("msg_sent");
        // The new-message notification opens the chat with that user.
        controller.newIntent(new Intent(act, ChatActivity.class).putExtra(Utils.FROM_NOTIFICATIONS, true)
                .putExtra(Utils.GUID, peer.guid));
        JobSupport.waitUntil("the contact's chat", () -> shown() instanceof ContactFragment
                && view(R.id.chatList) != null && chatList().getAdapter() != null
                && chatList().getAdapter().getCount() >= 1);

        click(R.id.sendPhotoBtn);
        takePicture(controller);
        JobSupport.waitUntil("my photo row", () -> lastRow().findViewById(R.id.imageOut) != null);
        // For a contact, the peer receives the photo inside a delivery event's messages array; the
        // first entry is checked.
        JSONObject row = peer.await("delivery").getJSONArray("messages").getJSONObject(0);
        String msg = row.getString("message");
        assertTrue(msg, msg.startsWith("Image_msg:https://"));
        String url = msg.substring("Image_msg:".length());
        assertTrue(fetch(url).length > 0);

        // The peer returns the same URL as its own photo to the app's guid.
        peer.send("send_to_guid", "to", me, "message", "Image_msg:" + url, "ratio", "1.33", "ruid", "m2");
        JobSupport.waitUntil("the contact's photo shown", () -> {
            View r = lastRow();
            return r.findViewById(R.id.imageIn) != null && r.findViewById(R.id.imageIn).getVisibility() == View.VISIBLE
                    && r.findViewById(R.id.imageIn).hasOnClickListeners();
        });
        // The stored chat read again still shows my photo from its file.
        int mine = chatList().getAdapter().getCount() - 2;
        View mineRow = chatList().getAdapter().getView(mine, null, chatList());
        Bitmap shownMine = ((android.graphics.drawable.BitmapDrawable) ((ImageView) mineRow.findViewById(R.id.imageOut))
                .getDrawable()).getBitmap();
        // The shadow bitmap records the path it was decoded from; an existing file there shows the
        // row loaded the photo from a stored file.
        assertTrue(new File(shadowOf(shownMine).getCreatedFromPath()).isFile());
        lastRow().findViewById(R.id.imageIn).performClick();
        JobSupport.waitUntil("full screen", () -> shown() instanceof FullScreenPhotoPreview);
        assertNotNull(((ImageView) view(R.id.fullScreenImage)).getDrawable());

        // A swipe down, as the screen delivers it to the window, closes the photo.
        View photo = view(R.id.fullScreenImage);
        int[] at = new int[2];
        photo.getLocationInWindow(at);
        // Starts a quarter of the way down the image at its horizontal centre and moves down by
        // half its height; for a 1000-pixel-high image at top 0 that is y 250 to 750 over 100 ms.
        float x = at[0] + photo.getWidth() / 2f, y = at[1] + photo.getHeight() / 4f, down = y + photo.getHeight() / 2f;
        View window = act.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        for (android.view.MotionEvent e : new android.view.MotionEvent[] {
                android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0),
                android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x, down, 0),
                android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, down, 0)}) {
            // Dispatching to the decor view sends the events through the window's normal touch
            // routing to the image.
            window.dispatchTouchEvent(e);
        }
        JobSupport.waitUntil("the photo swiped away", () -> shown() instanceof ContactFragment);
    }

    @Test
    public void aGuestIsAskedForTheCameraThenOfferedRegistrationInsteadOfIt() throws Exception {
        oneBackCamera();
        start();
        chatWithStranger();
        click(R.id.sendPhotoBtn);
        // The first tap asks for the camera; the grant comes back to the chat screen.
        ShadowActivity.PermissionsRequest ask = shadowOf(act).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        act.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        JobSupport.waitUntil("the grant handled", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The recorded request-permissions activity is from the earlier request; the following
        // null shows nothing else, such as the camera screen, was started.
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(act).getNextStartedActivity().getAction());
        assertNull(shadowOf(act).getNextStartedActivity());
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // Instead of the camera, a guest gets an alert whose positive button leads to
        // registration.
        assertEquals(act.getString(R.string.sendPhotoErrorMsg), shadowOf(dlg).getMessage().toString());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JobSupport.waitUntil("the registration screen", () -> shown() instanceof RegistrationFragment);
    }

    @Test
    public void voiceMessageIsRecordedPreviewedSentAndAReceivedOnePlays() throws Exception {
        // Every media source the player prepares reports a 1000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        // Granted before the tap, so the button starts recording without asking for the
        // permission.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Object[] peerAndChat = chatWithStranger();
        Peer peer = (Peer) peerAndChat[0];
        ChatListAdapter adapter = (ChatListAdapter) chatList().getAdapter();

        // The send button starts a voice recording on this tap; the test expects the recording
        // block, not a sent text.
        click(R.id.sendMsgBtn);
        JobSupport.waitUntil("recording", () -> view(R.id.voiceRecordingBlock).isShown());
        assertEquals("00:00", ((TextView) view(R.id.recordTime)).getText().toString());
        // The peer is told that the app's user is recording.
        peer.await("user_recording");
        // The microphone writes the file the recorder was given.
        MediaRecorder recorder = (MediaRecorder) field(adapter, "mediaRecorder");
        String path = ((ShadowMediaRecorder) Shadow.extract(recorder)).getOutputPath();
        // Seed 7 makes the 3000 bytes the same on every run; the exact-match download check below
        // depends on these bytes.
        byte[] voice = new byte[3000];
        new Random(7).nextBytes(voice);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(voice);
        }
        // Stopping switches to the recorded preview and hides the text input.
        click(R.id.recordStop);
        assertTrue(view(R.id.voiceRecorded).isShown());
        assertFalse(view(R.id.msgTextBlock).isShown());

        click(R.id.playPause);
        assertTrue(((ru.cynetra.chatvdvoem.view.CheckableView) view(R.id.playPause)).isChecked());

        click(R.id.sendVoiceBtn);
        JobSupport.waitUntil("the input back", () -> view(R.id.msgTextBlock).isShown());
        JSONObject sent = peer.await("send_message");
        String msg = sent.getString("message");
        assertTrue(msg, msg.startsWith("Voice_msg:https://"));
        String url = msg.substring("Voice_msg:".length());
        // The uploaded file must come back byte for byte as the microphone wrote it.
        assertArrayEquals(voice, fetch(url));
        assertNotNull(lastRow().findViewById(R.id.waveBlock));

        // The stranger's voice message is downloaded, shows its length and plays; its decoders are released.
        int mine = adapter.getCount();
        int held = AnyAudioExtractor.held.get();
        peer.send("send_message", "uid", peer.uid, "chat", peerAndChat[1], "guid", peer.guid, "message", "Voice_msg:" + url,
                "ruid", "0:1");
        JobSupport.waitUntil("the stranger's voice loaded", () -> adapter.getCount() > mine
                && lastRow().findViewById(R.id.waveBlock).getVisibility() == View.VISIBLE);
        View row = lastRow();
        // "00:01" comes from the one-second duration the extractor shadow gives every file.
        assertEquals("00:01", ((TextView) row.findViewById(R.id.duration)).getText().toString());
        ru.cynetra.chatvdvoem.view.CheckableView play = row.findViewById(R.id.playPause);
        play.performClick();
        assertTrue(play.isChecked());
        assertTrue(field(adapter, "player") != null);
        // Back at the baseline: every extractor opened for the received message has been released.
        assertEquals(held, AnyAudioExtractor.held.get());

        // One whose server sends nothing fails after a while and offers a retry.
        try (ServerSocket silent = new ServerSocket(0)) {
            int before = adapter.getCount();
            peer.send("send_message", "uid", peer.uid, "chat", peerAndChat[1], "guid", peer.guid, "message",
                    "Voice_msg:https://localhost:" + silent.getLocalPort() + "/v.mp4", "ruid", "0:2");
            JobSupport.waitUntil("the retry offered", () -> adapter.getCount() > before
                    && lastRow().findViewById(R.id.errorBlock).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void voiceNeedsTheMicAndVipWhereTheServerSaysSoStopsAtItsLimitOrWhenLeftAndOffersRetry() throws Exception {
        start();
        chatWithStranger();
        click(R.id.sendMsgBtn);
        // On this guest's first tap the microphone permission is requested; the test denies it.
        ShadowActivity.PermissionsRequest ask = shadowOf(act).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions[0]);
        act.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        JobSupport.waitUntil("the no-microphone alert", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && act.getString(R.string.no_mic_permissions).equals(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(android.R.id.message)).getText().toString()));
        ShadowDialog.getLatestDialog().dismiss();
        // With the permission denied no voice UI opens.
        assertFalse(view(R.id.voiceBlock).isShown());
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatService service = service();
        // The service is a shared singleton, so its settings are saved and restored in the finally
        // block even if the VIP check fails.
        ServiceSettings all = service.serviceSettings;
        // Settings in which sending audio needs VIP (not all, not payment) while receiving is open
        // to all, with a 180-second limit.
        service.serviceSettings = new ServiceSettings(new JSONObject()
                .put("service_settings", new JSONObject()
                        .put("audio_send", new JSONObject().put("all", false).put("payment", false).put("vip", true))
                        .put("audio_receive", new JSONObject().put("all", true).put("payment", false).put("vip", false))
                        .put("scripts", new JSONObject()))
                .put("service_times", new JSONObject().put("max_audio", 180)));
        try {
            click(R.id.sendMsgBtn);
            // The guest is not VIP, so the tap shows the VIP dialog instead of recording.
            JobSupport.waitUntil("the VIP dialog", () -> dialog(VipNeededDialog.class) != null);
            assertFalse(view(R.id.voiceBlock).isShown());
        } finally {
            service.serviceSettings = all;
        }
        // Dismissed after the original settings are back in place.
        dialog(VipNeededDialog.class).dismiss();

        // A recording stops by itself at the server's longest length, and when the app is left.
        click(R.id.sendMsgBtn);
        JobSupport.waitUntil("recording", () -> view(R.id.voiceRecordingBlock).isShown());
        // Moves the main looper's clock one second past the restored settings' maxAudio without
        // real waiting; with 180 it would move 181 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(service.serviceSettings.maxAudio + 1));
        assertTrue(view(R.id.voiceRecorded).isShown());
        click(R.id.cancelVoiceBtn);
        click(R.id.sendMsgBtn);
        JobSupport.waitUntil("recording", () -> view(R.id.voiceRecordingBlock).isShown());
        // Leaving the app mid-recording must stop it; after two simulated seconds the resumed
        // screen shows the recorded preview.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.resume();
        assertTrue(view(R.id.voiceRecorded).isShown());

        // A recording the microphone wrote nothing to cannot be uploaded: the retry is offered.
        click(R.id.sendVoiceBtn);
        JobSupport.waitUntil("the upload error", () -> view(R.id.voiceSendingError).isShown());
        assertTrue(view(R.id.clickToRetry).isShown());
        // Cancelling the failed send returns to the text input.
        click(R.id.cancelSendBtn);
        assertTrue(view(R.id.msgTextBlock).isShown());
    }

    private GridView grid() {
        return view(R.id.stickersGrid);
    }

    /**
     * Gives the first grid index of a sticker in the group, or -1 when none is listed; used both
     * to wait for a pack and to check it is gone.
     */
    private int firstStickerOf(int group) {
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            if (((ru.cynetra.chatvdvoem.core.Sticker) grid().getAdapter().getItem(i)).getGroupId() == group) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void stickerIsSentAndReceivedAndTheSettingsOpenFromThePanel() throws Exception {
        start();
        Object[] peerAndChat = chatWithStranger();
        Peer peer = (Peer) peerAndChat[0];
        click(R.id.stickers);
        assertTrue(view(R.id.stickers_container).isShown());
        JobSupport.waitUntil("the free stickers", () -> firstStickerOf(1) >= 0);
        // the state stored with the pack, not its enabled flag
        assertEquals(StickerGroupState.NOT_LOADED, StickerService.getInstance(act).getStickerGroupById(1).getState());
        int pos = firstStickerOf(1);
        // The long-click listener is called directly with a null view; it shows the pack name and
        // the sticker's number as a toast.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), null, pos, pos);
        assertEquals("Smiles 1", ShadowToast.getTextOfLatestToast());
        // A tap on the sticker sends it and closes the panel.
        grid().performItemClick(null, pos, pos);
        assertFalse(view(R.id.stickers_container).isShown());
        String msg = peer.await("send_message").getString("message");
        // The sent text starts with "Sticker:" and the group id 1.
        assertTrue(msg, msg.startsWith("Sticker:1:"));
        assertNotNull(lastRow().findViewById(R.id.imageOut));

        // The peer sends back the same sticker text.
        peer.send("send_message", "uid", peer.uid, "chat", peerAndChat[1], "guid", peer.guid, "message", msg, "ruid", "0:1");
        JobSupport.waitUntil("the stranger's sticker", () -> lastRow().findViewById(R.id.imageIn) != null
                && chatList().getAdapter().getCount() >= 3);

        click(R.id.stickers);
        click(R.id.stickerSettings);
        JobSupport.waitUntil("sticker settings", () -> shown() instanceof StickerSettingsFragment);
        RecyclerView packs = view(R.id.stickerGroups);
        // The laid-out rows of the pack list are counted, so at least three packs must be on
        // screen.
        JobSupport.waitUntil("the packs listed", () -> packs.getChildCount() >= 3);
        assertEquals("Smiles", ((TextView) packs.getChildAt(0).findViewById(R.id.packName)).getText().toString());
        // The free pack turned off leaves the panel; the red dot stays away once settings were seen.
        ((androidx.appcompat.widget.SwitchCompat) packs.getChildAt(0).findViewById(R.id.enabled)).performClick();
        act.onBackPressed();
        JobSupport.waitUntil("back in the chat", () -> shown() instanceof ChatFragment && view(R.id.stickersGrid) != null);
        // The red dot is gone after the settings screen has been seen.
        assertEquals(View.GONE, view(R.id.redDot).getVisibility());
        assertEquals(-1, firstStickerOf(1));
    }

    @Test
    public void stickerPackIsBoughtWithCoinsAfterTheLoginAndMoneyChecks() throws Exception {
        start();
        // A guest: the pack's dialog asks to log in and stays.
        click(R.id.stickers);
        click(R.id.stickerSettings);
        JobSupport.waitUntil("sticker settings", () -> shown() instanceof StickerSettingsFragment);
        RecyclerView packs = view(R.id.stickerGroups);
        JobSupport.waitUntil("the paid pack", () -> packs.getChildCount() >= 2);
        // The second row is the paid pack; the buy dialog shows its name and a price of 50.
        packs.getChildAt(1).performClick();
        JobSupport.waitUntil("the buy dialog", () -> dialog(BuyStickersDialog.class) != null);
        BuyStickersDialog buy = dialog(BuyStickersDialog.class);
        assertEquals("Cats", ((TextView) buy.getDialog().findViewById(R.id.packName)).getText().toString());
        assertEquals("50", ((TextView) buy.getDialog().findViewById(R.id.price)).getText().toString());
        buy.getDialog().findViewById(R.id.buy).performClick();
        // A guest's purchase shows a login-first toast and leaves the dialog open.
        assertEquals(act.getString(R.string.login_before), ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog(BuyStickersDialog.class));
        buy.dismiss();

        // Too few coins: the no-money dialog.
        act.onBackPressed();
        // With 10 coins the 50-coin pack is unaffordable.
        register(10);
        click(R.id.stickers);
        click(R.id.stickerSettings);
        JobSupport.waitUntil("sticker settings", () -> shown() instanceof StickerSettingsFragment);
        // Looked up again, since the settings screen was opened anew after going back.
        RecyclerView packs2 = view(R.id.stickerGroups);
        JobSupport.waitUntil("the paid pack", () -> packs2.getChildCount() >= 2);
        packs2.getChildAt(1).performClick();
        JobSupport.waitUntil("the buy dialog", () -> dialog(BuyStickersDialog.class) != null);
        dialog(BuyStickersDialog.class).getDialog().findViewById(R.id.buy).performClick();
        JobSupport.waitUntil("the no-money dialog", () -> dialog(NoMoneyDialog.class) != null);
        dialog(NoMoneyDialog.class).dismiss();

        // Enough coins: bought, the pack is usable and the coins are spent.
        JobSupport.server().addCoins(service().getGuid(), 50);
        // 10 + 50 = 60 coins.
        JobSupport.waitUntil("coins credited", () -> service().getBalance().getValue() == 60);
        packs2.getChildAt(1).performClick();
        JobSupport.waitUntil("the buy dialog", () -> dialog(BuyStickersDialog.class) != null);
        dialog(BuyStickersDialog.class).getDialog().findViewById(R.id.buy).performClick();
        // After the purchase 60 − 50 = 10 coins remain and group 2 is marked purchased.
        JobSupport.waitUntil("bought", () -> service().getBalance().getValue() == 10
                && ru.cynetra.chatvdvoem.StickerService.getInstance(act).getStickerGroupById(2).isPurchased());
        assertNull(dialog(BuyStickersDialog.class));
        // A bought pack's row no longer shows a price.
        JobSupport.waitUntil("the price gone", () -> packs2.getChildAt(1).findViewById(R.id.price).getVisibility() == View.GONE);

        // Turned on, its stickers go to the stranger.
        ((androidx.appcompat.widget.SwitchCompat) packs2.getChildAt(1).findViewById(R.id.enabled)).performClick();
        act.onBackPressed();
        JobSupport.waitUntil("back in the chat", () -> shown() instanceof ChatFragment && view(R.id.stickersGrid) != null);
        Object[] peerAndChat = chatWithStranger();
        click(R.id.stickers);
        JobSupport.waitUntil("the bought stickers", () -> firstStickerOf(2) >= 0);
        // A sticker from the bought pack is sent without any buy dialog, and the peer receives it
        // with the group id 2.
        grid().performItemClick(null, firstStickerOf(2), 0);
        assertNull(dialog(BuyStickersDialog.class));
        String msg = ((Peer) peerAndChat[0]).await("send_message").getString("message");
        assertTrue(msg, msg.startsWith("Sticker:2:"));
    }
}
