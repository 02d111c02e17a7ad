/*
 * Shows a list of strings as one-line text rows and narrows it to the entries matching typed text.
 * The list passed in is shown as is until the first filtering pass, which copies it into
 * originalItems; every later pass filters that copy, so the full list can always be restored.
 * publishResults swaps the shown list for the result and redraws, and getCount, getItem and
 * getView all read that current list. Entries are cast to String when filtered and to CharSequence
 * when drawn, so other types fail.
 */
package com.mm.views.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FilterableListAdapter extends BaseAdapter implements Filterable{

	
	  /**
	   * List currently shown; replaced by each filter result, and null gives a count of zero.
	   */
	  List items;
	  /**
	   * Snapshot of the full list taken on the first filter pass; null until then.
	   */
	  List originalItems; 
	  LayoutInflater inflater;

		public FilterableListAdapter(Context c,List items) {
			this.items = items;
			inflater = LayoutInflater.from(c);
		}

		public int getCount() {
			if (items != null)
				return items.size();
			else
				return 0;
		}

	
		   
		  /**
		   * Returns a new Filter on every call; all of them share this adapter's lists.
		   */
		  public Filter getFilter(){
		        return new Filter(){
		            @SuppressWarnings("unchecked")
		            protected void publishResults(CharSequence constraint,
		                    FilterResults results) {
		                // After an empty filter, items is the snapshot list itself, not a copy of
		                // it.
		                items = (List) results.values; // has the filtered values
		                notifyDataSetChanged();  // notifies the data with new filtered values
		            }

		            @Override
		            protected FilterResults performFiltering(CharSequence constraint) {
		                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
		                List FilteredArrList = new ArrayList();
		                List FilteredSecondaryArrList = new ArrayList();
		                
		                // Null or blank text (after trimming) becomes empty, which returns the
		                // whole list.
		                String filterString = constraint == null ? "" : constraint.toString().trim();
		                
		                if (originalItems == null) {
		                    originalItems = new ArrayList(items); // saves the original data in originalItems
		                }
		                if (filterString == null || filterString.length() == 0) {
		                    results.count = originalItems.size();
		                    results.values = originalItems;
		                }else {
		                                   // Matching ignores case on both sides.
		                                   String filterableString = filterString.toString().toLowerCase();
		                                      for(int i=0;i<originalItems.size();i++)
		                                      {
		                                    	  String Item = (String) originalItems.get( i );
		                                      // Entries starting with the text go in the first
		                                      // group. Example: for "shoe", "Shoe Mart" and "Shoes
		                                      // Plus" match here, while "Big Shoe" goes on to the
		                                      // word check.
		                                      if(Item.toLowerCase().startsWith( filterableString.toString())   ) 
		                                      {
		                                          FilteredArrList.add(Item);
		                                      }
		                                      else
		                                      {
		                                    	  // Other entries are split on spaces. The first loop
		                                    	  // pass takes no word because count is 1, so each
		                                    	  // word, the first included, is compared for an exact
		                                    	  // match; the first can't match, as it would have
		                                    	  // passed the prefix test. An entry is added once per
		                                    	  // matching word, so "big shoe shoe" appears twice.
		                                    	  StringTokenizer st = new StringTokenizer(Item.toLowerCase().toString()," ");
		                                    	  int count=0;
		                                    	  
		                                    	  while(st.hasMoreTokens()){
		                                              
		                                        	  count++;
		                                        	  if(count!=1)
		                                        	  {
		                                        		  if(filterableString.toString().equals(st.nextElement()))
		                                        		  {
		                                        			  FilteredSecondaryArrList.add(Item);  
		                                        		  }
		                                        	  }
		                                          }
		                                          
		                                      }
		                                 }
		                              // Word matches follow prefix matches, each group in the
		                              // original order. Example: "Shoe Mart", "Shoes Plus", then
		                              // "Big Shoe".
		                              if(!FilteredSecondaryArrList.isEmpty())
		                              {
		                            	  FilteredArrList.addAll(FilteredSecondaryArrList);             
		                              }
		                      
		                              results.count = FilteredArrList.size();
		                              results.values = FilteredArrList;
		                       
		                      }
		                      return results;
		                  }
		               };   
		            }
		   
		   

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, so ids change when the filter changes.
			return position;
		}
		
		
		

		public View getView(int pos, View view, ViewGroup parent) {
			TextHolder holder;
			
			// Rows are recycled: a new row is inflated only when none is given, and its text view
			// is kept in the tag so it isn't looked up again.
			if (view == null) {
				holder=new TextHolder();
				
				view = inflater.inflate(android.R.layout.simple_list_item_1, null);
				holder.textView=(TextView) view.findViewById(android.R.id.text1);
				view.setTag(holder);
			} else {
				holder=(TextHolder) view.getTag();
			}

		
		 	holder.textView.setText((CharSequence) items.get(pos));
			return view;
		}
		
		private class TextHolder {
			TextView textView;
		}
}
