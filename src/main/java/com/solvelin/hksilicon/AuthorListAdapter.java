/*
 * Turns the owning fragment's list of author ids into rows, reading that list live so changes made
 * in the fragment show after a notify call.
 */
package com.solvelin.hksilicon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

public class AuthorListAdapter extends BaseAdapter {
	final AuthorListFragment fragment;
	
	public AuthorListAdapter(AuthorListFragment fragment){
		this.fragment = fragment;
	}
	
	public String getAuthorId(int position){
		// The list is raw, so each entry must be a String.
		return (String)fragment.authors.get(position);
	}
	@Override
	public int getCount() {
		return fragment.authors.size();
	}

	@Override
	public Object getItem(int position) {
		return getAuthorId(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		// Rows are recycled, and each one is rebound through the author manager for its current
		// id.
		if(rowView == null){
			rowView = fragment.inflater.inflate(R.layout.authorlist_item_layout, null);
		}
		RelativeLayout itemLayout = (RelativeLayout)rowView.findViewById(R.id.AuthorListItemLayout);
		fragment.authorDataManager.bindAuthorView(getAuthorId(position), itemLayout);

		return rowView;
	}

}
