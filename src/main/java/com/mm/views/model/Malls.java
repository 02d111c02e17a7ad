/*
 * Mall record made of string fields plus a byte chooser flag, implemented as Parcelable so it can
 * pass between Android components. writeToParcel writes the fields in a fixed order. The private
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.mm.views.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Malls implements Parcelable {

	public String mMallId;
	public String mMallAdd;
	public String mMallCity;
	public String mMallDistance;
	public String mMallLat;
	public String mMallLon;
	public String mMallName;
	public String mMallState;
	public String mMallZip;
	public byte mMallChooser;

	public Malls() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** save object in parcel */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the reads in the Parcel constructor exactly, so any new
		// field has to be added at the same position in both.
		dest.writeString(mMallId);
		dest.writeString(mMallAdd);
		dest.writeString(mMallCity);
		dest.writeString(mMallDistance);
		dest.writeString(mMallLat);
		dest.writeString(mMallLon);
		dest.writeString(mMallName);
		dest.writeString(mMallState);
		dest.writeString(mMallZip);
		dest.writeByte(mMallChooser);
	}

	public Malls(String id) {
		this.mMallId = id;
	}

	/** recreate object from parcel */
	private Malls(Parcel in) {

		mMallId = in.readString();
		mMallAdd = in.readString();
		mMallCity = in.readString();
		mMallDistance = in.readString();
		mMallLat = in.readString();
		mMallLon = in.readString();
		mMallName = in.readString();
		mMallState = in.readString();
		mMallZip = in.readString();
		mMallChooser = in.readByte();

	}

	/**
	 * Android finds this field by the name CREATOR when unparcelling, so it must keep that name
	 * and stay public static.
	 */
	public static final Parcelable.Creator<Malls> CREATOR = new Parcelable.Creator<Malls>() {

		@Override
		public Malls createFromParcel(Parcel source) {
			return new Malls(source);
		}

		@Override
		public Malls[] newArray(int size) {
			return new Malls[size];
		}
	};

}
