/*
 * Callback for LibraryData status changes, given the previous status.
 */
package com.belrator.data;

public interface LibraryDataListener
{
    void onLibraryStatusChanged(LibraryData library, LibraryData.LibraryStatus oldStatus);
}
