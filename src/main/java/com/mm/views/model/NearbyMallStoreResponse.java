/*
 * Response that lists NearbyMallStore entries plus a plan_url string.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class NearbyMallStoreResponse extends CommonResponse {


	public ArrayList<NearbyMallStore> stores;

    public String plan_url;

}
