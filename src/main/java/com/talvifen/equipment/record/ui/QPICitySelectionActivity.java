/*
 * Shows every city in the provider's city table as a list and returns the tapped one to the
 * caller. onCreate builds the list with an empty adapter, then starts a background thread that
 * queries the cities and posts them to the UI thread. There, updateCityList replaces cityList and
 * refreshes the adapter. Each row view carries its CityInfo as a tag, so a tap reads the city
 * straight from the row and returns it under CITY_SELECTED with RESULT_OK. Back returns
 * RESULT_CANCELED.
 */
package com.talvifen.equipment.record.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.model.CityInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;

public class QPICitySelectionActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	/**
	 * Extra key under which the chosen CityInfo is put in the result intent.
	 */
	protected static final String CITY_SELECTED = "CITY_SELECTED";

	/**
	 * Null until the loader finishes, and null again when no rows came back; the adapter treats
	 * null as zero rows. It is only written on the UI thread, through updateCityList.
	 */
	private ArrayList<CityInfo> cityList = null;
	
	private BaseAdapter adapter = null;
	private ListView listView = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initViews();
		// The query runs off the main thread, so the list stays empty until the result is posted
		// back.
		new Thread(new CityLoader()).start();
	}
	
	private void initViews(){
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.city_list);
		
		((Button)findViewById(R.id.btnRight)).setVisibility(View.GONE);
		
		listView = (ListView) findViewById(R.id.listView);
		adapter = new CityAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	public void onBtnBackClicked(View v){
		setResult(RESULT_CANCELED);
		finish();
	}
	
	// Loads the cities in the background and hands them to the UI thread
	private class CityLoader implements Runnable{

		@Override
		public void run() {
			final ArrayList<CityInfo> cityList = loadCities();
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					updateCityList(cityList);
				}});
		}
		
		private ArrayList<CityInfo> loadCities() {
			ArrayList<CityInfo> cityList = null;
			// With no projection or selection, all rows and columns are returned. Sorting by
			// province and then by name keeps each province's cities together, even though only
			// the name is shown.
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.CITY_URI, null, null, null, "cityProvince ASC, cityName ASC ");
			if (cursor != null) {
				cityList = new ArrayList<>();
				CityInfo cityInfo = null;
				// For an empty cursor moveToFirst fails and isAfterLast is already true, so the
				// loop is skipped and an empty list is returned.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					cityInfo = new CityInfo();
					cityInfo.setCityId(cursor.getString(cursor.getColumnIndex("cityId")));
					cityInfo.setCityName(cursor.getString(cursor.getColumnIndex("cityName")));
					cityInfo.setCityCode(cursor.getString(cursor.getColumnIndex("cityCode")));
					cityList.add(cityInfo);
					cursor.moveToNext();
				}
				cursor.close();
			}
			return cityList;
		}

		private void updateCityList(ArrayList<CityInfo> cityList) {
			// An empty result is stored as null, the same as a failed query, so both show an empty
			// list.
			if (cityList != null && cityList.size() > 0) {
				// Copying keeps the activity's list separate from the list the loader built.
				QPICitySelectionActivity.this.cityList = new ArrayList<>(cityList);
			}else {
				QPICitySelectionActivity.this.cityList = null;
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private class CityAdapter extends BaseAdapter{
		
		private LayoutInflater layoutInflater = null;

		@Override
		public int getCount() {
			return cityList != null ? cityList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return cityList != null ? cityList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				if (layoutInflater == null) {
					layoutInflater = getLayoutInflater();
				}
				convertView = layoutInflater.inflate(R.layout.single_text_content_list_list_item, null);
			}
			// cityList cannot be null here, because getCount returns 0 while it is null, so the
			// list asks for no rows.
			CityInfo cityInfo = cityList.get(position);
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			tv.setText(cityInfo.getCityName());
			// The tag lets onItemClick take the city from the tapped row without indexing
			// cityList.
			convertView.setTag(cityInfo);
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		CityInfo cityInfo = (CityInfo) view.getTag();
		// Without a tag, setResult is never called, so the caller receives the default
		// RESULT_CANCELED when finish runs below.
		if (cityInfo != null) {
			Intent data = new Intent();
			data.putExtra(CITY_SELECTED, cityInfo);
			setResult(RESULT_OK, data);
			
		}
		finish();
	}
}
