/*
 * Lets the user pick a device model, limited to one brand when the caller names one, and returns
 * it to the caller as a ModelPage under DEVICE_MODEL. The caller's intent supplies the brand id
 * and whether an add button appears. LoadModelsTask queries the model provider in the background
 * and fills modelList, which ModelListAdapter shows. A tapped row returns its tagged ModelPage. A
 * name entered in AssertNewItemActivity returns a new ModelPage holding only that name.
 */
package com.talvifen.equipment.record.ui;

import android.app.Activity;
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
import com.talvifen.model.ModelPage;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

public class QPIModelActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	public static final String DEVICE_MODEL = "device_model";
	public static final String SHOULD_ADD_NEW_MODEL = "SHOULD_ADD_NEW_MODEL";
	private static final int REQUEST_NEW_MODEL = 272;
	/**
	 * Null or empty means every model is listed.
	 */
	private String brandId = null;
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private ArrayList<ModelPage> modelList = null;
	/**
	 * Set from the caller's intent; false hides the add button.
	 */
	private boolean shouldAddNewModel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		if(intent != null) {
			brandId = intent.getStringExtra("device_brand");
			// A missing extra leaves the default false, so the add button stays hidden.
			shouldAddNewModel = intent.getBooleanExtra(SHOULD_ADD_NEW_MODEL, false);
		}
		initViews();
		new LoadModelsTask().execute();
	}

	private void initViews() {
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.device_model);
		
		Button btnRight = (Button)findViewById(R.id.btnRight);
		if(!shouldAddNewModel) {
			btnRight.setVisibility(View.GONE);
		} else {
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(R.string.add);
		}
		
		listView = (ListView)findViewById(R.id.listView);
		adapter = new ModelListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	public void onBtnBackClicked(View v) {
		// Back reports a cancel, so the caller gets no DEVICE_MODEL extra.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void onBtnRightClicked(View v) {
		Intent intent = new Intent(this, AssertNewItemActivity.class);
		// The extra is the int resource id of the label, not its text.
		intent.putExtra("TV_TEXT", R.string.device_model);
		startActivityForResult(intent, REQUEST_NEW_MODEL);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			if(REQUEST_NEW_MODEL == requestCode) {
				Intent intent = new Intent();
				// Only the name from RESULT_VALUE is set, so the returned model has no id.
				ModelPage item = new ModelPage();
				item.setModelName(data.getStringExtra("RESULT_VALUE"));
				intent.putExtra(DEVICE_MODEL, item);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the whole ModelPage set in getView, so the caller gets both its id and its
		// name.
		ModelPage item = (ModelPage)view.getTag();
		Intent intent = new Intent();
		intent.putExtra(DEVICE_MODEL, item);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * 加载型号信息(指定品牌时只加载该品牌下的型号)
	 *
	 */
	private class LoadModelsTask extends
			AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryModels(params);
		}

		protected Cursor queryModels(Void... params) {
			ContentResolver contentResolver = getContentResolver();
			// Only the two columns that showModels reads are fetched.
			String[] projection = new String[] {
					"deviceModelId",
					"deviceModelName" };
			String where = null;
			String[] args = null;
			// The brand filter is used only for a non-empty id: brandId "7" gives where
			// "brandId=?" with args {"7"}, while null lists every model.
			if(!AppUtils.isEmpty(brandId)) {
				where = "brandId=?";
				args = new String[]{brandId};
			} 
			Cursor result = contentResolver.query(
					QPIPhoneProvider.DEVICE_MODEL_URI,
					projection,
					where,
					args, null);
			return result;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			showModels(result);
		}

		protected void showModels(Cursor result) {
			super.onPostExecute(result);
			if (modelList == null) {
				modelList = new ArrayList<ModelPage>();
			} else {
				// Emptied in place so the adapter keeps reading the same list object.
				modelList.removeAll(modelList);
			}
			// A null cursor leaves the list empty, but the adapter is still notified.
			if(result != null) {
				result.moveToFirst();
				while (!result.isAfterLast()) {
					ModelPage item = new ModelPage();
					item.setModelId(result.getString(result.getColumnIndex("deviceModelId")));
					item.setModelName(result.getString(result.getColumnIndex("deviceModelName")));
					modelList.add(item);
					result.moveToNext();
				}
				result.close();
			}
			adapter.notifyDataSetChanged();
		}
	}

	private class ModelListAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		@Override
		public int getCount() {
			return modelList != null ? modelList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return modelList != null ? modelList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				if (inflater == null) {
					inflater = getLayoutInflater();
				}
				convertView = inflater.inflate(
						R.layout.single_text_content_list_list_item, null);
			}
			ModelPage item = modelList.get(position);
			((TextView) convertView.findViewById(R.id.tv)).setText(item.getModelName());
			// onItemClick reads this tag to return the chosen model.
			convertView.setTag(item);
			return convertView;
		}
	}

}
