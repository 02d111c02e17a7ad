package app.geofence;

/**
 * A circular region around a store location, as the server hands them out; toGeofence turns it
 * into the Play services geofence that LocationHandler registers.
 */
public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER;
    public static final int GEOFENCE_TRANSITION_EXIT = com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT;

    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;
    private final int transitionType;

    /**
     * @param expirationDuration milliseconds until the fence is dropped, -1 for never
     * @param transitionType     GEOFENCE_TRANSITION_ENTER / _EXIT flags, or-ed
     */
    public Geofence(String id, double latitude, double longitude, float radius, long expirationDuration, int transitionType) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionType = transitionType;
    }

    public com.google.android.gms.location.Geofence toGeofence() {
        return new com.google.android.gms.location.Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(transitionType)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expirationDuration)
                .build();
    }
}
