/*
 * Response that wraps a list of Category entries with the common status and error fields.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class CategoryListResponse extends CommonResponse {

    public ArrayList<Category> categories;

}
