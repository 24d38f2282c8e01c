/*
 * Application subclass that acts as a process-wide singleton and hub for app state. onCreate
 * stores the instance for getInstance and registers it for activity lifecycle callbacks. The
 * library, navigation and file manager are created lazily and shared, and switchToApp replaces the
 * selected app data, which switches ID and URL lookups into preview mode. The notification ID and
 * a generated UUID are kept in private preferences. Resume and pause callbacks, with a delayed
 * check, decide when the whole app enters the foreground, which notifies the main activity and
 * starts a library download.
 */
package com.belrator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.belrator.activities.MainActivity;
import com.belrator.data.ApplicationData;
import com.belrator.data.LibraryData;
import com.belrator.data.NavigationData;
import com.belrator.data.ScreenData;
import com.belrator.dialogs.ProgressDownloadDialog;
import com.belrator.utils.FileManager;

import java.util.UUID;

public class AppController extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Assigned in onCreate, so getInstance returns null before the Application has been created.
     */
    private static AppController _instance = null;


    // preferences

    public static final String USER_DEFAULTS = "userDefaults";
    public static final String USER_DEFAULTS_PACKAGESDOWNLOADED = "packagesDownloaded";
    public static final String PREFERENCES_NAME = "GMPreferences";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";


    // data

    private ApplicationData _app = null;
    private FileManager _fileManager = null;
    /**
     * Created on first getLibrary call and then shared by switchToApp, its completion handler and
     * onEnterForeground.
     */
    private LibraryData _library = null;
    private NavigationData _navigation = null;
    /**
     * Set from outside through setMainActivity; openURL and openPDF start their intents through
     * it, so they need it set first.
     */
    private MainActivity _mainActivity = null;


    // lifecycle

    private boolean _stateForeground = false;
    /**
     * Starting with foreground false and paused true makes the first resume count as entering the
     * foreground.
     */
    private boolean _statePaused = true;
    private Handler _stateHandler = new Handler();
    /**
     * Keeps the most recently posted background check so that a later resume or pause can cancel
     * it.
     */
    private Runnable _stateCheck;


    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        this.registerActivityLifecycleCallbacks(this);
        Log.d("GM", "AppController onCreate");
    }

    public static AppController getInstance() {
        return _instance;
    }


    // app

    public int getAppID() {
        // Stays -1 when the app_id resource is not a valid integer.
        int appID = -1;
        try {
            // In preview mode the selected app's ID wins over the built-in resource.
            if (_app != null) {
                appID = _app.getAppID();
            } else {
                appID = Integer.parseInt(this.getString(R.string.app_id));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return appID;
    }

    public String getAppUrl() {
        String url = null;
        try {
            if (_app != null) {
                url = _app.getPreviewURL();
            } else {
                String prefix = this.getResources().getString(R.string.library_path_prefix);
                String suffix = this.getResources().getString(R.string.library_path_suffix);
                // The URL is prefix, app ID and suffix joined, so an unparseable app_id yields a
                // URL containing -1.
                url = prefix + this.getAppID() + suffix;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return url;
    }

    public void switchToApp(ApplicationData app, Context context) {
        // Set before the download starts, so isPreviewMode, getAppID and getAppUrl already reflect
        // the new app during it, and they keep doing so even if loading fails.
        _app = app;
        final Context ctx = context;
        final ProgressDownloadDialog spinner = new ProgressDownloadDialog(context, R.style.ProgressDialog);
        spinner.show();
        spinner.downloadLibrary(AppController.getInstance().getLibrary(), new ProgressDownloadDialog.DownloadLibraryCompleteHandler() {
            @Override
            public void onDownloadComplete(LibraryData library, boolean success) {
                // On success navigation jumps to the freshly loaded home screen; on failure a
                // non-cancelable alert with a no-op OK button is shown instead.
                if (success) {
                    spinner.dismiss();
                    ScreenData homeScreen = AppController.getInstance().getLibrary().getHomeScreen();
                    AppController.getInstance().getNavigation().navigateTo(homeScreen);
                } else {
                    Log.e("GM", "Unable to load library");
                    spinner.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setMessage("Unable to load application.").setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    public boolean isPreviewMode() {
        return _app != null;
    }

    public boolean isTablet() {
        return false;
    }


    // notifications

    public int getLastNotificationID() {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // Returns 0 when no ID has been stored yet.
        return preferences.getInt("notificationID", 0);
    }

    public void setLastNotificationID(int value) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("notificationID", value);
        // commit writes synchronously, so the new value is on disk before returning.
        editor.commit();
    }


    // externals

    public void openURL(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A null main activity throws here, and the catch turns that into a log line.
            this.getMainActivity().startActivity(browserIntent);
        } catch (Exception e) {
            Log.e("GM", "Unable to open url " + url + " : " + e.getMessage());
        }
    }

    public void openPDF(String file) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(Uri.parse(file), "application/pdf");
        // NO_HISTORY keeps the PDF viewer out of the back stack; unlike openURL, failures here are
        // not caught.
        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Intent intent = Intent.createChooser(target, "Open File");
        this.getMainActivity().startActivity(intent);
    }

    public void openMap(String address) {
        // The address is URL-encoded, so spaces and symbols survive as the query parameter.
        String map = "http://maps.google.co.in/maps?q=" + Uri.encode(address);
        this.openURL(map);
    }


    // utilities

    public int getColor(String color) {
        // Accepts both "FF0000" and "#FF0000"; Color.parseColor throws IllegalArgumentException
        // for unknown formats.
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        return Color.parseColor(color);
    }

    public String getUUID() {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // Generated once and persisted, so every later call returns the same value.
        if (preferences.getString("UUID", null) == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("UUID", UUID.randomUUID().toString());
            editor.commit();
        }
        return preferences.getString("UUID", null);
    }


    // manager

    public FileManager getFileManager() {
        if (_fileManager == null) {
            _fileManager = new FileManager();
        }
        return _fileManager;
    }


    // accessors

    public LibraryData getLibrary() {
        if (_library == null) {
            _library = new LibraryData();
        }
        return _library;
    }

    public NavigationData getNavigation() {
        if (_navigation == null) {
            _navigation = new NavigationData();
        }
        return _navigation;
    }

    public MainActivity getMainActivity() { return _mainActivity; }

    public void setMainActivity(MainActivity mainActivity) { _mainActivity = mainActivity; }


    // lifecycle

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        _statePaused = false;
        boolean justBecameActive = false;
        // True only when this resume comes after the app was treated as backgrounded.
        if (!_stateForeground) {
            justBecameActive = true;
        }
        _stateForeground = true;
        // Cancels a pending background check: pausing A at 0 ms and resuming B at 100 ms leaves
        // the app in the foreground.
        if (_stateCheck != null) {
            _stateHandler.removeCallbacks(_stateCheck);
        }
        if (justBecameActive) {
            this.onEnterForeground();
        }
    }

    private boolean shouldUpdateLibrary() {
        return true;
    }

    private void onEnterForeground() {
        if (this.getMainActivity() != null) {
            this.getMainActivity().appDidBecomeActive();
        }
        if (shouldUpdateLibrary()) {
            // shouldUpdateLibrary returns true, so every foreground entry starts a library
            // download.
            this.getLibrary().download();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityPaused(Activity activity)
    {
        _statePaused = true;
        if (_stateCheck != null) {
            _stateHandler.removeCallbacks(_stateCheck);
        }
        // the app counts as backgrounded only if no activity resumes within 500 ms
        _stateHandler.postDelayed(_stateCheck = new Runnable(){
            @Override
            public void run() {
                // Both flags are read when the check runs, so a resume during the delay has
                // already set paused to false.
                if (_stateForeground && _statePaused) {
                    _stateForeground = false;

                    onEnterBackground();
                }
            }
        }, 500);
    }

    private void onEnterBackground() {
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

}
