/*
 * Holds the app's library. download() fetches the library JSON on a background task and falls back
 * to the cached library.json, then hands the result to load() on the UI thread. load() parses
 * metadata, URL exceptions, theme, asset types, screens, assets and global assets into lists that
 * stay null until load assigns them. Every status change goes through setLibraryStatus, which
 * notifies registered LibraryDataListener objects and passes them the previous status. Lookups
 * such as getFromPackageInfo and getPackageDependencies resolve packages against those lists, and
 * isURLException decides which URLs are handed to AppController.openURL.
 */
package com.belrator.data;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.belrator.AppController;
import com.belrator.utils.FileUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data class for library
 *
 */
public class LibraryData
{
    /**
     * Lifecycle of the library: download() sets Downloading, and load() ends in Loaded or
     * NotLoaded; a fetch that yields no JSON also sets NotLoaded.
     */
    public enum LibraryStatus
    {
        NotLoaded,
        Downloading,
        Loaded
    }

    /**
     * Keys for the map returned by getTheme(), which keeps the theme object's string values under
     * their JSON keys.
     */
    public final static String THEME_NAME = "name";

    public final static String THEME_NAV_BACKGROUND = "navbackgroundcolor";
    public final static String THEME_NAV_TITLE = "navtitlecolor";
    public final static String THEME_NAV_ICONS = "naviconcolor";
    public final static String THEME_NAV_STATUS = "navstatuscolor";

    public final static String THEME_APP_BACKGROUND = "appbackgroundcolor";

    /**
     * Notified on each status change; addListener keeps at most one equal entry per listener.
     */
    private ArrayList<LibraryDataListener> _listeners;
    /**
     * Null until download() or load() first sets it, so the first notification passes null as
     * oldStatus.
     */
    private LibraryStatus _libraryStatus;

    private int _appID;
    private String _appName;
    private ArrayList<ScreenData> _screens;
    private ArrayList<AssetTypeData> _assetTypes;
    private ArrayList<AssetData> _assets;
    /**
     * Appended by getPackageDependencies to every dependency list it returns.
     */
    private ArrayList<AssetData> _globalAssets;    
    /**
     * URLs that isURLException sends to the browser; empty entries are skipped there.
     */
    private ArrayList<String> _urlExceptions;
    private Map<String, String> _theme;
    private URL _shareURL;
    private URL _shareImgURL;
    private String _shareName;
    private String _googleID;
    /**
     * Parsed from meta's updateFrequency string; 0 when that key is missing or not a number.
     */
    private float _updateFrequency;
    
    public LibraryData()
    {
        _listeners = new ArrayList<LibraryDataListener>();
    }

    /**
     * starts the process to download the entire library
     */
    public void download()
    {
        // Listeners hear Downloading before the task starts, because setLibraryStatus notifies
        // synchronously.
        setLibraryStatus(LibraryStatus.Downloading);

        String url = AppController.getInstance().getAppUrl();

        // doInBackground runs the network and file I/O off the UI thread; onPostExecute runs back
        // on the UI thread, so load() and all listener callbacks happen there.
        new AsyncTask<String, Void, JSONObject>()
        {
            /**
             * Downloads the local or remote library file and returns it
             *
             * @param url
             * @return the results of the download
             */
            protected JSONObject doInBackground(String... url)
            {
                JSONObject result = null;

                // Only a single URL argument is handled; any other count returns null, which ends
                // in NotLoaded.
                if (url.length == 1)
                {
                    String u = url[0];

                    try
                    {
                        Log.d("GM", "URL " + u);

                        // get the library file from the remote server
                        String res = FileUtil.getRemoteFile(u);

                        // The same path is used both to save a fresh download and to read the
                        // fallback copy.
                        String path = FileUtil.getWriteablePath() + "/library.json";

                        // A fetched copy is written to library.json once it parses, so a later run
                        // without network can fall back to the last good download.
                        if (res != null)
                        {
                            // success
                            result = new JSONObject(res);

                            FileUtil.writeLocalFile(path, res);
                        }
                        else
                        {
                            // unable to get remote file, using local file
                            res = FileUtil.getLocalFile(path);
                            // A missing or unreadable cache gives null here, so result stays null.
                            if (res != null)
                            {
                                result = new JSONObject(res);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure lands here, including a remote response that isn't valid
                        // JSON; the cached copy is not tried in that case, so the result is null.
                        Log.e("GM", "Exception: " + ex.getMessage());
                    }
                }

                return result;
            }

            /**
             * Handles the retrieval of the library file.
             *
             * @param result
             */
            protected void onPostExecute(JSONObject result)
            {
                Log.v("GM", "Library download complete");

                // Null means no library JSON could be obtained and parsed, from either the server
                // or the cache.
                if (result != null)
                {
                    load(result);
                }
                else
                {
                    // library did not load completely
                    try
                    {
                        // Exceptions thrown by listeners during this notification are caught and
                        // logged here instead of escaping onPostExecute.
                        setLibraryStatus(LibraryStatus.NotLoaded);
                    }
                    catch (Exception ex)
                    {
                        Log.e("GM", "Exception " + ex.getMessage());
                    }
                }
            }
        }.execute(url);
    }

    /**
     * Loads all of the library data from the downloaded library file
     *
     * @param data
     */
    public void load(JSONObject data)
    {
        Log.d("GM", "Library load");

        // The app ID comes from AppController, not from the JSON.
        _appID = AppController.getInstance().getAppID();

        try
        {
            // meta and its name and google strings are required: a missing key throws, later
            // fields are not updated, and the status becomes NotLoaded.
            JSONObject meta = data.getJSONObject("meta");
            
            // Tablets and phones read different keys, e.g. a tablet takes its name from
            // meta.nameTablet; a missing key aborts the load.
            if (AppController.getInstance().isTablet())
            { _appName = meta.getString("nameTablet"); }
            else
            { _appName = meta.getString("namePhone"); }
            
            _shareName = meta.getString("namePlay");
            
            _googleID = meta.getString("google");

            try
            {
                // Read as a string and then parsed, e.g. "0.5" gives 0.5f; a missing key or
                // non-numeric text goes to the catch below.
                _updateFrequency = Float.parseFloat(meta.getString("updateFrequency"));
            }
            catch(Exception ex)
            {
                ex.printStackTrace();

                // fall back to an update frequency of 0
                _updateFrequency = 0.00f;
            }

            // parse url exceptions
            _urlExceptions = new ArrayList<String>();
            // Optional: without this array the list stays empty, so isURLException matches nothing
            // for web, file or scheme-less URLs.
            JSONArray urlExceptions = data.optJSONArray("urlExceptions");
            if (urlExceptions != null)
            {
                for(int i = 0; i < urlExceptions.length(); i++)
                {
                    // toString() keeps non-string entries as text, e.g. the number 5 becomes "5".
                    _urlExceptions.add(urlExceptions.get(i).toString());
                }
            }

            // parse theme
            _theme = new HashMap<String, String>();
            JSONObject theme = data.optJSONObject("theme");
            if (theme != null)
            {
                String key;
                Iterator<String> keysItr = theme.keys();
                while(keysItr.hasNext())
                {
                    key = keysItr.next();
                    Object value = theme.get(key);
                    // Only string values are kept, so a number or nested object under a theme key
                    // is dropped.
                    if (value instanceof String)
                    {
                        _theme.put(key, (String) value );
                    }
                }
            }

            // asset types
            _assetTypes = new ArrayList<AssetTypeData>();
            // getJSONArray throws when the key is absent or not an array, so assetTypes, screens,
            // assets and globalAssets are all required.
            JSONArray assetTypes = data.getJSONArray("assetTypes");
            if (assetTypes != null)
            {
                for(int i = 0; i < assetTypes.length(); i++)
                {
                    // Each element must be a JSON object; otherwise the cast throws and the whole
                    // load ends NotLoaded.
                    _assetTypes.add(new AssetTypeData((JSONObject) assetTypes.get(i)));
                }
            }

            // screens
            _screens = new ArrayList<ScreenData>();
            JSONArray screens = data.getJSONArray("screens");
            if (screens != null)
            {
                for (int i = 0; i < screens.length(); i++)
                { _screens.add(new ScreenData((JSONObject) screens.get(i))); }
            }

            _assets = new ArrayList<AssetData>();
            JSONArray assets = data.getJSONArray("assets");
            if (assets != null)
            {
                for (int i = 0; i < assets.length(); i++)
                {
                    AssetData asset = new AssetData((JSONObject) assets.get(i));

                    _assets.add(asset);

                    // Asset types are parsed before assets so that this lookup can find them; with
                    // duplicate type IDs the last match wins, and an asset whose type ID matches
                    // none is given no type here.
                    for (AssetTypeData type : _assetTypes)
                    {
                        if (type.getAssetTypeID().equals(asset.getAssetTypeID()))
                        { asset.setAssetType(type); }
                    }
                }
            }

            // Global assets
            _globalAssets = new ArrayList<AssetData>();
            JSONArray globalAssets = data.getJSONArray("globalAssets");
            if (globalAssets != null)
            {
                for (int i = 0; i < globalAssets.length(); i++)
                {
                    AssetData asset = new AssetData((JSONObject) globalAssets.get(i));

                    _globalAssets.add(asset);

                    // Global assets are linked to their types the same way as regular assets.
                    for (AssetTypeData type : _assetTypes)
                    {
                        if (type.getAssetTypeID().equals(asset.getAssetTypeID()))
                        { asset.setAssetType(type); }
                    }
                }
            } 

            // Loaded is set only after every section has parsed, so listeners see complete lists.
            setLibraryStatus(LibraryStatus.Loaded);
        }
        catch (Exception ex)
        {
            // Listeners learn that the library did not load
            ex.printStackTrace();
            Log.e("GM", "Exception " + ex.getMessage());
            // Fields assigned before the failure keep their new values, so a partly updated
            // library remains readable.
            setLibraryStatus(LibraryStatus.NotLoaded);
        }
    }

    /**
     * creates and returns a new web asset
     * @return
     */
    public AssetData getNewWebAsset()
    {
        // Stays null only if building the JSON or the AssetData throws; otherwise the asset is
        // returned even if a later step fails.
        AssetData asset = null;

        try
        {
            JSONObject json = new JSONObject();
            // The minimal JSON carries only assetId 1; every other field comes from the AssetData
            // defaults.
            json.put("assetId", 1);

            asset = new AssetData(json);

            // Types come from the library registered with AppController, which may not be this
            // instance.
            for (AssetTypeData type : AppController.getInstance().getLibrary().getAssetTypes())
            {
                if (type.getAssetTypeID().equals(asset.getAssetTypeID()))
                { asset.setAssetType(type); }
            }

            asset.setPackageDependenciesLoaded(true);

        }
        catch (Exception ex)
        {
            Log.e("GM", "Exception " + ex.getMessage());
        }

        return asset;
    }

    /**
     * Retrieves the package (screen or asset) associated with the PackageData json object
     *
     * @param packageInfo
     * @return
     */
    public PackageData getFromPackageInfo(JSONObject packageInfo)
    {
        PackageData pckg = null;
        
        // Screens are searched first, then assets, then global assets, and the first match ends
        // the search; a package present in two lists resolves to the earlier one.
        for (ScreenData screen : getScreens())
        {
            if (screen.equalsPackageInfo(packageInfo))
            {
                pckg = screen;
                break;
            }
        }

        if (pckg == null)
        {
            for (AssetData asset : getAssets())
            {
                if (asset.equalsPackageInfo(packageInfo))
                {
                    pckg = asset;
                    break;
                }
            }
        }

        if (pckg == null)
        {
            for (AssetData globalAsset : getGlobalAssets())
            {
                if (globalAsset.equalsPackageInfo(packageInfo))
                {
                    pckg = globalAsset;
                    break;
                }
            }
        }

        // Fallback for package info that matched nothing, has an empty packageID and has
        // packageType Asset; any other unmatched info returns null.
        if (pckg == null &&
                // if there isn't a package id, and
                (packageInfo.optString("packageID") == null || packageInfo.optString("packageID").length() == 0) &&
                // the package is an asset
                packageInfo.optInt("packageType", PackageData.PackageType.Unknown.getValue()) == PackageData.PackageType.Asset.getValue()
                )
        {
            // this is a browser/webview reference, built from the launch data in the json

            try
            {
                // If getNewWebAsset returns null, the setter below throws and the catch leaves
                // pckg null.
                AssetData asset = getNewWebAsset();

                asset.setLaunchHtml(packageInfo.optString("launchHtml"));
                asset.setNextLaunchPage(packageInfo.optString("nextLaunchPage"));

                pckg = asset;
            }
            catch (Exception ex)
            {
                Log.e("GM", "Exception " + ex.getMessage());
            }
        }

        return pckg;
    }

    /**
     * Returns each transitive dependency once plus all global assets, e.g. A needing B and B
     * needing C gives [B, C, globals]; pckg itself appears only if a cycle leads back to it.
     */
    public ArrayList<PackageData> getPackageDependencies(PackageData pckg)
    {
        ArrayList<PackageData> packages = new ArrayList<PackageData>();

        return getPackageDependencies(pckg, packages);
    }

    /**
     * The shared packages list both collects results and breaks cycles: a package already present
     * is neither added again nor recursed into.
     */
    private ArrayList<PackageData> getPackageDependencies(PackageData pckg, ArrayList<PackageData> packages)
    {
        for (PackageDependencyData dep : pckg.getPackageDependencies())
        {
            PackageData packageDep = getPackageDependency(dep);

            if (packageDep != null)
            {
                if (! packages.contains(packageDep))
                {
                    packages.add(packageDep);

                    packages = getPackageDependencies(packageDep, packages);
                }
            }
            else
            {
                // An unresolved dependency is logged and skipped, and the rest of the list is
                // still built.
                Log.e("GM", "Unable to find package dependency id " + dep.getPackageID() + " type " + dep.getPackageType());
            }
        }

        // Runs at every recursion level, and contains() keeps each global asset to a single entry.
        for (PackageData p : getGlobalAssets())
        {
            if (! packages.contains(p))
            {
                packages.add(p);
            }
        }

        return packages;
    }

    /**
     * Resolves only against screens and regular assets by ID; any other package type yields null.
     */
    private PackageData getPackageDependency(PackageDependencyData dependency)
    {
        PackageData pckg = null;

        if (dependency.getPackageType() == PackageData.PackageType.Screen)
        {
            pckg = getScreenByID(dependency.getPackageID());
        }
        else if (dependency.getPackageType() == PackageData.PackageType.Asset)
        {
            pckg = getAssetByID(dependency.getPackageID());
        }
        else
        {
            Log.e("GM", "Unknown package type");
        }

        return pckg;
    }


    // all sorts of setters and getters
    public void addListener(LibraryDataListener listener)
    {
        if (! _listeners.contains(listener))
        { _listeners.add(listener); }
    }

    public void removeListener(LibraryDataListener listener)
    { _listeners.remove(listener); }

    public LibraryStatus getLibraryStatus()
    { return _libraryStatus; }

    /**
     * The new status is stored before listeners run, so getLibraryStatus already returns it.
     * Listeners are notified even when the status is unchanged, and the clone lets a listener add
     * or remove listeners during its callback.
     */
    public void setLibraryStatus(LibraryStatus status)
    {
        LibraryStatus oldStatus = _libraryStatus;
        _libraryStatus = status;

        ArrayList<LibraryDataListener> listeners = (ArrayList<LibraryDataListener>) _listeners.clone();
        for (LibraryDataListener listener : listeners)
        { listener.onLibraryStatusChanged(this, oldStatus); }
    }

    public int getAppID()
    { return _appID; }

    public String getAppName()
    { return _appName; }

    public ArrayList<ScreenData> getScreens()
    { return _screens; }

    /**
     * The loop does not stop at a match, so with duplicate IDs the last screen wins; returns null
     * when nothing matches or screens are not loaded.
     */
    public ScreenData getScreenByID(String screenID)
    {
        ScreenData screen = null;

        if (_screens != null)
        {
            for (int i = 0; i < _screens.size(); i++)
            { if (_screens.get(i).getPackageID().equals(screenID)) { screen = _screens.get(i); } }
        }

        return screen;
    }

    /**
     * The last screen flagged as home wins; returns null if none is flagged or screens are not
     * loaded.
     */
    public ScreenData getHomeScreen()
    {
        ScreenData homeScreen = null;
        if (_screens != null) {
            for (int i = 0; i < _screens.size(); i++)
            {
                if (_screens.get(i).getHome())
                {
                    homeScreen = _screens.get(i);
                }
            }
        }

        return homeScreen;
    }

    public ArrayList<AssetTypeData> getAssetTypes()
    { return _assetTypes; }

    public ArrayList<AssetData> getAssets()
    { return _assets; }

    /**
     * With duplicate IDs the last matching asset wins; global assets are not searched.
     */
    public AssetData getAssetByID(String assetID)
    {
        AssetData asset = null;

        if (_assets != null)
        {
            for (int i = 0; i < _assets.size(); i++)
            {
                if (_assets.get(i).getPackageID().equals(assetID))
                { asset = _assets.get(i); }
            }
        }

        return asset;
    }

    public ArrayList<AssetData> getGlobalAssets()
    { return _globalAssets; }

    public ArrayList<String> getURLExceptions()
    { return _urlExceptions; }

    /**
     * Returns true exactly when the URL has been handed to AppController.openURL. Other schemes,
     * e.g. mailto or tel, always go out; scheme-less, file, http and https URLs go out only when
     * they match an exception.
     */
    public boolean isURLException(String url)
    {
        boolean isException = false;

        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();

        if (scheme == null ||
                scheme.equalsIgnoreCase("file") ||
                scheme.equalsIgnoreCase("http") ||
                scheme.equalsIgnoreCase("https")
                )
        {
            for (String link : getURLExceptions())
            {
                // don't check empty url exceptions
                if (link.length() > 0)
                {
                    // match exactly, allowing for a trailing "/" on either side
                    if (link.equals(url) || (link + "/").equals(url) || link.equals(url + "/"))
                    {
                        // if the url is marked as an exception, kick it out to the browser
                        AppController.getInstance().openURL(url);
                        isException = true;
                        break;
                    }
                }
            }
        }
        else
        {
            AppController.getInstance().openURL(url);
            isException = true;
        }

        return isException;
    }

    public Map<String, String> getTheme()
    { return _theme; }

    public URL getShareURL()
    { return _shareURL; }

    public URL getShareImgURL()
    { return _shareImgURL; }

    public String getShareName()
    { return _shareName; }

    public String getGoogleID()
    { return _googleID;}

    public float getUpdateFrequency()
    { return _updateFrequency; }

}
