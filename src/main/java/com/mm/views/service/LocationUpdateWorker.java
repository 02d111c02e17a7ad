/*
 * Runs the same one-shot location sequence as the location service, but as a WorkManager worker:
 * check permission and settings, register for a fix, save it, and refetch and register geofences
 * when the fix is far from the stored fetch point or the re-register preference is set. doWork
 * builds the LocationHandler, the observer and a main-looper Handler, starts the request, then
 * blocks its background thread on a one-count latch. Observer results run on the main thread, and
 * finishService detaches, unregisters and counts the latch down so doWork can return. onStopped
 * also calls finishService, releasing doWork when the work is stopped.
 */
package com.mm.views.service;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.api.ApiException;
import com.mm.views.R;
import com.mm.views.model.GetGeofenceResponse;
import com.mm.views.util.UiApplication;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.Geofence;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;
import app.helper.NetworkUtils;
import app.helper.AppProperties;

import retrofit2.Response;

public class LocationUpdateWorker extends Worker {
    /**
     * The tag matches the location service's, so log lines from both look the same.
     */
    public final String tag = "LocationUpdateService";
    private final int notificationId = 11144;
    private final String channelId = "com.mm.views.Loc";
    private final String channelName = "Location Sync";
    /**
     * Holds the constructor's Context, used for the network request, properties and Wi-Fi checks.
     */
    private Context context;
    private LocationHandler geofenceManager;
    private WorkerLocationObserver locationObserver;
    private Handler handler;
    /**
     * Counted down by finishService; the first call lets doWork's await return, and later calls
     * leave the count at zero with no effect.
     */
    private final CountDownLatch finished = new CountDownLatch(1);

    public LocationUpdateWorker(Context c, WorkerParameters workerParams) {
        super(c, workerParams);
        context = c;
    }

    /**
     * Function call to get geofence location.
     */
    private void fetchGeofences(String lat, String lon) {
        AppLog.info(tag, "getGeofencesWS()");
        //set current latlon, used for update geofence, if user move to a certain distance.
        AppPreferences.setGeofenceLatitude(lat);
        AppPreferences.setGeofenceLongitude(lon);
        retrofit2.Call<GetGeofenceResponse> call = RequestManager.getInstance().getLocationService(context).getGeofences("" + lat, "" + lon, "20");
        // enqueue returns at once and finishService follows right after in handleLocation, so the
        // callbacks below can run after doWork has returned success.
        call.enqueue(new retrofit2.Callback<GetGeofenceResponse>() {
            @Override
            public void onResponse(retrofit2.Call<GetGeofenceResponse> call, Response<GetGeofenceResponse> response) {
                // stop waiting for response
                RequestManager.getInstance().resetLocationService();
                if (response.isSuccessful()) {
                    AppLog.debug(tag, "Inside success");
                    GetGeofenceResponse geofenceResponse = response.body();
                    // Registration happens only for an HTTP success whose body has status 200 and
                    // a null error.
                    if (geofenceResponse.status == 200) {//success status
                        AppLog.debug(tag, "Inside success: response : Ok");
                        if (geofenceResponse.error != null) {//got an error from server
                            AppLog.debug(tag, "Inside success: response : Ok : failure");
                        } else {
                            AppLog.debug(tag, "Inside success: response : Ok : success");
                            LocationHandler locationHandler = new LocationHandler();
                            // The fences list is static, reached through both the instance and the
                            // class, so this clears fences left from any earlier response.
                            locationHandler.geofences.clear();
                            String radius = AppProperties.getProperty("GEOFENCE_RADIUS_ANDROID", context);
                            // With Wi-Fi off the WIFI_OFF radius property replaces the default
                            // one; the chosen string must parse as a float.
                            if (!NetworkUtils.isWifiEnabled(context)) {
                                radius = AppProperties.getProperty("GEOFENCE_RADIUS_ANDROID_WIFI_OFF", context);
                            }
                            AppLog.debug(tag, "radius = " + radius);
                            int size = geofenceResponse.locations != null ? geofenceResponse.locations.size() : 0;
                            AppLog.debug(tag, "size of fences list - >" + size);
                            for (int i = 0; i < size; i++) {
                                // A fence is added only when both coordinates are non-zero; its id
                                // is the list index as text, so skipped entries leave gaps in the
                                // ids.
                                if (geofenceResponse.locations.get(i).lat != 0d && geofenceResponse.locations.get(i).lon != 0d)
                                    LocationHandler.geofences.add(new Geofence(String.valueOf(i), geofenceResponse.locations.get(i).lat, geofenceResponse.locations.get(i).lon, Float.parseFloat(radius), -1L, 3).toGeofence());
                            }
                            try {
                                if (size > 0 && !LocationHandler.geofences.isEmpty()) {
                                    locationHandler.addGeofences(LocationHandler.geofences, context);
                                }
                            } catch (UnsupportedOperationException e) {
                                AppLog.error(tag, "Exception = " + e.getMessage());
                            }
                        }
                    } else {
                        AppLog.debug(tag, "Inside success: response : fail");
                    }
                } else {
                    AppLog.debug(tag, "Inside Success: failure" + ErrorParser.parse(response, context).getMessage());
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
            if (LocationUtils.isLocationEnabled(context)) {
                requestLocationUpdates();
            } else {
                AppLog.info(tag, "locationUpdateTriggerFlow(): No GPS access permission or provider OFF.");
                finishService();
            }
        } else {
            AppLog.info(tag, "locationUpdateTriggerFlow(): No GPS access permission or provider OFF.");
            finishService();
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
            // If either saved coordinate is empty, this Location stays at 0,0, so the first run
            // compares the fix with 0,0.
            Location oldLocation = new Location(getApplicationContext().getResources().getString(R.string.app_name));
            String preSavedLat = AppPreferences.getGeofenceLatitude();
            String preSavedLon = AppPreferences.getGeofenceLongitude();
            if (!TextUtils.isEmpty(preSavedLat) && !TextUtils.isEmpty(preSavedLon)) {
                oldLocation.setLatitude(Double.parseDouble(preSavedLat));
                oldLocation.setLongitude(Double.parseDouble(preSavedLon));
            }
            AppLog.debug(tag, "Old Lat val is " + oldLocation.getLatitude());
            AppLog.debug(tag, "Old Lon val is " + oldLocation.getLongitude());
            //reset location update timestamp.
            AppPreferences.setLocationServiceRescheduleTimestamp(System.currentTimeMillis());
            // Either condition triggers a fetch; the re-register preference set by the boot
            // receiver forces one regardless of distance and is cleared straight away.
            if (!LocationUtils.isWithinMiles(oldLocation, location, 10) || AppPreferences.isGeofenceReRegister()) {
                AppLog.info(tag, "locationUpdated(): Is more than 10 miles Or case of re register Geofence");
                AppPreferences.setGeofenceReRegister(false);
                fetchGeofences(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            } else {
                AppLog.info(tag, "locationUpdated(): Is less than 10 miles");
            }
        }
        // Runs for every handled fix, including a null one, which releases doWork.
        finishService();
    }

    /**
     * To remove existing location request
     */
    private void removeLocationUpdates() {
        AppLog.debug(tag, "removeLocationUpdate()");
        // geofenceManager stays null until doWork assigns it.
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
        // from register counts as failure.
        if (geofenceManager.register(UiApplication.instance, UiApplication.displayMode, false, false) != 0) {
            AppLog.info(tag, "Location update() : Provider Disabled");
            // removeLocationUpdates runs here and again inside finishService.
            removeLocationUpdates();
            finishService();
        }
    }

    /**
     * To stop listening for location updates
     */
    private void finishService() {
        // A worker has no stopSelf, so finishing here means detaching the observer, unregistering
        // and letting doWork return.
        AppLog.info(tag, "stopService()");
        removeLocationUpdates();
        finished.countDown();
    }

    /**
     * WorkManager calls this on a background thread; the thread stays blocked until finishService
     * runs, with no timeout of its own.
     */
    @Override
    public ListenableWorker.Result doWork() {
        //initialize tools
        geofenceManager = new LocationHandler();
        locationObserver = new WorkerLocationObserver();
        // the worker thread has no looper, so post to the main one
        handler = new Handler(Looper.getMainLooper());
        // When permission or location is off, finishService runs inside this call, so the latch is
        // already zero and await returns at once.
        checkLocationAndStart();//start getting location update
        try {
            finished.await();
        } catch (InterruptedException e) {
            // On interrupt the registration is undone and the interrupt flag restored; the result
            // returned is still success.
            removeLocationUpdates();
            Thread.currentThread().interrupt();
        }
        // Success is returned on every path, whatever happened to the fix or the geofence request.
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Releases doWork if it is still waiting and undoes the registration.
        finishService();
    }

    /**
     * Only Location, String and ApiException arguments are handled; any other value leaves doWork
     * blocked until onStopped or an interrupt.
     */
    private class WorkerLocationObserver implements Observer {
        @Override
        public void update(Observable observable, Object arg) {
            if (arg instanceof Location) {
                // Posting moves each branch onto the main thread, which keeps running while the
                // worker thread waits on the latch.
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
                        finishService();
                    }
                });
            } else if (arg instanceof ApiException) {
                AppLog.info(tag, ": LocationUpdateListener: location update(): ApiException");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.info(tag, "Location update() : Fails");
                        finishService();
                    }
                });
            }
        }
    }
}
