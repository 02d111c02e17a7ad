/*
 * Wraps the fused location provider, the settings client and the geofencing client behind an
 * Observable, so callers learn of results through notifyObservers rather than return values.
 * register records the request flags and accuracy, and when Google Play services reports success
 * it builds the location and settings requests and runs checkLocationSettings. The success branch
 * of that check picks the last-location, periodic or one-shot path. Fixes reach updateLocation,
 * which stores them through LocationUtils and passes the Location to observers; other outcomes
 * send the strings "invalid" or "timeout", or the settings exception. Geofence registration uses
 * the static geofences list and one cached broadcast PendingIntent.
 */
package app.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.core.AppLog;
import app.core.AppPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.mm.views.LocationReceiver;
import com.mm.views.ReceiveTransitionsBroadcastReceiver;
import com.mm.views.util.UiApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class LocationHandler extends Observable implements LocationListener {

    /**
     * Static, so it is shared by every instance; addGeofences replaces it with the caller's list
     * and buildGeofencingRequest reads it, so the fences of the most recent addGeofences call are
     * the ones sent.
     */
    public static ArrayList geofences = new ArrayList();
    /**
     * lastFixTime is the start mark for the fix-duration log in onLocationChanged and is reset
     * whenever a request ends without a fix; register overwrites timeoutMs according to the
     * accuracy level.
     */
    private long lastFixTime = 0, timeoutMs = 20000;
    private Timer timeoutTimer;
    private FusedLocationProviderClient locationClient = null;
    private LocationCallback locationCallback;
    private android.location.Location lastLocation = null;
    /**
     * Set by register and cleared by checkLocationSettings when their path is taken, so a repeated
     * settings check without a new register does not repeat that path.
     */
    private boolean requestLastLocation = false,
            requestFreshLocation = false;
    private Context context;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    private SettingsClient settingsClient;
    private PendingIntent geofencePendingIntent;
    private GeofencingClient geofencingClient;

    private synchronized GeofencingRequest buildGeofencingRequest() {
        AppLog.log("LocationHandlerNew", "getGeofencingRequest()");
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes a device that is already inside a fence get an enter
        // transition as soon as the fences are added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * True when the stored fix time is more than 10 × 60 × 1000 = 600000 ms old; with no stored
     * time the default 0 makes the difference huge, so the result is true.
     */
    public static boolean isLastFixOld(Context context) {
        long lastFixTime = LocationUtils.getGpsTimeStamp(context);
        long currentFixTime = System.currentTimeMillis();
        return (currentFixTime - lastFixTime) > (10 * 60 * 1000);
    }

    private void logPermissionError(SecurityException securityException) {
        AppLog.logError("LocationHandlerNew", "Invalid location permission. "
                + "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }

    /**
     * The timeout is 60000 ms for high accuracy and 20000 ms otherwise, as set in register.
     */
    private void startTimeoutTimer() {
        AppLog.log("LocationHandlerNew", "startTimeoutListner()");
        timeoutTimer = new Timer();
        // The TimeoutTask runs once after timeoutMs unless stopTimeoutTimer cancels this Timer
        // first.
        timeoutTimer.schedule(new TimeoutTask(this), timeoutMs);
    }

    private synchronized void registerGeofences() {
        AppLog.log("LocationHandlerNew", "addGeofencesButtonHandler()");

        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(context);
        }

        // Without fine location the method returns quietly: no request is sent and nothing is
        // logged or notified.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // The add runs asynchronously and both listeners are empty, so neither success nor
            // failure reaches observers; only a SecurityException thrown by the call itself is
            // logged.
            geofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        }
                    });
        } catch (SecurityException securityException) {
            logPermissionError(securityException);
        }
    }

    private PendingIntent getGeofencePendingIntent() {
        AppLog.log("LocationHandlerNew", "createRequestPendingIntent");
        // Created once per instance and reused, so removeGeofences addresses the same registration
        // that registerGeofences made; FLAG_MUTABLE lets the system add the transition extras to
        // the broadcast.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        } else {
            Intent intent = new Intent(context, ReceiveTransitionsBroadcastReceiver.class);
            return geofencePendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
    }

    /**
     * A timestamp saved 4 hours ago gives a difference of 14400000, above the limit, so true; one
     * saved 2 hours ago gives 7200000 and false, and a future timestamp gives a negative
     * difference and false.
     */
    public boolean isTimeStampExpired(long savedLocationTimeStamp) {
        long currentTime = System.currentTimeMillis();
        //3Hr = 3 X 3600000 msec
        long timeStampDifference = currentTime - savedLocationTimeStamp;
        return timeStampDifference > 10800000;//1 hr = 3600000, 4 hr=14400000, 3 hr- 10800000
    }

    /**
     * Same check as isTimeStampExpired, but against the stored fix time: 180 × 60 × 1000 =
     * 10800000 ms. A missing timestamp reads as 0 and so counts as expired.
     */
    public static boolean isStoredLocationExpired(Context context) {
        long lastFixTime = LocationUtils.getGpsTimeStamp(context);
        long currentFixTime = System.currentTimeMillis();
        return (currentFixTime - lastFixTime) > (180 * 60 * 1000); //3Hr = 3 X 3600000 msec
    }

    /**
     * Returns the Play services status code so the caller can react to anything other than
     * SUCCESS. Only on SUCCESS are the client, location request and settings request built and the
     * settings check started; otherwise no observer is notified. accuracyLevel 0 selects high
     * accuracy, and every other value, such as 1 or -1, selects low power.
     */
    public int register(Context context, int accuracyLevel, boolean requestLastLocation, boolean requestFreshLocation) {
        AppLog.log("LocationHandlerNew", "register()");
        this.context = context;
        this.requestFreshLocation = requestFreshLocation;
        this.requestLastLocation = requestLastLocation;
        // Availability is checked against the application instance, not the context passed in.
        int gmsCode 			= GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UiApplication.instance);

        if(gmsCode == ConnectionResult.SUCCESS) {
            buildFusedLocationProviderClient();
            locationRequest = LocationRequest.create();
            if (accuracyLevel == 0) {
                AppLog.log("LocationHandlerNew", "want high accuracy");
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                timeoutMs = 60000;
            } else {
                AppLog.log("LocationHandlerNew", "want low accuracy");
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                timeoutMs = 20000;
            }
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            settingsRequest = builder.build();
        }
        // The settings client is created even when Play services is unavailable, but the check
        // that uses it runs only on SUCCESS.
        settingsClient = LocationServices.getSettingsClient(context);
        if (gmsCode == ConnectionResult.SUCCESS) {
            checkLocationSettings();
        }
        return gmsCode;
    }

    /**
     * geofencingClient must already be set, which removeGeofencesByIntent and addGeofences ensure;
     * the PendingIntent is rebuilt from context when this instance has not cached one.
     */
    public void removeGeofences() {
        AppLog.log("LocationHandlerNew", "removeGeofencesButtonHandler()");
        try {
            geofencingClient.removeGeofences(getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        }
                    });
        } catch (SecurityException securityException) {
            logPermissionError(securityException);
        }
    }

    /**
     * Sets context first because getGeofencePendingIntent builds its intent from it, then creates
     * the client that removeGeofences calls.
     */
    public void removeGeofencesByIntent(Context context) {
        AppLog.log("LocationHandlerNew", "removeGeofencesByIntent");
        this.context = context;
        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(context);
        }
        removeGeofences();
    }

    /**
     * Only one pending request is served per successful check. The order is: last location,
     * periodic fresh location, and otherwise a one-shot update. Each flag is cleared before it is
     * acted on. Geofences are added and removed at once, not here.
     */
    public void checkLocationSettings() {
        AppLog.log("LocationHandlerNew", "mIsRequestTostartLocationService = " + requestFreshLocation);
        // settingsRequest comes from register; both listeners run later on the main thread, after
        // this method has returned.
        settingsClient.checkLocationSettings(settingsRequest).addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                android.util.Log.w("LocationHandlerNew", "All location settings are satisfied.");
                // Stops without notifying only when fine, coarse and background permission are all
                // missing; any one of them lets the request go ahead.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // The preference flag stays true after the first pass, so this removal of callback
                // updates happens once across all instances and later checks skip it.
                if(!AppPreferences.isLocationServiceRemoved()) {
                    AppLog.log("LocationHandlerNew", "Inside remove location service");
                    locationClient.removeLocationUpdates(locationCallback);
                    AppPreferences.setLocationServiceRemoved(true);
                }
                if (requestLastLocation) {
                    requestLastLocation = false;
                    AppLog.log("LocationHandlerNew", "last Location Request start");
                    // The timer is armed before the asynchronous call; only a non-null result
                    // stops it, so after a null or failed result "invalid" is sent now and the
                    // TimeoutTask later sends its own notifications.
                    startTimeoutTimer();
                    locationClient.getLastLocation()
                            .addOnCompleteListener(new OnCompleteListener<android.location.Location>() {
                                @Override
                                public void onComplete(@NonNull Task<android.location.Location> task) {
                                    // getLastLocation can succeed with a null result when no fix
                                    // is cached, and that case is handled like a failure.
                                    if (task.isSuccessful() && task.getResult() != null) {
                                        stopTimeoutTimer();
                                        updateLocation(task.getResult());
                                    } else {
                                        android.util.Log.w("LocationHandlerNew", "getLastLocation:exception", task.getException());
                                        setChanged();
                                        notifyObservers("invalid");
                                        AppLog.logWarning("LocationHandlerNew", "Exception: getLastLocation(): requestLocationUpdates");
                                    }
                                }
                            });
                    AppLog.log("LocationHandlerNew", "last Location Request end");
                } else if (requestFreshLocation) {
                    requestFreshLocation = false;
                    AppLog.log("LocationHandlerNew", "Request from Location Service: fresh Location");
                    // Periodic updates go to LocationReceiver through a service PendingIntent
                    // instead of the callback, so they keep arriving independently of this
                    // handler; no timeout is armed on this path.
                    Intent intent = new Intent(context, LocationReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    // Both intervals are 1000 × 60 × 60 × 4 = 14400000 ms, four hours. This
                    // changes the shared locationRequest, so a later one-shot request on this
                    // instance uses the same intervals.
                    locationRequest.setFastestInterval(1000 * 60 * 60 * 4);
                    locationRequest.setInterval(1000 * 60 * 60 * 4);
                    locationClient.requestLocationUpdates(locationRequest, pendingIntent);
                } else {
                    AppLog.log("LocationHandlerNew", "Request for Fresh Location.");
                    // Looper.myLooper() is the looper of the thread running this listener, so
                    // callback results arrive on that thread; the timer is armed after the request
                    // is made.
                    locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                    startTimeoutTimer();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // RESOLUTION_REQUIRED passes the exception itself to observers, the only
                // notification whose argument is an Exception; SETTINGS_CHANGE_UNAVAILABLE only
                // shows a centered long Toast, and other codes produce nothing.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        android.util.Log.w("LocationHandlerNew", "Location settings are not satisfied. Attempting to upgrade location settings ");
                        setChanged();
                        notifyObservers(e);
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        android.util.Log.w("LocationHandlerNew", "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");

                        Toast toast = Toast.makeText(context, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.",
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                }
            }
        });

    }

    /**
     * Does nothing when no timer is armed; clearing the field lets later calls, including the one
     * in TimeoutTask.run, skip the cancel.
     */
    public void stopTimeoutTimer() {
        AppLog.log("LocationHandlerNew", "stopTimeoutListner");
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Removes only the callback updates, not the periodic PendingIntent updates or geofences.
     * Resets lastFixTime and notifies "invalid", so an explicit stop reaches observers the same
     * way as a lost fix.
     */
    public void unregister() {
        AppLog.log("LocationHandlerNew", "unregister() Location Client");
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        lastFixTime = System.currentTimeMillis();
        setChanged();
        notifyObservers("invalid");
    }


    /**
     * The last-location task, the callback and onLocationChanged all route fixes here. A fix is
     * saved as the current location with the wall-clock time of receipt rather than the fix's own
     * time, and isLastFixOld and isStoredLocationExpired later read that time.
     */
    void updateLocation(android.location.Location newLocation) {
        AppLog.log("LocationHandlerNew", "updateLocation : location -> " + newLocation);
        if (newLocation != null) {
            LocationUtils.setGpsTimeStamp(context, System.currentTimeMillis());
            LocationUtils.saveLocation(context, newLocation, true);
            setChanged();
            notifyObservers(newLocation);
        } else {
            setChanged();
            notifyObservers("invalid");
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        AppLog.log("LocationHandlerNew", "onLocationChanged()");
        AppLog.log("LocationHandlerNew", "GotGPSFix::onLocationChanged:: " + location.getLatitude() + "::" + location.getLongitude());
        AppLog.log("LocationHandlerNew", "Location obtained from Provider::" + location.getProvider());
        long fixTime = System.currentTimeMillis();
        // Integer division gives whole seconds: a fix 45500 ms after the mark logs 45.
        AppLog.log("LocationHandlerNew", "Total time to get a fix :: " + (fixTime - lastFixTime) / 1000);
        stopTimeoutTimer();
        updateLocation(location);
    }

    /**
     * Registers the fences at once: the callers use a fresh handler that never checks location
     * settings.
     */
    public void addGeofences(List geofenceData, Context context) {
        AppLog.log("LocationHandlerNew", "addGeofences");
        this.context = context;
        // The cast requires an ArrayList; the static list is replaced, not merged, so fences from
        // an earlier call are not part of this request.
        geofences = (ArrayList) geofenceData;
        if (geofencingClient == null) {
            this.geofencingClient = LocationServices.getGeofencingClient(context);
        }
        registerGeofences();
    }

    /**
     * Needs context, which register sets before calling it. The client and callback are created
     * once per instance and reused, and removeLocationUpdates only matches updates requested with
     * this same callback object.
     */
    protected synchronized void buildFusedLocationProviderClient() {
        AppLog.log("LocationHandlerNew", "buildFusedLocationProviderClient()");
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationAvailability(LocationAvailability availability) {
                    // Loss of availability is reported as "invalid" without stopping the timer, so
                    // a "timeout" can still follow.
                    if (!availability.isLocationAvailable()) {
                        lastFixTime = System.currentTimeMillis();
                        setChanged();
                        notifyObservers("invalid");
                    }
                }

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    // getLastLocation on the result is the most recent fix in the batch.
                    lastLocation = locationResult.getLastLocation();
                    if (lastLocation != null) {
                        stopTimeoutTimer();
                        updateLocation(locationResult.getLastLocation());
                    } else {
                        lastFixTime = System.currentTimeMillis();
                        setChanged();
                        notifyObservers("invalid");
                    }
                }
            };
        }
    }

    /**
     * run executes on the Timer's background thread, so observers receive "invalid" and "timeout"
     * on that thread rather than the main thread.
     */
    private class TimeoutTask extends TimerTask {

        private LocationHandler owner;

        TimeoutTask(LocationHandler owner) {
            AppLog.log("LocationHandlerNew", "GpsTimeoutListner(contructor)");
            this.owner = owner;
        }

        @Override
        public void run() {
            AppLog.log("LocationHandlerNew", "LocationHandler::Gps fix timeout ");
            // unregister already notifies "invalid", so observers see "invalid" and then
            // "timeout".
            owner.unregister();
            owner.setChanged();
            owner.notifyObservers("timeout");
            // The task has already run, so this cancel only ends the Timer's thread and clears the
            // field.
            stopTimeoutTimer();
        }
    }
}
