/*
 * Shows one shopping-list item row. The constructor caches the child views. Later, populateView
 * reads the cursor's current row, using column 1 as the name, column 3 as the quantity text and
 * column 5 as the note. The checkbox, image and row layout are public and are not touched here, so
 * whoever binds the row must set them up.
 */
package com.mm.views.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;

public class ViewHolderListItem  extends RecyclerView.ViewHolder implements BaseViewHolder {

	private TextView mTextView_ItemName;
	private TextView mTextView_ItemQuantity;
	public CheckBox mCheckBoxItemBought;
	private TextView mTextViewItemNote;
	public ImageView mImageViewItemImage;
	public RelativeLayout mRelativeLayout_shopping_item;

	public ViewHolderListItem(View itemView) {
		super(itemView);
		bindViews(itemView);
	}

	private void bindViews(View convertView) {
		mTextView_ItemName = convertView.findViewById(R.id.TextView_ListItem_Name);
		mTextView_ItemQuantity = convertView.findViewById(R.id.TextView_List_Item_quantity);
		mCheckBoxItemBought = convertView.findViewById(R.id.checkBox_bought);
		mTextViewItemNote = convertView.findViewById(R.id.textView_item_note);
		mImageViewItemImage = convertView.findViewById(R.id.imageView_item_image);
		mRelativeLayout_shopping_item = convertView.findViewById(R.id.RelativeLayout_shopping_item);
	}

	@Override
	public void populateView(Cursor cursor, View view, int position) {
		// name
		String itemName = cursor.getString(1);
		mTextView_ItemName.setText(itemName);
		
		// quantity
		String quantity = cursor.getString(3);
		// The quantity is shown wrapped in parentheses, so "2" becomes "(2)". Null, empty and the
		// exact text "0" all give empty text, but "00" still shows as "(00)".
		if (TextUtils.isEmpty(quantity)) {
			mTextView_ItemQuantity.setText("");
		} else if (quantity.equalsIgnoreCase("0")) {
			mTextView_ItemQuantity.setText("");
		} else {
			mTextView_ItemQuantity.setText("("+quantity+")");
		}
		
		// note
		String itemNote = cursor.getString(5);
		// The text is cleared as well as hidden, so a reused row keeps no old note. GONE also
		// removes the space the note would take in the layout.
		if (TextUtils.isEmpty(itemNote)) {
			mTextViewItemNote.setText("");
			mTextViewItemNote.setVisibility(View.GONE);
		} else {
			mTextViewItemNote.setText(itemNote);
			mTextViewItemNote.setVisibility(View.VISIBLE);
		}
	}
}
