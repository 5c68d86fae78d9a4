/*
 * Holds three audio permission flags, either parsed from a server JSON object or passed in
 * directly. All fields are final once constructed.
 */
package ru.cynetra.chatvdvoem.core;

import org.json.JSONObject;

public class AudioSettings {
    
    public final boolean ALL;
    public final boolean PAYMENT;
    public final boolean VIP;
    
    public AudioSettings(JSONObject json) {
        // Missing keys default to all true and to payment and vip false.
        this.ALL = json.optBoolean("all", true);
        this.PAYMENT = json.optBoolean("payment", false);
        this.VIP = json.optBoolean("vip", false);
    }
    
    public AudioSettings(boolean all, boolean payment, boolean vip) {
        this.ALL = all;
        this.PAYMENT = payment;
        this.VIP = vip;
    }
    
    @Override
    public String toString() {
        return "AudioSettings{" +
                "ALL=" + ALL +
                ", PAYMENT=" + PAYMENT +
                ", VIP=" + VIP +
                '}';
    }
}
