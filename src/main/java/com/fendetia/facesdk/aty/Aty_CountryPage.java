/*
 * Lets the user pick a country. initData reads the caller's request code and loads the rows from
 * GetCountryData, initView shows them through CountryAdapter, and a tap sends back the chosen row
 * and closes the screen. The caller's request code doubles as the result code, so the caller
 * matches on it. Back finishes without setting a result.
 */
package com.fendetia.facesdk.aty;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.viewmodel.CountryAdapter;
import com.fendetia.facesdk.viewmodel.GetCountryData;

import java.util.ArrayList;

/**
 * Country list grouped by letter. A tap returns the "requestcode" extra as the result code, with
 * the country's name and dialling code.
 */
public class Aty_CountryPage extends BaseActivity {

    private ListView countryListView;
    private ArrayList<String[]> countryList;
    private int requestCode;

    @Override
    protected int getContentLayoutId() {
        return MResource.getLayoutId(this, "superid_activity_countrypage");
    }

    @Override
    protected void initData() {
        // Without the extra the result code is 0, which equals Activity.RESULT_CANCELED.
        requestCode = getIntent().getIntExtra("requestcode", 0);
        countryList = GetCountryData.getCountryData(this);
    }

    @Override
    protected void initView() {
        countryListView = (ListView) findViewById("lv_country");
        ((TextView) findViewById("bar_title")).setText(MResource.getStringId(this, "superid_title_country"));
        countryListView.setAdapter(new CountryAdapter(this, countryList));
    }

    @Override
    protected void initActions() {
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // position indexes countryList directly; in each row, index 1 is sent as the name
                // and index 3 as the dialling code.
                intent.putExtra("countryname", countryList.get(position)[1]);
                intent.putExtra("countrycode", countryList.get(position)[3]);
                setResult(requestCode, intent);
                finish();
            }
        });
    }

    public void btnBack(View v) {
        finish();
    }
}
