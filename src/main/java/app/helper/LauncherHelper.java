/*
 * Routes the user from the splash screen to the next screen. The public entry point first compares
 * the installed version code with the stored one, resetting download state whenever they differ.
 * It then picks registration, favourite sync, top stores or home, based on stored completion
 * flags. The private starters build and fire the intents, and the home starter also resets two
 * notice flags first.
 */
package app.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.core.AppLog;
import app.core.AppPreferences;

import com.mm.views.ui.HomeActivity;
import com.mm.views.ui.RegistrationActivity;
import com.mm.views.ui.phone.TopPopularStoresActivity;

public abstract class LauncherHelper {
	
	/**
	 * Clears the caution flag when the app is not installed on external storage, and clears the
	 * updates-shown flag unless the stored property name equals "8.0.9", so those notices can
	 * appear again on home.
	 */
	private static void startHomeActivity( Activity activity ) {
		try {
			PackageManager pkmgr = activity.getPackageManager();
			PackageInfo packageInfo = pkmgr.getPackageInfo( activity.getPackageName(), 0 );
			
			// The flag test masks out only the external-storage bit, so other install flags do not
			// affect the result.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
				AppPreferences.setCautionShown( false );
			}
		} catch ( PackageManager.NameNotFoundException e ) {}
		
		if ( !AppPreferences.getAppPropertyName().equalsIgnoreCase("8.0.9" )) {
			AppPreferences.setUpdatesShown( false );
		}
		
		Intent intent = new Intent( activity, HomeActivity.class );
		intent.putExtra("IsLogin", true);
		activity.startActivity( intent );
	}
	
	/**
	 * Checks run in a fixed order (registration, favourite sync, top stores, home), so each later screen
	 * appears only once every earlier step is done.
	 */
	public static void launchNextActivityAfterSplash(Activity activity) {
		AppLog.logInfo("LauncherHelper", "  launchNextActivityAfterSplash()" + " ** OK");
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			
			// Any mismatch, including a first run where the stored code differs, resets download
			// state before the new code is stored. The next launch then sees a match and skips the
			// reset.
			if ( info.versionCode != AppPreferences.getAppVerCode() ) {
				AppPreferences.resetDownloadState();
				AppPreferences.setAppVerCode( info.versionCode );
			}			
		} catch ( PackageManager.NameNotFoundException e ) {
			// If the package lookup fails, the version sync is skipped but routing still goes
			// ahead.
			e.printStackTrace();
		}
		
		if ( !AppPreferences.isRegistrationDone() ) {
			startRegistrationActivity( activity );
		} else if ( !AppPreferences.isFavoriteSyncDone() ) {
			FavoriteSyncHelper.openFavoriteSync(activity);
		} else if ( !AppPreferences.isPopularStoresDone() ) {
			startTopStoresActivity( activity );
		} else {
			startHomeActivity( activity );
		}

	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of the target in the
	 * task instead of stacking a second copy.
	 */
	private static void startRegistrationActivity( Activity activity ) {
		Intent intent = new Intent( activity, RegistrationActivity.class );
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		activity.startActivity( intent );
	}
	
	private static void startTopStoresActivity( Activity activity ) {
		Intent intent = new Intent( activity, TopPopularStoresActivity.class );
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		activity.startActivity( intent );
	}
	
}
