/*
 * Holds a list of store ids as strings under the single field storeId.
 */
package com.mm.views.model;

import java.util.List;

public class FavoriteStoreIds {
    public List<String> storeId;

}
