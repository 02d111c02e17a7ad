/*
 * Obtains one location fix as a started service and saves it. When the fix is far from the point
 * where geofences were last fetched, or the re-register preference is set, it asks the server for
 * nearby locations and registers them as geofences. onCreate goes foreground on Android 8.0 and
 * above, builds the LocationHandler, the observer and a main-thread Handler, then checks
 * permission and location settings before registering. The observer posts Location, String and
 * ApiException results to the Handler, which runs handleLocation or finishService; finishService
 * detaches the observer, unregisters and stops the service. The geofence request is asynchronous,
 * so its callback can run after the service has stopped.
 */
package com.mm.views.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.mm.views.R;
import com.mm.views.model.GetGeofenceResponse;
import com.mm.views.util.UiApplication;

import java.util.Observable;
import java.util.Observer;

import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.Geofence;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;
import app.helper.AppProperties;
import app.helper.NetworkUtils;
import app.helper.NotificationHelper;

import retrofit2.Response;

public class LocationUpdateService extends BaseService {
    public final String tag = "LocationUpdateService";
    private final int notificationId = 11144;
    private final String channelId = "com.mm.views.Loc";
    private final String channelName = "Location Sync";
    /**
     * Created in onCreate and used for one registration per run; the observer is added to it
     * before register and removed in removeLocationUpdates.
     */
    private LocationHandler geofenceManager;
    private LocationObserver locationObserver;
    /**
     * Created in onCreate, which runs on the main thread, so observer results posted here run
     * handleLocation and finishService on that thread whatever thread LocationHandler notifies
     * from.
     */
    private Handler handler;

    /**
     * Function call to get geofence location.
     */
    private void fetchGeofences(String lat, String lon) {
        // The fetch point is saved before the request is sent, so it becomes the reference for the
        // next distance check even if the request later fails.
        AppLog.info(tag, "getGeofencesWS()");
        //set current latlon, used for update geofence, if user move to a certain distance.
        AppPreferences.setGeofenceLatitude(lat);
        AppPreferences.setGeofenceLongitude(lon);
        retrofit2.Call<GetGeofenceResponse> call = RequestManager.getInstance().getLocationService(this).getGeofences("" + lat, "" + lon, "20");
        call.enqueue(new retrofit2.Callback<GetGeofenceResponse>() {
            @Override
            public void onResponse(retrofit2.Call<GetGeofenceResponse> call, Response<GetGeofenceResponse> response) {
                // stop waiting for response
                RequestManager.getInstance().resetLocationService();
                // Geofences are registered only for an HTTP success whose body has status 200 and
                // a null error; every other outcome is only logged.
                if (response.isSuccessful()) {
                    AppLog.debug(tag, "Inside success");
                    GetGeofenceResponse geofenceResponse = response.body();
                    if (geofenceResponse.status == 200) {//success status
                        AppLog.debug(tag, "Inside success: response : Ok");
                        if (geofenceResponse.error != null) {//got an error from server
                            AppLog.debug(tag, "Inside success: response : Ok : failure");
                        } else {
                            AppLog.debug(tag, "Inside success: response : Ok : success");
                            LocationHandler locationHandler = new LocationHandler();
                            // geofences is also read as LocationHandler.geofences, so it is one
                            // list shared by all instances; clearing it drops fences from earlier
                            // responses before the new ones are added.
                            locationHandler.geofences.clear();
                            // The radius comes from GEOFENCE_RADIUS_ANDROID when Wi-Fi is on and
                            // from GEOFENCE_RADIUS_ANDROID_WIFI_OFF otherwise; it is parsed with
                            // Float.parseFloat for each fence, so it must be a numeric string.
                            String radius = AppProperties.getProperty("GEOFENCE_RADIUS_ANDROID", LocationUpdateService.this);
                            if (!NetworkUtils.isWifiEnabled(LocationUpdateService.this)) {
                                radius = AppProperties.getProperty("GEOFENCE_RADIUS_ANDROID_WIFI_OFF", LocationUpdateService.this);
                            }
                            AppLog.debug(tag, "radius = " + radius);
                            int size = geofenceResponse.locations != null ? geofenceResponse.locations.size() : 0;
                            AppLog.debug(tag, "size of fences list - >" + size);
                            for (int i = 0; i < size; i++) {
                                // Entries with latitude or longitude exactly 0 are skipped, and
                                // each fence id is the entry's list index, so with entries 0 and 2
                                // valid and entry 1 at 0,0 the ids are "0" and "2".
                                if (geofenceResponse.locations.get(i).lat != 0d && geofenceResponse.locations.get(i).lon != 0d)
                                    LocationHandler.geofences.add(new Geofence(String.valueOf(i), geofenceResponse.locations.get(i).lat, geofenceResponse.locations.get(i).lon, Float.parseFloat(radius), -1L, 3).toGeofence());
                            }
                            try {
                                // addGeofences runs only when at least one entry survived the zero
                                // filter; with a null or empty list nothing is registered and the
                                // cleared list stays empty.
                                if (size > 0 && !LocationHandler.geofences.isEmpty()) {
                                    locationHandler.addGeofences(LocationHandler.geofences, LocationUpdateService.this);
                                }
                            } catch (UnsupportedOperationException e) {
                                AppLog.error(tag, "Exception = " + e.getMessage());
                            }
                        }
                    } else {
                        AppLog.debug(tag, "Inside success: response : fail");
                    }
                } else {
                    AppLog.debug(tag, "Inside Success: failure" + ErrorParser.parse(response, LocationUpdateService.this).getMessage());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<GetGeofenceResponse> call, Throwable t) {
                AppLog.debug(tag, "Inside failure");
                // stop waiting for response
                RequestManager.getInstance().resetLocationService();
            }
        });
    }

    /**
     * To check for permission and to request for a location update
     */
    private void checkLocationAndStart() {
        AppLog.info(tag, "locationUpdateTriggerFlow()");
        if (LocationUtils.getGpsPermissionFlag()) {
            if (LocationUtils.isLocationEnabled(this)) {
                requestLocationUpdates();
            } else {
                AppLog.info(tag, "locationUpdateTriggerFlow(): No GPS access permission or provider OFF.");
                finishService();//stop service
            }
        } else {
            AppLog.info(tag, "locationUpdateTriggerFlow(): No GPS access permission or provider OFF.");
            finishService();//stop service
        }
    }

    /**
     * To handle the new location update
     */
    private void handleLocation(Location location) {
        AppLog.info(tag, "locationUpdated()");
        if (location != null) {//location is successfully fetched.
            AppLog.debug(tag, "Lat val is " + location.getLatitude());
            AppLog.debug(tag, "Lon val is " + location.getLongitude());
            //save the new location
            LocationUtils.saveLocation(getApplicationContext(), location, true);
            //update location timestamp
            LocationUtils.setGpsTimeStamp(getApplicationContext(), System.currentTimeMillis());
            // Its latitude and longitude stay 0,0 unless both saved strings are present, so on the
            // first run the fix is compared with 0,0 and geofences are fetched unless
            // isWithinMiles reports it within 10 of that point.
            Location oldLocation = new Location(getResources().getString(R.string.app_name));
            String preSavedLat = AppPreferences.getGeofenceLatitude();
            String preSavedLon = AppPreferences.getGeofenceLongitude();
            // Both strings come from String.valueOf(double) in fetchGeofences, which is the form
            // Double.parseDouble expects here.
            if (!TextUtils.isEmpty(preSavedLat) && !TextUtils.isEmpty(preSavedLon)) {
                oldLocation.setLatitude(Double.parseDouble(preSavedLat));
                oldLocation.setLongitude(Double.parseDouble(preSavedLon));
            }
            // The reschedule timestamp set below is refreshed on every non-null fix, whether or
            // not geofences are fetched.
            AppLog.debug(tag, "Old Lat val is " + oldLocation.getLatitude());
            AppLog.debug(tag, "Old Lon val is " + oldLocation.getLongitude());
            //reset location update timestamp.
            AppPreferences.setLocationServiceRescheduleTimestamp(System.currentTimeMillis());
            if (!LocationUtils.isWithinMiles(oldLocation, location, 10) || AppPreferences.isGeofenceReRegister()) {
                AppLog.info(tag, "locationUpdated(): Is more than 10 miles Or case of re register Geofence");
                // The flag is cleared before the request is sent, and fetchGeofences moves the
                // reference point at once, so a failed request is not retried on a later run
                // unless the device moves outside the limit again.
                AppPreferences.setGeofenceReRegister(false);
                fetchGeofences(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            } else {
                AppLog.info(tag, "locationUpdated(): Is less than 10 miles");
            }
        }
        // Reached for null and non-null fixes alike, right after enqueuing any request rather than
        // after its response.
        finishService();//stop service
    }

    /**
     * To remove existing location request
     */
    private void removeLocationUpdates() {
        AppLog.debug(tag, "removeLocationUpdate()");
        // Called from the register failure path, from finishService and from onDestroy, so it can
        // run more than once in one service lifetime.
        if (geofenceManager != null) {
            geofenceManager.deleteObserver(locationObserver);
            geofenceManager.unregister();
        }
    }

    /**
     * To request new location update
     */
    private void requestLocationUpdates() {
        AppLog.debug(tag, "requestLocationUpdate()");
        //register observers.
        geofenceManager.addObserver(locationObserver);
        // The observer is attached first so it is in place once updates begin. A non-zero result
        // from register counts as failure and detaches it again.
        if (geofenceManager.register(UiApplication.instance, UiApplication.displayMode, false, false) != 0) {
            AppLog.info(tag, "Location update() : Provider Disabled");
            removeLocationUpdates();
            finishService();//stop service
        }
    }

    /**
     * To stop the service
     */
    private void finishService() {
        AppLog.info(tag, "stopService()");
        removeLocationUpdates();
        stopSelf();//stop service
    }

    /**
     * Only Location, String and ApiException arguments are acted on; any other value is ignored
     * and leaves the registration and the service running.
     */
    private class LocationObserver implements Observer {
        @Override
        public void update(Observable observable, Object arg) {
            if (arg instanceof Location) {
                // Each branch posts to handler rather than acting inline, so the work happens on
                // the main thread after update returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.info(tag, "Location update() : Success");
                        handleLocation((Location) (arg));
                    }
                });
            } else if (arg instanceof String) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.info(tag, "Location update() : Fails");
                        finishService();//stop service
                    }
                });
            } else if (arg instanceof ApiException) {
                AppLog.info(tag, ": LocationUpdateListener: location update(): ApiException");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.info(tag, "Location update() : Fails");
                        finishService();//stop service
                    }
                });
            }
        }
    }

    /**
     * After startForegroundService, Android requires startForeground soon after, which the 8.0+
     * block provides. checkLocationAndStart runs last because it needs the fields set just above.
     */
    @Override
    public void onCreate() {
        AppLog.info(tag, "onCreate()");
        super.onCreate();
        // build notification for android 8.0 and above back ground execution.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification noti = NotificationHelper.buildNotification(
                    getApplicationContext(),
                    channelId,
                    channelName, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            startForeground(notificationId, noti);
        }
        //initialize tools
        geofenceManager = new LocationHandler();
        locationObserver = new LocationObserver();
        handler = new Handler();
        checkLocationAndStart();//start getting location update
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        AppLog.info(tag, "onDestroy()");
        super.onDestroy();
        // Unregisters again in case the system stops the service before finishService has run.
        removeLocationUpdates();
    }
}
