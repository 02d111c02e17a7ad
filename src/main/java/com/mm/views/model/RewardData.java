/*
 * Holds one give-away read from the server's JSON and carries it between components as a
 * Parcelable, for example inside the parser's result Bundle. The JSON constructor fills every
 * string with optString, so missing keys become empty strings rather than null. The Parcel
 * constructor must read the fields in exactly the order that writeToParcel writes them.
 */
package com.mm.views.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A give-away as the server describes it (reward/details "rewarddata"): drawDate reads
 * "MM-dd-yyyy HH:mm zz", imageUrl is the reward's picture.
 */
public class RewardData implements Parcelable {

    public String name;
    public String description;
    public String drawDate;
    public String imageUrl;
    /**
     * Created empty, so both constructors only append to it; a missing or non-array pastWinners
     * leaves it empty.
     */
    public ArrayList<String> pastWinners = new ArrayList<>();

    public RewardData(JSONObject json) {
        name = json.optString("name");
        description = json.optString("description");
        drawDate = json.optString("drawDate");
        imageUrl = json.optString("imageUrl");
        JSONArray winners = json.optJSONArray("pastWinners");
        // The null check sits in the loop condition, so a missing array means zero turns instead
        // of an exception.
        for (int i = 0; winners != null && i < winners.length(); i++) {
            pastWinners.add(winners.optString(i));
        }
    }

    protected RewardData(Parcel in) {
        name = in.readString();
        description = in.readString();
        drawDate = in.readString();
        imageUrl = in.readString();
        // readStringList fills the existing list, and it must come after the four strings to match
        // the write order.
        in.readStringList(pastWinners);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(drawDate);
        dest.writeString(imageUrl);
        dest.writeStringList(pastWinners);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Creator<RewardData> CREATOR = new Creator<RewardData>() {
        @Override
        public RewardData createFromParcel(Parcel in) {
            return new RewardData(in);
        }

        @Override
        public RewardData[] newArray(int size) {
            return new RewardData[size];
        }
    };
}
