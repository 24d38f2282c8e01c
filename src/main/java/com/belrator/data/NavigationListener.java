/*
 * Callbacks for NavigationData moves; back passes the destination first.
 */
package com.belrator.data;

public interface NavigationListener
{
    void onNavigationTo(PackageData from, PackageData to);
    void onNavigationBack(PackageData to, PackageData from);
}
