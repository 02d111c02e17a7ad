/*
 * One offer tab with a label, a URL and an integer order value.
 */
package com.mm.views.model;

public class OfferTabInfo {

    public String label;

    public String url;

    public int order;

}
