/*
 * Response that wraps a list of GeofenceLocation points with the common status fields.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class GetGeofenceResponse extends CommonResponse {

    public ArrayList<GeofenceLocation> locations;

}
