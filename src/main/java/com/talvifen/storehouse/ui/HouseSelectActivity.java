/*
 * Lists the storehouses of one project passed in through Intent extras and opens the goods list
 * for the chosen storehouse. The project id and name come from the starting Intent. onResume runs
 * StoreHouseQueryTask, which queries the provider in the background and refills the list that
 * StoreHouseAdapter renders. A RESULT_OK from the goods list is passed back to the caller and this
 * screen closes.
 */
package com.talvifen.storehouse.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;

/**
 * 该项目的库房列表
 */
public class HouseSelectActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener {
	
	private final static int STOREHOUSE_REQUEST = 3;
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private TextView tvTitle = null;
	private ArrayList<StoreGoodInfor> list = null;
	/**
	 * Read from the "projectId" extra; it filters the query and is passed on to the goods list. If
	 * the extra is absent, String.valueOf turns null into the text "null" in the query arguments.
	 */
	private String projectId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		projectId  = intent.getStringExtra("projectId");
		String buildingName = intent.getStringExtra("projectName");
		initViews();
		// The title shows the project name from the "projectName" extra.
		tvTitle.setText(buildingName);
	}
	
	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);
		adapter = new StoreHouseAdapter(this);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		list = new ArrayList<StoreGoodInfor>();
	}
	
	
	
	private void loadStoreHouses() {
		new StoreHouseQueryTask().execute();
	}
	
	public void onBtnBackClicked(View view) {
		finish();
	}
	
	/**
	 * Loading in onResume rather than onCreate re-queries every time the screen comes back to the
	 * front, for example after returning from the goods list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadStoreHouses();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class ViewHolder {
		private TextView name;
		private ImageView image;
	}
	
	private class StoreHouseAdapter extends BaseAdapter {

		private Context context;

		public StoreHouseAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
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
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.text_and_image, null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
				holder.name.setTextColor(getResources().getColor(R.color.black));
				holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			StoreGoodInfor goodInfor = list.get(position);
			holder.name.setText(goodInfor.getStoreName());
			return convertView;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		StoreGoodInfor goodInfor = list.get(position);
		Intent intent = new Intent();
		intent.setClass(this, QPIStoreGoodsListActivity.class);
		intent.putExtra("storeId", goodInfor.getStoreId());
		// The activity's projectId is sent rather than the row's own; both are equal, because the
		// query filters on that id.
		intent.putExtra("projectId", projectId);
		startActivityForResult(intent, STOREHOUSE_REQUEST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the goods-list request is propagated; a RESULT_OK closes this screen with RESULT_OK
		// as well.
		if (Activity.RESULT_OK == resultCode && STOREHOUSE_REQUEST == requestCode) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	
	private class StoreHouseQueryTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... params) {
			return queryStoreHouses(params);
		}

		@Override
		protected void onPostExecute(Object o) {
			fillStoreHouses((Cursor) o);
		}

		/**
		 * Ignores its parameters and filters on the activity's projectId.
		 */
		protected Cursor queryStoreHouses(Void... params) {
			String selection = "projectId = ? ";
			String[] selectionArgs = new String[]{String.valueOf(projectId)};
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_HOUSE_TABLE_URI, null, selection, selectionArgs, null);
			return cursor;
		}

		protected void fillStoreHouses(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {
				// Clears the same list object in place before refilling, so repeated onResume
				// loads do not duplicate rows.
				if(list != null && list.size() > 0){
					list.clear();
				}
				// An empty cursor leaves the list empty, and the adapter then shows no rows.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					StoreGoodInfor goodInfor = new StoreGoodInfor();
					goodInfor.setStoreId(cursor.getString(cursor.getColumnIndex("storeId")));
					goodInfor.setStoreName(cursor.getString(cursor.getColumnIndex("storeName")));
					goodInfor.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
					list.add(goodInfor);
					cursor.moveToNext();
				}
				cursor.close();
				adapter.notifyDataSetChanged();
			}
		}

		
	}
	

}
