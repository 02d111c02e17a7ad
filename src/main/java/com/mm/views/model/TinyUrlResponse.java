/*
 * Response that returns a shareLink string alongside the common status and error fields.
 */
package com.mm.views.model;

public class TinyUrlResponse extends CommonResponse {
	public String shareLink;
	
}
