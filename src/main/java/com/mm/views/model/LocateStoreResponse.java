/*
 * Response that lists store locations, each as a NearbyMallStore, with the common status fields.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class LocateStoreResponse extends CommonResponse {

	public ArrayList<NearbyMallStore> storeLocations;

}
