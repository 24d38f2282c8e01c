/*
 * Holds an application's ID, name, icon and preview URL parsed from a JSON object.
 */
package com.belrator.data;

import android.util.Log;

import org.json.JSONObject;

public class ApplicationData {

    private int _appID;
    private String _name;
    private String _icon;
    private String _previewURL;

    public ApplicationData(JSONObject data) {
        try {
            // appId is read first with getInt, which throws if the key is missing or not numeric.
            // The exception is logged and every field keeps its default value.
            _appID = data.getInt("appId");
            _name = data.optString("name");
            _icon = data.optString("icon");
            _previewURL = data.optString("preview");
        }
        catch (Exception e) {
            Log.e("GM", "ApplicationData Exception " + e.getMessage());
        }
    }

    public int getAppID() {
        return _appID;
    }
    public String getName() {
        return _name;
    }
    public String getIcon() { return _icon; }
    public String getPreviewURL() {
        return _previewURL;
    }
}
