/*
 * Wraps one item name hint string, which can be set through the constructor or directly.
 */
package com.mm.views.model;

public class ItemNameHint {

    public String mItemNameHint;
    public ItemNameHint() {

    }

    public ItemNameHint(String itemNameHint) {
        mItemNameHint = itemNameHint;
    }

}
