/*
 * Holds one dependency read from a package's JSON: the referenced package id and whether it is a
 * screen or an asset.
 */
package com.belrator.data;

public class PackageDependencyData
{
	
	private String _packageID;
	private PackageData.PackageType _packageType;
	
	public String getPackageID() { return _packageID; }
	public void setPackageID(String value) { _packageID = value; }
	
	public PackageData.PackageType getPackageType() { return _packageType; }
	public void setPackageType(PackageData.PackageType value) { _packageType = value; }
	
}
