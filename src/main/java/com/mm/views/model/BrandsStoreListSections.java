/*
 * One titled, keyed section that groups NearbyMallStore entries within a brands store list.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class BrandsStoreListSections {

    public String title;

    public String key;

    public ArrayList<NearbyMallStore> stores;

}
