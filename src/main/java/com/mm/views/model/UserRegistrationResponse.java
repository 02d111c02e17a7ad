/*
 * Response model adding registration identifiers, email, zip code, a user-exists flag and two
 * alert flags.
 */
package com.mm.views.model;

public class UserRegistrationResponse extends CommonResponse {

	public String uid;
	public String secretId;
	public String email;
	public String zipCode;
	public boolean userExists;
	
	public boolean locationAlert;
	public boolean weekendAlert;
}
