/*
 * Response model adding user profile strings, a user-exists flag and two alert flags to
 * CommonResponse.
 */
package com.mm.views.model;

public class UserProfileResponse extends CommonResponse {

	
	public String id;
	public String email;
	public String family_name ;
	
	public String birthday;
	public String gender;
	
	public String given_name;
	public boolean userExists;
	
	public boolean locationAlert;
	public boolean weekendAlert;
}
