/*
 * Holds one named configuration property as a plain name and value pair.
 */
package com.mm.views.model;

public class AppProperties {
	public String name;

	public String value;

}
