/*
 * Sets the contract for list row holders that fill a row view from a Cursor at a given position. A
 * nested listener receives the taps on the favourite, map and call icons.
 */
package com.mm.views.model;

import android.database.Cursor;
import android.view.View;

public interface BaseViewHolder {
    void populateView(Cursor cursor, View parentView, int position);

    interface ViewHolderEventListener {
        /**
         * The row position and all the store details needed to act on the tap arrive together, so
         * the handler needs no further lookup.
         */
        void onFavouriteIconClicked(View v, int position, String storeId,
                                    byte storeType, boolean isAlreadyFavorite, String storeName,
                                    String type, String localInfo);

        void onMapIconClicked(String latitude, String longitude,
                              String storeName, String category, String addressLine,
                              String addressLine2, String stateId, String cityId,
                              String pointId);

        void onCallIconClicked(String phoneNo, String storeId);
    }
}
