/*
 * Shows the departments stored by the app's content provider as a list and returns the tapped one
 * to the calling activity. Building the views starts a background query, and the cursor rows are
 * copied into mDeparts on the UI thread. The adapter reads that same list object, so it must be
 * filled in place rather than replaced. Tapping a row puts that Department into the result intent
 * under "depart" and finishes.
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
import com.talvifen.model.Department;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;
import java.util.List;

public class ChooseDepartActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener{
	private ListView mListView;
	/**
	 * Shared by the adapter and the load task; it is emptied and refilled in place, so the adapter
	 * sees each reload.
	 */
	private ArrayList<Department> mDeparts;
	private BaseAdapter mAdapter;
	private TextView mTvTitle; // 标题

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initViews();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.depart));
		}
		mDeparts = new ArrayList<Department>();
		Button btnRight = (Button) findViewById(R.id.btnRight);
		// Hides the header's right-hand button, which this screen does not use.
		btnRight.setVisibility(View.GONE);
		mListView = (ListView)findViewById(R.id.listView);
		mAdapter = new DepartAdapter(this,mDeparts);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Runs last so the adapter and click listener exist before any rows arrive.
		loadDeparts();
	}
	
	private void loadDeparts(){
		DepartLoadTask task = new DepartLoadTask();
		task.execute(new String[]{});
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes mDeparts directly, because the adapter shows mDeparts in list order.
		Department depart = mDeparts.get(position);
		Intent result = new Intent();
		result.putExtra("depart", depart);
		setResult(RESULT_OK,result);
		finish();
	}
	
	/**
	 * Raw AsyncTask: doInBackground runs the provider query off the UI thread, and onPostExecute
	 * hands the cursor to showDeparts on the UI thread.
	 */
	private class DepartLoadTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object[] params) {
			return queryDeparts((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showDeparts((Cursor) result);
		}
		
		protected Cursor queryDeparts(String... params) {
			// Asks for every column and row of the department URI, with no filter or sort order;
			// the cursor may be null.
			Cursor cursor = getContentResolver().query(
					QPIPhoneProvider.DEPART_URI, null, null, null, null);
			return cursor;
		}

		protected void showDeparts(Cursor result) {
			super.onPostExecute(result);
			// Removing the list from itself empties it, so a reload does not duplicate rows; with
			// a null cursor the list stays empty.
			mDeparts.removeAll(mDeparts);
			if (result != null) {
				// With zero rows, moveToFirst fails and isAfterLast is already true, so the loop
				// body never runs.
				result.moveToFirst();
				while (!result.isAfterLast()) {
					Department depart = new Department();
					// Columns are looked up by name, so the provider must return departId and
					// departName.
					depart.setDepartId(result.getString(result
							.getColumnIndex("departId")));
					depart.setDepartName(result.getString(result
							.getColumnIndex("departName")));
					mDeparts.add(depart);
					result.moveToNext();
				}
				result.close();
			}
			// Redraws from mDeparts after every load, even when nothing was found.
			mAdapter.notifyDataSetChanged();
		}
	}

	private class DepartAdapter extends BaseAdapter {
		private Context mContext;
		private List<Department> mServices;

		public DepartAdapter(Context context, List<Department> services) {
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
			DepartViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new DepartViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.text_and_image, null);
				viewHolder.name = (TextView) convertView.findViewById(R.id.tvContent);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				// Rows show only the name, so the arrow image in the row layout is hidden.
				viewHolder.image.setVisibility(View.GONE);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (DepartViewHolder) convertView.getTag();
			}

			Department service = mServices.get(position);
			viewHolder.name.setText(service.getDepartName());

			return convertView;
		}
	}

	class DepartViewHolder {
		private TextView name;
		private ImageView image;
	}

	/**
	 * Closes without setting a result, so the caller gets no department.
	 */
	public void onBtnBackClicked(View view) {
		finish();
	}

}
