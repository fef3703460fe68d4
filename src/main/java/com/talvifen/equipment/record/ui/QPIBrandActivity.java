/*
 * Shows a list of device brands read from the phone content provider, optionally narrowed to one
 * device level, and returns the chosen brand to the caller. onCreate reads the extras, builds the
 * views, then starts BrandLoadTask. Its background query refills brandList on the UI thread, and
 * BrandAdapter reads that same list and tags each row with its BrandInfo so the click handler can
 * return it. When the add button is enabled, a brand typed on AssertNewItemActivity is returned
 * instead, as a BrandInfo that carries only a name.
 */
package com.talvifen.equipment.record.ui;

import android.content.ContentResolver;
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
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.equipment.record.asserts.ui.AssertNewItemActivity;
import com.talvifen.model.BrandInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

public class QPIBrandActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	public static final String DEVICE_BRAND = "device_brand";
	public static final String SHOULD_ADD_NEW_BRAND = "SHOULD_ADD_NEW_BRAND";

	/**
	 * Taken from the "device_level" extra; when null or empty the query has no selection and every
	 * brand is listed.
	 */
	private String deviceLevelId = null;

	private ListView listView = null;
	private BaseAdapter adapter = null;

	private ArrayList<BrandInfo> brandList = null;
	/**
	 * Read from the SHOULD_ADD_NEW_BRAND extra with a default of false, before initViews runs,
	 * because it decides whether the add button is shown.
	 */
	private boolean shouldAddNewBrand = false;
	
	private final int REQUEST_NEW_BRAND = 272;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		Intent intent = getIntent();
		if (null != intent) {
			deviceLevelId = intent.getStringExtra("device_level");

			shouldAddNewBrand = intent.getBooleanExtra(SHOULD_ADD_NEW_BRAND, false);
		}

		initViews();

		new BrandLoadTask().execute();
	}

	private void initViews() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.device_brand);

		Button btnRight = (Button) findViewById(R.id.btnRight);
		if (!shouldAddNewBrand) {
			btnRight.setVisibility(View.GONE);
		} else {
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(R.string.add);
		}

		listView = (ListView) findViewById(R.id.listView);
		adapter = new BrandAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	/** 点击“添加”按钮，新建品牌 */
	public void onBtnRightClicked(View v){
		Intent intent = new Intent(this, AssertNewItemActivity.class);
		// Passes the string resource id, not the text itself, as the label for the entry screen.
		intent.putExtra("TV_TEXT", R.string.device_brand);
		startActivityForResult(intent, REQUEST_NEW_BRAND);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for the new-brand request is handled. The typed value arrives in
		// "RESULT_VALUE" and is wrapped in a BrandInfo with no brand id, then relayed to this
		// screen's caller.
		if(RESULT_OK == resultCode){
			if(REQUEST_NEW_BRAND == requestCode){
				Intent intent = new Intent();
				BrandInfo brandInfo = new BrandInfo();
				brandInfo.setBrandName(data.getStringExtra("RESULT_VALUE"));
				intent.putExtra(DEVICE_BRAND, brandInfo);
				setResult(RESULT_OK, intent);
				this.finish();
			}
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The brand comes from the tag set in BrandAdapter.getView, not from the list position.
		BrandInfo brandInfo = (BrandInfo) view.getTag();


		Intent intent = new Intent();
		intent.putExtra(DEVICE_BRAND, brandInfo);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	public void onBtnBackClicked(View v) {
		setResult(RESULT_CANCELED);
		this.finish();
	}

	private class BrandLoadTask extends AsyncTask<Void, Integer, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			Cursor cursor = queryBrands(params);
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			updateBrands(cursor);
		}

		protected Cursor queryBrands(Void... params) {
			Cursor cursor = null;

			String where = null;
			String[] whereArgs = null;
			// Example: deviceLevelId "L1" gives the selection deviceLevelId= ? with the args
			// {"L1"}, so the id is bound as an argument rather than joined into the SQL.
			if (!AppUtils.isEmpty(deviceLevelId)) {
				where = "deviceLevelId" + "= ?";
				whereArgs = new String[] { deviceLevelId };
			}

			ContentResolver cr = getContentResolver();
			cursor = cr.query(QPIPhoneProvider.BRAND_URI, new String[] { "brandId",
					"brandName" }, where, whereArgs, null);

			return cursor;
		}

		protected void updateBrands(Cursor cursor) {
			super.onPostExecute(cursor);
			// Keeps the same list instance that BrandAdapter reads and empties it first, so a
			// reload does not append duplicate rows.
			if (null == brandList) {
				brandList = new ArrayList<BrandInfo>();
			} else {
				brandList.removeAll(brandList);
			}

			// On an empty cursor isAfterLast is already true after moveToFirst, so no rows are
			// added. The cursor is closed here once it has been read.
			if (null != cursor) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					BrandInfo brandInfo = new BrandInfo();
					brandInfo.setBrandId(cursor.getString(cursor.getColumnIndex("brandId")));
					brandInfo.setBrandName(cursor.getString(cursor.getColumnIndex("brandName")));
					brandList.add(brandInfo);

					cursor.moveToNext();
				}
				cursor.close();
			}

			adapter.notifyDataSetChanged();
		}
	}

	private class BrandAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		@Override
		public int getCount() {
			// brandList stays null until the first load finishes, so the list shows zero rows
			// until then.
			return null != brandList ? brandList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null != brandList ? brandList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				if (null == inflater) {
					inflater = getLayoutInflater();
				}
				convertView = inflater.inflate(R.layout.single_text_content_list_list_item, null);
			}
			BrandInfo bInfo = brandList.get(position);
			TextView textView = (TextView) convertView.findViewById(R.id.tv);
			textView.setText(bInfo.getBrandName());
			// onItemClick reads the brand back from this tag.
			convertView.setTag(bInfo);

			return convertView;
		}
	}
}
