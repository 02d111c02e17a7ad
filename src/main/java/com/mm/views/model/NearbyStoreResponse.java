/*
 * Response that wraps retail stores as a list of NearbyMallStore entries.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class NearbyStoreResponse extends CommonResponse {

    public ArrayList<NearbyMallStore> retailStores;

}
