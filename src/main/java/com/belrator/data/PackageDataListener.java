/*
 * Callbacks a PackageData sends to its registered observers on status changes, download progress
 * and errors.
 */
package com.belrator.data;

public interface PackageDataListener
{
	
	void onPackageStatusChanged(PackageData data, PackageData.PackageStatus oldStatus);
	void onPackageDownloadProgress(PackageData data, float progress);
	void onPackageError(PackageData data, Exception error);
	
}
