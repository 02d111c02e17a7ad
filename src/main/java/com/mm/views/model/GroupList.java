/*
 * Named group with an id and an external id, its ItemList entries, and an item count that is
 * stored separately from the items list.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class GroupList {

    public int id;

    public int externalId;

    public String name;

    public ArrayList<ItemList> items;

    public int mItemCount;

}
