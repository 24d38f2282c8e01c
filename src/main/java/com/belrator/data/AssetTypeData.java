/*
 * Describes an asset type parsed from JSON, with its ID, display fields, kind, package flag and
 * minimum API. The string constants are the values that AssetData and MainActivity compare against
 * getType, apart from ASSET_SIDEBAR, which MainActivity compares against the asset type ID.
 */
package com.belrator.data;

import org.json.JSONObject;

public class AssetTypeData {

    public static final String ASSET_TYPE_PDF = "pdf";
    public static final String ASSET_TYPE_HTML = "html";
    public static final String ASSET_TYPE_EXTERNAL = "external";
    public static final String ASSET_TYPE_LINK = "link";
    public static final String ASSET_TYPE_SCRIPT = "script";
    public static final String ASSET_TYPE_GLOBAL = "global";
    public static final String ASSET_SIDEBAR = "sidebar";


    private String _assetTypeID;
    private String _name;
    private String _container;
    private String _type;
    private String _viewBackground;
    private boolean _hasPackage;
    private int _minAPI;

    public AssetTypeData(JSONObject data) {
        try {
            // getString throws if assetId or type is missing. The exception is caught and printed,
            // and the fields after it keep their default values.
            _assetTypeID = data.getString("assetId");
            _name = data.optString("name");
            _container = data.optString("container");
            _type = data.getString("type");
            _viewBackground = data.optString("viewBackground");
            // Only the exact string "1" sets the flag; a missing key gives an empty string, which
            // leaves it false.
            _hasPackage = data.optString("hasPackage") != null && data.optString("hasPackage").equals("1");

            // Global types are treated as having a package whatever the JSON flag says.
            if (_type.equals(AssetTypeData.ASSET_TYPE_GLOBAL))
                _hasPackage = true;

            // optInt gives 0 when minApi is missing or not numeric.
            _minAPI = data.optInt("minApi");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAssetTypeID() {
        return _assetTypeID;
    }
    public String getName() { return _name; }
    public String getContainer() {
        return _container; }
    public String getType() {
        return _type;
    }
    public String getViewBackground() {
        return _viewBackground;
    }
    public boolean getHasPackage() {
        return _hasPackage;
    }
    public int getMinAPI() {
        return _minAPI;
    }

}
