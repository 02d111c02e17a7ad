/*
 * One geofence point, with latitude and longitude as doubles and a long distance value.
 */
package com.mm.views.model;

public class GeofenceLocation {

    public double lat;

    public double lon;

    public long distance;

}
