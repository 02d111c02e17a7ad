/*
 * Stores and reads the app's settings, timestamps, flags and cached server data in one private
 * SharedPreferences file, through static getters and setters. The preference methods all reach the
 * file through getPreferences, which opens it on first use and keeps it in a static field, so
 * UiApplication.instance must exist before that first call. Writes go either through applyEditor,
 * which writes to disk in the background, or straight through commit, which writes synchronously;
 * either way a value can be read back at once in this process. The is*Expired methods subtract a
 * stored millisecond timestamp from the current clock, and resetDownloadState zeroes many of those
 * timestamps so the matching checks report expired. Lists such as app properties and categories
 * are flattened into numbered keys plus a count key.
 */
package app.core;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.mm.views.R;
import com.mm.views.model.AppProperties;
import com.mm.views.model.Category;
import com.mm.views.model.UserProfile;
import com.mm.views.util.UiApplication;

import java.util.ArrayList;

/**
 * This class is used to manage shared preferences which are used on different screens, and wrapper
 * class for Local Storage( Preference-Data Storage)
 * 
 */
public abstract class AppPreferences
{
    /**
     * Created lazily by getPreferences and then shared by every preference method for the life of
     * the process; null until the first call.
     */
    private static SharedPreferences preferences;

    /**
     * Tag handed to AppLog in saveAppProperties when it logs each stored name, each value and the
     * list size.
     */
    private static String logTag = "PreferenceConfig";



    /**
     * Replaces the whole indexed list of app properties, updates the crash-logging flag from it,
     * and clears the property maps AppProperties reads.
     */
    public static void saveAppProperties(
        ArrayList<AppProperties> cachedAppPropertiesList)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();

        // clear the existing property list
        int count = getPreferences().getInt("app_property_count", 0);
        // The count from the previous save says how many indexed pairs exist; with no saved count
        // the default 0 makes the loop run zero times. For example, a count of 3 removes
        // app_property_name0 to app_property_name2 and app_property_value0 to app_property_value2.
        for (int i = 0; i < count; i++) {
            prefEditor.remove("app_property_name" + i);
            prefEditor.remove("app_property_value" + i);
        }
        prefEditor.remove("app_property_count");
        // The removals are committed synchronously with their own editor before a fresh editor is
        // opened for the new entries, so the stored list is empty before any new pair is added and
        // old indices beyond the new size do not survive.
        prefEditor.commit();

        // With a null list, the stored properties stay cleared and app_property_count is absent,
        // so readers see count 0. The property maps below are still cleared.
        if (cachedAppPropertiesList != null) {
            prefEditor = getPreferences().edit();

            // Element i becomes the pair app_property_name{i} and app_property_value{i}; a list of
            // two entries gives indices 0 and 1 and a count of 2.
            for (int i = 0; i < cachedAppPropertiesList.size(); i++) {
                prefEditor.putString("app_property_name" + i,
                    cachedAppPropertiesList.get(i).name);
                AppLog.log(logTag,
                    "Name is " + cachedAppPropertiesList.get(i).name);

                prefEditor.putString("app_property_value" + i,
                    cachedAppPropertiesList.get(i).value);
                AppLog.log(logTag,
                    "Value is " + cachedAppPropertiesList.get(i).value);
                // The crash-logging flag goes through setLogCrashlyticsValue, which uses its own
                // editor, and changes only when an entry with this name, in any letter case, is
                // present; otherwise it keeps its earlier value. A value of "yes" or "YES" sets
                // true; anything else, such as "no", sets false.
                if (cachedAppPropertiesList.get(i).name
                    .equalsIgnoreCase("LOG_CRASHLYTICS_ANDROID")) {
                    if (cachedAppPropertiesList.get(i).value
                        .equalsIgnoreCase("YES")) {
                        setLogCrashlyticsValue(true);
                    }
                    else {
                        setLogCrashlyticsValue(false);
                    }
                }

            }
            AppLog.log(logTag, "List size is " + cachedAppPropertiesList.size());
            // The count is written in the same editor as the pairs, so the pairs and their count
            // are applied together in one step.
            prefEditor.putInt("app_property_count",
                cachedAppPropertiesList.size());
            applyEditor(prefEditor);
        }
        // clear the cached properties

        UiApplication.storedProperties.clear();
        // Both property maps are cleared on every call, including when the list is null.
        UiApplication.defaultProperties.clear();

    }

    /* AppPropertyTimeStamp */
    public static void setAppPropertyTimestamp(long timestamp)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("APP_PROPERTY_TIMESTAMP", timestamp);
        applyEditor(prefEditor);
    }

    public static long getAppPropertyTimestamp()
    {
        // The default 0 stands for a timestamp that was never set; isAppPropertyExpired then
        // treats the whole current epoch time as the age and reports expired.
        return getPreferences().getLong("APP_PROPERTY_TIMESTAMP", 0);
    }

    /**
     * To check, app property timestamp is more than 2 hours (7200000 milli
     * seconds)
     */
    public static boolean isAppPropertyExpired()
    {
        // 2 * 3600000 = 7,200,000 ms fits in an int, so the product does not overflow before it is
        // widened to long. The test is strictly greater: an age of exactly 7,200,000 ms is not
        // expired, and a timestamp in the future gives a negative age that reads as fresh.
        return ((System.currentTimeMillis() - getAppPropertyTimestamp()) > (2 * 3600000));
    }

    /** Returns the value stored under the plain app property name key */
    public static String getAppPropertyName()
    {
        // Nothing in this class writes this unindexed key; saveAppProperties writes only
        // app_property_name0, app_property_name1 and so on. The result is therefore "defaultVal"
        // unless the key already exists in the file.
        return getPreferences().getString("app_property_name", "defaultVal");
    }

    public static void saveBusinessCategoryData(ArrayList<String> list)
    {
        // list must not be null, since toString() is called on it first. An ArrayList renders as
        // "[a, b]", and dropping the first character leaves "a, b]". An empty list, or a list
        // holding one empty string, gives "]" of length 1, which is how the empty case is detected
        // below.
        String dataForBusinessSearch = list.toString().substring(1);
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        String businessCategoryData;
        // In the empty case "" is stored and TimestampBusinessSearch is left untouched. Otherwise
        // the full bracketed text, for example "[a, b]", is stored with its brackets and the
        // timestamp is refreshed.
        if (dataForBusinessSearch.length() <= 1) {
            businessCategoryData = "";
        }
        else {
            businessCategoryData = list.toString();

            // starts timestamp to check the time for
            // businessSearchCategoryData
            prefEditor.putLong("TimestampBusinessSearch", System.currentTimeMillis());
        }
        prefEditor.putString("businessCategoryData", businessCategoryData);
        applyEditor(prefEditor);
    }

    public static String getBusinessCategoryData()
    {
        return getPreferences().getString("businessCategoryData", "");
    }

    public static void saveRegistrationData(Bundle registrationData)
    {
        // The Bundle keys carry the "RequestFactory#" prefix. A missing key gives null, and
        // putString with a null value removes the stored key instead of storing anything.
        SharedPreferences.Editor prefEditor = getPreferences().edit();

        prefEditor.putString("secretId",
            registrationData.getString("RequestFactory#secretId"));
        prefEditor.putString("homeZipCode",
            registrationData.getString("RequestFactory#Zipcode"));

        prefEditor.putString("uid", registrationData.getString("RequestFactory#uid"));

        // done_registration becomes true whatever the bundle held, even when some of the three
        // values were absent.
        prefEditor.putBoolean("done_registration", true);

        applyEditor(prefEditor);
    }

    public static boolean isRegistrationDone()
    {
        return getPreferences().getBoolean("done_registration", false);
    }

    public static String getLoginId()
    {
        // Reads the user_email key that setUserEmail writes; hasStoredEmail relies on this getter.
        return getPreferences().getString("user_email", "");
    }

    public static void setUserEmail(String email)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("user_email", email);
        applyEditor(prefEditor);
    }

    public static void setUserExists(boolean userExists)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("user_exists", userExists);
        applyEditor(prefEditor);
    }

    public static void setLoggedIn(boolean loggedIn)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("logged_in", loggedIn);
        applyEditor(prefEditor);
    }

    public static boolean isUserLoggedIn()
    {
        return getPreferences().getBoolean("logged_in", false);
    }

    /**
     * Resets the download timestamps, etags and sync flags so that the data
     * is fetched again
     */
    public static void resetDownloadState()
    {
        // Zeroed timestamps make the matching is*Expired checks, such as the four nearby-store
        // ones, report expired on their next call, since now minus 0 exceeds every window. The
        // flags go false, except GEOFENCE_RE_REGISTER, and all changes land in a single apply.
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("done_favorite_sync", false);
        prefEditor.putLong("brands_sponsored_downloaded", 0);
        prefEditor.putLong("timeStampForAllCoupons", 0);
        prefEditor.putLong("timeStampForGps", 0);
        prefEditor.putLong("timeStampHomeZip", 0);
        prefEditor.putLong("timeStampUserZip", 0);
        prefEditor.putLong("timeStampCityState", 0);
        prefEditor.putLong("localSponsoredGPS", 0);
        prefEditor.putLong("localSponsoredHomeZip", 0);
        prefEditor.putLong("localSponsoredUserZip", 0);
        prefEditor.putLong("localSponsoredCityState", 0);
        prefEditor.putLong("NEAR_BY_STORE_GPS_TIMESTAMP", 0);
        prefEditor.putLong("NEAR_BY_STORE_HOME_ZIP_TIMESTAMP", 0);
        prefEditor.putLong("NEAR_BY_STORE_USER_ZIP_TIMESTAMP", 0);
        prefEditor.putLong("NEAR_BY_STORE_CITY_STATE_TIMESTAMP", 0);
        prefEditor.putString("etag_val_brands_download", "");
        prefEditor.putBoolean("IS_LOYALTY_CARD_UPDATED", false);
        prefEditor.putBoolean("IS_LOYALTY_CARDS_GET_FIRST_TIME", false);
        prefEditor.putLong("time_stamp_store_name", 0);
        // This flag is set to true, not false, so isGeofenceReRegister reports true after a reset.
        prefEditor.putBoolean("GEOFENCE_RE_REGISTER", true);
        prefEditor.putLong("local_category_downloaded", 0);
        prefEditor.putLong("brands_category_downloaded", 0);
        prefEditor.putLong("local_category_cached", 0);
        prefEditor.putLong("brands_category_cached", 0);
        // The nearby-mall timestamps, brands_promo_text_downloaded, APP_PROPERTY_TIMESTAMP and the
        // favorite-stores etag are not touched here, so their state survives a reset.
        applyEditor(prefEditor);
    }

    public static String getCity(String CityName)
    {
        // The caller's argument is the fallback, returned only when no "city" key is stored;
        // getState follows the same pattern for "state".
        return getPreferences().getString("city", CityName);
    }

    public static String getState(String stateName)
    {
        return getPreferences().getString("state", stateName);
    }

    public static String getSecretId()
    {
        // Returns null, not "", until registration has stored a secretId.
        return getPreferences().getString("secretId", null);
    }

    public static String getHomeZipCode()
    {
        // A fixed default ZIP string is returned until saveRegistrationData or setHomeZipCode
        // stores one.
        return getPreferences().getString("homeZipCode", "94903");
    }

    public static void setTimeStampStoreName(long time_stamp_store_name)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("time_stamp_store_name", time_stamp_store_name);
        applyEditor(prefEditor);
    }

    public static long getTimeStampStoreName()
    {
        return getPreferences().getLong("time_stamp_store_name", 0);
    }

    /**
     * To check, time stamp store name is more than 48 hours (172800000 milli
     * seconds)
     */
    public static boolean isTimeStampStoreExpired()
    {
        // 48 * 3600000 = 172,800,000 ms is still within int range, so the product does not
        // overflow. An unset timestamp of 0 always reads as expired.
        return ((System.currentTimeMillis() - getTimeStampStoreName()) > (48 * 3600000));
    }

    public static void setTimeStampAppBg(long timeStampAppBg)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("time_stamp_app_bg", timeStampAppBg);
        applyEditor(prefEditor);
    }

    public static long getTimeStampAppBg()
    {
        return getPreferences().getLong("time_stamp_app_bg", 0);
    }

    public static void setUpdatesShown(boolean shown)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("isUpdatesShown", shown);
        applyEditor(prefEditor);
    }

    public static void setCautionShown(boolean shown)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("isCautionShown", shown);
        applyEditor(prefEditor);
    }

    public static void setUserEnteredLocation(String userEnteredLocation)
    {
        // commit writes to disk synchronously on the calling thread, and its boolean result is
        // ignored here.
        getPreferences().edit().putString("userEnteredLocation", userEnteredLocation).commit();
    }

    public static String getUserEnteredLocation()
    {
        return getPreferences().getString("userEnteredLocation", "");
    }

    public static String getUserEnteredZipCode()
    {
        return getPreferences().getString("userEnteredZipCode", "");
    }

    public static void setWeekdayAlert(boolean weekdayAlert)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("WeekdayAlert", weekdayAlert);
        applyEditor(prefEditor);
    }

    public static boolean isWeekdayAlert()
    {
        return getPreferences().getBoolean("WeekdayAlert", false);
    }

    public static void setPrevWeekdayAlert(boolean prevWeekdayAlert)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("prevWeekdayAlert", prevWeekdayAlert);
        applyEditor(prefEditor);
    }

    public static void setPrevWeekendAlert(boolean prevWeekendAlert)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("prevWeekendAlert", prevWeekendAlert);
        applyEditor(prefEditor);
    }

    public static void setPrevWeekdayTime(int hours, int minutes)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putInt("prevweekdayhour", hours);
        applyEditor(prefEditor);

        // Hour and minute are written by two separate editors with two applies, so another thread
        // reading between them could see the new hour with the old minute. The three other time
        // setters below follow the same pattern.
        prefEditor = getPreferences().edit();
        prefEditor.putInt("prevweekdayminute", minutes);
        applyEditor(prefEditor);
    }

    public static void setPrevWeekendTime(int hours, int minutes)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putInt("prevweekendhour", hours);
        applyEditor(prefEditor);

        prefEditor = getPreferences().edit();
        prefEditor.putInt("prevweekendminute", minutes);
        applyEditor(prefEditor);
    }

    public static void setWeekendAlert(boolean weekendAlert)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("WeekendAlert", weekendAlert);
        applyEditor(prefEditor);
    }

    public static boolean isWeekendAlert()
    {
        return getPreferences().getBoolean("WeekendAlert", false);
    }

    public static void setWeekdayTime(int hours, int minutes)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putInt("weekdayhour", hours);
        applyEditor(prefEditor);

        prefEditor = getPreferences().edit();
        prefEditor.putInt("weekdayminute", minutes);
        applyEditor(prefEditor);
    }

    public static void setWeekendTime(int hours, int minutes)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putInt("weekendhour", hours);
        applyEditor(prefEditor);

        prefEditor = getPreferences().edit();
        prefEditor.putInt("weekendminute", minutes);
        applyEditor(prefEditor);
    }

    public static int[] getWeekdayTime()
    {
        // The weekday alert time defaults to 18:00 when none has been set.
        int hours = getPreferences().getInt("weekdayhour", 18);
        int minutes = getPreferences().getInt("weekdayminute", 0);

        // The returned array is {hour, minute}, for example {18, 0} when nothing has been stored.
        int[] timeArray = new int[2];
        timeArray[0] = hours;
        timeArray[1] = minutes;

        return timeArray;
    }

    public static int[] getWeekendTime()
    {
        // The weekend alert time defaults to 11:00, so a fresh install returns {11, 0}.
        int hours = getPreferences().getInt("weekendhour", 11);
        int minutes = getPreferences().getInt("weekendminute", 0);

        int[] timeArray = new int[2];
        timeArray[0] = hours;
        timeArray[1] = minutes;

        return timeArray;
    }

    public static void setTimeStampForAllCoupons(long timeStampForAllCoupons)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("timeStampForAllCoupons", timeStampForAllCoupons);
        applyEditor(prefEditor);
    }

    public static long getTimeStampForAllCoupons()
    {
        return getPreferences().getLong("timeStampForAllCoupons", 0);
    }

    public static void setTimestampNotificationGenerate(
        long timeStampNotificationGenerate)
    {
        // Committed synchronously, unlike the setters that go through applyEditor.
        getPreferences().edit()
            .putLong("TIMESTAMP_NOTIFICATION_GENERATE",
                timeStampNotificationGenerate)
            .commit();
    }

    public static long getTimestampNotificationGenerate()
    {
        return getPreferences().getLong("TIMESTAMP_NOTIFICATION_GENERATE", 0);
    }

    /**
     * To check, notification generate time stamp is more than 1 second (1000
     * milli seconds) old
     */
    public static boolean isTimestampNotificationExpired()
    {
        // The window is only 1000 ms. A timestamp set 500 ms ago is not expired, one set 1500 ms
        // ago is, and the default 0 always reads as expired.
        return ((System.currentTimeMillis() - getTimestampNotificationGenerate()) > (1000));
    }

    public static boolean isLocationAlert()
    {
        return getPreferences().getBoolean("LOCATION_ALERT", false);
    }

    public static void setLocationAlert(boolean locationAlert)
    {
        getPreferences().edit().putBoolean("LOCATION_ALERT", locationAlert).commit();
    }

    public static void setTimeStampUserZip(long timeStampUserZip)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("timeStampUserZip", timeStampUserZip);
        applyEditor(prefEditor);
    }

    public static void setTimeStampHomeZip(long timeStampHomeZip)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("timeStampHomeZip", timeStampHomeZip);
        applyEditor(prefEditor);
    }

    public static void setTimeStampForGps(long timeStampForGps)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("timeStampForGps", timeStampForGps);
        applyEditor(prefEditor);
    }

    public static void setTimeStampCityState(long timeStampCityState)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("timeStampCityState", timeStampCityState);
        applyEditor(prefEditor);
    }

    public static void setLocalSponsoredGps(long localSponsoredGPS)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("localSponsoredGPS", localSponsoredGPS);
        applyEditor(prefEditor);
    }

    public static void setLocalSponsoredUserZip(long localSponsoredUserZip)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("localSponsoredUserZip", localSponsoredUserZip);
        applyEditor(prefEditor);
    }

    public static void setLocalSponsoredHomeZip(long localSponsoredHomeZip)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("localSponsoredHomeZip", localSponsoredHomeZip);
        applyEditor(prefEditor);
    }

    public static void setLocalSponsoredCityState(long localSponsoredCityState)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("localSponsoredCityState", localSponsoredCityState);
        applyEditor(prefEditor);
    }

    public static void setBrandsSponsoredDownloaded(
        long brandsSponsoredDownloaded)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        // resetDownloadState zeroes this same key, so after a reset getBrandsSponsoredDownloaded
        // returns 0.
        prefEditor.putLong("brands_sponsored_downloaded",
            brandsSponsoredDownloaded);
        applyEditor(prefEditor);
    }

    public static long getBrandsSponsoredDownloaded()
    {
        return getPreferences().getLong("brands_sponsored_downloaded", 0);
    }

    public static void setBrandsSponsoredGpsDownloaded(
        long brandsSponsoredGpsDownloaded)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("brands_sponsored_gps_downloaded",
            brandsSponsoredGpsDownloaded);
        applyEditor(prefEditor);
    }

    public static void setBrandsPromoTextDownloaded(
        long brandsPromoTextDownloaded)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("brands_promo_text_downloaded",
            brandsPromoTextDownloaded);
        applyEditor(prefEditor);
    }

    public static long getBrandsPromoTextDownloaded()
    {
        return getPreferences().getLong("brands_promo_text_downloaded", 0);
    }

    /**
     * To check, brands promo text was downloaded more than 12 hours (43200000
     * milli seconds) ago
     */
    public static boolean isBrandsPromoTextExpired()
    {
        // 12 * 3600000 = 43,200,000 ms. resetDownloadState does not touch
        // brands_promo_text_downloaded, so a reset does not make this check expire.
        return ((System.currentTimeMillis() - getBrandsPromoTextDownloaded()) > (12 * 3600000));
    }

    public static void setPopularStoresDone(boolean isPopularStoresDone)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("popular_stores_done", isPopularStoresDone);
        applyEditor(prefEditor);
    }

    public static boolean isPopularStoresDone()
    {
        return getPreferences().getBoolean("popular_stores_done", false);
    }

    /**
     * e_tag_val for brands download services
     * 
     * @param eTag
     */
    public static void setEtagValBrandsDownload(String eTag)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("etag_val_brands_download", eTag);
        applyEditor(prefEditor);
    }

    public static String getEtagValBrandsDownload()
    {
        return getPreferences().getString("etag_val_brands_download", "");
    }

    /**
     * Etag for favorite stores download
     * 
     * @param eTag
     */
    public static void setEtagValFavoriteStoresDownload(String eTag)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("etag_val_favorite_stores_download", eTag);
        applyEditor(prefEditor);
    }

    public static String getEtagValFavoriteStoresDownload()
    {
        // Defaults to "0", unlike the brands etag, which defaults to "".
        return getPreferences().getString(
            "etag_val_favorite_stores_download", "0");
    }

    /**
     * Simple Flag
     */
    public static void setGeofenceReRegister(boolean isDone)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        // resetDownloadState also writes this key and sets it to true.
        prefEditor.putBoolean("GEOFENCE_RE_REGISTER", isDone);
        applyEditor(prefEditor);
    }

    public static boolean isGeofenceReRegister()
    {
        return getPreferences().getBoolean("GEOFENCE_RE_REGISTER", false);
    }

    public static void setLocationProviderEnabled(boolean enabled)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("LOCATION_PROVIDER_ENABLED", enabled);
        applyEditor(prefEditor);
    }

    public static void setGcmDeviceTokenStatus(boolean isDone)
    {
        getPreferences().edit().putBoolean("GCM_DEVICE_TOKEN_STATUS", isDone)
            .commit();
    }

    public static boolean isGcmDeviceTokenStatus()
    {
        return getPreferences().getBoolean("GCM_DEVICE_TOKEN_STATUS", false);
    }

    public static void setGcmRegistrationId(String gcmRegistrationId)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("gcm_registration_id", gcmRegistrationId);
        applyEditor(prefEditor);
    }

    public static String getGcmRegistrationId()
    {
        // An empty stored id returns "" at once, without asking the package manager.
        String gcmRegId = getPreferences().getString("gcm_registration_id", "");
        // check if app was updated; if so, clear the registration ID
        if (gcmRegId.isEmpty()) {
            return "";
        }
        Context context = UiApplication.instance;
        try {
            // The installed versionCode is compared with the APP_VER_CODE saved through
            // setAppVerCode, and any mismatch clears the stored id and returns "". For example,
            // installed 42 against stored 41 gives "". A stored code of 0, meaning it was never
            // saved, differs from any non-zero installed code.
            if (context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode != getAppVerCode()) {
                // The clear goes through apply, so the in-memory value is empty at once and the
                // next call returns "" at the isEmpty check.
                setGcmRegistrationId("");
                return "";
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the stored id is returned unchanged.
            e.printStackTrace();
        }
        return gcmRegId;
    }

    public static void setFavoriteSyncDone(boolean isDone)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("done_favorite_sync", isDone);
        applyEditor(prefEditor);
    }

    public static boolean isFavoriteSyncDone()
    {
        return getPreferences().getBoolean("done_favorite_sync", false);
    }

    public static void setDealsDataSaved(boolean done)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("deals_data_saved", done);
        applyEditor(prefEditor);
    }

    public static String getUserProfileId()
    {
        return getPreferences().getString("USER_PROFILE_ID", "");
    }

    public static String getUserSession()
    {
        return getPreferences().getString("USER_SESSION", "");
    }

    // The session of a login (e-mail account or Google sign-in); profileId and session go out as
    // request headers.
    public static void setUserProfileId(String profileId)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("USER_PROFILE_ID", profileId);
        applyEditor(prefEditor);
    }

    public static void setUserSession(String session)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("USER_SESSION", session);
        applyEditor(prefEditor);
    }

    public static void setUserToken(String token)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("USER_TOKEN", token);
        applyEditor(prefEditor);
    }

    /** The user id the server gave at registration; "" before it. */
    public static String getUserId()
    {
        return getPreferences().getString("uid", "");
    }

    public static boolean hasStoredEmail()
    {
        // TextUtils.isEmpty treats both null and "" as empty, so this is true only for a non-empty
        // stored e-mail.
        return !TextUtils.isEmpty(getLoginId());
    }

    public static void saveUserProfile(UserProfile profile)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        // All eight profile fields go in a single apply. profile must not be null, and a null
        // string field removes its key.
        prefEditor.putString("PROFILE_FIRST_NAME", profile.mFirstName);
        prefEditor.putString("PROFILE_LAST_NAME", profile.mLastName);
        prefEditor.putString("PROFILE_GENDER", profile.mGender);
        prefEditor.putInt("PROFILE_AGE", profile.mAge);
        prefEditor.putString("PROFILE_KEY", profile.mProfileKey);
        prefEditor.putString("PROFILE_PROVIDER", profile.mProvider);
        prefEditor.putString("PROFILE_TOKEN", profile.mToken);
        prefEditor.putString("PROFILE_EMAIL", profile.mEmail);
        applyEditor(prefEditor);
    }

    // The e-mails of the Google accounts on the device (first = primary, second = secondary).
    public static String getPrimaryAccountEmail()
    {
        return getAccountEmail(0);
    }

    public static String getSecondaryAccountEmail()
    {
        return getAccountEmail(1);
    }

    public static boolean hasPrimaryAccount()
    {
        // True when the device has at least one account of type "com.google"; hasSecondaryAccount
        // needs at least two.
        return getPrimaryAccountEmail() != null;
    }

    public static boolean hasSecondaryAccount()
    {
        return getSecondaryAccountEmail() != null;
    }

    /** The accounts' e-mails may be used once the app may read the accounts. */
    public static boolean isLinkedEmailAllowed()
    {
        // Checks only whether the GET_ACCOUNTS permission is granted; it does not look at the
        // accounts themselves.
        return ContextCompat.checkSelfPermission(UiApplication.instance,
            Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    private static String getAccountEmail(int index)
    {
        // Accounts are taken in the order AccountManager returns them, and index 0 is treated as
        // primary. The method returns null, not "", when fewer than index + 1 accounts exist; with
        // one account, index 1 gives null.
        Account[] accounts = AccountManager.get(UiApplication.instance).getAccountsByType("com.google");
        return accounts.length > index ? accounts[index].name : null;
    }

    // Shopping lists: changed here since the last upload, and fetched from the server once.
    public static void setPendingUpload(boolean pending)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("SHOPPING_LIST_PENDING_UPLOAD", pending);
        applyEditor(prefEditor);
    }

    public static boolean hasPendingChanges()
    {
        // With nothing stored, the default false means there are no pending shopping-list changes.
        return getPreferences().getBoolean("SHOPPING_LIST_PENDING_UPLOAD", false);
    }

    public static void setSynced(boolean synced)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("SHOPPING_LIST_SYNCED", synced);
        applyEditor(prefEditor);
    }

    public static boolean isSynced()
    {
        return getPreferences().getBoolean("SHOPPING_LIST_SYNCED", false);
    }

    public static void setListItemCount(int count)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putInt("SHOPPING_LIST_COUNT", count);
        applyEditor(prefEditor);
    }

    public static void setUserDeviceId(String deviceId)
    {
        getPreferences().edit().putString("USER_DEVICE_ID", deviceId).commit();
    }

    public static String getUserDeviceId()
    {
        // Returns null, not "", until a device id has been stored.
        return getPreferences().getString("USER_DEVICE_ID", null);
    }

    public static void setFlagWeekendDealsAlertsOnOff(
        boolean flagWeekendDealsAlertsOnOff)
    {
        getPreferences().edit()
            .putBoolean("FLAG_WEEKEND_DEALS_ALERTS_ON_OFF",
                flagWeekendDealsAlertsOnOff)
            .commit();
    }

    public static boolean isWeekendDealsAlertsOn()
    {
        // The default is true, so weekend deals alerts count as on until they are set off.
        return getPreferences().getBoolean("FLAG_WEEKEND_DEALS_ALERTS_ON_OFF",
            true);
    }

    public static void setLocationServiceRemoved(boolean locationServiceRemoved)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("IS_LOCATION_SERVICE_REMOVED", locationServiceRemoved);
        applyEditor(prefEditor);
    }

    public static boolean isLocationServiceRemoved()
    {
        return getPreferences().getBoolean("IS_LOCATION_SERVICE_REMOVED", false);
    }

    public static void setUserZipJustUsed(boolean userZipJustUsed)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("IS_USER_ZIP_IS_JUST_USED", userZipJustUsed);
        applyEditor(prefEditor);
    }

    public static boolean isUserZipJustUsed()
    {
        return getPreferences().getBoolean("IS_USER_ZIP_IS_JUST_USED", false);
    }

    public static void setNearByStoreGpsTimestamp(long nearByStoreGpsTimestamp)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("NEAR_BY_STORE_GPS_TIMESTAMP",
            nearByStoreGpsTimestamp);
        applyEditor(prefEditor);
    }

    public static long getNearByStoreGpsTimestamp()
    {
        return getPreferences().getLong("NEAR_BY_STORE_GPS_TIMESTAMP", 0);
    }

    public static void setNearByStoreHomeZipTimestamp(
        long nearByStoreHomeZipTimestamp)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("NEAR_BY_STORE_HOME_ZIP_TIMESTAMP",
            nearByStoreHomeZipTimestamp);
        applyEditor(prefEditor);
    }

    public static long getNearByStoreHomeZipTimestamp()
    {
        return getPreferences().getLong("NEAR_BY_STORE_HOME_ZIP_TIMESTAMP", 0);
    }

    public static void setNearByStoreUserZipTimestamp(
        long nearByStoreUserZipTimestamp)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("NEAR_BY_STORE_USER_ZIP_TIMESTAMP",
            nearByStoreUserZipTimestamp);
        applyEditor(prefEditor);
    }

    public static long getNearByStoreUserZipTimestamp()
    {
        return getPreferences().getLong("NEAR_BY_STORE_USER_ZIP_TIMESTAMP", 0);
    }

    public static void setNearByStoreCityStateTimestamp(
        long nearByStoreCityStateTimestamp)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("NEAR_BY_STORE_CITY_STATE_TIMESTAMP",
            nearByStoreCityStateTimestamp);
        applyEditor(prefEditor);
    }

    public static long getNearByStoreCityStateTimestamp()
    {
        return getPreferences().getLong("NEAR_BY_STORE_CITY_STATE_TIMESTAMP", 0);
    }

    public static boolean isNearByStoreGpsExpired()
    {
        long nearByStoreGpsTimestamp = getNearByStoreGpsTimestamp();
        // 15 * 60 * 1000 = 900,000 ms, which is 15 minutes. The four nearby-store checks share
        // this window, and resetDownloadState zeroes all four of their timestamps.
        return ((System.currentTimeMillis() - nearByStoreGpsTimestamp) > (15 * 60 * 1000));

    }

    public static boolean isNearByStoreHomeZipExpired()
    {
        long nearByStoreHomeZipTimestamp = getNearByStoreHomeZipTimestamp();
        return ((System.currentTimeMillis() - nearByStoreHomeZipTimestamp) > (15 * 60 * 1000));
    }

    public static boolean isNearByStoreUserZipExpired()
    {
        long nearByStoreUserZipTimestamp = getNearByStoreUserZipTimestamp();
        return ((System.currentTimeMillis() - nearByStoreUserZipTimestamp) > (15 * 60 * 1000));
    }

    public static boolean isNearByStoreCityStateExpired()
    {
        long nearByStoreCityStateTimestamp = getNearByStoreCityStateTimestamp();
        return ((System.currentTimeMillis() - nearByStoreCityStateTimestamp) > (15 * 60 * 1000));
    }

    public static void setNearByMallGpsTimestamp(long nearByMallGpsTimestamp)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("NEAR_BY_MALL_GPS_TIMESTAMP", nearByMallGpsTimestamp);
        applyEditor(prefEditor);
    }

    public static long getNearByMallGpsTimestamp()
    {
        return getPreferences().getLong("NEAR_BY_MALL_GPS_TIMESTAMP", 0);
    }

    public static void setNearByMallHomeZipTimestamp(
        long nearByMallHomeZipTimestamp)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("NEAR_BY_MALL_HOME_ZIP_TIMESTAMP",
            nearByMallHomeZipTimestamp);
        applyEditor(prefEditor);
    }

    public static long getNearByMallHomeZipTimestamp()
    {
        return getPreferences().getLong("NEAR_BY_MALL_HOME_ZIP_TIMESTAMP", 0);
    }

    public static void setNearByMallUserZipTimestamp(
        long nearByMallUserZipTimestamp)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("NEAR_BY_MALL_USER_ZIP_TIMESTAMP",
            nearByMallUserZipTimestamp);
        applyEditor(prefEditor);
    }

    public static long getNearByMallUserZipTimestamp()
    {
        return getPreferences().getLong("NEAR_BY_MALL_USER_ZIP_TIMESTAMP", 0);
    }

    public static void setNearByMallCityStateTimestamp(
        long nearByMallCityStateTimestamp)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("NEAR_BY_MALL_CITY_STATE_TIMESTAMP",
            nearByMallCityStateTimestamp);
        applyEditor(prefEditor);
    }

    public static long getNearByMallCityStateTimestamp()
    {
        return getPreferences().getLong("NEAR_BY_MALL_CITY_STATE_TIMESTAMP", 0);
    }

    public static boolean isNearByMallGpsExpired()
    {
        long nearByMallGpsTimestamp = getNearByMallGpsTimestamp();
        // 8 * 60 * 60 * 1000 = 28,800,000 ms, which is 8 hours, for the four nearby-mall checks.
        // resetDownloadState does not zero these timestamps, so only their setters or the passing
        // clock change the result.
        return ((System.currentTimeMillis() - nearByMallGpsTimestamp) > (8 * 60 * 60 * 1000));

    }

    public static boolean isNearByMallHomeZipExpired()
    {
        long nearByMallHomeZipTimestamp = getNearByMallHomeZipTimestamp();
        return ((System.currentTimeMillis() - nearByMallHomeZipTimestamp) > (8 * 60 * 60 * 1000));
    }

    public static boolean isNearByMallUserZipExpired()
    {
        long nearByMallUserZipTimestamp = getNearByMallUserZipTimestamp();
        return ((System.currentTimeMillis() - nearByMallUserZipTimestamp) > (8 * 60 * 60 * 1000));
    }

    public static boolean isNearByMallCityStateExpired()
    {
        long nearByMallCityStateTimestamp = getNearByMallCityStateTimestamp();
        return ((System.currentTimeMillis() - nearByMallCityStateTimestamp) > (8 * 60 * 60 * 1000));
    }

    public static String getSelectedFavStores()
    {
        return getPreferences().getString("selected_fav_stores", "");
    }

    public static void setSelectedFavStores(String selectedFavStores)
    {
        // Committed synchronously; the stored value is a plain string, and this class does not
        // parse it.
        getPreferences().edit().putString("selected_fav_stores", selectedFavStores)
            .commit();

    }

    public static String getUnselectedFavStores()
    {
        return getPreferences().getString("unselected_fav_stores", "");
    }

    public static void setUnselectedFavStores(String unselectedFavStores)
    {
        getPreferences().edit()
            .putString("unselected_fav_stores", unselectedFavStores).commit();

    }

    public static int getLoginJumps()
    {
        // Defaults to 0 when no login jump count has been saved.
        return getPreferences().getInt("login_jumps", 0);
    }

    public static void setLoginJumps(int loginJumps)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putInt("login_jumps", loginJumps);
        applyEditor(prefEditor);
    }

    public static void setDeletedStoreId(String deletedStoreId)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("DELETED_STORE_ID", deletedStoreId);
        applyEditor(prefEditor);

    }

    public static String getDeletedStoreId()
    {
        return getPreferences().getString("DELETED_STORE_ID", "");

    }

    public static void setLocationAlertModifiedManually(
        boolean locationAlertModifiedManually)
    {

        // Committed synchronously, like the other location-alert flag setter.
        getPreferences().edit()
            .putBoolean("LOCATION_ALERT_MODIFIED_MANUALLY",
                locationAlertModifiedManually)
            .commit();
    }

    public static boolean isLocationAlertModifiedManually()
    {
        return getPreferences().getBoolean("LOCATION_ALERT_MODIFIED_MANUALLY",
            false);
    }

    public static void setLocationServiceRescheduleTimestamp(
        long locationServiceRescheduleTimestamp)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putLong("LOCATION_SERVICE_RESCHEDULE_TIMESTAMP",
            locationServiceRescheduleTimestamp);
        applyEditor(prefEditor);
    }

    public static long getLocationServiceRescheduleTimestamp()
    {
        return getPreferences().getLong("LOCATION_SERVICE_RESCHEDULE_TIMESTAMP",
            0);
    }

    public static boolean isNotificationSoundOn()
    {
        // The default is true, so notification sound counts as on until it is turned off.
        return getPreferences().getBoolean("IS_NOTIFICATION_SOUND_ON", true);
    }

    public static void setNotificationSoundOn(boolean isNotificationSoundOn)
    {
        getPreferences().edit()
            .putBoolean("IS_NOTIFICATION_SOUND_ON", isNotificationSoundOn)
            .commit();
    }

    public static void setInterstitialAdsTimeOut(long timeOut)
    {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("INTERSTITITAL_ADS_TIME_OUT", timeOut);
        applyEditor(editor);
    }

    public static Long getInterstitialAdsTimeOut()
    {
        // getLong returns a primitive long that is boxed into the Long return type; the default is
        // 0.
        return getPreferences().getLong(
            "INTERSTITITAL_ADS_TIME_OUT", 0);
    }

    /**
     * To set and get favorite sync count
     */
    public static void setFavSyncCount(int value)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putInt("FAV_SYNC_COUNT", value);
        applyEditor(prefEditor);
    }

    public static int getFavSyncCount()
    {
        // Defaults to 0 before any sync count has been saved.
        return getPreferences().getInt("FAV_SYNC_COUNT", 0);
    }

    /***
     * GeoFence Latitude
     * 
     * @param singleGeoFenceLatitude
     */

    public static void setGeofenceLatitude(String singleGeoFenceLatitude)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("geofence_latitude", singleGeoFenceLatitude);
        applyEditor(prefEditor);
    }

    public static String getGeofenceLatitude()
    {
        // Coordinates are stored as strings and returned as given; "" means none stored.
        return getPreferences().getString("geofence_latitude", "");
    }

    /***
     * GeoFence Longitude
     * 
     * @param singleGeoFenceLongitude
     */

    public static void setGeofenceLongitude(String singleGeoFenceLongitude)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("geofence_longitude", singleGeoFenceLongitude);
        applyEditor(prefEditor);
    }

    public static String getGeofenceLongitude()
    {
        return getPreferences().getString("geofence_longitude", "");
    }

    /* Notification preferences */
    public static void setNotificationType(String value)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("notification_type", value);
        applyEditor(prefEditor);
    }

    public static String getNotificationType()
    {
        // Returns null when no notification type has been stored; the store id, URL and campaign
        // id getters below also default to null.
        return getPreferences().getString("notification_type", null);
    }

    public static void setNotificationStoreId(String value)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("notification_store_id", value);
        applyEditor(prefEditor);
    }

    public static String getNotificationStoreId()
    {
        return getPreferences().getString("notification_store_id", null);
    }

    public static void setNotificationUrl(String value)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("notification_url", value);
        applyEditor(prefEditor);
    }

    public static String getNotificationUrl()
    {
        return getPreferences().getString("notification_url", null);
    }

    public static void setAnalyticsReferrerId(String value)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("ANALYTICS_REFERRER_ID", value);
        applyEditor(prefEditor);
    }

    public static String getAnalyticsReferrerId()
    {
        // Defaults to "", unlike the campaign id, which defaults to null.
        return getPreferences().getString("ANALYTICS_REFERRER_ID", "");
    }

    public static void setCampaignIdInNotification(String value)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("CAMPAIGN_ID_IN_NOTIFICATION", value);
        applyEditor(prefEditor);
    }

    public static String getCampaignIdInNotification()
    {
        return getPreferences().getString("CAMPAIGN_ID_IN_NOTIFICATION", null);
    }

    public static void setAnalyticsUtmSource(String value)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("ANALYTICS_UTM_SOURCE", value);
        applyEditor(prefEditor);
    }

    public static String getAnalyticsUtmSource()
    {
        return getPreferences().getString("ANALYTICS_UTM_SOURCE", "");
    }

    public static void setFlagAppExitRequested(boolean value)
    {
        getPreferences().edit().putBoolean("FLAG_APP_EXIT_REQUESTED", value)
            .commit();
    }

    public static void setWidgetCouponIndex(int widgetCouponIndex)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putInt("widgetCouponIndex", widgetCouponIndex);
        applyEditor(prefEditor);
    }

    public static int getWidgetCouponIndex()
    {
        return getPreferences().getInt("widgetCouponIndex", 0);
    }

    public static boolean isLogCrashlyticsValue()
    {
        return getPreferences().getBoolean("LOG_CRASHLYTICS_VALUE", false);
    }

    public static void setLogCrashlyticsValue(boolean logCrashlyticsValue)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        // saveAppProperties also calls this setter whenever a LOG_CRASHLYTICS_ANDROID property
        // arrives.
        prefEditor.putBoolean("LOG_CRASHLYTICS_VALUE", logCrashlyticsValue);
        applyEditor(prefEditor);
    }

    public static void setHomeZipCode(String homeZipCode)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        // Shares the homeZipCode key with saveRegistrationData, so whichever writes last wins.
        prefEditor.putString("homeZipCode", homeZipCode);
        applyEditor(prefEditor);
    }

    public static void setAppVerCode(int version_code)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putInt("APP_VER_CODE", version_code);
        applyEditor(prefEditor);
    }

    public static int getAppVerCode()
    {
        // Stays 0 until setAppVerCode runs; getGcmRegistrationId compares this value with the
        // installed version code.
        return getPreferences().getInt("APP_VER_CODE", 0);
    }

    public static SharedPreferences getPreferences()
    {

        // UiApplication.instance must be set before the first call, or opening the file fails.
        // Later calls reuse the cached field and never read the context again.
        Context mContext = UiApplication.instance;
        if (preferences == null) {
            // The file name comes from R.string.preferences_name, and MODE_PRIVATE limits access
            // to this app.
            preferences = mContext.getSharedPreferences(mContext.getResources()
                .getString(R.string.preferences_name), Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * @param cachedCategories
     */
    public static void saveCategories(ArrayList<Category> cachedCategories,
        String prefix, String etag)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        // FIXME hashtable entries need to be first removed?
        for (int i = 0; i < cachedCategories.size(); i++) {
            // The prefix is joined with no separator. For a prefix "p" and two categories, the
            // keys are pcategory_id0, pcategory_icon0 and pcategory_name0, then the same for index
            // 1, followed by pcategory_count = 2 and petag.
            prefEditor.putInt(prefix + "category_id" + i,
                cachedCategories.get(i).id);

            prefEditor.putString(prefix + "category_icon" + i,
                cachedCategories.get(i).imageUrl);
            prefEditor.putString(prefix + "category_name" + i,
                cachedCategories.get(i).name);
            // This entry is keyed by the bare category name with no prefix and maps to the image
            // URL. Categories with the same name saved under different prefixes share one key, and
            // the later save overwrites it.
            prefEditor.putString(cachedCategories.get(i).name,
                cachedCategories.get(i).imageUrl);

        }
        // Readers should stop at this count. Keys from an earlier, longer save with higher indices
        // are not removed here.
        prefEditor.putInt(prefix + "category_count", cachedCategories.size());
        // The etag is saved in the same apply as the category entries, so the two are applied
        // together.
        prefEditor.putString(prefix + "etag", etag);
        applyEditor(prefEditor);

    }

    public static void setEmailAlertsEmail(String email)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("EMAIL_ALERTS_EMAIL", email);
        applyEditor(prefEditor);
    }

    public static void setEmailAlertsSubscribedUser(boolean subscribed)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("EMAIL_ALERTS_SUBSCRIBED_USER_VAL_NEW", subscribed);
        applyEditor(prefEditor);
    }

    public static String getAidValBrands()
    {
        return getPreferences().getString("aid_val_brands", "");
    }

    public static void setAidValBrands(String aid)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("aid_val_brands", aid);
        applyEditor(prefEditor);
    }

    public static String getAidValMalls()
    {
        return getPreferences().getString("aid_val_malls", "");
    }

    public static void setAidValMalls(String val)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("aid_val_malls", val);
        applyEditor(prefEditor);
    }

    public static String getAidValSponsored()
    {
        return getPreferences().getString("aid_val_sponsored", "");
    }

    public static void setAidValSponsored(String val)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putString("aid_val_sponsored", val);
        applyEditor(prefEditor);
    }

    private static void applyEditor(SharedPreferences.Editor editor)
    {
        // apply updates the in-memory map at once and writes to disk in the background. It returns
        // nothing, so a failed disk write is not reported to the setters that use it.
        editor.apply();
    }

    public static boolean isTriggerServiceRescheduled()
    {
        // The default false means a reschedule counts as not done until
        // setTriggerServiceRescheduled stores true.
        return getPreferences().getBoolean("IS_TRIGGER_SERVICE_RESCHEDULED", false);
    }

    public static void setTriggerServiceRescheduled(
        boolean isTriggerServiceReScheduled)
    {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.putBoolean("IS_TRIGGER_SERVICE_RESCHEDULED", isTriggerServiceReScheduled);
        applyEditor(prefEditor);
    }
    
}
