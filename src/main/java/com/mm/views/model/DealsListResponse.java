/*
 * Paged deals response with a DealData list, start, count and total figures, a last-page flag, and
 * linkback text and URL.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class DealsListResponse extends CommonResponse {
	public String startPosition;
	public int resultsCount;
	public String linkbackText;
	public String linkbackUrl;
    public ArrayList<DealData> data;
    public boolean lastPage;
    public int resultStart;
    public int resultCount;
    public int resultTotal;


}
