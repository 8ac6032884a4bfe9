/*
 * Builds the country table from string-array resources grouped by letter, and looks up one row by
 * a code matched against the row's element 5. Every lookup rebuilds the full table from resources.
 */
package com.fendetia.facesdk.viewmodel;

import android.content.Context;

import com.fendetia.facesdk.common.MResource;

import java.util.ArrayList;

public class GetCountryData {

	public static ArrayList<String[]> getCountryData(Context mContext) {
		ArrayList<String[]> countryList = new ArrayList<String[]>();

		// Goes through A to Z in order, so rows come out grouped by letter as CountryAdapter's
		// headers expect; for example, letter B reads the array named superid_country_group_b.
		for (Character letter = 'A'; letter <= 'Z'; letter++) {
			String lowerletter = Character.toLowerCase(letter)+"";
			String itemName = "superid_country_group_"+lowerletter;
			
			String[] countryItem = mContext.getResources().getStringArray(MResource.getIdByName(mContext,"array",itemName));
			if (countryItem != null) {
				for (String item : countryItem) {
					// Prefixing the letter shifts the item's comma-separated fields up by one; for
					// example, item "X,Y,Z" under B becomes {"B","X","Y","Z"}. String.split drops
					// trailing empty fields, so such rows come out shorter.
					String country = letter.toString() + "," + item;
					countryList.add(country.split(","));
				}
			}
		}
		return countryList;
	}
	
	/**
	 * 通过mcc获取默认国家信息
	 * 
	 * @param mcc
	 * @return
	 */
	public static String[] getCountryByMCC(Context context,String mcc) {
		// A null or empty code returns null without loading the table.
		if (mcc == null || mcc.isEmpty()) return null;
		ArrayList<String[]> list = getCountryData(context);
		for (int i = 0; i < list.size(); i++) {
			String mccField = list.get(i)[5];
			// Element 5 holds either one code or several codes joined by '|'; for example,
			// "111|222" matches both "111" and "222". The first matching row wins.
			if (!mccField.contains("|")) {
				if (mcc.equals(mccField)) {
					return list.get(i);
				}
			} else {
				String mccs[] = mccField.split("\\|");
				for (String oneMcc : mccs) {
					if (mcc.equals(oneMcc)) {
						return list.get(i);
					}
				}
			}
		}
		return null;
	}
}
