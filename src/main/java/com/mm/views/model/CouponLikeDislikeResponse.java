/*
 * Response that returns a single integer count together with the common status and error fields.
 */
package com.mm.views.model;

public class CouponLikeDislikeResponse extends CommonResponse {
	public int count;

}
