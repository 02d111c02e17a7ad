/*
 * Response model adding a list of app properties to CommonResponse.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class UpdateAppPropertyResponse extends CommonResponse {
	
		public ArrayList<AppProperties> properties;

}
