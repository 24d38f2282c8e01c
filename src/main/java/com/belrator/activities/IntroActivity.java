/*
 * Shows a splash screen while the content library downloads, then hands control to MainActivity.
 * onCreate sets up the screen and a progress dialog and starts loadData, which registers this
 * activity as a navigation listener and downloads the library. On success it navigates to the
 * library's home screen, and the onNavigationTo callback starts MainActivity with that screen's
 * package info and closes this activity. On failure it shows an alert whose OK button restarts the
 * whole load, and GCM registration is started separately when the Play Services check passes.
 */
package com.belrator.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.belrator.AppController;
import com.belrator.R;
import com.belrator.data.LibraryData;
import com.belrator.data.NavigationListener;
import com.belrator.data.PackageData;
import com.belrator.data.ScreenData;
import com.belrator.dialogs.ProgressDownloadDialog;
import com.belrator.gcm.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class IntroActivity extends AppCompatActivity implements NavigationListener {

    /**
     * Progress dialog created in onCreate before loadData runs, because loadData and both
     * navigation callbacks show or hide it.
     */
    private ProgressDownloadDialog _spinner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        View powered = findViewById(R.id.poweredImage);
        // The layout may not contain the powered-by image, so the visibility is only set when the
        // view exists.
        if (powered != null)
            powered.setVisibility(getResources().getBoolean(R.bool.hidePoweredByLog) ? View.INVISIBLE : View.VISIBLE);

        _spinner = new ProgressDownloadDialog(this, R.style.ProgressDialog);
        // Marked non-cancelable before any download starts.
        _spinner.setNoCancel(true);

        // The library download starts before the Play Services check, so it runs even when that
        // check fails.
        loadData();

        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

    }

    private void loadData() {
        _spinner.showActivity();
        // The listener must be registered before the download so that the navigateTo call in the
        // completion handler reaches onNavigationTo below.
        AppController.getInstance().getNavigation().addListener(this);
        _spinner.downloadLibrary(AppController.getInstance().getLibrary(), new ProgressDownloadDialog.DownloadLibraryCompleteHandler() {
                    @Override
                    public void onDownloadComplete(LibraryData library, boolean success) {
                        if (success) {
                            ScreenData homeScreen = AppController.getInstance().getLibrary().getHomeScreen();
                            // Navigating to the home screen is what triggers the hand-off:
                            // onNavigationTo then opens MainActivity for this screen.
                            AppController.getInstance().getNavigation().navigateTo(homeScreen);
                        }
                        else {
                            // failed to load library
                            Log.e("GM", "Unable to load library");
                            // show alert and then try again
                            _spinner.hideActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
                            // Not cancelable, so OK is the only way out, and each press repeats
                            // the full load until a download succeeds.
                            builder.setMessage("There was a problem communicating with the server, check your internet connection.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // A retry goes through loadData again, which shows the
                                            // spinner, registers the listener and restarts the
                                            // download.
                                            loadData();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {

        boolean supported = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("GM", "This device is not supported.");
                finish();
            }
            // Both the recoverable case, where the error dialog is shown, and the unsupported
            // case, where the activity is finished, return false, so GCM registration is skipped
            // in either case.
            supported =  false;
        }
        return supported;
    }
    /**
     * Request code passed to the Play Services error dialog so its result can be told apart.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    @Override
    protected void onResume() {
        // Clears the controller's main activity reference while the splash screen is in front.
        AppController.getInstance().setMainActivity(null);
        super.onResume();
    }

    @Override
    public void onNavigationTo(PackageData fromNavItem, PackageData toNavItem) {
        // The listener is removed before MainActivity starts, so later navigation events reach
        // MainActivity's listener instead of this finished screen.
        AppController.getInstance().getNavigation().removeListener(this);
        _spinner.hideActivity();

        Intent mainIntent = new Intent(this, MainActivity.class);
        // The target package is passed as a JSON string, and MainActivity parses it back into a
        // package through the library.
        mainIntent.putExtra("packageInfo", toNavItem.getPackageInfo().toString());
        startActivity(mainIntent);
        // Finishing removes the splash screen from the back stack.
        finish();
    }

    @Override
    public void onNavigationBack(PackageData fromNavItem, PackageData toNavItem) {
        // A back navigation only detaches this listener and hides the spinner, leaving the splash
        // screen open.
        AppController.getInstance().getNavigation().removeListener(this);
        _spinner.hideActivity();
    }


}
