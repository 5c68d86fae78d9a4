package com.google.android.gms.gcm;

/**
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm, not served):
 * the token scope constant the app asks InstanceID for.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
