/*
 * Handles fused-location updates delivered as intents: each fix is stored with a timestamp, then
 * compared against the point where geofences were last fetched. When the fix is not within 10 of
 * that point, getGeofencesWS makes the fix the new reference point and asks the location service
 * for nearby locations. The asynchronous reply clears the shared LocationHandler.geofences list,
 * refills it with one geofence per usable location and registers the list through LocationHandler.
 * The reference coordinates are kept in AppPreferences, so the comparison carries over from one
 * intent to the next.
 */
package com.mm.views;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.LocationResult;
import com.mm.views.model.GeofenceLocation;
import com.mm.views.model.GetGeofenceResponse;

import java.util.ArrayList;

import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.Geofence;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;
import app.helper.AppProperties;
import app.helper.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class is used to receive location data.
 */
public class LocationReceiver extends IntentService {


    public LocationReceiver() {
        super("Fused Location");
    }


    /**
     * Saves the newest fix every time, but asks for new geofences only after the device has moved
     * beyond 10 from the point of the last geofence request, measured by
     * LocationUtils.isWithinMiles.
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        // Returns early when the intent carries no LocationResult, so the extraction below always
        // finds one.
        if (intent == null || LocationResult.extractResult(intent) == null) {
            AppLog.debug("LocationReceiver", "intent.getExtras() == null");
            return;
        }
        AppLog.debug("LocationReceiver", "intent.getExtras() != null");
        if (LocationResult.hasResult(intent)) {

            // getLastLocation gives the most recent fix in the batch; it can still be null, hence
            // the check below.
            Location location = LocationResult.extractResult(intent).getLastLocation();

            if (location != null) {
                AppLog.debug("LocationReceiver", "Lat val is " + location.getLatitude());
                AppLog.debug("LocationReceiver", "Lon val is " + location.getLongitude());

                // Stored before the distance test, so the saved fix and its timestamp advance with
                // every update even when no geofence request follows.
                LocationUtils.saveLocation(getApplicationContext(), location, true);
                LocationUtils.setGpsTimeStamp(getApplicationContext(), System.currentTimeMillis());

                // Location the geofences were last requested for
                Location oldLocation = new Location(this.getResources().getString(R.string.app_name));

                String geofenceLatitudeStr = AppPreferences.getGeofenceLatitude();
                String geofenceLongitudeStr = AppPreferences.getGeofenceLongitude();

                // Both coordinates must be present to use the stored point; if either is empty,
                // oldLocation keeps the 0.0, 0.0 coordinates of a new Location and the distance
                // test runs against that point.
                if (!TextUtils.isEmpty(geofenceLatitudeStr) && !TextUtils.isEmpty(geofenceLongitudeStr)) {

                    // These strings are written by getGeofencesWS with String.valueOf(double), so
                    // they parse back to the same values.
                    double geofenceLatitude = Double.parseDouble(geofenceLatitudeStr);
                    double geofenceLongitude = Double.parseDouble(geofenceLongitudeStr);


                    oldLocation.setLatitude(geofenceLatitude);
                    oldLocation.setLongitude(geofenceLongitude);

                }


                // check if distance between (oldLocation, current location) is within 10
                // discard current location otherwise retrieve the geofences with current location.
                boolean isWithinTenMiles = LocationUtils.isWithinMiles(oldLocation,
                        location, 10);


                // Only a fix outside the range sends a request, and that fix becomes the new
                // reference point, so later fixes near it are ignored until the device moves 10
                // away again.
                if (!isWithinTenMiles) {
                    getGeofencesWS(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                }
            }
        }
    }

    /**
     * The coordinates are saved as the new reference point before the call is sent, so the next
     * fix is measured from here whether or not the request succeeds.
     */
    private void getGeofencesWS(final String latitude, final String longitude) {
        AppLog.info("LocationReceiver", "getGeofencesWS()");

        AppPreferences.setGeofenceLatitude(latitude);
        AppPreferences.setGeofenceLongitude(longitude);

        RequestManager.getInstance().getLocationService(LocationReceiver.this).getGeofences(
                latitude,
                longitude,
                "20"
        ).enqueue(new Callback<GetGeofenceResponse>() {
            @Override
            public void onFailure(Call<GetGeofenceResponse> call, Throwable t) {
                AppLog.debug("LocationReceiver", "Inside failure");
            }

            @Override
            public void onResponse(Call<GetGeofenceResponse> call, Response<GetGeofenceResponse> response) {
                // The location service is reset on every response, successful or not, before the
                // body is inspected.
                RequestManager.getInstance().resetLocationService();
                if (response.isSuccessful()) {
                    AppLog.debug("LocationReceiver", "Inside success");
                    GetGeofenceResponse getGeofenceResponse = response.body();
                    // An HTTP success still counts as a failure unless the body status is 200 and
                    // error is null; those failure cases are only logged and leave the current
                    // geofence list untouched.
                    if (getGeofenceResponse.status == 200) {
                        AppLog.debug("LocationReceiver", "Inside success: response : Ok");
                        if (getGeofenceResponse.error != null) {
                            AppLog.debug("LocationReceiver", "Inside success: response : Ok : failure");
                        } else {
                            AppLog.debug("LocationReceiver", "Inside success: response : Ok : success");
                            LocationHandler locationHandler = new LocationHandler();
                            // The list is static and shared, so clearing it drops the geofences
                            // from the previous response before the new set is built.
                            LocationHandler.geofences.clear();
                            // The radius comes from app properties, with a separate value used
                            // when Wi-Fi is off, and is parsed with Float.parseFloat for each
                            // geofence.
                            String geofenceRadius = AppProperties.getProperty("GEOFENCE_RADIUS_ANDROID", LocationReceiver.this);
                            if (!NetworkUtils.isWifiEnabled(LocationReceiver.this))
                                geofenceRadius = AppProperties.getProperty("GEOFENCE_RADIUS_ANDROID_WIFI_OFF", LocationReceiver.this);
                            AppLog.debug("LocationReceiver","radius = "+geofenceRadius);
                            ArrayList<GeofenceLocation> arrayList =
                                    getGeofenceResponse.locations != null ? getGeofenceResponse.locations : null;
                            int size = arrayList != null ? arrayList.size() : 0;
                            AppLog.debug("LocationReceiver", "size of fences list - >" + size);
                            for (int i = 0; i < size; i++) {
                                // Locations with either coordinate exactly 0.0 are skipped. Each
                                // geofence id is the location's index in the server list, so
                                // skipped entries leave gaps: with three locations where the
                                // second has lat 0.0, the ids are "0" and "2".
                                if (arrayList.get(i).lat == 0.0
                                        || arrayList.get(i).lon == 0.0) {
                                    continue;
                                }

                                Geofence mGeofence = new Geofence(
                                        String.valueOf(i),
                                        arrayList.get(i).lat,
                                        arrayList.get(i).lon,
                                        Float.parseFloat(geofenceRadius),
                                        -1L,
                                        3
                                );



                                LocationHandler.geofences.add(mGeofence.toGeofence());
                            }
                            try {
                                // Registers only when at least one location passed the filter; an
                                // UnsupportedOperationException from registration is logged, and
                                // the filled list stays in place.
                                if (size > 0 && !LocationHandler.geofences.isEmpty()) {

                                    locationHandler.addGeofences(LocationHandler.geofences, LocationReceiver.this);
                                }
                            } catch (UnsupportedOperationException e) {
                                AppLog.error("LocationReceiver", "Exception = " + e.getMessage());
                            }
                        }
                    } else {
                        AppLog.debug("LocationReceiver", "Inside success: response : fail");
                    }
                } else {
                    AppLog.debug("LocationReceiver", "Inside Success: failure"+ ErrorParser.parse(response, LocationReceiver.this).getMessage());
                }
            }
        });
    }

}
