/*
 * Displays one library package, a screen or an asset, in the main web view, with an optional
 * sidebar asset in a right-hand drawer. The package is rebuilt from a "packageInfo" JSON extra, or
 * the library home screen is used when the extra is missing or cannot be resolved. While resumed,
 * the activity registers itself with AppController and as a navigation listener. Forward
 * navigation opens a new MainActivity, a PDF or an external URL through transitionToPackage, and
 * back navigation finishes the current instance, so the activity stack follows the navigation
 * history. onLibraryReload decides from versions and dependency status whether the shown package
 * must be displayed again.
 */
package com.belrator.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belrator.AppController;
import com.belrator.R;
import com.belrator.data.AssetData;
import com.belrator.data.AssetTypeData;
import com.belrator.data.LibraryData;
import com.belrator.data.NavigationListener;
import com.belrator.data.PackageData;
import com.belrator.data.ScreenData;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements NavigationListener {

    /**
     * The package shown by this instance. It is set in onCreate before loadData runs, and loadData
     * and onLibraryReload dereference it.
     */
    private PackageData _package;
    private DrawerLayout _drawerLayout;
    private View _drawerRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // set colors
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            try {
                // Any exception from the theme lookup or the color conversion is caught below,
                // leaving the default action bar background.
                int backColor = AppController.getInstance().getColor(AppController.getInstance().getLibrary().getTheme().get(LibraryData.THEME_NAV_BACKGROUND));
                actionBar.setBackgroundDrawable(new ColorDrawable(backColor));
            }
            catch (Exception ex) {
                Log.e("GM", "Exception " + ex.getMessage());
            }
        }

        _drawerLayout = findViewById(R.id.drawer_layout);
        _drawerRight = findViewById(R.id.drawer_right);

        // main activity data
        if (getWebView() != null) {
            // Package loading only happens when the layout provides the main web view.
            Intent intent = getIntent();

            PackageData p = null;

            // get from passed in package info
            String packageInfoStr = intent.getStringExtra("packageInfo");
            // Without the extra, p stays null and the home screen is used.
            if (packageInfoStr != null) {
                try {
                    JSONObject packageInfo = new JSONObject(packageInfoStr);
                    // A parse or lookup failure is logged and leaves p null, which also falls back
                    // to the home screen.
                    p = AppController.getInstance().getLibrary().getFromPackageInfo(packageInfo);
                }
                catch (Exception ex) {
                    Log.e("GM", "Package info exception " + ex.getMessage());
                }
            }

            // get the home page
            if (p == null)
                p = AppController.getInstance().getLibrary().getHomeScreen();
            _package = p;
            loadData();
        }


        if (getWebViewRight() != null) {
            AssetData sidebar = null;
            // The whole list is scanned, so if several global assets have the sidebar type ID, the
            // last one wins.
            for (AssetData asset : AppController.getInstance().getLibrary().getGlobalAssets()) {
                if (asset.getAssetType().getAssetTypeID().equals(AssetTypeData.ASSET_SIDEBAR))
                    sidebar = asset;
            }

            // With no sidebar asset, the right web view is left empty.
            if (sidebar != null)
                getWebViewRight().loadUrl(sidebar.getLaunchUrl());
        }
    }


    @Override
    protected void onResume() {
        // Registration happens on resume and removal on pause, so only the foreground MainActivity
        // reacts to navigation events even when several instances are stacked.
        AppController.getInstance().setMainActivity(this);
        AppController.getInstance().getNavigation().addListener(this);
        super.onResume();
        // On every resume, including a return from a child activity, the page is told that a modal
        // has closed by calling gm._onModalClose.
        if (getWebView() != null)
            evaluateJavascript(getWebView(), "gm._onModalClose()");
    }

    @Override
    protected void onPause() {
        AppController.getInstance().getNavigation().removeListener(this);
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        try {
            MenuItem sidebarItem = menu.findItem(R.id.action_sidebar);
            int iconColor = AppController.getInstance().getColor(AppController.getInstance().getLibrary().getTheme().get(LibraryData.THEME_NAV_ICONS));
            // The MULTIPLY filter tints the sidebar icon with the theme color. If the lookup
            // fails, the error is logged and the menu is still shown untinted.
            sidebarItem.getIcon().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
        }
        catch (Exception ex) {
            Log.e("GM", "Exception " + ex.getMessage());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean res;
        switch (item.getItemId()) {
            case R.id.action_sidebar:
                // The sidebar menu item toggles the right drawer open or closed.
                if (_drawerLayout.isDrawerOpen(_drawerRight))
                    _drawerLayout.closeDrawer(_drawerRight);
                else
                    _drawerLayout.openDrawer(_drawerRight);
                res =  true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;

    }


    public void  loadData() {
        // set title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The plain title is set first so that, if the color lookup below fails, the package
            // name still appears uncolored.
            actionBar.setTitle(_package.getPackageName());
            try {
                int titleColor = AppController.getInstance().getColor(AppController.getInstance().getLibrary().getTheme().get(LibraryData.THEME_NAV_TITLE));
                Spannable text = new SpannableString(actionBar.getTitle());
                // The span covers the whole title, from 0 to its length, so all of it takes the
                // theme color.
                text.setSpan(new ForegroundColorSpan(titleColor), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                actionBar.setTitle(text);
            }
            catch (Exception ex) {
                Log.e("GM", "Exception " + ex.getMessage());
            }
        }

        // Inline HTML takes precedence over a URL. It is cleared after loading, so a later
        // loadData call on the same package falls through to its launch URL.
        if (_package.getLaunchHtml() != null) {
            // load data
            getWebView().loadData(_package.getLaunchHtml(), "text/html", "UTF-8");
            _package.setLaunchHtml(null);
        }
        else if (_package.getLaunchUrl() != null) {
            Log.d("GM", "Launch URL " + _package.getLaunchUrl());
            getWebView().loadUrl(_package.getLaunchUrl());
            // The next launch page is cleared after use, so the next getLaunchUrl call resolves to
            // the package's default page again.
            _package.setNextLaunchPage(null);
        }
        else {
            // Neither HTML nor a URL is available, so the error is logged and the web view is left
            // unchanged.
            Log.e("GM", "Error loading package " + _package.getPackageID() + " type " + _package.getPackageType().toString());
        }
    }


    @Override
    public boolean onLibraryReload() {
        super.onLibraryReload();

        boolean updated = false;

        // check if we need a reload
        PackageData p = null;
        // Looks up the package again by type and ID in the reloaded library. Any other package
        // type leaves p null, and the method returns false.
        if (_package.getPackageType() == PackageData.PackageType.Screen) {
            p = AppController.getInstance().getLibrary().getScreenByID(_package.getPackageID());
        }
        else if (_package.getPackageType() == PackageData.PackageType.Asset) {
            p = AppController.getInstance().getLibrary().getAssetByID(_package.getPackageID());
        }

        if (p != null) {
            // reload page, it was updated
            if (!p.getVersion().equals(_package.getVersion()))
                updated = true;
            else
                updated = false;
            Log.d("GM", "current package version " + _package.getVersion() + " new package version " + p.getVersion());

            // reload if there are any dependent packages that were updated
            ArrayList<PackageData> packageDeps = AppController.getInstance().getLibrary().getPackageDependencies(p);
            // Even with an unchanged version, one dependency in the Update or NotDownloaded state
            // marks the page as updated. For example, with versions "3" and "3" and one dependency
            // in Update, updated becomes true.
            for (PackageData packageDep : packageDeps) {
                if (packageDep.getPackageStatus() == PackageData.PackageStatus.Update || packageDep.getPackageStatus() == PackageData.PackageStatus.NotDownloaded)
                    updated = true;
            }

            if (updated) {
                // Displays the refreshed package object; the return value tells the caller whether
                // that happened.
                viewPackage(p, null, true);
            }
        }

        return updated;
    }

    public void transitionToPackage(PackageData pckg) {
        // Screens open a new MainActivity, PDF and external assets are handed to AppController,
        // and every other asset type opens in a new MainActivity.
        if (pckg instanceof ScreenData) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            if (((ScreenData) pckg).getHome())
                // clear all activities and start with this one
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.putExtra("packageInfo", pckg.getPackageInfo().toString());
            MainActivity.this.startActivity(mainIntent);
        }
        else if (pckg instanceof AssetData) {
            AssetData asset = (AssetData) pckg;
            if (asset.getAssetType().getType().equals(AssetTypeData.ASSET_TYPE_PDF)) {
                AppController.getInstance().openPDF(asset.getLaunchUrl());
            }
            else if (asset.getAssetType().getType().equals(AssetTypeData.ASSET_TYPE_EXTERNAL)) {
                AppController.getInstance().openURL(asset.getLaunchUrl());
            }
            else {
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.putExtra("packageInfo", pckg.getPackageInfo().toString());
                MainActivity.this.startActivity(mainIntent);
            }
        }
        else
            Log.e("GM", "Unrecognized package");
    }
    // NavigationListener
    @Override
    public void onNavigationTo(PackageData fromNavItem, PackageData toNavItem) {
        // Called only while this instance is resumed and registered.
        transitionToPackage(toNavItem);
    }

    @Override
    public void onNavigationBack(PackageData fromNavItem, PackageData toNavItem) {
        // Finishing this instance reveals the previous screen's activity, matching the navigation
        // stack's step back.
        finish();
    }

}
