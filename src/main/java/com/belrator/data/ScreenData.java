/*
 * A package whose JSON carries its id under screenId and whose files sit in a per-screen folder.
 * It builds a file URL to that folder's index.html and records whether the JSON marks it as home.
 */
package com.belrator.data;

import com.belrator.utils.FileUtil;

import org.json.JSONObject;

public class ScreenData extends PackageData
{
	
	private boolean _home;

	public ScreenData(JSONObject packageData)
	{
		super(packageData);
		
		try
		{
			// True only when the home value reads as "1"; a missing key makes getString throw,
			// which leaves _home false.
			_home = (packageData.getString("home") != null) && packageData.getString("home").equals("1");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public String getPackageIDKey()
	{
		return "screenId";
	}

	@Override
	public PackageType getPackageType()
	{
		return PackageType.Screen;
	}
	
	@Override
	public String getBasePath()
	{
		return "wwwroot/screens/screen_" + getPackageID();
	}
	
	@Override
	public String getLaunchUrl()
	{
		String url = "file://";
		url += FileUtil.getWriteablePath();
		url += "/" + getBasePath();
		url += "/index.html";

		return url;
	}
	
	public boolean getHome()
	{
		return _home;
	}

}
