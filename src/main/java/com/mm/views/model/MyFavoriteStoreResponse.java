/*
 * Response that carries favourite stores as NearbyMallStore entries plus an etag string.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class MyFavoriteStoreResponse extends CommonResponse {
	public ArrayList<NearbyMallStore> myFavoriteStores;

    public String etag;
}
