/*
 * One list item with ids, name, notes, quantity, status and image paths, plus the id and name of
 * the group it belongs to.
 */
package com.mm.views.model;

public class ItemList {

    public int id;

    public int externalId;

    public String name;

    public String notes;

    public int quantity;

    public int status;

    public String imagePath;

    public String thumbImage;

    public int mGroupId;
    public String mGroupName;
}
