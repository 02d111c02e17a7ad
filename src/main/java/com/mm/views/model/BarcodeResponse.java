/*
 * Adds the decoded item data, field basic, to CommonResponse's fields.
 */
package com.mm.views.model;

public class BarcodeResponse extends CommonResponse {
    public BarcodeData basic;
}
