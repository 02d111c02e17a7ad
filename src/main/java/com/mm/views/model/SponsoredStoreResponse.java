/*
 * Response that lists sponsored stores as NearbyMallStore entries plus an aid string.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class SponsoredStoreResponse extends CommonResponse {

    public ArrayList<NearbyMallStore> sponsoredStores;

    public String aid;
}
