/*
 * Response that lists titled store sections together with etag and aid strings.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class BrandsStoreListResponse extends CommonResponse {

    public ArrayList<BrandsStoreListSections> sections;

    public String etag;

    public String aid;

}
