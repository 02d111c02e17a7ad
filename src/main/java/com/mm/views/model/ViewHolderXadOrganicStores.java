/*
 * Binds a row showing an organic store's name, a two-line address, phone number and distance, and
 * forwards taps on the call and map icons to a listener. populateView stores column values in
 * String fields that the click handlers read later, so each handler reports the row most recently
 * bound. setEventListener must be called before a tap reaches either handler. Latitude and
 * longitude are kept as the text read from the cursor and are passed on unparsed.
 */
package com.mm.views.model;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;

public class ViewHolderXadOrganicStores extends RecyclerView.ViewHolder implements BaseViewHolder {

    private final String LOG_TAG = "ViewHolderXadOrganicStores";

    public RelativeLayout mRelativeLayout_organic_store;
    private ImageView mImageViewPhoneIcon;
    private TextView mTextViewStoreId;
    private TextView mTextViewStoreChooserType;
    private TextView mTextViewStoreName;
    private TextView mTextViewStoreAddress1;
    private TextView mTextViewStoreAddress2;
    private TextView mTextViewPhoneNo;
    private TextView mTextViewMapIcon;
    private TextView mTextViewStoreDistance;

    private String mStoreName;
    private String mStoreAddress;
    private String mStoreState;
    private String mStoreZipCode;
    private String mStorePhone;
    private String mStoreCity;
    private String mStoreLat;
    private String mStoreLong;

    private ViewHolderEventListener mViewHolderEventListener;
    private String mStoreId;

    public ViewHolderXadOrganicStores(View convertView) {
        super(convertView);
        bindViews(convertView);
    }

    private void bindViews(View view) {

        mTextViewStoreId = (TextView) view.findViewById(R.id.TextView_hidden_store_id);
        mTextViewStoreChooserType = (TextView) view
                .findViewById(R.id.TextView_hidden_store_chooser_type);
        mTextViewStoreName = (TextView) view.findViewById(R.id.TextView_store_name);
        mTextViewStoreAddress1 = (TextView) view.findViewById(R.id.TextView_addressLine1);
        mTextViewStoreAddress2 = (TextView) view.findViewById(R.id.TextView_addressLine2);
        mTextViewPhoneNo = (TextView) view.findViewById(R.id.TextView_phoneNumber);
        mTextViewStoreDistance = (TextView) view.findViewById(R.id.TextView_store_distance);

        mImageViewPhoneIcon = (ImageView) view.findViewById(R.id.ImageView_call_store);
        mTextViewMapIcon = (TextView) view.findViewById(R.id.TextView_map_store);

        // Passes the phone number as displayed, which is the same column 7 text stored in
        // mStorePhone, together with the store id text.
        mImageViewPhoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mViewHolderEventListener.onCallIconClicked(mTextViewPhoneNo.getText().toString(),
                        mStoreId);

            }
        });

        mTextViewMapIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends every stored location field as a string, so the listener does any parsing
                // of the coordinates.
                mViewHolderEventListener.onMapIconClicked(mStoreId, mStoreName, mStoreAddress,
                        mStoreLat, mStoreLong, mStoreCity, mStoreState, mStoreZipCode, mStorePhone);

            }
        });

        mRelativeLayout_organic_store = (RelativeLayout) view
                .findViewById(R.id.RelativeLayout_organic_store);

    }

    @Override
    public void populateView(Cursor cursor, View view, int position) {

        // The store id is read as text here, whereas ViewHolderStores reads the same column as a
        // long.
        mStoreId = cursor.getString(1);
        mStoreName = cursor.getString(2);
        mStoreAddress = cursor.getString(3);
        mStoreLat = cursor.getString(8);
        mStoreLong = cursor.getString(9);
        mStoreCity = cursor.getString(4);
        mStoreState = cursor.getString(5);
        mStoreZipCode = cursor.getString(6);
        mStorePhone = cursor.getString(7);

        mTextViewStoreId.setText(mStoreId);
        mTextViewStoreChooserType.setText(cursor.getString(14));
        mTextViewStoreName.setText(mStoreName);
        mTextViewStoreAddress1.setText(mStoreAddress);

        String StoreZip;
        // The second address line has a space before the comma and none after it. For example,
        // city "A", state "B" and zip "C" give "A ,B C", and a null part appears as "null".
        StoreZip = mStoreCity + " ," + mStoreState + " " + mStoreZipCode;

        mTextViewStoreAddress2.setText(StoreZip);
        mTextViewPhoneNo.setText(mStorePhone);
        // The distance column text is shown with " mi" appended for every value, with none of the
        // hiding rules that ViewHolderStores applies.
        mTextViewStoreDistance.setText(cursor.getString(10) + " mi");

    }

    public void setEventListener(ViewHolderEventListener mViewHolderEventListener) {
        this.mViewHolderEventListener = mViewHolderEventListener;
    }

}
