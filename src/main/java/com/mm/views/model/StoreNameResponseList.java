/*
 * Response that lists brand stores as StoreList entries with the common status fields.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class StoreNameResponseList extends CommonResponse {

    public ArrayList<StoreList> brandstores;

}
