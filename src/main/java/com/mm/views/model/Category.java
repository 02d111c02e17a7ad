/*
 * Category entry with a numeric id, a display name, an image URL and an integer weight.
 */
package com.mm.views.model;

public class Category {

    public int id;

    public String name;

    public String imageUrl;

    public int weight;

}
