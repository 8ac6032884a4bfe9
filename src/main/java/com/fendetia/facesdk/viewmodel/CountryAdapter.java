/*
 * Binds country rows to list items. Each row is a String array whose element 0 is a group letter;
 * the item shows element 1 and "+" plus element 3. A letter header appears on the first row of
 * each letter run. Layout and view ids are looked up by name through MResource, and inflated rows
 * are reused through a ViewHolder stored as the view tag.
 */
package com.fendetia.facesdk.viewmodel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendetia.facesdk.common.MResource;

import java.util.ArrayList;

public class CountryAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<String[]> countryList;
	/**
	 * Overwritten on each getView call, so it only holds the holder of the row currently being
	 * bound.
	 */
	ViewHolder viewHolder = null;

	public CountryAdapter(Context mContext, ArrayList<String[]> countryList) {
		this.mContext = mContext;
		this.countryList = countryList;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return countryList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view already carries its holder in the tag, so the four findViewById lookups
		// run once per inflated view.
		if (convertView == null) {
			convertView = inflater.inflate(MResource.getIdByName(mContext, "layout", "superid_item_countrypage"), null);
			viewHolder = new ViewHolder();
			viewHolder.catalogText = (TextView) convertView.findViewById(MResource.getIdByName(mContext, "id", "catalog"));
			viewHolder.dividerView = (View) convertView.findViewById(MResource.getIdByName(mContext, "id", "linecatalog"));
			viewHolder.countryNameText = (TextView) convertView.findViewById(MResource.getIdByName(mContext, "id", "countryname"));
			viewHolder.countryCodeText = (TextView) convertView.findViewById(MResource.getIdByName(mContext, "id", "countrycode"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The header shows only when this row is the first one with its letter, which needs rows
		// of one letter to be contiguous; for example, with rows 0-2 under A and row 3 under B,
		// headers appear at rows 0 and 3.
		if (position == getPositionForSection(countryList.get(position)[0])) {
			viewHolder.catalogText.setVisibility(View.VISIBLE);
			viewHolder.dividerView.setVisibility(View.VISIBLE);
			viewHolder.catalogText.setText(countryList.get(position)[0]);
		} else {
			viewHolder.catalogText.setVisibility(View.GONE);
			viewHolder.dividerView.setVisibility(View.GONE);
		}
		viewHolder.countryNameText.setText(countryList.get(position)[1]);
		viewHolder.countryCodeText.setText("+" + countryList.get(position)[3]);
		return convertView;
	}

	/**
	 * Linear scan that returns the first index whose element 0 equals section, or -1 if none
	 * matches; it runs once for every bound row.
	 */
	public int getPositionForSection(String section) {
		for (int i = 0; i < getCount(); i++) {
			if (section.equals(countryList.get(i)[0])) {
				return i;
			}
		}
		return -1;
	}

	static class ViewHolder {
		TextView catalogText; 
		View dividerView;
		TextView countryNameText;
		TextView countryCodeText;

	}
}
