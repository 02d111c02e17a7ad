/*
 * Carries the common status and error fields plus a version string and a new-app flag.
 */
package com.mm.views.model;

public class AppUpdateResponse extends CommonResponse {

	public String version;

	public boolean new_app_available;

}
