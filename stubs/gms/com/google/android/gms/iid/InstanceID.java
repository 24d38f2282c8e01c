/*
 * Stand-in for Play services InstanceID, which Maven does not serve: it makes a random token
 * the first time one is asked for and keeps it in the install's preferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {

    private final SharedPreferences _preferences;

    private InstanceID(Context context) {
        _preferences = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) {
        String key = authorizedEntity + "|" + scope;
        if (!_preferences.contains(key)) {
            _preferences.edit().putString(key, UUID.randomUUID().toString()).commit();
        }
        return _preferences.getString(key, null);
    }
}
