package com.lanviren.assistant.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.lanviren.assistant.util.Helpers;

import java.util.ArrayList;

/**
 * AutoCompleteTextview adapter to return suggestions for searches in English, pinyin or chinese
 * characters
 * 
 * <p>
 * Call the Helper.query method to return a list of matching items
 * 
 */
public class AutoCompleteAdapter 
		extends ArrayAdapter<String>
 		implements Filterable {

	/**
	 * Replaced as a whole on the UI thread when a filter run publishes. getCount and getItem read
	 * this list, not ArrayAdapter's own items.
	 */
	private ArrayList<String> mData;
	
	
	public AutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context,textViewResourceId);
		mData = new ArrayList<String>();
	}
	
	

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public String getItem(int position) {
		return mData.get(position);
	}

	@Override
	public Filter getFilter() {
		
		Filter myFilter = new Filter() {
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				
				FilterResults filterResults = new FilterResults();
				
		          // With a null constraint, mData stays as it was and the count is 0, which leads
		          // to notifyDataSetInvalidated. This runs on a worker thread, so mData is left to
		          // publishResults.
		          if(constraint != null) {
		            
		              ArrayList<String> found = Helpers.query(constraint.toString());
		              filterResults.values = found;
		              filterResults.count = found.size();
		            	
		          }               
		          return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				
				if(results != null && results.values != null) mData = (ArrayList<String>) results.values;
				if(results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
				
			}

			
		};
		
		
		return myFilter;
	}
	

}
