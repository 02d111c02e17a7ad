/*
 * Response that carries business category names as a list of strings alongside the status.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class BusinessCategoryResponse extends CommonResponse {

	public ArrayList<String> categories;

}
