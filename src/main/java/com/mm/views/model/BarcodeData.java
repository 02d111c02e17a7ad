/*
 * Plain holder for a scanned item's name and category fields.
 */
package com.mm.views.model;

public class BarcodeData {
    public String name;
    public String category;
}
