/*
 * Replaces GoogleApiAvailability and the LocationServices factory methods through Robolectric
 * shadows. Each factory returns a dynamic proxy built by client, whose single handler answers by
 * method name with completed Tasks. Tests set fix before the code under test asks for a location,
 * and read the two lists afterwards. All three are static and shared by every test in the JVM, and
 * nothing in this class empties them.
 */
package com.mm.views;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of Google Play services (not on these machines) for the location tests, as Robolectric
 * shadows: it is available, location settings are satisfied, every location request gets
 * {@link #fix}, the geofences the app adds are kept in {@link #geofenceRequests} and the intents
 * whose fences it removes in {@link #removedGeofences}.
 * Use with {@code @Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.Services.class})}.
 */
public final class PlayServicesShadows {

    /** The fix the device reports. */
    public static Location fix;
    public static final List<GeofencingRequest> geofenceRequests = new ArrayList<>();
    public static final List<PendingIntent> removedGeofences = new ArrayList<>();

    private PlayServicesShadows() {
    }

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Reporting success lets code that checks for Play services go on to use the location
            // clients.
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(LocationServices.class)
    public static class Services {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            // Every call builds a new proxy, and with identity equality two clients are never
            // equal.
            return client(FusedLocationProviderClient.class);
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Context context) {
            return client(SettingsClient.class);
        }

        /**
         * Both overloads are shadowed, so the app gets a proxy whether it passes a Context or an
         * Activity.
         */
        @Implementation
        protected static SettingsClient getSettingsClient(android.app.Activity activity) {
            return client(SettingsClient.class);
        }

        @Implementation
        protected static GeofencingClient getGeofencingClient(Context context) {
            return client(GeofencingClient.class);
        }
    }

    private static <T> T client(Class<T> type) {
        // Proxy implements interfaces only, so this relies on the client types being interfaces.
        // One handler serves all three types and dispatches on the method name alone, regardless
        // of which type declared it.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "requestLocationUpdates":
                    // Only the (request, callback, looper) overload is answered with a fix; other
                    // forms, such as the PendingIntent one, just get a completed Task.
                    if (args.length == 3 && args[1] instanceof LocationCallback) {
                        LocationCallback callback = (LocationCallback) args[1];
                        // Posting instead of calling delivers the fix on the given looper, or on
                        // the main one when that is null, once the test idles that looper.
                        new Handler(args[2] != null ? (Looper) args[2] : Looper.getMainLooper()).post(
                                () -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix))));
                    }
                    return Tasks.forResult(null);
                case "getLastLocation":
                    // Null until a test sets fix.
                    return Tasks.forResult(fix);
                case "addGeofences":
                    // The request is only recorded; no transition is ever raised from it.
                    geofenceRequests.add((GeofencingRequest) args[0]);
                    return Tasks.forResult(null);
                case "removeGeofences":
                    // Expects the PendingIntent form; removing fences by a list of ids would fail
                    // this cast.
                    removedGeofences.add((PendingIntent) args[0]);
                    return Tasks.forResult(null);
                // Object methods are answered here, so the proxy works as a map key and in logs
                // instead of returning a Task where an int, boolean or String is due.
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return type.getSimpleName();
                default:
                    // Any other method gets a completed Task whose result is null.
                    return Tasks.forResult(null);
            }
        }));
    }
}
