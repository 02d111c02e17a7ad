/*
 * Fills a sponsored row: store id and chooser type go into hidden views, and name and description
 * into visible ones. The values come from cursor columns 1, 14, 2 and 17, the same positions
 * ViewHolderStores reads for id, chooser, name and sponsored description. No click listeners are
 * attached here.
 */
package com.mm.views.model;

import android.database.Cursor;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;

public class ViewHolderXadSponsored extends RecyclerView.ViewHolder implements BaseViewHolder {

    public RelativeLayout mRelativeLayout_sponsored_xad;
    private TextView mTextViewStoreId;
    private TextView mTextViewStoreChooserType;
    private TextView mTextViewSponsoredName;
    private TextView mTextViewSponsoredDesc;

    public ViewHolderXadSponsored(View convertView) {
        super(convertView);
        bindViews(convertView);
    }

    private void bindViews(View view) {

        mTextViewStoreId = (TextView) view.findViewById(R.id.TextView_hidden_store_id);
        mTextViewStoreChooserType = (TextView) view
                .findViewById(R.id.TextView_hidden_store_chooser_type);
        mTextViewSponsoredName = (TextView) view.findViewById(R.id.TextView_sponsored_name);
        mTextViewSponsoredDesc = (TextView) view.findViewById(R.id.TextView_sponsored_desc);

        mRelativeLayout_sponsored_xad = (RelativeLayout) view
                .findViewById(R.id.RelativeLayout_sponsored_xad);
    }

    /**
     * Only sets text, so every call overwrites all four views and leaves nothing from a recycled
     * row.
     */
    @Override
    public void populateView(Cursor cursor, View view, int position) {

        mTextViewStoreId.setText(cursor.getString(1));
        mTextViewStoreChooserType.setText(cursor.getString(14));
        mTextViewSponsoredName.setText(cursor.getString(2));
        mTextViewSponsoredDesc.setText(cursor.getString(17));

    }

}
