/*
 * Plain holder whose only constructor copies another instance field by field; passing null there
 * throws NullPointerException.
 */
package com.mm.views.model;

/**
 * One popular brand store of the top-stores list: its id, name and logo URL.
 */
public class TopPopularBrandStores {
    public long id;
    public String name;
    public String mediumUrl;

    public TopPopularBrandStores(TopPopularBrandStores store) {
        this.id = store.id;
        this.name = store.name;
        this.mediumUrl = store.mediumUrl;
    }
}
