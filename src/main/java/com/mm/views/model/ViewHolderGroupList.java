/*
 * Shows one group row of a list. The constructor looks up the row's child views once. Later,
 * populateView fills them from the cursor's current row, reading column 1 as the group name and
 * column 2 as an item count. The share button and the row layout are public, so the code that
 * creates the holder can attach listeners to them directly.
 */
package com.mm.views.model;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;

public class ViewHolderGroupList extends RecyclerView.ViewHolder implements BaseViewHolder{

	private TextView mTextView_GroupName;
	private TextView mTextView_No_Of_Items;
	public ImageButton mButtonShareList;
	public RelativeLayout mRelativeLayout_shopping_group;
	
	public ViewHolderGroupList(View itemView) {
		super(itemView);
		bindViews(itemView);
	}

	private void bindViews(View convertView) {	
		mTextView_GroupName = convertView.findViewById(R.id.TextView_Group_Item_Name);
		mTextView_No_Of_Items = convertView.findViewById(R.id.TextView_Group_Item_no);
		mButtonShareList = convertView.findViewById(R.id.ImageButton_share_list);
		mRelativeLayout_shopping_group =  convertView.findViewById(R.id.RelativeLayout_shopping_group);
	}

	@Override
	public void populateView(Cursor data, View rootView, int position) {
		String groupName = data.getString(1);
		mTextView_GroupName.setText(groupName);
		int no_of_items = data.getInt(2);
		// The count picks the wording: 0 or less gives "No Item", exactly 1 gives "1 Item", and 3
		// gives "3 Items".
		if(no_of_items > 0){
			if(no_of_items > 1){
				mTextView_No_Of_Items.setText(no_of_items +" Items");
			}else{
				mTextView_No_Of_Items.setText(no_of_items +" Item");
			}
		}else{
			mTextView_No_Of_Items.setText("No Item");
		}
	}
}
