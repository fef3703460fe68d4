/*
 * Lists the projects of one area, chosen on the previous screen, and passes the selected project
 * on to HouseSelectActivity. onCreate reads the area id and name from the intent extras. Every
 * onResume reruns an AsyncTask that queries the provider for the user's projects in that area and
 * refills the adapter's list. An OK result from the next screen is passed upward and closes this
 * one.
 */
package com.talvifen.storehouse.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;

public class StoreChooseSunAreaActivity extends BaseFlingActivity implements OnItemClickListener {

	private ListView listView = null;
	private BaseAdapter adapter = null;
	private TextView tvTitle = null;
	private static final int SON_REQUEST = 2;
	private ArrayList<ProjectInfo> list = null;
	/**
	 * Set once from the areaId extra; if the extra is absent it stays null, and String.valueOf
	 * then sends the text "null" as the query argument.
	 */
	private String areaId = null;
	
	private class SunAreaAdapter extends BaseAdapter {

		private Context context;

		public SunAreaAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return (list == null) ? 0 : list.size();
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
			SunAreaViewHolder holder = null;
			if (convertView == null) {
				holder = new SunAreaViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.text_and_image, null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
				// The color is set only when a row is inflated; recycled rows keep it.
				holder.name.setTextColor(getResources().getColor(R.color.black));
				holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				convertView.setTag(holder);
			} else {
				holder = (SunAreaViewHolder) convertView.getTag();
			}
			ProjectInfo paInfo = list.get(position);
			// Shows the project name, while the area screen shows area names.
			holder.name.setText(paInfo.getProjectName());
			return convertView;
		}
	}

	class SunAreaViewHolder {
		private TextView name;
		private ImageView image;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		areaId = intent.getStringExtra("areaId");
		String areaName = intent.getStringExtra("areaName");
		initViews();
		// Must follow initViews, where tvTitle is looked up.
		tvTitle.setText(areaName);
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);
		adapter = new SunAreaAdapter(this);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Created after setAdapter; getCount treats a null list as zero rows, and the first load
		// starts only in onResume.
		list = new ArrayList<ProjectInfo>();
	}

	private void loadSubAreas() {
		new SunAreaLoadTask().execute();
	}

	private class SunAreaLoadTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return querySubAreas(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			fillSubAreas(result);
		}

		protected Cursor querySubAreas(Void... params) {
			// Rows must match both the stored user and this area; the two columns feed
			// setProjectId and setProjectName.
			String selection = "userId" + " = " + "?" + " AND "
					+ "projectAreaId" + " = " + "?" + " ";
			String[] selectionArgs = { String.valueOf(QPIApplication.getPreference("userId", "")), String.valueOf(areaId) };
			String[] columns = { "projectId", "projectName" };
			return getContentResolver().query(QPIPhoneProvider.PROJECT_TABLE_URI, columns, selection, selectionArgs, null);
		}

		/**
		 * Follows the same refill rules as the area list: a null cursor leaves the list unchanged;
		 * otherwise the list is cleared, rebuilt in cursor order, and the cursor is closed.
		 */
		protected void fillSubAreas(Cursor result) {
			super.onPostExecute(result);
			if (result != null) {
				if (list != null && list.size() > 0) {
					list.clear();
				}
				result.moveToFirst();
				while (!result.isAfterLast()) {
					ProjectInfo paInfo = new ProjectInfo();
					paInfo.setProjectId(result.getString(result.getColumnIndex("projectId")));
					paInfo.setProjectName(result.getString(result.getColumnIndex("projectName")));
					list.add(paInfo);
					result.moveToNext();
				}
				result.close();
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, including a return from HouseSelectActivity without RESULT_OK,
		// so the list shows what the provider holds at that moment.
		loadSubAreas();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProjectInfo paInfo = list.get(position);
		Intent intent = new Intent();
		intent.setClass(this, HouseSelectActivity.class);
		intent.putExtra("projectId", paInfo.getProjectId());
		intent.putExtra("projectName", paInfo.getProjectName());
		startActivityForResult(intent, SON_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes RESULT_OK up for SON_REQUEST, so the area screen closes in turn.
		if (RESULT_OK == resultCode && SON_REQUEST == requestCode) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
