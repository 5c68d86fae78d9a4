/*
 * Holds audio send and receive settings, a maximum audio value and three loader script addresses,
 * read from a server JSON object or from SharedPreferences. save writes the same keys that the
 * SharedPreferences constructor reads, so a saved instance can be rebuilt later; keys never saved
 * fall back to built-in defaults.
 */
package ru.cynetra.chatvdvoem.core;

import android.content.SharedPreferences;

import org.json.JSONObject;

public class ServiceSettings {
    public final AudioSettings audioSend;
    public final AudioSettings audioReceive;
    public final int maxAudio;
    public final String avatarLoader;
    public final String imageLoader;
    public final String audioLoader;

    /**
     * The JSON must hold service_settings with a scripts object, and service_times, since each
     * nested optJSONObject result is used without a null check; missing loader strings become
     * empty.
     */
    public ServiceSettings(JSONObject json) {
        JSONObject settings = json.optJSONObject("service_settings");
        audioSend = new AudioSettings(settings.optJSONObject("audio_send"));
        audioReceive = new AudioSettings(settings.optJSONObject("audio_receive"));
        maxAudio = json.optJSONObject("service_times").optInt("max_audio");
        JSONObject scripts = settings.optJSONObject("scripts");
        avatarLoader = scripts.optString("avatar_loader", "");
        imageLoader = scripts.optString("image_loader", "");
        audioLoader = scripts.optString("audio_loader", "");
    }

    public ServiceSettings(SharedPreferences pr) {
        audioSend = new AudioSettings(
                pr.getBoolean("audioSendAll", true),
                pr.getBoolean("audioSendPayment", false),
                pr.getBoolean("audioSendVip", false));
        audioReceive = new AudioSettings(
                pr.getBoolean("audioReceiveAll", true),
                pr.getBoolean("audioReceivePayment", false),
                pr.getBoolean("audioReceiveVip", false));
        // Defaults apply only to keys never written: sending and receiving allowed for all,
        // payment and VIP off, 180 for maxAudio, and fixed loader addresses.
        maxAudio = pr.getInt("maxAudio", 180);
        avatarLoader = pr.getString("avatar_loader", "https://service.example/avatar_loader.php");
        imageLoader = pr.getString("image_loader", "https://service.example/raw_loader2.php");
        audioLoader = pr.getString("audio_loader", "https://service.example/raw_loader3.php");

    }

    /**
     * commit writes synchronously, and its success result is not checked.
     */
    public void save(SharedPreferences pr) {
        pr.edit()
                .putBoolean("audioSendAll", audioSend.ALL)
                .putBoolean("audioSendPayment", audioSend.PAYMENT)
                .putBoolean("audioSendVip", audioSend.VIP)
                .putBoolean("audioReceiveAll", audioReceive.ALL)
                .putBoolean("audioReceivePayment", audioReceive.PAYMENT)
                .putBoolean("audioReceiveVip", audioReceive.VIP)
                .putInt("maxAudio", maxAudio)
                .putString("avatar_loader", avatarLoader)
                .putString("image_loader", imageLoader)
                .putString("audio_loader", audioLoader)
                .commit();
    }
}
