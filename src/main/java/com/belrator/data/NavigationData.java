/*
 * Keeps a navigation history stack of packages and tells NavigationListener objects about each
 * forward or back move. navigateTo pushes the target unless it is an external or PDF asset or the
 * same object as the current item; a home screen clears the stack first. navigateBack pops the top
 * item. Listeners are notified on every call, even when the history did not change.
 */
package com.belrator.data;

import android.util.Log;

import java.util.ArrayList;

public class NavigationData
{
    private ArrayList<NavigationListener> _listeners;
    private ArrayList<PackageData> _history;

    public NavigationData()
    {
        super();
        _listeners = new ArrayList<NavigationListener>();
        _history = new ArrayList<PackageData>();
    }

    public void addListener(NavigationListener listener)
    {
        if (! _listeners.contains(listener))
        { _listeners.add(listener); }
    }

    public void removeListener(NavigationListener listener)
    { _listeners.remove(listener); }

    public ArrayList<PackageData> getHistory()
    { return _history; }

    public PackageData getCurrentNavItem()
    {
        PackageData navItem = null;

        if (_history.size() > 0) {navItem = _history.get(_history.size() - 1); }

        return navItem;
    }

    public void navigateTo(PackageData navItem)
    {
        PackageData fromNavItem = getCurrentNavItem();


        // Every asset passed in must have an asset type, because getAssetType() is dereferenced
        // directly.
        if (navItem instanceof AssetData && ((AssetData) navItem).getAssetType().getType().equals(AssetTypeData.ASSET_TYPE_EXTERNAL))
        {
            Log.d("GM", "External link, not added to history");
        }
        else if (navItem instanceof AssetData && ((AssetData) navItem).getAssetType().getType().equals(AssetTypeData.ASSET_TYPE_PDF))
        {
            Log.d("GM", "PDF, currently not added to history");
        }
        else if ( fromNavItem != navItem )
        {
            // A home screen restarts the history, so back navigation never goes past it, e.g. [A,
            // B] followed by home H gives [H].
            if (navItem instanceof ScreenData && ((ScreenData) navItem).getHome())
            {
                _history.clear();
            }

            _history.add(navItem);
        }
        else
        {
            Log.d("GM", "allow navigation to same navItem as reload, not added to history");
        }

        // A copy is notified, so listeners may add or remove listeners during the callback.
        for (NavigationListener listener : new ArrayList<NavigationListener>(_listeners))
        { listener.onNavigationTo(fromNavItem, navItem); }
    }

    public void navigateBack()
    {
        PackageData fromNavItem = getCurrentNavItem();

        // On an empty history nothing is removed and both items are null; popping the last item
        // makes the destination null.
        if (_history.size() > 0)
        { _history.remove(_history.size() - 1); }

        PackageData toNavItem = getCurrentNavItem();

        for (NavigationListener listener : new ArrayList<NavigationListener>(_listeners))
        { listener.onNavigationBack(toNavItem, fromNavItem); }
    }
}
