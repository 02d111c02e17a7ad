/*
 * Nearby mall summary with an integer id, a name, a NearbyMallLocation and a byte chooser flag.
 */
package com.mm.views.model;

public class NearbyMallInfo {

	public int id;

	public String name;

	public NearbyMallLocation location;

    public byte mMallChooser;
}
