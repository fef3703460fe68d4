/*
 * Lets the user pick a device level from the tree in the provider's device level table, one tree
 * level per screen. A background loader fetches the children of the parent passed in, or the root
 * levels when none is given, and posts them to the adapter. When SHOULD_ONLY_SELECT_ONE_LEVEL is
 * set, a tap returns that level at once. Otherwise the tap checks for children and opens a nested
 * instance of this activity for them, returning the tapped level itself only when it has none.
 * Each nested OK result is forwarded straight up, so the chosen level reaches the first caller
 * under DEVICE_LEVEL_RESULT. The optional add button instead returns a new level that holds only a
 * typed name.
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
import com.talvifen.equipment.record.asserts.ui.AssertNewItemActivity;
import com.talvifen.model.LevelPage;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;

public class QPIDeviceLevelSeletionActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	public static final String DEVICE_LEVEL_RESULT = "DEVICE_LEVEL_RESULT";
	
	/**
	 * Extra holding the LevelPage whose children this screen lists; when it is absent, the root
	 * levels are listed.
	 */
	public static final String DEVICE_LEVEL_PARENT = "device_level_parent";
	
	/**
	 * When true, a tap returns the tapped level without descending into its children.
	 */
	public static final String SHOULD_ONLY_SELECT_ONE_LEVEL = "SHOULD_ONLY_SELECT_ONE_LEVEL";
	/**
	 * Shows the add button. Nested screens opened by onItemClick never set this or the
	 * single-level flag, so they always descend and never offer adding.
	 */
	public static final String SHOULD_ADD_NEW_LEVEL = "SHOULD_ADD_NEW_LEVEL";
	
	private ArrayList<LevelPage> deviceLevelList = null;
	
	private BaseAdapter adapter = null;
	private ListView listView = null;
	
	private LevelPage parent = null;
	
	private boolean shouldOnlySelectOnLevel = false;
	
	private boolean shouldAddNewLevel = false;
	
	/**
	 * Request code for the name-entry screen; onActivityResult uses it to tell that reply apart
	 * from a nested level's result.
	 */
	private static final int REQUEST_DEVICENAME = 0x192;
	
	public static int REQUEST_CHILE_DEVIE_LEVEL = 0x932;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		if (intent != null) {
			parent = (LevelPage) intent.getSerializableExtra(DEVICE_LEVEL_PARENT);
			shouldOnlySelectOnLevel = intent.getBooleanExtra(SHOULD_ONLY_SELECT_ONE_LEVEL, false);
			shouldAddNewLevel = intent.getBooleanExtra(SHOULD_ADD_NEW_LEVEL, false);
		}
		initViews();
		new Thread(new DeviceLevelLoader()).start();
	}
	
	private void initViews(){
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		
		// The title shows the parent's name, so the user can see where in the tree the list sits.
		if (parent != null) {
			tvTitle.setText(parent.getLevelName());
		}else {
			tvTitle.setText(R.string.device_level);
		}
		
		Button addBtn = (Button) findViewById(R.id.btnRight);
		if (!shouldAddNewLevel) {
			addBtn.setVisibility(View.GONE);
		}else {
			addBtn.setVisibility(View.VISIBLE);
			addBtn.setText(R.string.add);
		}
		
		listView = (ListView) findViewById(R.id.listView);
		adapter = new DeviceLevelAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	public void onBtnRightClicked(View v){
		// Asks another screen for a name, labelled with the device name string; its reply arrives
		// in onActivityResult under REQUEST_DEVICENAME.
		Intent intent = new Intent(this, AssertNewItemActivity.class);
		intent.putExtra("TV_TEXT", R.string.device_name);
		startActivityForResult(intent, REQUEST_DEVICENAME);
	}
	
	public void onBtnBackClicked(View v){
		setResult(RESULT_CANCELED);
		finish();
	}
	
	// Loads the levels below the current parent in the background
	private class DeviceLevelLoader implements Runnable{

		@Override
		public void run() {
			final ArrayList<LevelPage> deviceLevelList = loadDeviceLevels(parent);
			runOnUiThread (new Runnable(){

				@Override
				public void run() {
					updateDeviceLevelList(deviceLevelList);
				}});

		}

		private void updateDeviceLevelList(
				ArrayList<LevelPage> deviceLevelList) {
			// Empty results are stored as null, and the adapter shows zero rows for null.
			if (deviceLevelList != null && deviceLevelList.size() > 0) {
				QPIDeviceLevelSeletionActivity.this.deviceLevelList = new ArrayList<>(deviceLevelList);
			}else {
				QPIDeviceLevelSeletionActivity.this.deviceLevelList = null;
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private class DeviceLevelAdapter extends BaseAdapter{
		
		private LayoutInflater layoutInflater = null;

		@Override
		public int getCount() {
			return deviceLevelList != null ? deviceLevelList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return deviceLevelList != null ? deviceLevelList.get(position) : null;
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
			// deviceLevelList cannot be null here, because getCount returns 0 while it is null.
			LevelPage levelPage = deviceLevelList.get(position);
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			tv.setText(levelPage.getLevelName());
			// The tag is what onItemClick reads to learn which level was tapped.
			convertView.setTag(levelPage);
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		final LevelPage level = (LevelPage) view.getTag();
		if (level != null) {
			if (shouldOnlySelectOnLevel) {
				Intent data = new Intent();
				data.putExtra(DEVICE_LEVEL_RESULT, level);
				setResult(RESULT_OK, data);
				finish();
			} else {
				// Open the child levels if there are any, otherwise return the clicked level
				new Thread(new Runnable(){

					@Override
					public void run() {
						ArrayList<LevelPage> pages = loadDeviceLevels(level);
						if (pages != null && pages.size() > 0) {
							Intent intent = new Intent(QPIDeviceLevelSeletionActivity.this, QPIDeviceLevelSeletionActivity.class);
							intent.putExtra(DEVICE_LEVEL_PARENT, level);
							// The nested screen receives only the parent extra; its OK result
							// comes back through onActivityResult and is forwarded.
							startActivityForResult(intent, REQUEST_CHILE_DEVIE_LEVEL);
						}else {
							Intent data = new Intent();
							data.putExtra(DEVICE_LEVEL_RESULT, level);
							setResult(RESULT_OK, data);
							finish();
						}
					}}).start();
			}
		}
	}
	
	private ArrayList<LevelPage> loadDeviceLevels(final LevelPage level){
		ArrayList<LevelPage> deviceLevelList = null;
		String selection = null;
		String[] selectionArgs = null;
		// Children are matched on the parent id as a bound argument. Root levels are the rows
		// whose parent id is NULL or an empty string.
		if (level != null) {
			selection = "deviceLevelParentId = ?";
			selectionArgs = new String[] { String.valueOf(level.getLevelId()) };
		} else {
			selection = "deviceLevelParentId IS NULL OR deviceLevelParentId= ''";
		}
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.DEVICE_LEVEL_URI, null, selection, selectionArgs, "deviceLevelName ASC ");
		if (cursor != null) {
			// Returns null both for a null cursor and for zero rows, never an empty list, so
			// callers test for both.
			if (cursor.getCount() > 0) {
				deviceLevelList = new ArrayList<>();
				LevelPage levelPage = null;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					levelPage = new LevelPage();
					levelPage.setLevelCode(cursor.getString(cursor.getColumnIndex("deviceLevelCode")));
					levelPage.setLevelId(cursor.getString(cursor.getColumnIndex("deviceLevelId")));
					levelPage.setLevelName(cursor.getString(cursor.getColumnIndex("deviceLevelName")));
					deviceLevelList.add(levelPage);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return deviceLevelList;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen, such as one closed with back, leaves this screen open so the
		// user can pick again at this level.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CHILE_DEVIE_LEVEL){
				// The child's data is forwarded unchanged. For example, tapping root A and then
				// its leaf child A1 makes the nested screen return A1, and this screen passes that
				// same intent up to the first caller.
				setResult(RESULT_OK, data);
				finish();
			} else if (REQUEST_DEVICENAME == requestCode) {
				Intent intent = new Intent();
				// The new level gets only its name; its id and code are not set here.
				LevelPage levelPage = new LevelPage();
				levelPage.setLevelName(data.getStringExtra("RESULT_VALUE"));
				intent.putExtra(DEVICE_LEVEL_RESULT, levelPage);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
}
