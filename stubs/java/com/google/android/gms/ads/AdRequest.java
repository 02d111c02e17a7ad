/*
 * Stand-in of the Google Mobile Ads SDK (not served here; ad services are not rebuilt): only the
 * members the app calls. It serves no ads of its own: every load reports "no fill".
 */
package com.google.android.gms.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    public static final int GENDER_FEMALE = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> keywords;

    private AdRequest(Builder builder) {
        keywords = builder.keywords;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public static class Builder {
        private final List<String> keywords = new ArrayList<>();

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        /**
         * Drops the gender, as setLocation below drops the location, whereas the SDK's builder
         * puts both into the request.
         */
        public Builder setGender(int gender) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
