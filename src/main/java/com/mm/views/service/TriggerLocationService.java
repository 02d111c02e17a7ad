/*
 * Obtains one location fix as a started service, saves it, and sends it to the server with
 * priority "instant" when the rescheduled preference is false, or "delay" when it is true. The
 * "instant" path also sets that preference and replaces the reschedule alarm with one due after
 * the TRIGGER_GEOFENCE_INTERVEL_ANDROID interval in minutes. Setup matches the location update
 * service: foreground notification on 8.0 and above, a main-thread Handler receiving observer
 * results, and finishService detaching, unregistering and stopping. The update request is enqueued
 * and the service stops without waiting for its reply.
 */
package com.mm.views.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.mm.views.TriggerReScheduleBroadcastReceiver;
import com.mm.views.model.CommonResponse;
import com.mm.views.util.UiApplication;

import java.util.Observable;
import java.util.Observer;

import app.api.RequestManager;
import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;
import app.helper.AppProperties;
import app.helper.NotificationHelper;

import retrofit2.Response;

public class TriggerLocationService extends BaseService {
    public final String tag = "TriggerLocationService";
    /**
     * The same id and channel as LocationUpdateService, so both services' foreground notifications
     * use one slot.
     */
    private final int notificationId = 11144;
    private final String channelId = "com.mm.views.Loc";
    private final String channelName = "Location Sync";
    /**
     * Created in onCreate; the observer is attached to it only when fine location permission is
     * granted.
     */
    private LocationHandler geofenceManager;
    private TriggerLocationObserver locationObserver;
    private Handler handler;

    /**
     * To check for permission and to request for a location update
     */
    private void checkLocationAndStart() {
        AppLog.info(tag, "locationUpdateTriggerFlow()");
        // Either the permission flag or the location setting being off stops the service straight
        // away, logging the same message.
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
            // Once this branch sets the preference to true, later runs take the "delay" branch for
            // as long as it stays true.
            if (!AppPreferences.isTriggerServiceRescheduled()) {
                AppLog.info(tag, "locationUpdated() : Service is not rescheduled so schedule it");
                sendTriggerLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), "instant");
                //Mark flag for one time rescheduling.
                AppPreferences.setTriggerServiceRescheduled(true);
                // An empty property leaves the interval at 0, so the alarm is due immediately;
                // "15" gives 15 * 60 * 1000 = 900000 ms from now. A non-numeric value makes
                // Long.parseLong throw.
                long rescheduleIntervalMinutes = 0;
                String intervalCountStr = AppProperties.getProperty("TRIGGER_GEOFENCE_INTERVEL_ANDROID",
                        this);
                if (!TextUtils.isEmpty(intervalCountStr)) {
                    rescheduleIntervalMinutes = Long.parseLong(intervalCountStr);
                }
                long futureInMillis = System.currentTimeMillis() + (rescheduleIntervalMinutes *
                        60 * 1000L);
                TriggerReScheduleBroadcastReceiver triggerReScheduleBroadcastReceiver =
                        new TriggerReScheduleBroadcastReceiver();
                //first cancel previous alarm if present.
                triggerReScheduleBroadcastReceiver.cancelAlarm(this);
                triggerReScheduleBroadcastReceiver.setAlarm(this, futureInMillis);
                AppLog.info(tag, "locationUpdated() : Service ReScheduled");
            } else {
                AppLog.info(tag, "locationUpdated() : Service is already rescheduled rescheduled");
                // The "delay" path sends the fix but leaves the preference and the alarm
                // untouched.
                sendTriggerLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), "delay");
                AppLog.info(tag, "locationUpdated() : Service not ReScheduled");
            }
        }
        // Called for null and non-null fixes, right after enqueuing the request rather than after
        // its reply.
        finishService();
    }

    /**
     * To remove existing location request
     */
    private void removeLocationUpdates() {
        AppLog.debug(tag, "removeLocationUpdate()");
        // Reached from the register failure path, finishService and onDestroy, so it may run
        // several times per service lifetime.
        if (geofenceManager != null) {
            geofenceManager.deleteObserver(locationObserver);
            geofenceManager.unregister();
        }
    }

    /**
     * To request new location update
     */
    private void requestLocationUpdates() {
        // If fine location permission is missing, this method returns without registering or
        // stopping the service.
        AppLog.debug(tag, "requestLocationUpdate()");
        // Registration also requires fine location specifically, on top of the
        // getGpsPermissionFlag check. Without it no updates are requested.
        if (ContextCompat.checkSelfPermission(UiApplication.instance, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //register observers.
            geofenceManager.addObserver(locationObserver);
            // The observer is attached first so it is in place once updates begin. A non-zero
            // result from register counts as failure and detaches it again.
            if (geofenceManager.register(UiApplication.instance, UiApplication.displayMode, false, false) != 0) {
                AppLog.info(tag, "Location update() : Provider Disabled");
                removeLocationUpdates();
                finishService();//stop service
            }
        }
    }

    /**
     * To stop the service
     */
    private void finishService() {
        AppLog.info(tag, "rescheduleServiceStarterAlarm()");
        removeLocationUpdates();
        stopSelf();//stop service
    }

    /**
     * priority is "instant" or "delay" as chosen in handleLocation; the reply is only logged and
     * never changes the preference or the alarm.
     */
    private void sendTriggerLocation(String lat, String lon, String priority) {
        AppLog.info(tag, "triggerLocationUpdateWS(): type" + priority);
        // resetLocationService is called on both the reply and the failure path.
        retrofit2.Call<CommonResponse> call = RequestManager.getInstance().getLocationService(this).updateLocation(lat, lon, priority);
        call.enqueue(new retrofit2.Callback<CommonResponse>() {
            @Override
            public void onResponse(retrofit2.Call<CommonResponse> call, Response<CommonResponse> response) {
                // stop waiting for response
                RequestManager.getInstance().resetLocationService();
                if (response.isSuccessful()) {
                    AppLog.debug(tag, "Inside success");
                    CommonResponse commonResponse = response.body();
                    // Status 200 with a null error is logged as success; nothing else acts on the
                    // body.
                    if (commonResponse.status == 200) {//success status
                        AppLog.debug(tag, "Inside success: response : Ok");
                        if (commonResponse.error != null) {//got an error from server
                            AppLog.debug(tag, "Inside success: response : Ok : failure");
                        } else {
                            AppLog.debug(tag, "Inside success: response : Ok : success");
                        }
                    } else {
                        AppLog.debug(tag, "Inside success: response : fail");
                    }
                } else {
                    // An HTTP error logs the raw error body object.
                    AppLog.debug(tag, "Inside Success: failure" + response.errorBody());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<CommonResponse> call, Throwable t) {
                AppLog.debug(tag, "Inside failure");
                // stop waiting for response
                RequestManager.getInstance().resetLocationService();
            }
        });
    }

    /**
     * Location arguments go to handleLocation; String and ApiException stop the service; any other
     * value is ignored and the service keeps running.
     */
    private class TriggerLocationObserver implements Observer {
        @Override
        public void update(Observable observable, Object arg) {
            if (arg instanceof Location) {
                // Posting to handler moves the work to the main thread and out of the notifying
                // call.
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

    @Override
    public void onCreate() {
        AppLog.info(tag, "onCreate()");
        super.onCreate();
        // build notification for android 8.0 and above back ground execution.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On 8.0 and above the service goes foreground with a low-importance notification
            // before any location work starts.
            Notification noti = NotificationHelper.buildNotification(
                    getApplicationContext(),
                    channelId,
                    channelName, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            startForeground(notificationId, noti);
        }
        //initialize tools
        geofenceManager = new LocationHandler();
        locationObserver = new TriggerLocationObserver();
        handler = new Handler();
        // Runs last, after the fields it uses are set.
        checkLocationAndStart();//start getting location update
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        AppLog.info(tag, "onDestroy()");
        super.onDestroy();
        // Unregisters again in case the service is destroyed before finishService ran.
        removeLocationUpdates();
    }
}
