/*
 * Mall address strings together with latitude, longitude and distance, all held as doubles.
 */
package com.mm.views.model;

public class NearbyMallLocation {
	public String address;

	public String zip;

	public String city;

	public String state;

	public double lat;

	public double lon;

	public double distance;

}
