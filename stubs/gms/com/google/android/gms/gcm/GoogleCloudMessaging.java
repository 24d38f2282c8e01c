/*
 * Stand-in for Play services GoogleCloudMessaging, which Maven does not serve: only the scope
 * constant that the app's registration passes to InstanceID.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
