/*
 * Wraps the single integer id of an offer that was reported as deleted.
 */
package com.mm.views.model;

public class DeletedOfferIds {
    public int id;
}
