/*
 * Response model adding token, session and profile id strings to CommonResponse.
 */
package com.mm.views.model;

public class UserLoginResponse extends CommonResponse {

	public String token;
	public String session;
	public String profileId;
	
}
