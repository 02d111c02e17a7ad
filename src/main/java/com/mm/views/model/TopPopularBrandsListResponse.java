/*
 * Response model adding a list of brand stores to CommonResponse.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class TopPopularBrandsListResponse extends CommonResponse {
	public ArrayList<TopPopularBrandStores> brandstores;
}
