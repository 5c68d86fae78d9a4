/*
 * Masks private fields in JSON chat messages, sends form and multipart HTTP POSTs, and scales and
 * rotates images for avatars and photos. It also converts little-endian bytes, validates user
 * input, picks one of three plural word forms for a count, and builds message notifications and
 * chat dialogs. Most methods stand alone and keep no state between calls; the only shared mutable
 * state is the lazily built user-name filter array. getNumEnding feeds both notification builders
 * and getVipTimeString, resizeBitmap and rotateImage feed handleAvatar, and readStream turns
 * multipost's response into a string.
 */
package ru.cynetra.chatvdvoem;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.skydoves.balloon.ArrowConstraints;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.cynetra.chatvdvoem.db.ChatDB;

/**
 * Every member is static and the private constructor blocks instances, so callers always use the
 * class name.
 */
public class Utils {
    /**
     * Its UTF-8 bytes are the RC4 key in encrypt, so changing it changes every string encrypt
     * produces from then on.
     */
    private static final String KEY = "RC4_KEY_PLACEHOLDER";
    /**
     * Stays null until the first getUserNameInputFilters call, then holds the one array handed to
     * every later caller.
     */
    private static InputFilter[] userNameFilters;

    private static Logger log = Logger.getInstanse();

    /**
     * Returns a masked copy of the parsed message, or null for topic_added and topic_removed so
     * callers can drop those entirely. Masking writes "***" over the top-level message, secret and
     * pass, over every message inside messages, and over each contact's last_msg.message. Example:
     * {"action":"send","message":"hi","pass":"x"} becomes
     * {"action":"send","message":"***","pass":"***"}. Malformed JSON throws from the JSONObject
     * constructor.
     */
    public static JSONObject removePrivateData(String msg) throws Exception {
        JSONObject msgJSON = new JSONObject(msg);

        // The null fallback leaves action null when the key is absent, which the null check here
        // and the constant-first equals calls below both handle.
        String action = msgJSON.optString("action", null);
        if(action != null && ( action.equals("topic_removed") || action.equals("topic_added") ) )
        {
            return null;
        }

        if(msgJSON.has("message"))
        {
            msgJSON.put("message", "***");
        }
        // For check_messages_expiration the messages array is kept as sent; for any other action
        // every element must be a JSON object or getJSONObject throws.
        if(msgJSON.has("messages") &&
                !"check_messages_expiration".equals(action))
        {
            JSONArray array = msgJSON.optJSONArray("messages");
            for (int j = 0; j < array.length(); j++) {
                JSONObject msgObj = array.getJSONObject(j);
                msgObj.put("message", "***");
            }
        }
        if(msgJSON.has("secret"))
        {
            msgJSON.put("secret", "***");
        }
        // A contacts_online_status list is left as is; for other actions only last_msg.message is
        // masked, and the rest of each contact's fields stay visible.
        if(msgJSON.has("contacts") &&
                !"contacts_online_status".equals(action))
        {
            JSONArray array = msgJSON.optJSONArray("contacts");
            for (int i = 0; i < array.length(); i++) {
                JSONObject contact = array.getJSONObject(i);
                if(contact.has("last_msg"))
                {
                    JSONObject lastMsg = contact.getJSONObject("last_msg");
                    if(lastMsg.has("message"))
                    {
                        lastMsg.put("message", "***");
                    }
                }
            }
        }
        if(msgJSON.has("pass"))
        {
            msgJSON.put("pass", "***");
        }

        return msgJSON;
    }

    /**
     * Builds a form body as key=value pairs joined by '&' in the map's iteration order and posts
     * it. Keys and values are appended unchanged, so the caller must pass text that is already
     * URL-encoded. Example: {a=1, b=2} gives the body a=1&b=2, with the pair order set by the map.
     * The response body is never read.
     */
    public static void sendPost(String url, Map<String,String> parameters) throws IOException {
        URL requestUrl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();

        // Send post request
        con.setDoOutput(true);

        // The flag puts '&' only between pairs, so the body never starts with one; an empty map
        // sends an empty body.
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet()) {
            String value = parameters.get(key);
            if (first) {
                first = false;
            } else {
                sb.append('&');
            }
            sb.append(key);
            sb.append('=');
            sb.append(value);
        }
        // Content-Length must count bytes, not characters, so it is taken from the encoded array:
        // "й=1" is 3 characters but 4 UTF-8 bytes.
        byte[] out = sb.toString().getBytes(java.nio.charset.Charset.forName("UTF-8"));

        int length = out.length;

        // With redirects off, a 3xx reply ends the call instead of the request being sent again to
        // another URL.
        con.setInstanceFollowRedirects( false );
        con.setRequestMethod( "POST" );

        con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty( "charset", "utf-8");
        con.setRequestProperty( "Content-Length", Integer.toString( length ));

        con.setUseCaches( false );

        DataOutputStream wr ;
        wr = new DataOutputStream( con.getOutputStream());
        wr.write( out );
        wr.close();
        // Waits for the server's status line, which completes the exchange before disconnect; the
        // code is discarded, so 4xx and 5xx replies also return normally.
        con.getResponseCode();
        con.disconnect();
    }

    /**
     * Sets the enabled flag on vg and, recursively, on every descendant whose id is not in
     * idsExclusions. vg itself is always set even if its own id is listed, and an excluded child
     * ViewGroup keeps its flag while its children are still visited. With no ids passed the
     * varargs array is empty and nothing is excluded.
     */
    public static void setViewState(boolean state, ViewGroup vg, int... idsExclusions)
    {
        vg.setEnabled(state);

        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            boolean exclude = false;

            for (int id:
                    idsExclusions) {
                if(child.getId() == id)
                {
                    exclude = true;
                    break;
                }
            }
            if (! exclude)
            {
                child.setEnabled(state);
            }
            // Recursion runs whether or not this child was excluded, so exclusion never covers a
            // whole subtree.
            if (child instanceof ViewGroup) {
                setViewState(state, (ViewGroup) child, idsExclusions);
            }
        }
    }

    /**
     * Adapter views keep children only for visible rows, so the child index is position minus the
     * first visible position: with first visible 10, position 13 is child 3. Returns null when the
     * row is off screen, meaning the index is negative or at least the child count.
     */
    public static View getChildAtPosition(
            final AdapterView view, final int position) {

        final int index = position - view.getFirstVisiblePosition();

        if ((index >= 0) && (index < view.getChildCount())) {
            return view.getChildAt(index);
        } else {
            return null;
        }
    }

    /**
     * True only for a read-write mount; MEDIA_MOUNTED_READ_ONLY and every other state give false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * Scrolls the row at position to the top over 200 ms, then calls setSelection after 300 ms so
     * the row ends at the top even if the smooth scroll stops short. new Handler() binds to the
     * calling thread's Looper, so this must run on a thread that has one, such as the main thread.
     */
    public static void smoothScrollToPosition(final AbsListView view,
                                       final int position) {

        View child = getChildAtPosition(view, position);
        // There's no need to scroll if child is already at top or view is already scrolled to its end
        if ((child != null) && ((child.getTop() == 0) || ((child.getTop() > 0) && !view.canScrollVertically(1)))) {
            return;
        }

        view.smoothScrollToPositionFromTop(position, 0, 200);
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        view.setSelection(position);
                    }
                }, 300);
    }

    /**
     * Returns the bitmap's memory size in bytes, using the most exact call the running API level
     * offers. On KitKat and later a reused bitmap may report a larger buffer than its pixels need.
     * Example on the oldest path: a 100x50 ARGB_8888 bitmap has 400 row bytes × 50 rows = 20000.
     */
    public static int getBmpSize(Bitmap bmp)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return bmp.getAllocationByteCount();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            return bmp.getByteCount();
        else
            return bmp.getRowBytes() * bmp.getHeight();
    }

    private Utils() {}

    /**
     * Copies src to dst in 1 KB chunks, creating dst or truncating an existing file. If a read or
     * write throws, the exception leaves the method before either close call runs.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read gives -1 at end of file; the > 0 test also stops on 0, which a FileInputStream
        // returns only for a zero-length buffer.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Reads the first four bytes as a little-endian int, with b[0] least significant. b[3] needs
     * no mask because the shift by 24 pushes its sign-extension bits out. Example: {0x78, 0x56,
     * 0x34, 0x12} gives 0x12345678. Fewer than four bytes throws ArrayIndexOutOfBoundsException,
     * and extra bytes are ignored.
     */
    public static int bytesToInt(byte[] b)
    {
        return b[3] << 24 | (b[2] & 0xff) << 16 | (b[1] & 0xff) << 8 | b[0] & 0xff;
    }

    /**
     * Inverse of bytesToInt: each cast keeps the low 8 bits of the shifted value, so 0x12345678
     * gives {0x78, 0x56, 0x34, 0x12}; negative values round-trip too.
     */
    public static byte[] intToBytes( final int i ) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(i);
        bytes[1] = (byte)(i >>> 8);
        bytes[2] = (byte)(i >>> 16);
        bytes[3] = (byte)(i >>> 24);
        return bytes;
    }

    /**
     * Eight-byte little-endian version of bytesToInt; b[7] goes unmasked because the shift by 56
     * discards its sign extension, and the array needs at least eight bytes.
     */
    public static long bytesToLong(byte b[]) {
        return ((long)b[7] << 56) |
                ((long)b[6] & 0xff) << 48 |
                ((long)b[5] & 0xff) << 40 |
                ((long)b[4] & 0xff) << 32 |
                ((long)b[3] & 0xff) << 24 |
                ((long)b[2] & 0xff) << 16 |
                ((long)b[1] & 0xff) << 8 |
                ((long)b[0] & 0xff);
    }

    /**
     * Inverse of bytesToLong: writes the lowest byte first, so 1L gives {1, 0, 0, 0, 0, 0, 0, 0}.
     */
    public static byte[] longToBytes( final long i ) {
        byte[] bytes = new byte[8];
        bytes[0] = (byte)(i);
        bytes[1] = (byte)(i >>> 8);
        bytes[2] = (byte)(i >>> 16);
        bytes[3] = (byte)(i >>> 24);
        bytes[4] = (byte)(i >>> 32);
        bytes[5] = (byte)(i >>> 40);
        bytes[6] = (byte)(i >>> 48);
        bytes[7] = (byte)(i >>> 56);
        return bytes;
    }

    /**
     * Intent extra key, set to true on every intent the notification builders here attach.
     */
    public static final String FROM_NOTIFICATIONS = "fromNotifications";
    /**
     * Intent extra key for the sender id; createNotifications writes the same key as the literal
     * "guid".
     */
    public static final String GUID = "guid";

    /**
     * Combines two bytes into an unsigned 16-bit value from 0 to 65535. Both are masked so a
     * negative byte does not sign-extend: low (byte)0xFF and high 0x01 give 255 + 256 = 511.
     */
    public static int bytesToInt(byte low, byte high)
    {
        return low & 0xFF | (high & 0xFF) << 8;
    }

    /**
     * Multiplies by the app context's density and truncates toward zero: 10 dp at density 2.75
     * gives 27.5, which becomes 27 px.
     */
    public static int convertDpToPixel(int dp){
        return (int) (dp * ChatApp.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Divides and truncates, so a round trip can lose a unit: 27 px at density 2.75 gives 9.8,
     * which becomes 9 dp.
     */
    public static int convertPixelToDp(int pixel){
        return (int) (pixel / ChatApp.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the fraction; densityDpi/160 is float division because of the f suffix, so 480 dpi
     * gives a factor of 3.0 and 1.5 dp gives 4.5 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }


    /**
     * Returns a new bitmap turned by angle degrees through the matrix; for 90 or 270 the width and
     * height swap. Passing true applies bilinear filtering, and source is left as it was.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new  Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Scales the decoded file by maxWidth/origBmpWidth on both axes, so aspect ratio holds: with
     * max 400 and a 1600 px wide original the factor is 0.25, and 1600x1200 becomes 400x300. The
     * full image is decoded before scaling, and sizes are truncated to whole pixels.
     */
    public static Bitmap resizeBitmap(File photoPath, int maxWidth, int origBmpWidth)
    {
        float multiply = ((float)maxWidth) / origBmpWidth;
        Bitmap bmpOrig = BitmapFactory.decodeFile(photoPath.getAbsolutePath());
        Bitmap thumb_bitmap = Bitmap.createScaledBitmap(
                bmpOrig, (int) (bmpOrig.getWidth() * multiply),
                (int) (bmpOrig.getHeight() * multiply), true);

        log.i("Image %s resized: %dx%d -> %dx%d", photoPath.getName(),
                bmpOrig.getWidth(), bmpOrig.getHeight(),
                thumb_bitmap.getWidth(), thumb_bitmap.getHeight());

        return thumb_bitmap;
    }

    /**
     * Produces a JPEG avatar at most 400 px wide with EXIF rotation applied, and returns its path.
     * A bounds-only decode reads the width without loading pixels, so only wide images go through
     * resizeBitmap. The result is written at quality 100 to a fixed file in the app's files
     * directory, and the path returned.
     */
    public static String handleAvatar(File photoPath) throws IOException {
        Bitmap avatarBitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath.getAbsolutePath(), options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        if (imageWidth > 400) {
            avatarBitmap = Utils.resizeBitmap(photoPath, 400, imageWidth);
        } else {
            avatarBitmap = BitmapFactory.decodeFile(photoPath.getAbsolutePath());
        }

        try {
            ExifInterface ei = new ExifInterface(photoPath.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three pure rotation tags change the image; mirrored tags such as
            // FLIP_HORIZONTAL or TRANSPOSE leave it as decoded and only show up in the log.
            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    avatarBitmap = rotateImage(avatarBitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    avatarBitmap = rotateImage(avatarBitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    avatarBitmap = rotateImage(avatarBitmap, 270);
                    break;
            }
            log.d("Exif data: orientation=%d isFlipped: %b getRotationDegrees: %d", orientation, ei.isFlipped(), ei.getRotationDegrees());
        } catch (IOException e) {
            log.e("Can't read EXIF header", e);
        }

        // The file name never changes, so each call overwrites the avatar the previous call wrote.
        File tmp_avatar = new File(ChatApp.getContext().getFilesDir(), "tmp_avatar");

        FileOutputStream avatarOut = new FileOutputStream(tmp_avatar.getAbsolutePath());
        avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, avatarOut);
        avatarOut.close();

        return tmp_avatar.getAbsolutePath();
    }

    /**
     * Extracts the number from a "Credits:<n>" message: "Credits:25" gives 25. Any other prefix, a
     * value parseInt rejects such as "Credits: 25" with a space, or a null msg (whose NPE the
     * catch absorbs) gives null. replace removes every occurrence of the prefix, not only the
     * leading one.
     */
    public static Integer getCoins(String msg) {
        try {
            if (msg.startsWith("Credits:"))
                return Integer.parseInt(msg.replace("Credits:", ""));
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Shows the dlg_coins_gift layout in a rounded dialog. On success the sign-in button is hidden
     * and the colored coin shown; otherwise a gray coin and a sign-in button that opens
     * registration appear. A tap anywhere on the content closes it.
     */
    public static void showCoinsHint(Context context, boolean success, int numCoins) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RoundedCornersDialog  );
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dlg_coins_gift, null, false);
        TextView title = view.findViewById(R.id.title);
        TextView msg1 = view.findViewById(R.id.msg_1);
        TextView msg2 = view.findViewById(R.id.msg_2);
        View signIn = view.findViewById(R.id.signIn);
        ImageView imgCoins = view.findViewById(R.id.coins);
        builder.setView( view );

        AlertDialog dialog = builder.create();

        if (success) {
            signIn.setVisibility(View.GONE);
            title.setText("Вам подарок!");
            msg1.setText("Собеседник перевёл монеты на ваш баланс.");
            msg2.setText("Вы можете потратить монеты на различные преимущества в ЧатВдвоем.");
            imgCoins.setImageResource(R.drawable.ic_coin_vector);
        } else {
            signIn.setVisibility(View.VISIBLE);
            title.setText("ВАМ ПЫТАЛИСЬ ОТПРАВИТЬ ПОДАРОК");
            msg1.setText("Собеседник попытался перевести монеты на ваш баланс.");
            msg2.setText("Чтобы принимать подарки, нужно зарегистрироваться или войти в аккаунт.");
            imgCoins.setImageResource(R.drawable.ic_coin_vector_gray);

            // dialog is created before the listeners so the lambda can capture it; if no
            // ChatActivity is available the tap does nothing and the dialog stays open.
            signIn.setOnClickListener(v -> {
                ChatActivity ca = ChatService.getInstanse().getChatActivity();
                if (ca != null) {
                    ca.showRegScreen(false,true);
                    dialog.dismiss();
                }
            });
        }

        // Clicks handled by the sign-in button do not reach this root listener.
        view.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Shows a plain dialog with a title, a message and an OK button; the null listener means OK
     * only closes it.
     */
    public static void showOppIsNotAuthorizedDlg(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RoundedCornersDialog  );

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dlg_coins_gift, null, false);

        builder.setTitle("Ваш собеседник не зарегистрирован");

        builder.setMessage("К сожалению, подарки могут принимать только зарегистрированные пользователи. Мы отправили вашему собеседнику предложение зарегистрироваться, чтобы принять подарок.");

        builder.setPositiveButton(R.string.ef_ok, null);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Puts delimiter between items only, never after the last: ["a","b","c"] with "," gives
     * "a,b,c", an empty list gives "", and a null item appears as "null".
     */
    public static String join(List<String> neededExtentions, String delimiter) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < neededExtentions.size(); i++) {
            sb.append(neededExtentions.get(i));
            if (i != neededExtentions.size() - 1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * Recursively deletes the files under bmpDir; bmpDir and its subdirectories stay in place,
     * emptied. Returns true when at least one child existed, whether or not the deletes worked,
     * and false when bmpDir is empty, is not a directory or cannot be listed.
     */
    public static boolean deleteDirContent(File bmpDir) {

        boolean deleted = false;

        File[] children = bmpDir.listFiles();
        if (children == null)
            return false;

        for (File child: children)
        {
            if (child.isDirectory())
                deleteDirContent(child);
            else
                child.delete();

            deleted = true;
        }

        return deleted;
    }

    /**
     * Returns two filters for a name field: the first rejects a whole inserted chunk if any
     * character is an OTHER_SYMBOL such as ☺ or a SURROGATE half, which covers emoji outside the
     * basic plane. The second caps the text at 20 UTF-16 units. Pasting "Bob😀" inserts nothing
     * because the emoji's surrogates reject the whole chunk. Every caller shares these filter
     * objects, so they must stay stateless.
     */
    public static InputFilter[]  getUserNameInputFilters() {

        if (userNameFilters == null)
        {
            userNameFilters = new InputFilter[] {
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence src, int starts, int ends, Spanned dst, int dstart, int dend) {

                            for (int i= starts; i < ends; i++)
                            {
                                char c = src.charAt(i);

                                int type = Character.getType(c);

                                // Returning "" drops the insertion; returning null after the loop
                                // accepts it unchanged.
                                if (type ==  Character.OTHER_SYMBOL || type == Character.SURROGATE )
                                {
                                    return "";
                                }
                            }

                            return null;
                        }
                    },
                    new InputFilter.LengthFilter(20)
            };
        }

        return userNameFilters;
    }

    /**
     * False for an empty string or one made only of spaces, tabs, CR and LF; any other character,
     * including a non-breaking space, makes it valid. matches already requires a whole-string
     * match, and a null str throws.
     */
    public static boolean isMessageValid(String str) {
        boolean match =  str.matches("^[ \t\n\r]*$");
        return  ( ! match);
    }

    /**
     * Accepts a digit 1–9, then any single character, then 8 to 15 digits, so 10 to 17 characters
     * in all: "79161234567" passes as 7, 9 and nine more digits, while a leading '+' or '0' fails.
     */
    public static boolean isPhoneNumberValid(String phone) {
        boolean valid = false;
        if(phone.matches("^[1-9].[0-9]{8,15}$"))
        {
            valid = true;
        }
        return valid;
    }

    /**
     * True when countryISO is not one of the eleven listed lowercase codes. The comparison is
     * case-sensitive, so "RU" and "" both count as international; getRegion returns lowercase to
     * match.
     */
    public static boolean isIntlRegion(String countryISO) {
        String [] regions = new String [] {
                "az",
                "am",
                "by",
                "kz",
                "kg",
                "md",
                "ru",
                "tj",
                "tm",
                "uz",
                "ua",
        };
        return ! Arrays.asList(regions).contains(countryISO);
    }

    /**
     * Lowercased country of the default locale; a locale without a country gives "", which
     * isIntlRegion treats as international.
     */
    public static String getRegion() {
        return Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits. BigInteger
     * drops leading zero nibbles, so the loop adds them back: a digest starting 0x0a gives 31 hex
     * digits and one '0' is prepended.
     */
    public static String md5(String encTarget){
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        mdEnc.update(encTarget.getBytes());
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while ( md5.length() < 32 ) {
            md5 = "0" + md5;
        }
        return md5;
    }

    /**
     * Formats a duration as HH:MM:SS, truncating milliseconds; hours do not wrap at 24 and can
     * exceed two digits. Example: 3,725,999 ms is 3725 s, so h = 1, m = 62 − 60 = 2, s = 3725 −
     * 3600 − 120 = 5, giving "01:02:05".
     */
    public static String msecToFormatedString(long durationMillis) {
        long durationSec = durationMillis / 1000;
        long h = TimeUnit.SECONDS.toHours(durationSec);
        long m = TimeUnit.SECONDS.toMinutes(durationSec) - TimeUnit.HOURS.toMinutes(h);
        long s =  TimeUnit.SECONDS.toSeconds(durationSec) - TimeUnit.HOURS.toSeconds(h) - TimeUnit.MINUTES.toSeconds(m);

        StringBuilder sb = new StringBuilder();

        if (h < 10)
            sb.append('0');
        sb.append(h);
        sb.append(':');
        if (m < 10)
            sb.append('0');
        sb.append(m);
        sb.append(':');
        if (s < 10)
            sb.append('0');
        sb.append(s);

        return sb.toString();
    }

    /**
     * POSTs a multipart entity, taking Content-Length and the Content-Type header name and value
     * from the entity. The read timeout is fixed at 10 s and the connect timeout is connectTimeout
     * ms. A 200 reply returns the body via readStream; any other status throws with the code in
     * the message.
     */
    public static String multipost(String url, MultipartEntity reqEntity, int connectTimeout) throws Exception {
        HttpURLConnection conn;
        URL requestUrl = new URL(url);
        conn = (HttpURLConnection)requestUrl.openConnection();
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(connectTimeout);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.addRequestProperty("Content-length", reqEntity.getContentLength()+"");
        conn.addRequestProperty( reqEntity.getContentType().getName(),  reqEntity.getContentType().getValue());

        OutputStream os = conn.getOutputStream();
        reqEntity.writeTo(conn.getOutputStream());
        os.close();
        conn.connect();

        int responseCode = conn.getResponseCode();

        if (responseCode == 200) {
            return readStream(conn.getInputStream());
        }
        throw new Exception("Invalid HTTP code " + responseCode);
    }

    /**
     * Decodes JPEG bytes, shrinks so the longer side is at most 900 px with aspect kept, rotates
     * by photoOrientation degrees, and re-encodes at quality 85. Returns the new bitmap and its
     * bytes. Example: 4000x3000 gives a scale of 900/4000 = 0.225, so 900x675, and a 90° turn
     * gives 675x900. Images within 900 px are only rotated and re-encoded.
     */
    public static Pair<Bitmap, byte[]> preparePhoto(byte[] photoBytesArr, int photoOrientation) {
        Bitmap bitmap;
        log.d("Rotating & resizing photo");
        long t0 = System.currentTimeMillis();
        bitmap = BitmapFactory.decodeByteArray(photoBytesArr, 0, photoBytesArr.length );
        log.d("Src size: Width = %d Height = %d", bitmap.getWidth(), bitmap.getHeight());
        log.d("photoOrientation = %d", photoOrientation);
        Matrix mtx = new Matrix();
        float originHeight = bitmap.getHeight();
        float originWidth = bitmap.getWidth();
        float scale = 1;
        boolean needScale = false;

        if(originHeight > 900 || originWidth > 900){
            needScale = true;
            if (originHeight > originWidth){
                scale = 900 / originHeight;
            } else {
                scale = 900 / originWidth;
            }
            // Target dimensions are whole pixels
            originHeight = (int) (originHeight * scale);
            // Keeps at least 1 px so a very thin image still gets a nonzero scale: 10000x5 scales
            // by 0.09, and 0.45 truncates to 0 before it is raised to 1.
            if(originHeight == 0) {
                originHeight = 1;
            }
            originWidth = (int) (originWidth * scale);
            if(originWidth == 0) {
                originWidth = 1;
            }
        }
        if(needScale) {
            // Scale factors come from the truncated targets so the output is exactly those whole
            // pixels; setScale runs before postRotate, so scaling applies first and rotation
            // second.
            mtx.setScale(originWidth / bitmap.getWidth(), originHeight / bitmap.getHeight());
        }
        mtx.postRotate(photoOrientation);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
        log.d("Resized & rotated bitmap size: Width = %d Height = %d", bitmap.getWidth(), bitmap.getHeight());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
        long t1 = System.currentTimeMillis();
        log.d("Resizing time %d mSec", (t1-t0));

        byte[] photoBytesArrResized = bos.toByteArray();

        return  new Pair<>(bitmap, photoBytesArrResized);
    }

    /**
     * Reads text in the default charset and joins lines with no separators, so "a\nb" comes back
     * as "ab". Read errors are printed and rethrown; errors from closing the reader in finally are
     * only printed.
     */
    private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Same as getRandomID(10).
     */
    public static String getRandomID() {
        return getRandomID(10);
    }

    /**
     * Builds length characters drawn uniformly from uppercase hex digits, giving 16^length
     * possible ids; a length of 0 or less returns "".
     */
    public static String getRandomID( int length ) {
        char[] possibleCharacters = "ABCDEF0123456789".toCharArray();

        StringBuilder sb = new StringBuilder();

        Random random = new Random();
        for (int i = 0; i < length; i++) {
            char c = possibleCharacters[random.nextInt(possibleCharacters.length)];
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Posts one notification for missed messages grouped by sender guid, unless the
     * MSG_NOTIFICATION preference is off (the default is on) or the map is empty. With several
     * senders it shows a high-priority summary of total messages and chats; with one sender it
     * shows that sender's name and count. A tap opens ChatActivity with FROM_NOTIFICATIONS set,
     * plus the guid for the single-sender case.
     */
    public static void createNotifications(Map<String, List<String>> missedMsgMap, Context activityContext, ChatDB db, String coputerName) {

        boolean soundsEnabled = PreferenceManager.getDefaultSharedPreferences(activityContext).
                getBoolean("MSG_NOTIFICATION", true);

        if ( ! soundsEnabled)
        {
            return;
        }

        NotificationCompat.Builder builder = null;
        if (missedMsgMap.size() == 0)
        {
            log.d("messages is empty, can't create notification");
            return;
        } else {

            Intent intent = new Intent(activityContext, ChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra( Utils.FROM_NOTIFICATIONS, true );
            Uri notifSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (missedMsgMap.size() > 1) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(activityContext.getString(R.string.app_name));

                int msgsCnt = 0;
                for (String guid :
                        missedMsgMap.keySet()) {
                    msgsCnt += missedMsgMap.get(guid).size();
                }
                String[] neededEndings1 = activityContext.getResources().getStringArray(R.array.msg);
                String[] neededEndings2 = activityContext.getResources().getStringArray(R.array.chat);

                // The msg entry chosen by the message count is a format string given both counts,
                // then the chat word chosen by the chat count is appended: 5 messages in 2 chats
                // use msg[2] with (5, 2) plus chat[1].
                final String textString = String.format( getNumEnding(msgsCnt, neededEndings1),  msgsCnt, missedMsgMap.size())
                                            + getNumEnding(missedMsgMap.size(), neededEndings2);

                bigTextStyle.bigText(textString);
                bigTextStyle.setBigContentTitle(activityContext.getString(R.string.app_name));

                long[] vibrate = {200, 200, 200, 200};

                builder = new NotificationCompat.Builder(activityContext)
                        .setVibrate(vibrate)
                        .setGroupSummary(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentTitle(activityContext.getString(R.string.app_name))
                        .setContentText(textString)
                        .setStyle(bigTextStyle)
                        .setColor(0xff1d96bd)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setAutoCancel(true)
                        .setSound(notifSoundUri);

            } else {

                // The map holds exactly one entry in this branch, so the loop runs once and sets
                // both the guid extra and the builder.
                for (String guid :
                        missedMsgMap.keySet()) {
                    intent.putExtra("guid", guid);

                    String senderName = db.getName( guid, false);

                    // Title falls back from the name stored in the database to coputerName, then
                    // to the raw guid.
                    if (senderName == null)
                        senderName = coputerName==null ? guid : coputerName;

                    final int msgsCnt = missedMsgMap.get(guid).size();
                    final String textString;
                    // One message uses the plain newMessage string; more pass the count to the
                    // newMessages format.
                    if ( msgsCnt == 1)
                        textString = activityContext.getString(R.string.newMessage);
                    else
                        textString = activityContext.getString(R.string.newMessages, msgsCnt );

                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(textString);
                    bigTextStyle.setBigContentTitle(senderName);

                    builder = new NotificationCompat.Builder(activityContext)
                            .setVibrate(new long[]{200, 200, 200, 200})
                            .setContentText(textString)
                            .setContentTitle(senderName)
                            .setStyle(bigTextStyle)
                            .setColor(0xff1d96bd)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setAutoCancel(true)
                            .setSound(notifSoundUri);
                }
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
            // replaces its extras with this intent's, so the latest guid wins.
            PendingIntent pendingIntent = PendingIntent.getActivity(activityContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activityContext);
            // Android O and later need a channel: it is created once with high importance, later
            // calls find and reuse it, and setChannelId binds this builder, whose constructor took
            // no channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel chatChannel = notificationManager.getNotificationChannel("my_channel_01");
                if (chatChannel == null) {
                    String channelName = activityContext.getString(R.string.notif_chanel_name);
                    notificationManager.createNotificationChannel(new NotificationChannel("my_channel_01", channelName, NotificationManager.IMPORTANCE_HIGH));
                }

                builder.setChannelId("my_channel_01");
            }

            // Fixed id 0 replaces any notification already posted by either builder here instead
            // of adding another.
            notificationManager.notify(0, builder.build());
        }
    }

    /**
     * Notifies about one incoming message: the title is the sender, the expanded title "sender:
     * msg", and the body "<n> <word>" using the msg2 plural forms. It has the same preference
     * check, channel, id 0 and request code 0 as createNotifications, and the tap intent carries
     * senderID under GUID.
     */
    public static void createNotifications2(String msg, String senderName, String senderID, Context context, int numUnread ) {

        boolean soundsEnabled = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("MSG_NOTIFICATION", true);

        if ( ! soundsEnabled)
        {
            return;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chatChannel = notificationManager.getNotificationChannel("my_channel_01");
            if (chatChannel == null) {
                String channelName = context.getString(R.string.notif_chanel_name);
                notificationManager.createNotificationChannel(new NotificationChannel("my_channel_01", channelName, NotificationManager.IMPORTANCE_HIGH));
            }
        }

        Intent intent = new Intent(context, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra( Utils.FROM_NOTIFICATIONS, true );
        intent.putExtra(GUID,senderID);
        Uri notifSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final String[] neededEndings = context.getResources().getStringArray(R.array.msg2);
        // Example: numUnread 3 picks neededEndings[1], giving "3 " followed by that word.
        final String numUnreadStr = numUnread + " " + getNumEnding(numUnread,neededEndings);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(numUnreadStr);
        bigTextStyle.setBigContentTitle(senderName + ": " + msg);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_01")
                .setVibrate(new long[]{200, 200, 200, 200})
                .setContentText(numUnreadStr)
                .setContentTitle(senderName)
                .setStyle(bigTextStyle)
                .setColor(0xff1d96bd)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.ic_notification)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setSound(notifSoundUri);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        notificationManager.notify(0, builder.build());
    }

    /**
     * Picks a word form by count from an array of at least three: [0] for counts ending in 1 (1,
     * 21, 101), [1] for endings 2–4 (2, 23, 104), and [2] for the rest. Last two digits 11–19
     * always take [2]: 112 → 12 → [2], while 21 → 1 → [0]. A negative count keeps its sign through
     * %, so it reaches the default case and takes [2].
     */
    public static String getNumEnding(int number, String[] neededEndings ) {

        number = number % 100;

        final String numberEnding;

        if ( number < 11 || number > 19) {

            number = number % 10;

            switch ( number ){

                case 1: {

                    numberEnding = neededEndings[0];

                }
                break;

                case 2: case 3: case 4:

                    numberEnding = neededEndings[1];

                    break;

                default:
                    numberEnding = neededEndings[2];
                    break;

            }

        } else {
            numberEnding = neededEndings[2];
        }

        return numberEnding;
    }

    /**
     * Negative input is clamped to 0; whole days become a "<n> <day word> " prefix only when at
     * least one day is left, and the rest is formatted as HH:mm:ss. Example: 90,061,000 ms is 1
     * day plus 3,661,000 ms, giving "1 " + days[0] + " 01:01:01"; 0 gives "00:00:00".
     */
    public static String getVipTimeString(Context c, long vipMsecLeft) {
        if ( vipMsecLeft < 0 )
            vipMsecLeft=0;

        int days = Long.valueOf( vipMsecLeft / TimeUnit.DAYS.toMillis(1) ).intValue();
        long millis = vipMsecLeft - TimeUnit.DAYS.toMillis(days);
        String vipTimeText = days >0 ? days + " " + Utils.getNumEnding(days, c.getResources().getStringArray(R.array.days)) + " ": "";
        vipTimeText += org.apache.commons.lang.time.DurationFormatUtils.formatDuration(millis,"HH:mm:ss");
        return vipTimeText;
    }

    /**
     * Shows the dialog_banned layout with the admin message as body and warningReasonText as
     * title. The unlock block is shown only when adminDoesntWatching is true, and its price reads
     * the CLEAR_BAN cost. A null activity logs and returns before anything is inflated.
     */
    public static void displayBannedDialog(FragmentActivity activityContext, String adminMessage, String warningReasonText,
                                           String senderName, boolean adminDoesntWatching, String warningReasonId) {
        if (activityContext == null) {
            log.d("Context is empty, can't show the dialog!");
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activityContext);
        View bannedView = inflater.inflate(R.layout.dialog_banned, null, false);
        TextView rulesLink = bannedView.findViewById(R.id.rules);
        if (adminDoesntWatching) {
            bannedView.findViewById(R.id.unlockBlock).setVisibility(View.VISIBLE);
        } else {
            bannedView.findViewById(R.id.unlockBlock).setVisibility(View.GONE);
        }

        ((TextView) bannedView.findViewById(R.id.price))
                .setText(Integer.toString(ChatService.getInstanse().servicePrices.CLEAR_BAN));

        bannedView.findViewById(R.id.unban).setOnClickListener(
                (v) -> {

                    // Balance and price are read at click time, so coins gained or spent while the
                    // dialog is open are taken into account.
                    Integer balance = ChatService.getInstanse().getBalance().getValue();

                    // Too few coins opens NoMoneyDialog with its message passed in the arguments
                    // bundle; otherwise the unban request goes out with this user's guid, source
                    // "dialog" and the warning reason id.
                    if (balance < ChatService.getInstanse().servicePrices.CLEAR_BAN) {
                        NoMoneyDialog fragment2 = new NoMoneyDialog();

                        Bundle bundle = new Bundle();
                        bundle.putString("message", activityContext.getString(R.string.no_coins_unlock));

                        fragment2.setArguments(bundle);
                        fragment2.show(activityContext.getSupportFragmentManager(), null);
                    } else {
                        ChatService.getInstanse().clearBanUser(ChatService.getInstanse().getGuid(), "dialog", warningReasonId);
                    }
                }
        );
        // fromHtml renders the resource's markup for display; the click is handled by the listener
        // below, not by link movement.
        rulesLink.setText(Html.fromHtml(activityContext.getString(R.string.rules_link)));
        rulesLink.setOnClickListener(
                v -> {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://chat.example/faq"));
                    // Failure to start a viewer, such as no app able to handle the link, is
                    // swallowed and the tap does nothing.
                    try {
                        activityContext.startActivity(i);
                    } catch (Exception e) {
                    }
                }
        );
        TextView messageTxt = bannedView.findViewById(R.id.text);
        messageTxt.setText(adminMessage);

        // The builder is created, configured and shown in one chain; the close button's null
        // listener only dismisses.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
        alertDialog.setView(bannedView).setTitle(warningReasonText).setPositiveButton(R.string.closeBtn, null).
                show();

    }

    /**
     * Encrypts the UTF-8 bytes with RC4 under KEY and returns Base64 text, or null on any
     * exception. Each call starts a fresh cipher, so the same input always gives the same output,
     * and the ciphertext is as long as the input in bytes.
     */
    public static String encrypt(String value) {

        try
        {
            Cipher cipher;
            byte [] skey;

            cipher = Cipher.getInstance("RC4");

            skey = KEY.getBytes("UTF-8");
            cipher.init(cipher.ENCRYPT_MODE, new SecretKeySpec(skey, "RC4"));

            byte[] datas = cipher.update(value.getBytes("UTF-8"));
            // Base64.DEFAULT breaks lines every 76 characters and ends with a newline; only that
            // final newline is removed, so input over 57 bytes still holds inner line breaks.
            String claim =  Base64.encodeToString(datas, Base64.DEFAULT);

            if (claim.endsWith("\n")) {
                claim = claim.substring(0, claim.length() - 1);
            }

            return claim;
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Joins the density folder from getPath with Cats.png, e.g.
     * "backgrounds/drawable-xhdpi/Cats.png" on an xhdpi screen.
     */
    public static String getDefaulfBmp(Resources resources)
    {
        return getPath(resources) + "/Cats.png";
    }

    /**
     * Maps the exact densityDpi to one of four folders. Low and medium map to mdpi, TV and high to
     * hdpi, 400 and xhigh to xhdpi, and xxhigh, 560 and xxxhigh to xxhdpi. Any value not listed,
     * such as 420 or 440 dpi, falls to the mdpi default.
     */
    public static String getPath(Resources resources) {

        // Retrieving and converting the DPI to String!
        int densityDpi = resources.getDisplayMetrics().densityDpi;
        String dpiString;

        switch (densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
                dpiString = "backgrounds/drawable-mdpi";
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                dpiString = "backgrounds/drawable-mdpi";
                break;

            case DisplayMetrics.DENSITY_HIGH:
                dpiString = "backgrounds/drawable-hdpi";
                break;

            case DisplayMetrics.DENSITY_TV:
                dpiString = "backgrounds/drawable-hdpi";
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                dpiString = "backgrounds/drawable-xhdpi";
                break;

            case DisplayMetrics.DENSITY_400:
                dpiString = "backgrounds/drawable-xhdpi";
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                dpiString = "backgrounds/drawable-xxhdpi";
                break;

            case DisplayMetrics.DENSITY_560:
                dpiString = "backgrounds/drawable-xxhdpi";
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                dpiString = "backgrounds/drawable-xxhdpi";
                break;

            default:
                dpiString = "backgrounds/drawable-mdpi";
        }

        return dpiString;

    }


    /**
     * Builds a dark, semi-transparent Balloon tooltip with an icon and a text resource and shows
     * it aligned below targetView. It closes itself after 10 s, and passing lifecycleOwner lets
     * the library dismiss it with that owner.
     */
    public static void showCoinsBalloon(Context ctxt, LifecycleOwner lifecycleOwner, View targetView, int messageRes, int iconRes) {
        Balloon balloon = new Balloon.Builder(ctxt)
                .setArrowSize(10)
                .setArrowOrientation(ArrowOrientation.BOTTOM)
                .setArrowConstraints(ArrowConstraints.ALIGN_ANCHOR)
                .setArrowPosition(0.5f)
                .setArrowVisible(true)
                .setMarginRight(10)
                .setPaddingBottom(10)
                .setPaddingTop(10)
                .setPaddingLeft(12)
                .setPaddingRight(12)
                .setTextSize(15f)
                .setCornerRadius(4f)
                .setAlpha(0.9f)
                .setIconDrawableResource(iconRes)
                .setIconSpace(12)
                .setTextResource(messageRes)
                .setTextColor(Color.WHITE)
                .setBackgroundColor(Color.DKGRAY)
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setAutoDismissDuration(10000l)
                .setLifecycleOwner(lifecycleOwner)
                .build();


        balloon.showAlignBottom(targetView);
    }

    public static String getStackTrace() {

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        return null;
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of its current size. The view must already be
     * laid out, since createBitmap throws for a zero width or height. Filling white when there is
     * no background makes transparent areas come out opaque white.
     */
    public static Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable!=null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

}
