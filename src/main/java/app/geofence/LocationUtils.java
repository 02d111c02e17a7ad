/*
 * Static helpers that read and write the last location, its timestamp and a permission flag in the
 * app's shared preferences, and that compare distances and check providers. Coordinates are stored
 * as strings under separate keys for the current and the older location, chosen by isCurrent. They
 * are read back with "0" as the default, so an empty store yields 0.0, 0.0.
 */
package app.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import app.core.AppLog;
import app.core.AppPreferences;
import com.mm.views.R;

import java.util.List;

public abstract class LocationUtils
{
	public static long getGpsTimeStamp(Context ctx)
	{
		SharedPreferences sharedPref = AppPreferences.getPreferences();
		return sharedPref.getLong( "gpsTimeStamp", 0L );
	}
	
	public static boolean getGpsPermissionFlag()
	{
		SharedPreferences sharedPref = AppPreferences.getPreferences();
		return sharedPref.getBoolean( "gpsPermissionFlag", false );
	}
	
	public static Location getSavedLocation(Context ctx, boolean isCurrent) {
		SharedPreferences sharedPref = AppPreferences.getPreferences();
		// The provider name is the app_name string resource, and only latitude and longitude are
		// set, so time, accuracy and the other fields keep their defaults.
		Location loc = new Location(ctx.getResources().getString(R.string.app_name));
		
		if (isCurrent == true) {
			loc.setLatitude(Double.parseDouble(sharedPref.getString("lat", "0")));
			loc.setLongitude(Double.parseDouble(sharedPref.getString("lon", "0")));
		} else {
			loc.setLatitude(Double.parseDouble(sharedPref.getString("gps_old_lat", "0")));
			loc.setLongitude(Double.parseDouble(sharedPref.getString("gps_old_long", "0")));
		}
		
		return loc;
	}

	/**
	 * Reads the same keys as getSavedLocation and returns them as {latitude, longitude}.
	 */
	public static double[] getSavedCoordinates(boolean isCurrent, Context ctx) {

		SharedPreferences sharedPref = AppPreferences.getPreferences();
		double[] coords = new double[2];

		if (isCurrent == true) {
			coords[0] = Double.parseDouble(sharedPref.getString("lat", "0"));
			coords[1] = Double.parseDouble(sharedPref.getString("lon", "0"));
		} else {
			coords[0] = Double.parseDouble(sharedPref.getString("gps_old_lat", "0"));
			coords[1] = Double.parseDouble(sharedPref.getString("gps_old_long", "0"));
		}
		return coords;
	}
	
	public static boolean isWithinMiles(Location l1, Location l2, float miles) {
		float[] results = new float[2];
		boolean within = false;
		try {
			// distanceBetween writes the distance in meters to results[0]. With 1609.344 m per
			// mile, 2 miles allows up to 3218.688 m; the test is strict, and any exception, such
			// as a null location, yields false.
			Location.distanceBetween(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude(), results);
			// miles to meters
			float compare = miles * 1609.344f;
			AppLog.log("GEOUTILS", "Miles to compare " + compare);
			AppLog.log("GEOUTILS", "Location Distance Result " + results[0]);
			if (results[0] < (compare)) {
				within = true;
			}
		} catch (Exception e) {
		}
		return within;
	}

	public static boolean isWithinMilesCoords(double[] coords1, double[] coords2, float miles) {
		float[] results = new float[2];
		boolean within = false;
		try {
			// Expects {latitude, longitude} arrays of at least two elements; a shorter or null
			// array throws inside the try and gives false.
			Location.distanceBetween(coords1[0], coords1[1], coords2[0], coords2[1], results);
			if (results[0] < (miles * 1609.344f)) {
				within = true;
			}
		} catch (Exception e) {
		}
		return within;
	}

	public static boolean isLocationEnabled(Context mContext)
	{
		if (mContext == null) return false;
	    LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	    boolean enabled = false;
	    if (lm == null) return false;
	    List<String> providers = lm.getAllProviders();
	    // Stops at the first enabled GPS or network provider and skips all others, so true means
	    // at least one of those two is on.
	    for (String provider : providers) {
	    	if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) || provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
	    		enabled = lm.isProviderEnabled(provider);
	    		if (enabled)
	    			break;
	    	}
	    }

	    return enabled;
	}

	public static void saveLocation(Context ctx, Location loc, boolean isCurrent) {
		AppLog.log("GEOUTILS", "Save Location called for location" + loc.getLatitude() + ":" + loc.getLongitude() + "::" + loc.getTime());
		SharedPreferences sharedPref = AppPreferences.getPreferences();
		SharedPreferences.Editor edit = sharedPref.edit();

		if (isCurrent == true) {
			// Written through string concatenation so getSavedLocation can parse the values back
			// with Double.parseDouble; commit writes synchronously.
			edit.putString("lat", "" + loc.getLatitude());
			edit.putString("lon", "" + loc.getLongitude());
		} else {
			edit.putString("gps_old_lat", "" + loc.getLatitude());
			edit.putString("gps_old_long", "" + loc.getLongitude());
		}

		edit.commit();
	}
	
	public static void setGpsTimeStamp(Context ctx, long timeStamp)	{
		AppPreferences.getPreferences().edit().putLong("gpsTimeStamp", timeStamp).commit();
	}
	
	public static void setGpsPermissionFlag(boolean permissionFlag) {
		AppPreferences.getPreferences().edit().putBoolean("gpsPermissionFlag", permissionFlag).commit();
	}
}
