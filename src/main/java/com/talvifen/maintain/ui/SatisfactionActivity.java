/*
 * Lists the satisfaction entries held by the app's content provider and returns the one the user
 * taps to the calling activity. initViews binds one list to both the activity and its adapter,
 * then starts a background task that queries the provider. Back on the main thread, that task
 * refills the list in place and notifies the adapter. A tap puts the chosen item under the
 * "satisfaction" extra, sets RESULT_OK and finishes.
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
import com.talvifen.model.SatisfactionItem;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity of satisfaction
 */
public class SatisfactionActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener {
	/**
	 * Same list instance the adapter reads, so it must be changed in place, not reassigned.
	 */
	private ArrayList<SatisfactionItem> mSatisfactions;
	private TextView mTvTitle;
	private ListView mListView;
	private BaseAdapter mAdapter;

	/**
	 * Runs the query off the main thread and hands the cursor to fillSatisfactions on the main
	 * thread, where the list and adapter may be changed.
	 */
	private class LoadSatisfactionsTask extends AsyncTask<String, Void, Object> {

		@Override
		protected Object doInBackground(String... params) {
			return querySatisfactions(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			fillSatisfactions((Cursor) result);
		}

		protected Cursor querySatisfactions(String... params) {
			Cursor c = null;
			Uri uri = QPIPhoneProvider.SATISFACTION_URI;
			c = getContentResolver().query(uri, null, null, null, null);
			return c;
		}

		protected void fillSatisfactions(Cursor c) {
			super.onPostExecute(c);
			// Removing all of its own elements empties the list before refilling, so a reload
			// never duplicates rows.
			mSatisfactions.removeAll(mSatisfactions);
			// A null cursor leaves the list empty; on an empty cursor moveToFirst leaves
			// isAfterLast true, so the loop is skipped.
			if (c != null) {
				SatisfactionItem satisfaction;
				c.moveToFirst();
				while (!c.isAfterLast()) {
					satisfaction = new SatisfactionItem();
					// Column indexes are looked up by name on every row; only id and name are
					// copied into each item.
					satisfaction.setSatisfactionId(c.getString(c.getColumnIndex("satisfactionId")));
					satisfaction.setSatisfactionName(c.getString(c.getColumnIndex("satisfactionName")));
					mSatisfactions.add(satisfaction);
					c.moveToNext();
				}
				// The cursor is closed once read; the adapter keeps only the copied items.
				c.close();
			}
			// Notifies even when nothing loaded, so the list redraws after being cleared.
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
			mTvTitle.setText(getString(R.string.satisfaction));
		}
		// Created before the adapter so that both hold the same list.
		mSatisfactions = new ArrayList<SatisfactionItem>();
		Button mBtnRight = (Button) findViewById(R.id.btnRight);
		mBtnRight.setVisibility(View.GONE);
		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new SatisfactionAdapter(this, mSatisfactions);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// Loading starts last, after the adapter is attached, because the task's result notifies
		// it.
		loadSatisfactions();
	}

	private void loadSatisfactions() {
		new LoadSatisfactionsTask().execute();
	}

	/**
	 * Finishing without setResult returns RESULT_CANCELED to the caller.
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
		// Position indexes the shared list directly, matching the rows the adapter built from it.
		SatisfactionItem satisfaction = mSatisfactions.get(position);
		Intent intent = new Intent();
		intent.putExtra("satisfaction", satisfaction);
		setResult(RESULT_OK, intent);
		finish();
	}

	private class SatisfactionAdapter extends BaseAdapter {
		private Context mContext;
		private List<SatisfactionItem> mSatisfactions;

		public SatisfactionAdapter(Context context, List<SatisfactionItem> satisfactions) {
			this.mContext = context;
			this.mSatisfactions = satisfactions;
		}

		@Override
		public int getCount() {
			return mSatisfactions.size();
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
			// Inflates and caches views only for new rows; recycled rows reuse the holder in their
			// tag, and their arrow stays hidden from the first inflation.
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
			SatisfactionItem satisfaction = mSatisfactions.get(position);
			holder.name.setText(satisfaction.getSatisfactionName());
			return convertView;
		}

	}

	/**
	 * Holds a row's views so getView avoids findViewById on recycled rows.
	 */
	class ViewHolder {
		private TextView name;
		private ImageView image;
	}
}
