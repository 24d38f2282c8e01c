/*
 * Hosts one or two WebViews that show packaged web content, and gives their pages a JavaScript
 * bridge named "android". Page script can use it to log, show dialogs, send analytics events, open
 * assets and screens, store values per package in shared preferences and fetch file or remote
 * content. While the activity is resumed it listens to the library, so library download status
 * shows or hides a progress dialog. viewPackage and viewModalPackage either navigate at once or
 * first download through a ProgressDownloadDialog. The _spinnerView flag keeps library events away
 * from that dialog while a package download owns it. Replies to the page all go through
 * evaluateJavascript, which runs the code as a javascript: URL after a 100 ms delay.
 */
package com.belrator.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrator.AppController;
import com.belrator.R;
import com.belrator.data.AssetData;
import com.belrator.data.AssetTypeData;
import com.belrator.data.LibraryData;
import com.belrator.data.LibraryDataListener;
import com.belrator.data.PackageData;
import com.belrator.data.ScreenData;
import com.belrator.dialogs.ProgressDownloadDialog;
import com.belrator.utils.FileUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * Base class for all activities of the app. This provides
 * default functionality that is required for all activities.
 * For example, all activities should implement the LibraryDataListener to handle onLibraryStatusChanged.
 */

public class BaseActivity extends AppCompatActivity implements LibraryDataListener  {
    /**
     * Main page view, found and configured lazily by getWebView. logout, getContent and script
     * assets in viewPackage read this field directly, so getWebView must have run before them.
     */
    private WebView _webView = null;
    /**
     * Optional second pane, configured lazily by getWebViewRight; it stays null when the layout
     * has no webViewRight.
     */
    private WebView _webViewRight = null;
    /**
     * Single dialog shared by library progress and package downloads. It is set back to null
     * whenever it is hidden, so the next show builds a new one.
     */
    private ProgressDownloadDialog _spinner = null;
    /**
     * viewPackage and viewModalPackage set this to true before a download and false in its
     * completion handler. While it is true, onLibraryStatusChanged neither creates nor hides
     * _spinner.
     */
    private boolean _spinnerView = false;        // If true then any other library status changes in the activity should ignore progress

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Registering only between onResume and onPause means library status events reach this
        // activity only while it is in the foreground.
        AppController.getInstance().getLibrary().addListener(this);
        super.onResume();
    }


    @Override
    protected void onPause() {
        // Removed here to match the registration in onResume.
        AppController.getInstance().getLibrary().removeListener(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Override default action
        if( getWebView().canGoBack() ){
            // The view is made visible again because onReceivedError hides it before it offers the
            // back action.
            getWebView().setVisibility(View.VISIBLE);
            getWebView().goBack();
        }
        else{
            // With no page history left, back is handed to the app's own navigation instead of the
            // default activity behavior.
            AppController.getInstance().getNavigation().navigateBack();
        }
    }

    // Use this function instead of calling findViewById otherwise the webview might not be initialized
    public WebView getWebView() {
        // Set up only on the first call. If the layout has no R.id.webView, null is returned and
        // the lookup is tried again on the next call.
        if(_webView == null){
            _webView = findViewById(R.id.webView);
            if(_webView != null) {
                // Set background color to match activity
                int backColor = AppController.getInstance().getColor(AppController.getInstance().getLibrary().getTheme().get(LibraryData.THEME_APP_BACKGROUND));
                _webView.setBackgroundColor(backColor);

                // JavaScript must be on, because both the bridge and evaluateJavascript depend on
                // page script. The file-URL settings let local package pages load other local
                // files.
                _webView.getSettings().setJavaScriptEnabled(true);
                _webView.getSettings().setUseWideViewPort(true);
                _webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
                _webView.getSettings().setAllowFileAccessFromFileURLs(true);
                _webView.getSettings().setAllowContentAccess(true);
                _webView.setWebChromeClient(new WebChromeClient());

                // WebAppInterface
                JsObject jsObj = new JsObject();
                // Each bridge object keeps its own view, so replies such as init go to the view
                // whose page made the call.
                jsObj.setWebView(_webView);
                // Pages reach the bridge as window.android, for example android.showAsset(id,
                // page).
                _webView.addJavascriptInterface(jsObj, "android");

                // Allow javascript to navigate the view
                _webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // URL exceptions are not loaded, any other url is loaded in this view
                        boolean override = false;
                        // Returning true tells the WebView the URL is handled, so a URL exception
                        // is never loaded here. Any other URL is loaded explicitly into the same
                        // view.
                        if (AppController.getInstance().getLibrary().isURLException(url)) {
                            override = true;
                        } else {
                            view.loadUrl(url);
                        }
                        return override;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        // Display error this is usually when not internet connection is available
                        Log.e("GM", "WebView onReceivedError " + errorCode + " : " + description + " : " + failingUrl);
                        // Hiding the page leaves only the themed background behind the dialog
                        // until back is pressed.
                        getWebView().setVisibility(View.INVISIBLE);

                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                        // The dialog cannot be cancelled, so the user has to press OK. That runs
                        // onBackPressed, which goes back in page history or leaves through app
                        // navigation.
                        builder.setMessage("There was a problem communicating with the server, check your internet connection.")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Navigate back
                                        BaseActivity.this.onBackPressed();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        }
        return _webView;
    }

    /**
     * Same setup as getWebView for the second pane. Its error handler only logs, so a failed load
     * there shows no dialog and the view stays visible.
     */
    public WebView getWebViewRight() {
        if(_webViewRight == null){
            _webViewRight = findViewById(R.id.webViewRight);
            if(_webViewRight != null) {
                // Set background color to match activity
                int backColor = AppController.getInstance().getColor(AppController.getInstance().getLibrary().getTheme().get(LibraryData.THEME_APP_BACKGROUND));
                _webViewRight.setBackgroundColor(backColor);

                _webViewRight.getSettings().setJavaScriptEnabled(true);
                _webViewRight.getSettings().setUseWideViewPort(true);
                _webViewRight.getSettings().setAllowUniversalAccessFromFileURLs(true);
                _webViewRight.getSettings().setAllowFileAccessFromFileURLs(true);
                _webViewRight.getSettings().setAllowContentAccess(true);
                _webViewRight.setWebChromeClient(new WebChromeClient());

                // WebAppInterface
                JsObject jsObj = new JsObject();
                jsObj.setWebView(_webViewRight);
                _webViewRight.addJavascriptInterface(jsObj, "android");

                // Allow javascript to navigate the view
                _webViewRight.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // URL exceptions are not loaded, any other url is loaded in this view
                        boolean override = false;
                        if (AppController.getInstance().getLibrary().isURLException(url)) {
                            override = true;
                        } else {
                            view.loadUrl(url);
                        }
                        return override;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        // Display error this is usually when not internet connection is available
                        Log.e("GM", "WebView onReceivedError " + errorCode + " : " + description + " : " + failingUrl);
                    }
                });
            }
        }
        return _webViewRight;
    }

    // Log out of the current app
    public void logout() {
        // Posting to the main view's queue runs switchToApp on the UI thread even when this is
        // called from the bridge thread. switchToApp is passed null as its first argument.
        _webView.post(new Runnable() {
            @Override
            public void run() {
                AppController.getInstance().switchToApp(null, BaseActivity.this);
            }
        });
    }


    /**
     * Fetches url, resolved against the current page URL, then calls the page's JavaScript
     * function named successCallback or errorCallback with URL-encoded text. Control goes from the
     * UI thread to a background task and back to the UI thread to evaluate the reply.
     */
    public void getContent(String url, String successCallback, String errorCallback) {
        // These are final copies so the Runnable and the AsyncTask can capture them.
        final String fUrl = url, fSuccessCallback = successCallback, fErrorCallback = errorCallback;
        Log.d("GM","gm.getContent " + url + " " + successCallback + " " + errorCallback);
        // Runs on the WebView's thread, because getUrl must be called there while bridge calls
        // arrive on a background thread.
        _webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The page URL is read here, before the task starts, because doInBackground
                    // runs off the UI thread and cannot query the view.
                    final String webViewUrl = _webView.getUrl();
                    new AsyncTask<String, Integer, String>(){
                        @Override
                        protected String doInBackground(String... urls) {
                            String s = null;
                            // execute passes exactly one URL. Any other count returns null, and
                            // onPostExecute then evaluates nothing, so neither callback fires.
                            if( urls.length != 1){
                                return null;
                            }
                            String u = urls[0];
                            try {
                                URI origUri = new URI(webViewUrl);
                                URI uri = origUri.resolve(u);
                                String res;
                                // A URL with no scheme or the file scheme is read from local
                                // storage by its path alone.
                                if(uri.getScheme() == null || uri.getScheme().equals("file")){
                                    // A page loaded over a non-file scheme may not read local
                                    // files. The SecurityException thrown here is caught below and
                                    // sent to the error callback with its message.
                                    if(origUri.getScheme() != null && !origUri.getScheme().equals("file")){
                                        // Local files are only readable from local pages
                                        throw new SecurityException("Local content is not available to remote pages");
                                    }
                                    Log.d("GM", "I CAN LOG");
                                    Log.d("GM", "Local file " + uri.getHost()+" : " + uri.getPath());
                                    res = FileUtil.getLocalFile(uri.getPath());
                                }
                                else{
                                    Log.d("GM","Remote file");
                                    // Any other scheme is fetched using the full resolved URI
                                    // string.
                                    res = FileUtil.getRemoteFile(uri.toString());
                                }
                                if( res != null) {
                                    Log.d("GM", "BEFORE ENCODE content: " + res);
                                    // Newlines and double quotes become the markers [[n]] and
                                    // [[']] before encoding, so the page receives the markers in
                                    // place of those characters.
                                    res = res.replace("\n", "[[n]]").replace("\"", "[[']]");
                                    String encoded = encodeURIComponent(res);
                                    Log.d("GM", "AFTER ENCODE content: " + res);
                                    // Worked example: content a"b becomes a[[']]b, which encodes
                                    // to a%5B%5B'%5D%5Db. With successCallback onData, the
                                    // evaluated code is onData("a%5B%5B'%5D%5Db").
                                    s = fSuccessCallback + "(\"" + encoded + "\")";
                                }
                                else{
                                    String encoded = encodeURIComponent("Unable to get content");
                                    // A null read result is reported with this fixed message
                                    // instead of the content.
                                    s = fErrorCallback + "(\"" + encoded + "\")";
                                }
                            }
                            catch(Exception ex){
                                // Any failure while resolving or reading is reported through the
                                // error callback, carrying the exception message.
                                Log.e("GM", "Exception: " + ex.getMessage());
                                String encoded = encodeURIComponent(ex.getMessage());
                                s = fErrorCallback + "(\"" + encoded + "\")";
                            }
                            return s;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            // Success of failure valid javascript code that needs to be evaluated
                            if( result != null ) {
                                Log.d("GM", "evaluateJavascript: " + result);
                                // The reply goes to _webView even when the request came from the
                                // right pane's bridge.
                                evaluateJavascript(_webView, result);
                            }
                        }


                    }.execute(fUrl);
                }
                catch(Exception e){
                    // Failures that happen while creating or starting the task skip the background
                    // step and are reported to the page here.
                    Log.e("GM", "Exception " + e.getMessage());
                    String encoded = encodeURIComponent(e.getMessage());
                    String javascript = fErrorCallback + "(\"" + encoded + "\")";
                    evaluateJavascript(_webView, javascript);
                }
            }
        });

    }


    class JsObject  {

        private WebView _webView = null;

        public WebView getWebView() {
            return _webView;
        }
        public void setWebView(WebView webView) {
             _webView = webView;
        }

        @JavascriptInterface
        public void init(){
            // Pages call this once they have loaded the gm script. The three replies are posted in
            // this order with the same delay, so gm._ready() runs after gm.uuid and gm.isPreview
            // are set.
            Log.d("GM","gm.init uuid=" + AppController.getInstance().getUUID());

            evaluateJavascript(getWebView(), "gm.uuid = '" + AppController.getInstance().getUUID() + "'");
            evaluateJavascript(getWebView(), "gm.isPreview = " + (AppController.getInstance().isPreviewMode() ? "true" : "false"));
            evaluateJavascript(getWebView(), "gm._ready();");
        }

        @JavascriptInterface
        public void log(String text) {
            Log.d("GM", "gm.log: " + text);
        }

        @JavascriptInterface
        public void alert(final String text) {
            // The dialog only closes when OK is pressed; nothing is reported back to the page.
            Log.d("GM", "gm.alert: " + text);

            // Bridge calls arrive on a background thread; the dialog is built on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    builder.setMessage(text)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        @JavascriptInterface
        public void trackEventWithCategory(String category, String action, String label, int value) {
            Log.d("GM","gm.trackEventWithCategory " + category + " " + action + " " + label + " " + value);

            // A new tracker is made for each event, using the library's Google ID. value is sent
            // as the event value.
            Tracker tracker = GoogleAnalytics.getInstance(BaseActivity.this).newTracker(AppController.getInstance().getLibrary().getGoogleID());
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }

        @JavascriptInterface
        public void openMap(String address) {
            Log.d("GM","gm.openMap " + address);

            // The address string is passed on unchanged.
            AppController.getInstance().openMap(address);
        }

        @JavascriptInterface
        public void reloadApp() {
            Log.d("GM","gm.reloadApp");
            // Download the library from the UI thread, where its listeners show the spinner
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppController.getInstance().getLibrary().download();
                }
            });
        }

        @JavascriptInterface
        public void login() {
            Log.d("GM","gm.login");

            // Opens LoginActivity on top of this one; no result is returned to the page.
            Intent loginIntent = new Intent(BaseActivity.this, LoginActivity.class);
            BaseActivity.this.startActivity(loginIntent);
        }

        @JavascriptInterface
        public void logout() {
            Log.d("GM","gm.logout");

            // Delegates to the activity, which posts the app switch onto the main view's thread.
            BaseActivity.this.logout();
        }

        @JavascriptInterface
        public void showModalUrl(String url, String style) {
            // A JavaScript argument that is left out reaches the bridge as the string "undefined".
            // It is turned into null so later code treats it as absent.
            if( "undefined".equalsIgnoreCase(style)){
                style = null;
            }
            Log.d("GM","gm.showModalUrl " + url + " " + style);
            try {
                // A new web asset is created for each call, and url is passed as its launch page.
                AssetData asset = AppController.getInstance().getLibrary().getNewWebAsset();
                viewModalPackage(asset, url, style);
            }
            catch(Exception e){
                Log.e("GM", "Exception " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void showModalHtml(String html, String style) {
            if( "undefined".equalsIgnoreCase(style)){
                style = null;
            }
            Log.d("GM","gm.showModalHtml");
            try {
                AssetData asset = AppController.getInstance().getLibrary().getNewWebAsset();
                // The given HTML becomes the asset's launch content, so no page is passed.
                asset.setLaunchHtml(html);
                viewModalPackage(asset, null, style);
            }
            catch(Exception e){
                Log.e("GM", "Exception " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void showYoutubeVideo(String id) {
            try {
                // The vnd.youtube scheme targets an installed YouTube app. If no activity handles
                // it, startActivity throws ActivityNotFoundException and the web watch URL is
                // opened instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Intent intent=new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=" + id));
                startActivity(intent);
                }
        }

        @JavascriptInterface
        public void showAsset(String assetId, String page) {
            // Same "undefined" normalization as showModalUrl, applied to page.
            if( "undefined".equalsIgnoreCase(page)){
                page = null;
            }
            // The lookup runs on the bridge thread; only viewing is moved to the UI thread. An
            // unknown id is logged and otherwise ignored.
            final AssetData asset = AppController.getInstance().getLibrary().getAssetByID(assetId);
            final String fPage = page;
            Log.d("GM","gm.showAsset assetId=" + assetId + " page=" + page);
            if( asset != null ) {
                // The download dialog must be made on the UI thread, not the bridge's
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Goes through viewPackage, which may download the package behind a
                        // progress dialog before navigating.
                        viewPackage(asset, fPage);
                    }
                });
            }
            else{
                Log.d("GM","Unable to find asset");
            }
        }

        @JavascriptInterface
        public void showModalAsset(String assetId, String page, String style) {
            // Both optional arguments are normalized from "undefined" to null.
            if( "undefined".equalsIgnoreCase(page)){
                page = null;
            }
            if( "undefined".equalsIgnoreCase(style)){
                style = null;
            }
            final AssetData asset = AppController.getInstance().getLibrary().getAssetByID(assetId);
            final String fPage = page, fStyle = style;
            Log.d("GM","gm.showModalAsset assetId=" + assetId + " page=" + page + " style=" + style);
            if( asset != null ) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Modal view of the asset, with an optional page and style.
                        viewModalPackage(asset, fPage, fStyle);
                    }
                });
            }
            else{
                Log.d("GM","Unable to find asset");
            }
        }

        @JavascriptInterface
        public String getAssetStatus(String assetId) {
            Log.d("GM","gm.getAssetStatus " + assetId);
            AssetData asset = AppController.getInstance().getLibrary().getAssetByID(assetId);
            if( asset != null && asset.getPackageStatus() != null ) {
                // The page receives the status's numeric value as a string. It receives null when
                // the id is unknown or the asset has no status.
                return String.valueOf(asset.getPackageStatus().getValue());
            }
            return null;
        }

        @JavascriptInterface
        public void downloadAsset(String assetId) {
            Log.d("GM","gm.downloadAsset " + assetId);
            AssetData asset = AppController.getInstance().getLibrary().getAssetByID(assetId);
            if( asset != null ) {
                // The download, cancel and archive calls silently ignore ids the library does not
                // know.
                asset.download();
            }
        }

        @JavascriptInterface
        public void cancelAsset(String assetId) {
            Log.d("GM","gm.cancelAsset " + assetId);
            AssetData asset = AppController.getInstance().getLibrary().getAssetByID(assetId);
            if( asset != null ) {
                asset.cancel();
            }
        }

        @JavascriptInterface
        public void archiveAsset(String assetId) {
            Log.d("GM","gm.archiveAsset " + assetId);
            AssetData asset = AppController.getInstance().getLibrary().getAssetByID(assetId);
            if( asset != null ) {
                asset.archive();
            }
        }

        @JavascriptInterface
        public void shareAsset(String assetId) {
            Log.d("GM","gm.shareAsset " + assetId);

            AssetData asset = AppController.getInstance().getLibrary().getAssetByID(assetId);
            // Only assets marked shareable are shared. The text is the asset URL when it is
            // non-empty, otherwise its link.
            if( asset != null && asset.getShareable() ) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, asset.getPackageName());
                shareIntent.putExtra(Intent.EXTRA_TEXT, asset.getUrl().length() > 0 ? asset.getUrl() : asset.getLink());
                startActivity(Intent.createChooser(shareIntent, "Share"));
            }
        }

        @JavascriptInterface
        public void showScreen(String screenId) {
            // Screens open through the same viewPackage path as assets, with no page.
            final ScreenData screen = AppController.getInstance().getLibrary().getScreenByID(screenId);
            Log.d("GM","gm.showScreen screenId=" + screenId);
            if( screen != null ) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewPackage(screen, null);
                    }
                });
            }
            else{
                Log.d("GM","Unable to find screen " + screenId);
            }
        }

        @JavascriptInterface
        public void downloadScreen(String screenId) {
            Log.d("GM","gm.downloadScreen " + screenId);
            ScreenData screen = AppController.getInstance().getLibrary().getScreenByID(screenId);
            if( screen != null ) {
                // Starts the screen download without showing a dialog; progress is up to the page,
                // for example through its package status.
                screen.download();
            }
        }

        @JavascriptInterface
        public void cancelScreen(String screenId) {
            Log.d("GM","gm.cancelScreen " + screenId);
            ScreenData screen = AppController.getInstance().getLibrary().getScreenByID(screenId);
            if( screen != null ) {
                screen.cancel();
            }
        }

        @JavascriptInterface
        public void archiveScreen(String screenId) {
            Log.d("GM","gm.archiveScreen " + screenId);
            ScreenData screen = AppController.getInstance().getLibrary().getScreenByID(screenId);
            if( screen != null ) {
                screen.archive();
            }
        }

        private String getUniqueKey(PackageData.PackageType type, String packageID, String key){
            // Builds the preference key from the type value, the id and the key joined by
            // underscores. For example, type value 2, id "abc" and key "score" give "2_abc_score".
            return String.valueOf(type.getValue()) + "_" + packageID + "_" + key;
        }

        @JavascriptInterface
        public String getAssetValue(String assetId, String key) {
            Log.d("GM","gm.getAssetValue " + assetId + " " + key);
            SharedPreferences preferences = BaseActivity.this.getSharedPreferences(AppController.PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Returns null when the value was never stored.
            return preferences.getString(getUniqueKey(PackageData.PackageType.Asset, assetId, key), null);
        }

        @JavascriptInterface
        public void setAssetValue(String assetId, String key, String value) {
            Log.d("GM","gm.setAssetValue " + assetId + " " + key + " " + value);
            SharedPreferences preferences = BaseActivity.this.getSharedPreferences(AppController.PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getUniqueKey(PackageData.PackageType.Asset, assetId, key), value);
            // commit writes before returning, so a following getAssetValue sees the new value.
            editor.commit();
        }

        @JavascriptInterface
        public String getScreenValue(String screenId, String key) {
            Log.d("GM","gm.getScreenValue " + screenId + " " + key);
            SharedPreferences preferences = BaseActivity.this.getSharedPreferences(AppController.PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Uses the Screen type in the key, so a screen and an asset with the same id and key
            // are stored separately.
            return preferences.getString(getUniqueKey(PackageData.PackageType.Screen, screenId, key), null);
        }

        @JavascriptInterface
        public void setScreenValue(String screenId, String key, String value) {
            Log.d("GM","gm.setScreenValue " + screenId + " " + key + " " + value);
            SharedPreferences preferences = BaseActivity.this.getSharedPreferences(AppController.PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getUniqueKey(PackageData.PackageType.Screen, screenId, key), value);
            // Written synchronously, as in setAssetValue.
            editor.commit();
        }

        @JavascriptInterface
        public boolean isAssetDataEqual(String assetId, String prop, String value) {
            Log.d("GM","gm.isAssetDataEqual " + assetId + " " + prop + " " + value);
            AssetData asset = AppController.getInstance().getLibrary().getAssetByID(assetId);
            String assetValue = asset != null ? asset.getPackageData().optString(prop) : null;
            // When the asset is unknown, assetValue is null, so the result is false.
            return value.equals(assetValue);
        }

        @JavascriptInterface
        public boolean isScreenDataEqual(String screenId, String prop, String value) {
            Log.d("GM","gm.isScreenDataEqual " + screenId + " " + prop + " " + value);
            ScreenData screen = AppController.getInstance().getLibrary().getScreenByID(screenId);
            String screenValue = screen != null ? screen.getPackageData().optString(prop) : null;
            // Same comparison as isAssetDataEqual, made against the screen's package data.
            return value.equals(screenValue);
        }

        @JavascriptInterface
        public void getContent(String url, String successCallback, String errorCallback) {
            // Forwarded to the activity. The reply always goes to the main view.
            BaseActivity.this.getContent(url, successCallback, errorCallback);
        }

        @JavascriptInterface
        public void onError(String error) {
            // Lets page script report its errors to the Android log.
            Log.e("GM","Javascript Error: " + error);
        }
    }

    /**
     * Turns Java's form encoding into the form JavaScript's encodeURIComponent uses, so the page
     * can decode with decodeURIComponent. For example, "a b(c)" becomes "a+b%28c%29", which the
     * replacements turn into "a%20b(c)".
     */
    private String encodeURIComponent(String s)
    {
        String result;

        try {
            result = URLEncoder.encode(s, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        }

        // This exception should never occur.
        catch (UnsupportedEncodingException e) {
            // Falls back to the raw text.
            result = s;
        }

        return result;
    }


    public void viewPackage(PackageData pckg, String page) {
        // The non-reloading form, used by the bridge for assets and screens.
        viewPackage(pckg, page, false);
    }

    // Public access for webviews to show other files within webviews
    public void viewPackage(final PackageData pckg, final String page, final boolean reload) {
        // Not downloaded, download package now and then tell the webview to navigate to the package
        pckg.setNextLaunchPage(page);
        // && binds before ||, so this ends the call when either the launch URL or the requested
        // page is a URL exception. The next launch page has already been stored by then.
        if( pckg.getLaunchUrl() != null && AppController.getInstance().getLibrary().isURLException(pckg.getLaunchUrl()) ||
            page != null && AppController.getInstance().getLibrary().isURLException(page)) {
            // URL exceptions are not opened here
            return;
        }

        // Script assets are not navigated to. Their JavaScript runs at once in the main view,
        // without any download.
        if( pckg.getPackageType() == PackageData.PackageType.Asset && ((AssetData)pckg).getAssetType().getType().equals(AssetTypeData.ASSET_TYPE_SCRIPT)){
            // Scripts are loaded immediately in the webview
            this.evaluateJavascript(_webView, ((AssetData)pckg).getJavascript());
        }
        else if(pckg.getPackageDependenciesLoaded()) {
            // Has the package and its dependencies been loaded
            // The package is downloaded, simply view the webview
            AppController.getInstance().getNavigation().navigateTo(pckg);
        }
        else{
            // Need to download the package
            if( _spinner == null ) {
                // A dialog left over from library progress is reused instead of being replaced.
                _spinner = new ProgressDownloadDialog(BaseActivity.this, R.style.ProgressDialog);
            }
            // The flag is set before the download starts, so library events during the download
            // cannot hide or replace this dialog.
            _spinnerView = true;// Ignore any library progress
            _spinner.downloadPackage(pckg, new ProgressDownloadDialog.DownloadCompleteHandler(){
                @Override
                public void onDownloadComplete(PackageData pckg, boolean success) {
                    Log.d("GM", "viewPackage onDownloadComplete " + success);
                    // Navigation happens only on success. The flag and the dialog are cleared in
                    // both cases.
                    if (success) {
                        AppController.getInstance().getNavigation().navigateTo(pckg);
                    }
                    _spinnerView = false;// Resume any library progress events on the activity
                    _spinner.hideProgress();
                    _spinner = null;
                    if(success && reload){
                        // With reload set, this activity is finished after a successful
                        // navigation; a failed download leaves it open.
                        BaseActivity.this.finish();
                    }
                }
            });
        }
    }

    /**
     * Works like viewPackage, except that script assets get no special case and no reload option
     * exists.
     */
    public void viewModalPackage(PackageData pckg, final String page, final String style) {
        pckg.setNextLaunchPage(page);
        if( pckg.getLaunchUrl() != null && AppController.getInstance().getLibrary().isURLException(pckg.getLaunchUrl()) ||
                page != null && AppController.getInstance().getLibrary().isURLException(page)) {
            // URL exceptions are not opened here
            return;
        }

        if(pckg.getPackageDependenciesLoaded()) {
            // Has the package and its dependencies been loaded
            // The package is downloaded, simply view the webview
            AppController.getInstance().getNavigation().navigateTo(pckg);
        }
        else{
            // Need to download the package
            if( _spinner == null ) {
                // Same dialog reuse and flag handling as viewPackage.
                _spinner = new ProgressDownloadDialog(BaseActivity.this, R.style.ProgressDialog);
            }
            _spinnerView = true;// Ignore any library progress
            _spinner.downloadPackage(pckg, new ProgressDownloadDialog.DownloadCompleteHandler(){
                @Override
                public void onDownloadComplete(PackageData pckg, boolean success) {
                    Log.d("GM", "viewPackage onDownloadComplete " + success);
                    if (success) {
                        AppController.getInstance().getNavigation().navigateTo(pckg);
                    }
                    _spinnerView = false;// Resume any library progress events on the activity
                    _spinner.hideProgress();
                    // Dropping the reference means the next download or library event creates a
                    // fresh dialog.
                    _spinner = null;
                }
            });
        }
    }
    /**
     * Registers again with the library and tells the pages in both views that the app became
     * active. The getter calls also perform the lazy view setup if it has not happened yet.
     */
    public void appDidBecomeActive() {

        AppController.getInstance().getLibrary().addListener(this);

        // Each page must define gm._onAppDidBecomeActive for this to have an effect.
        String js = "gm._onAppDidBecomeActive()";
        if(getWebView() != null) {
            evaluateJavascript(getWebView(), js);
        }
        if(getWebViewRight() != null) {
            evaluateJavascript(getWebViewRight(), js);
        }
    }

    /**
     * Null code is ignored. Otherwise the code is wrapped in a function so it runs in its own
     * scope. For example, "gm._ready();" becomes "function _androidEvaluateJavascript(){
     * gm._ready(); } _androidEvaluateJavascript();".
     */
    public void evaluateJavascript(WebView webView, final String javascript){
        if( javascript != null ) {
            // Wrap code in a function and run it after a short delay
            final String asyncJS = "function _androidEvaluateJavascript(){ " + javascript + " } _androidEvaluateJavascript();";
            final WebView asyncWebView = webView;
            // postDelayed runs the load on the view's UI thread after 100 ms, so callers on any
            // thread can use this method.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Failures are only logged; no error reaches the page.
                        asyncWebView.loadUrl("javascript:" + asyncJS);
                    }
                    catch(Exception ex){
                        Log.e("GM","Error: " + ex.getMessage());
                    }
                }
            }, 100);
        }
    }

    // Library status changed so show or hide the progress spinner
    public void onLibraryStatusChanged(LibraryData library, LibraryData.LibraryStatus oldStatus) {
        // A dialog for library progress is created only when the library is downloading and no
        // package download owns _spinner. A new one is created on each such event.
        if( !_spinnerView && library.getLibraryStatus() == LibraryData.LibraryStatus.Downloading ){
            // If the spinner is not currently being viewed
            _spinner = new ProgressDownloadDialog(BaseActivity.this, R.style.ProgressDialog);
            _spinner.showActivity();
        }
        else {
            // Any other status hides the library dialog, unless the library is Loaded and a
            // subclass's onLibraryReload returns true, in which case the dialog stays.
            if (!_spinnerView && _spinner != null) {
                // onLibraryReload() returns true when a subclass handles the reload itself; a
                // library that failed to load is not reloaded
                if(library.getLibraryStatus() == LibraryData.LibraryStatus.Loaded && onLibraryReload()) {
                    // Reload has been handled so do not close
                }
                else{
                    _spinner.hideActivity();
                    _spinner = null;
                }
            }
        }
    }

    // Subclasses override this to handle a library reload
    public boolean onLibraryReload() {
        // By default nothing handles the reload, so the dialog is hidden whenever the library
        // leaves the Downloading status.
        return false;
    }
}
