package com.belrator.data;

import com.belrator.utils.FileUtil;

import org.json.JSONObject;

public class AssetData extends PackageData {

    private String _assetTypeID;
    private AssetTypeData _assetType;
    private String _path;
    private String _url;
    private String _link;
    private String _javascript;
    private String _username;
    private String _password;
    private boolean _portraitOnly;
    private boolean _shareable;
    private String _launchPage;

    public AssetData(JSONObject data) {
        super(data);

        try {
            _assetTypeID = data.optString("assetId");
            _path = data.optString("path");
            _url = data.optString("url");
            _link = data.optString("androidLink");
            _javascript = data.optString("javascript");
            _username = data.optString("username");
            _password = data.optString("password");
            _portraitOnly = data.optBoolean("portraitOnly");
            // Always true, whatever the JSON says.
            _shareable = true;
            _launchPage = data.optString("launchPage");
            // optString gives an empty string for a missing key, so the empty check is the one
            // that applies. The default keeps its leading slash because getLaunchPage appends it
            // directly after the base path.
            if (_launchPage == null || _launchPage.length() == 0)
                _launchPage = "/index.html";
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getPackageIDKey() {
        return "appAssetId";
    }

    @Override
    public PackageData.PackageType getPackageType() {
        return PackageData.PackageType.Asset;
    }


    @Override
    public String getBasePath() {
        // For example, a path of "docs" gives "wwwroot/docs", while an empty path with package ID
        // 12 gives "wwwroot/assets/asset_12".
        return getPath() != null && getPath().length() > 0 ? "wwwroot/" + getPath() : "wwwroot/assets/asset_" + getPackageID();
    }

    @Override
    public String getLaunchUrl() {
        String res;
        // Local file types delegate to getLaunchPage to get the full file URL. A null asset type
        // falls through to the remote options.
        if (getAssetType() != null && (getAssetType().getType().equals(AssetTypeData.ASSET_TYPE_PDF) || getAssetType().getType().equals(AssetTypeData.ASSET_TYPE_HTML) || getAssetType().getType().equals(AssetTypeData.ASSET_TYPE_GLOBAL)))
            res = getLaunchPage();
        else if (getNextLaunchPage() != null)
            res = getNextLaunchPage();
        else if (getUrl() != null && getUrl().length() > 0)
            res = getUrl();
        else
            res = getLink();
        return res;
    }

    public String getLaunchPage() {
        String res;
        if (getAssetType() != null && (getAssetType().getType().equals(AssetTypeData.ASSET_TYPE_PDF) || getAssetType().getType().equals(AssetTypeData.ASSET_TYPE_HTML) || getAssetType().getType().equals(AssetTypeData.ASSET_TYPE_GLOBAL))) {
            res = "file://";
            res += FileUtil.getWriteablePath();
            res += "/" + getBasePath();
            if (getNextLaunchPage() != null)
                res += "/" + getNextLaunchPage();
            else
                res += _launchPage;
        }
        else if (getNextLaunchPage() != null)
            res = getNextLaunchPage();
        else
            res = _launchPage;

        return res;
    }

    @Override
    public void download() {
        // Without a type, or with a type that has no package, completion is signalled at once and
        // no file is transferred.
        if (getAssetType() != null && getAssetType().getHasPackage())
            super.download();
        else
            onFileDownloadComplete();
    }



    public String getAssetTypeID() {
        return _assetTypeID;
    }
    public AssetTypeData getAssetType() {
        return _assetType;
    }
    /**
     * Assigned after construction. Until then, getLaunchUrl, getLaunchPage and download treat the
     * asset as a type without a local package.
     */
    public void setAssetType(AssetTypeData val) { _assetType = val; }
    public String getPath() {
        return _path;
    }
    public String getUrl() {
        return _url;
    }
    public String getLink() {
        return _link;
    }
    public String getJavascript() {return _javascript; }
    public String getUsername() {
        return _username; }
    public String getPassword() { return _password; }
    public boolean getPortraitOnly() { return _portraitOnly; }
    public boolean getShareable() { return _shareable; }

}
