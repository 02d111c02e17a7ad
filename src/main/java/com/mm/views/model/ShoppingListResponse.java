/*
 * Response that lists shopping groups as GroupList entries, each of which holds its ItemList
 * items.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class ShoppingListResponse extends CommonResponse {

	public ArrayList<GroupList> jsonshoppingLists;

}
