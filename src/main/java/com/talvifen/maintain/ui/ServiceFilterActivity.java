/*
 * Presents the service types from the app's content provider as a list and returns the tapped one
 * to the caller. initViews shares one list between the activity and its adapter, then starts a
 * background query. On the main thread, the query's cursor is copied into that list and the
 * adapter is notified. A tap puts the chosen item under the "service" extra, sets RESULT_OK and
 * finishes.
 */
package com.talvifen.maintain.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import com.talvifen.model.ServiceItem;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务类型选择Activity
 */
public class ServiceFilterActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener {
	/**
	 * Shared with the adapter by reference, so loading clears and refills it rather than replacing
	 * it.
	 */
	private ArrayList<ServiceItem> mServices;
	private TextView mTvTitle;
	private ListView mListView;
	private BaseAdapter mAdapter;

	/**
	 * The provider query runs in the background; fillServices then runs on the main thread, where
	 * touching the list and adapter is allowed.
	 */
	private class LoadServicesTask extends AsyncTask<String, Void, Object> {

		@Override
		protected Object doInBackground(String... params) {
			return queryServices(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			fillServices((Cursor) result);
		}

		protected Cursor queryServices(String... params) {
			Cursor c = null;
			Uri uri = QPIPhoneProvider.SERVICE_URI;
			c = getContentResolver().query(uri, null, null, null, null);
			return c;
		}

		protected void fillServices(Cursor c) {
			super.onPostExecute(c);
			// Removing its own elements clears the list, so repeated loads replace rather than
			// append.
			mServices.removeAll(mServices);
			// No cursor means an empty list; an empty cursor leaves isAfterLast true after
			// moveToFirst, so no rows are added.
			if (c != null) {
				ServiceItem service;
				c.moveToFirst();
				while (!c.isAfterLast()) {
					service = new ServiceItem();
					// Each row copies id, name and code, looking up each column index by name.
					service.setServiceId(c.getString(c.getColumnIndex("serviceId")));
					service.setServiceName(c.getString(c.getColumnIndex("serviceName")));
					service.setServiceCode(c.getString(c.getColumnIndex("serviceCode")));
					mServices.add(service);
					c.moveToNext();
				}
				// Closed after copying; the items no longer depend on the cursor.
				c.close();
			}
			// Runs even with no rows, so a cleared list is redrawn.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initViews();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.service_cate));
		}
		// Must exist before the adapter is built, because the adapter keeps this same reference.
		mServices = new ArrayList<ServiceItem>();
		Button mBtnRight = (Button) findViewById(R.id.btnRight);
		mBtnRight.setVisibility(View.GONE);
		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new ServiceAdapter(this, mServices);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// Started only after the adapter is set, since the result notifies it.
		loadServices();
	}

	private void loadServices() {
		new LoadServicesTask().execute();
	}

	/**
	 * The caller receives RESULT_CANCELED, because no result is set before finishing.
	 */
	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position maps straight into the shared list the rows were built from.
		ServiceItem service = mServices.get(position);
		Intent intent = new Intent();
		intent.putExtra("service", service);
		setResult(RESULT_OK, intent);
		finish();
	}

	private class ServiceAdapter extends BaseAdapter {
		private Context mContext;
		private List<ServiceItem> mServices;

		public ServiceAdapter(Context context, List<ServiceItem> services) {
			this.mContext = context;
			this.mServices = services;
		}

		@Override
		public int getCount() {
			return mServices.size();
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
			// New rows are inflated with the arrow hidden and their views tagged; recycled rows
			// take the cached holder and keep the hidden arrow.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.text_and_image, null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
				holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				holder.image.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ServiceItem service = mServices.get(position);
			holder.name.setText(service.getServiceName());
			return convertView;
		}

	}

	/**
	 * Caches a row's name and arrow views between getView calls.
	 */
	class ViewHolder {
		private TextView name;
		private ImageView image;
	}
}
