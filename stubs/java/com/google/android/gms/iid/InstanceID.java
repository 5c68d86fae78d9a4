package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for com.google.android.gms.iid.InstanceID (play-services-iid, not served): the
 * instance id is made locally once per app install and kept in its own preferences; a token
 * joins it with the sender and scope asked for. No network.
 */
public class InstanceID {
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static synchronized InstanceID getInstance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new InstanceID(id);
    }

    /**
     * Extras are ignored and nothing goes over the network, so this never throws IOException as
     * InstanceID does.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        return id + ":" + authorizedEntity + ":" + scope;
    }
}
