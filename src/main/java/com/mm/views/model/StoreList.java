/*
 * Plain holder with public fields and no behaviour: id starts at 0 and name at null.
 */
package com.mm.views.model;

/**
 * One brand store of the store-name list: its id and name.
 */
public class StoreList {
    public long id;
    public String name;
}
