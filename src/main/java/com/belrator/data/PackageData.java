/*
 * Wraps one downloadable package described by a JSON object, reading its fields once in the
 * constructor and deriving its status from the list of downloaded packages saved in shared
 * preferences. Status changes come from download, cancel, archive and the file manager callbacks.
 * A change to Downloaded or NotDownloaded rewrites the saved list, and every change made through
 * setPackageStatus notifies the registered listeners with the previous status. Subclasses supply
 * the id key, the package type and the base path, which both the constructor and the saved-list
 * matching use.
 */
package com.belrator.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.belrator.AppController;
import com.belrator.utils.FileInterface;
import com.belrator.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageData implements FileInterface
{
	
	/**
	 * Codes 0 to 4 are what fromInt maps back from; status is held in memory, while the saved list
	 * records only which packages are downloaded and at which version.
	 */
	public enum PackageStatus
	{
		NotDownloaded(0),
		Downloading(1),
		Downloaded(2),
		Update(3),
		Updating(4);
		
		private int _value;
		PackageStatus(int value)
		{
			_value = value;
		}
		
		public int getValue()
		{
			return _value;
		}
		
		/**
		 * Linear search over the constants; any code with no match, such as 9, returns null rather
		 * than throwing.
		 */
		public static PackageStatus fromInt(int value)
		{
			for (PackageStatus type : PackageStatus.values())
			{
				if (type.getValue() == value)
				{
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * The code stored as packageType in each saved-list entry; a package matches a saved entry
	 * only when the codes agree.
	 */
	public enum PackageType
	{
		Unknown(0),
		Screen(1),
		Asset(2);
		
		private int _value;
		PackageType(int value)
		{
			_value = value;
		}
		
		public int getValue()
		{
			return _value;
		}
		
		/**
		 * Returns null for an unknown code, and that null never equals a package's own type in the
		 * matching loops.
		 */
		public static PackageType fromInt(int value)
		{
			for (PackageType type : PackageType.values())
			{
				if (type.getValue() == value)
				{
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * Registered observers; addListener keeps this list free of duplicates.
	 */
	private ArrayList<PackageDataListener> _listeners;
	
	private String _basePath;
	private String _packageID;
	private int _appID;
	private String _packageVersion;
	private String _packageName;
	private int _packageSize;
	private boolean _packageDownloadable;
	private boolean _packageRequired;
	/**
	 * Null until the constructor finds a matching saved entry or a status is set.
	 */
	private PackageStatus _packageStatus;
	private String _packageLocation;
	private ArrayList<PackageDependencyData> _packageDependencies;
	/**
	 * Changed only through setPackageDependenciesLoaded; nothing in this class sets it.
	 */
	private boolean _packageDependenciesLoaded;
	private String _viewBackground;
	private String _productIdentifier;
	private String _productPrice;
	private String _nextLaunchPage;
	private String _launchHtml;

	/**
	 * The source JSON as given, returned by getPackageData.
	 */
	private JSONObject _packageData;
	

	/**
	 * Reading happens in two separate try blocks, so a failure while parsing fields still lets the
	 * status check run, and the other way round. The id key and package type come from overridable
	 * methods called here, before any subclass constructor body runs, so overrides must return
	 * values that need no subclass fields.
	 */
	public PackageData(JSONObject packageData)
	{
		_listeners = new ArrayList<PackageDataListener>();
		
		_packageData = packageData;
		_appID = AppController.getInstance().getAppID();
		try
		{
			_packageID = packageData.optString(getPackageIDKey());
			_packageVersion = packageData.optString("version");
			// A missing or empty version becomes "0", so a saved entry with version "0" counts as
			// current.
			if (_packageVersion.length() == 0) { _packageVersion = "0"; }
			_packageName = packageData.optString("name");
			_packageLocation = packageData.optString("location");
			_packageSize = packageData.optInt("size");
			
			// Always true here; the JSON is not consulted.
			_packageDownloadable = true;
			_packageRequired = packageData.optBoolean("required");
			
			_viewBackground = packageData.optString("viewBackground");
			_productIdentifier = packageData.optString("productIdentifier");
			_productPrice = packageData.optString("productPrice");
			
			// setup dependencies if they exist
			_packageDependencies = new ArrayList<PackageDependencyData>();
			// Screen ids and asset ids are flattened into one list, each tagged with its type; a
			// missing dependencies object or array leaves the list empty rather than null.
			JSONObject dependencies = packageData.optJSONObject("dependencies");
			if (dependencies != null)
			{
				JSONArray screens = dependencies.optJSONArray("screens");
				if (screens != null)
				{
					for (int i = 0; i < screens.length(); i++)
					{
						if (screens.optString(i) != null)
						{
							PackageDependencyData packageDependency = new PackageDependencyData();
							packageDependency.setPackageID(screens.getString(i));
							packageDependency.setPackageType(PackageType.Screen);
							_packageDependencies.add(packageDependency);
						}
					}
				}
				JSONArray assets = dependencies.optJSONArray("assets");
				if (assets != null)
				{
					for (int i = 0; i < assets.length(); i++)
					{
						if (assets.getString(i) != null)
						{
							PackageDependencyData packageDependency = new PackageDependencyData();
							packageDependency.setPackageID(assets.getString(i));
							packageDependency.setPackageType(PackageType.Asset);
							_packageDependencies.add(packageDependency);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("GM", "Exception " + e.getMessage());
		}
		
		try
		{
			// check if package is downloaded
			SharedPreferences sharedPrefs = AppController.getInstance().getSharedPreferences(AppController.USER_DEFAULTS, Context.MODE_PRIVATE);
			// Each saved entry is the getPackageInfo object of a package that reached Downloaded.
			JSONArray packagesDownloaded = new JSONArray(sharedPrefs.getString(AppController.USER_DEFAULTS_PACKAGESDOWNLOADED, "[]"));
			if (packagesDownloaded != null && packagesDownloaded.length() > 0)
			{
				for (int i = 0; i < packagesDownloaded.length(); i++)
				{
					JSONObject packageDownloaded = packagesDownloaded.getJSONObject(i);
					String packageID = packageDownloaded.optString("packageID");
					int appID = packageDownloaded.optInt("appID");
					PackageType packageType = PackageType.fromInt(packageDownloaded.optInt("packageType", PackageType.Unknown.getValue()));
					String packageVersion = packageDownloaded.optString("packageVersion");
					
					// Matching uses id, app id and type but not version; the version then decides
					// between Downloaded and Update, so saved "2" against JSON "3" gives Update.
					// With no match the status stays null.
					if (getPackageID().equals(packageID) && getAppID() == appID && getPackageType() == packageType)
					{
						if (getPackageVersion().equals(packageVersion))
						{
							_packageStatus = PackageStatus.Downloaded;
						}
						else
						{
							_packageStatus = PackageStatus.Update;
						}
						Log.d("GM", "package " + getPackageID() + " status " + _packageStatus);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e("GM", "Status check Exception " + e.getMessage());
		}
		
	}

	/**
	 * Duplicates are ignored. Status changes notify a copy of the list, so a listener may remove
	 * itself from inside that callback.
	 */
	public void addListener(PackageDataListener listener)
	{
		if (!_listeners.contains(listener))
		{
			_listeners.add(listener);
		}
	}
	
	public void removeListener(PackageDataListener listener)
	{
		_listeners.remove(listener);
	}
	
	/**
	 * Hands this object to the file manager, which reports back through the FileInterface
	 * callbacks below; a package in Update goes to Updating, and any other status, including null,
	 * goes to Downloading.
	 */
	public void download()
	{
		if (getPackageStatus() == PackageStatus.Update)
		{
			setPackageStatus(PackageStatus.Updating);
		}
		else
		{
			setPackageStatus(PackageStatus.Downloading);
		}
		AppController.getInstance().getFileManager().addDownload(this);
	}
	
	/**
	 * Writes the status field directly rather than through setPackageStatus, so listeners are not
	 * notified and the saved list is not rewritten here. Statuses other than Updating and
	 * Downloading are left as they are, and nothing is removed from the file manager.
	 */
	public void cancel()
	{
		if (getPackageStatus() == PackageStatus.Updating)
		{
			_packageStatus = PackageStatus.Update;
			Log.d("GM", "Cancel update " + this.getPackageID());
			AppController.getInstance().getFileManager().removeDownload(this);
		}
		else if (getPackageStatus() == PackageStatus.Downloading)
		{
			_packageStatus = PackageStatus.NotDownloaded;
			Log.d("GM", "Cancel download " + this.getPackageID());
			AppController.getInstance().getFileManager().removeDownload(this);
		}
	}
	
	/**
	 * Removes the unpacked files and saves the package as NotDownloaded.
	 */
	public void archive()
	{
		Log.d("GM", "Archive " + this.getPackageID());
		// Deletes the base path resolved under the writable directory; the status change then
		// drops this package's entry from the saved list.
		FileUtil.deleteFile(new File(FileUtil.getWriteablePath(), getBasePath()));
		setPackageStatus(PackageStatus.NotDownloaded);
	}
	
	public String getPackageID()
	{
		return _packageID;
	}
	
	/**
	 * Key the constructor reads the id from; subclasses override it to match their JSON.
	 */
	public String getPackageIDKey()
	{
		return "id";
	}
	
	public int getAppID()
	{
		return _appID;
	}

	/**
	 * Subclasses override this; the value takes part in saved-list matching and is written into
	 * getPackageInfo.
	 */
	public PackageType getPackageType()
	{
		return PackageType.Unknown;
	}
	
	public JSONObject getPackageData()
	{
		return _packageData;
	}
	
	/**
	 * Builds the record stored in the saved list. Errors from put are logged, and the partly
	 * filled object is still returned.
	 */
	public JSONObject getPackageInfo()
	{
		JSONObject packageInfo = new JSONObject();
		try
		{
			packageInfo.put("packageID", getPackageID());
			packageInfo.put("appID", getAppID());
			packageInfo.put("packageType", getPackageType().getValue());
			packageInfo.put("packageVersion", getPackageVersion());
			packageInfo.put("nextLaunchPage", getNextLaunchPage());
			packageInfo.put("launchHtml", getLaunchHtml());
		}
		catch (Exception e)
		{
			Log.e("GM", "PackageInfo Exception " + e.getMessage());
		}
		return packageInfo;
	}
	
	/**
	 * Compares id, app id, type and version, with missing values defaulting to "", 0 and Unknown;
	 * the launch fields are ignored. Unlike the saved-list matching, a version difference makes
	 * this false.
	 */
	public boolean equalsPackageInfo(JSONObject packageInfo)
	{
		JSONObject myPackageInfo = this.getPackageInfo();
		return  myPackageInfo.optString("packageID", "").equals(packageInfo.optString("packageID", ""))
				&&  myPackageInfo.optInt("appID") == packageInfo.optInt("appID")
				&&  myPackageInfo.optInt("packageType", PackageType.Unknown.getValue()) == packageInfo.optInt("packageType", PackageType.Unknown.getValue())
				&&  myPackageInfo.optString("packageVersion", "").equals(packageInfo.optString("packageVersion", ""));
	}
	
	public String getPackageName()
	{
		return _packageName;
	}
	
	public PackageStatus getPackageStatus()
	{
		return _packageStatus;
	}
	
	/**
	 * Saving happens only for Downloaded and NotDownloaded; Downloading, Updating and Update live
	 * in memory only.
	 */
	private void setPackageStatus(PackageStatus status)
	{
		PackageStatus oldStatus = _packageStatus;
		_packageStatus = status;
		if (_packageStatus == PackageStatus.Downloaded || _packageStatus == PackageStatus.NotDownloaded)
		{
			try
			{
				JSONObject currentPackage = getPackageInfo();
				
				SharedPreferences sharedPrefs = AppController.getInstance().getSharedPreferences(AppController.USER_DEFAULTS, Context.MODE_PRIVATE);
				JSONArray packagesDownloaded = new JSONArray(sharedPrefs.getString(AppController.USER_DEFAULTS_PACKAGESDOWNLOADED, "[]"));
				JSONArray packagesToSave = new JSONArray();
				
				if (packagesDownloaded != null && packagesDownloaded.length() > 0)
				{
					for (int i = 0; i < packagesDownloaded.length(); i++)
					{
						JSONObject packageDownloaded = packagesDownloaded.getJSONObject(i);
						String packageID = packageDownloaded.optString("packageID");
						int appID = packageDownloaded.optInt("appID");
						PackageType packageType = PackageType.fromInt(packageDownloaded.optInt("packageType", PackageType.Unknown.getValue()));
						String packageVersion = packageDownloaded.optString("packageVersion");
						
						// Keeps every entry that belongs to another package and drops all entries
						// for this one whatever their version, so at most one entry for this
						// package survives.
						if (!this.getPackageID().equals(packageID) || this.getAppID() != appID || this.getPackageType() != packageType)
						{
							packagesToSave.put(packageDownloaded);
						}
					}
				}
				// Example: saved [A, app 1, Screen, "2"] and this package A, app 1, Screen,
				// version "3" reaching Downloaded leaves [A, app 1, Screen, "3"]; reaching
				// NotDownloaded leaves the list without A.
				if (_packageStatus == PackageStatus.Downloaded)
				{
					packagesToSave.put(currentPackage);
				}
				
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(AppController.USER_DEFAULTS_PACKAGESDOWNLOADED, packagesToSave.toString());
				// commit writes synchronously, so a constructor that later reads the preferences
				// sees the new list.
				editor.commit();			
			}
			catch (Exception e)
			{
				Log.e("GM", "Status set Exception " + e.getMessage());
			}
		}
		
		// Iterates over a copy so that a listener may remove itself during the callback; listeners
		// are notified even when the save above fails.
		for (PackageDataListener listener : new ArrayList<PackageDataListener>(_listeners))
		{
			listener.onPackageStatusChanged(this, oldStatus);
		}
	}
	
	public String getPackageVersion()
	{
		return _packageVersion;
	}
	
	public String getPackageLocation()
	{
		return _packageLocation;
	}
	
	public int getPackageSize()
	{
		return _packageSize;
	}
	
	public boolean getPackageDownloadable()
	{
		return _packageDownloadable;
	}
	
	public boolean getPackageRequired()
	{
		return _packageRequired;
	}
	
	public ArrayList<PackageDependencyData> getPackageDependencies()
	{
		return _packageDependencies;
	}
	
	public boolean getPackageDependenciesLoaded()
	{
		return _packageDependenciesLoaded;
	}
	public void setPackageDependenciesLoaded(boolean value)
	{
		_packageDependenciesLoaded = value;
	}
	
	public String getViewBackground()
	{
		return _viewBackground;
	}
	
	public String getProductIdentifier()
	{
		return _productIdentifier;
	}
	
	public String getProductPrice()
	{
		return _productPrice;
	}
	
	/**
	 * Null here; ScreenData builds a file URL from its base path.
	 */
	public String getLaunchUrl()
	{
		return null;
	}
	
	public String getNextLaunchPage()
	{
		return _nextLaunchPage;
	}
	
	/**
	 * An empty string is stored as null, so callers need to test for null only; null itself passes
	 * through.
	 */
	public void setNextLaunchPage(String value)
	{
		if (value != null && value.length() == 0)
		{
			_nextLaunchPage = null;
		}
		else
		{
			_nextLaunchPage = value;
		}
	}
	
	public String getLaunchHtml()
	{
		return _launchHtml;
	}
	
	/**
	 * Same rule as setNextLaunchPage: an empty string becomes null.
	 */
	public void setLaunchHtml(String value)
	{
		if (value != null && value.length() == 0)
		{
			_launchHtml = null;
		}
		else
		{
			_launchHtml = value;
		}
	}

	/**
	 * Called by the file manager during the transfer; the progress value is passed unchanged to
	 * each listener.
	 */
	@Override
	public void onFileDownloadProgress(float progress)
	{
		for (PackageDataListener listener : _listeners)
		{
			listener.onPackageDownloadProgress(this, progress);
		}
	}

	/**
	 * Reaching Downloaded saves this package's current version, replacing any older entry for it.
	 */
	@Override
	public void onFileDownloadComplete()
	{
		setPackageStatus(PackageStatus.Downloaded);
	}

	/**
	 * The status is left unchanged; only the listeners are told.
	 */
	@Override
	public void onFileDownloadError(Exception error)
	{
		// A copy, as listeners may remove themselves here
		for (PackageDataListener listener : new ArrayList<PackageDataListener>(_listeners))
		{
			listener.onPackageError(this, error);
		}
	}
	
	/**
	 * Reverts an in-progress change: Updating returns to Update, and every other status becomes
	 * NotDownloaded, which also removes the saved entry.
	 */
	@Override
	public void onFileDownloadCancel()
	{
		if (getPackageStatus() == PackageStatus.Updating)
		{
			setPackageStatus(PackageStatus.Update);
		}
		else
		{
			setPackageStatus(PackageStatus.NotDownloaded);
		}
	}
	
	/**
	 * The download source is the JSON location field.
	 */
	@Override
	public String getSourceURL()
	{
		return getPackageLocation();
	}

	/**
	 * Uses the last path segment of the location as the file name under the writable directory, so
	 * a location ending in /files/pkg.zip gives pkg.zip inside that directory.
	 */
	@Override
	public String getDestinationPath()
	{
		Uri url = Uri.parse(getSourceURL());
		Log.d("GM", "getDestinationPath file " + url.getLastPathSegment());
		File file = new File(FileUtil.getWriteablePath(), url.getLastPathSegment());
		return file.toString();
	}

	/**
	 * Directory, relative to the writable path, that archive deletes; empty in this class and
	 * overridden by ScreenData.
	 */
	@Override
	public String getBasePath()
	{
		return "";
	}
	
	/**
	 * The version reported to the file manager is the package version, which is "0" when the JSON
	 * had none.
	 */
	@Override
	public String getVersion()
	{
		return getPackageVersion();
	}
	
}
