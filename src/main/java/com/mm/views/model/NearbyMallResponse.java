/*
 * Response that lists NearbyMallInfo entries together with an aid string.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class NearbyMallResponse extends CommonResponse {

    public String aid;

	public ArrayList<NearbyMallInfo> malls;

}
