/*
 * Response that wraps local stores as a list of NearbyMallStore entries.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class LocalStoreListResponse extends CommonResponse {

    public ArrayList<NearbyMallStore> localStores;

}
