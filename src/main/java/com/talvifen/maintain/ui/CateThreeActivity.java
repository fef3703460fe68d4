/*
 * Lists the children of the category id passed as the "cateId" extra and returns the one the user
 * taps. initViews binds the list to mCates and starts CateThreeLoadTask. That task queries rows
 * whose parent is that id on a worker thread, then refills mCates on the main thread. A tap
 * finishes with the chosen Cate as a single "cate" extra, which CateTwoActivity reads with
 * getParcelableExtra and appends to its own pick.
 */
package com.talvifen.maintain.ui;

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
import com.talvifen.model.Cate;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;
import java.util.List;

public class CateThreeActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener{

	private ListView mListView;
	private TextView mTvTitle;

	private BaseAdapter mAdapter;

	private ArrayList<Cate> mBackedCates;
	/**
	 * Parent id given by the caller; every listed row has this value as its cateParentId.
	 */
	private String mCateParentId;

	private ArrayList<Cate> mCates;
	private ArrayList<String> mUserNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		mCateParentId = getIntent().getStringExtra("cateId");

		initViews();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.third_classification));
		}

		mCates = new ArrayList<Cate>();
		if(null == mBackedCates) {
			mBackedCates = new ArrayList<Cate>();
		}

		if(null == mUserNames) {
			mUserNames = new ArrayList<String>();
		}
		((Button) findViewById(R.id.btnRight)).setVisibility(View.GONE);
		mListView = (ListView) findViewById(R.id.listView);
		// The adapter shares mCates, so reloads change that list in place and then notify the
		// adapter.
		mListView.setAdapter(mAdapter = new CateThreeAdapter(this, mCates));
		mListView.setOnItemClickListener(this);
		loadCates();
	}

	private void loadCates() {
		new CateThreeLoadTask().execute();
	}

	public void onBtnBackClicked(View v) {
		this.finish();
	}

	protected void onResume() {
		super.onResume();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returns one Cate, not a list; the caller appends it after its own pick.
		Cate mCate = mCates.get(position);
		Intent intent = new Intent();
		intent.putExtra("cate", mCate);
		setResult(RESULT_OK, intent);
		finish();
	}

	class CateThreeItemHolder {
		private ImageView image;
		private TextView name;
	}

	private class CateThreeAdapter extends BaseAdapter {
		private Context mContext;
		private List<Cate> mCates;

		public CateThreeAdapter(Context context, List<Cate> cates) {
			mContext = context;
			mCates = cates;
		}

		@Override
		public int getCount() {
			return mCates.size();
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
			CateThreeItemHolder item;
			if (convertView == null) {
				item = new CateThreeItemHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.text_and_image, null);
				item.name = (TextView) convertView
						.findViewById(R.id.tvContent);
				item.image = (ImageView) convertView
						.findViewById(R.id.ivArrow);
				// Rows here have no further level, so the arrow is hidden once when the row is
				// created and recycled rows keep that state.
				item.image.setVisibility(View.GONE);
				convertView.setTag(item);
			} else {
				item = (CateThreeItemHolder) convertView.getTag();
			}
			Cate cate = mCates.get(position);
			item.name.setText(cate.getCateName());
			return convertView;
		}
	}

	private class CateThreeLoadTask extends AsyncTask<String, Integer, Cursor> {

		@Override
		protected Cursor doInBackground(String... params) {
			return queryCates(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			fillCates(cursor);
		}

		protected Cursor queryCates(String... params) {
			String selection = "qpi_cate.cateParentId = ?";
			// Rows are ordered by name; the cursor stays open until fillCates closes it.
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, selection, new String[]{String.valueOf(mCateParentId)}, "cateName asc ");
			return cursor;
		}


		/**
		 * Clears the shared list in place and builds each Cate from four named columns, including
		 * manHour; hasNextLevel is never set, since taps here always finish the screen.
		 */
		protected void fillCates(Cursor cursor) {
			super.onPostExecute(cursor);
			mCates.removeAll(mCates);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Cate cate = new Cate();
					cate.setCateId(cursor.getString(cursor.getColumnIndex("cateId")));
					cate.setCateName(cursor.getString(cursor.getColumnIndex("cateName")));
					cate.setCateParentId(cursor.getString(cursor.getColumnIndex("cateParentId")));
					cate.setManHour(cursor.getString(cursor.getColumnIndex("manHour")));
					mCates.add(cate);
					cursor.moveToNext();
				}
				cursor.close();
			}
			mAdapter.notifyDataSetChanged();
		}

	}
}
