/*
 * Lets the user drill down through a building hierarchy (compound, street, block, unit, floor) and
 * patrol locations, one screen per level, and returns the picked place to the caller. Each screen
 * starts BuildingLoadTask. In the background it queries the building rows that match the user, the
 * inherited filters and the current key and value, and collapses them to distinct ids of the next
 * level. It then appends the locations tied to the current project or building, and the result
 * replaces dataSource, which BuildingAdapter displays. Tapping a building entry opens another
 * instance of this activity one level deeper with the filters built up so far. Tapping a location,
 * pressing confirm or adding a new location ends the selection, and an OK result from any child is
 * passed straight back up the chain.
 */
package com.talvifen.equipment.record.ui;

import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.LocationInfo;
import com.talvifen.model.PatrolLocation;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class QPIBuildingSelectionActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener {
	public static final String CURRENT_VALUE_EXTRA = "CURRENT_VALUE_EXTRA";
	public static final String CURRENT_KEY_EXTRA = "CURRENT_KEY_EXTRA";
	public static final String CURRENT_NAME_EXTRA = "CURRENT_NAME_EXTRA";
	public static final String CURRENT_ADDRESS_TYPE_EXTRA = "CURRENT_ADDRESS_TYPE_EXTRA";
	
	public static final String LOCATION_RELATED_TYPE_EXTRA = "LOCATION_RELATED_TYPE_EXTRA";
    /** 地点：1：与项目相关；2：与楼栋相关，有楼栋ID作为参数 */
    public static final int PROJECT_RELATED = 1;
    public static final int BUILDING_RELATED = 2;
    
    public static final String CURRENT_STEP_EXTRA = "CURRENT_STEP_EXTRA";

    /**
     * A screen at currentStep lists entries of level currentStep + 1. STEP_END marks a screen
     * opened from a floor, which queries locations only.
     */
    protected static final int STEP_END = 8;
	protected static final int STEP_FLOOR = 7;
	protected static final int STEP_UNIT = 6;
	protected static final int STEP_BLOCK = 5;
	protected static final int STEP_STREET = 4;
	protected static final int STEP_COMPOUND = 3;
	public static final int STEP_PROJECT = 2;
	
    protected static final String FILTER_EXTRA = "FILTER_EXTRA";
    
    public static final String NEW_LOCATION_FLAG_TYPE_TYPE_EXTRA = "NEW_LOCATION_FLAG_TYPE_TYPE_EXTRA";

	/**
	 * Stored in SelectionItem.type and returned in CURRENT_ADDRESS_TYPE_EXTRA, so the caller can
	 * tell a building node from a location.
	 */
	public static final int TYPE_BUILDING = 281;
	public static final int TYPE_LOCATION = 282;

	private static final int REQUEST_ADDRESS = 283;
	private static final int REQUEST_NEW_LOCATION = 284;

	private LinearLayout buildingNewLocationLayout;
	
	/**
	 * These defaults hold only when there is no intent. With an intent, the key, value and name
	 * take the extras, which are null when absent, and the step falls back to STEP_PROJECT.
	 */
	private int currentStep = STEP_PROJECT;
	private String currentKey = "projectId";
	private String currentValue = null;
	private String currentName = null;
	
	private ListView listView = null;
	private BaseAdapter adapter = null;
	/**
	 * Column-to-id pairs inherited from the ancestor screens. newFilters is that map plus this
	 * screen's own key and value, and it is handed to the child screen.
	 */
	private HashMap<String, String> filters = null;
	private HashMap<String, String> newFilters = null;
	
	private ArrayList<SelectionItem> dataSource = null;
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * Passed on to every child screen, so hiding the new-location row holds for the whole
	 * drill-down.
	 */
	private Boolean shouldDisplayNewLocation = true;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_building_selection);
		
		Intent intent = getIntent();
		if(null != intent){
			currentKey = intent.getStringExtra(CURRENT_KEY_EXTRA);
			currentValue = intent.getStringExtra(CURRENT_VALUE_EXTRA);
			currentName = intent.getStringExtra(CURRENT_NAME_EXTRA);
			currentStep = intent.getIntExtra(CURRENT_STEP_EXTRA, STEP_PROJECT);
			filters = (HashMap<String, String>)intent.getSerializableExtra(FILTER_EXTRA);
			shouldDisplayNewLocation = intent.getBooleanExtra(NEW_LOCATION_FLAG_TYPE_TYPE_EXTRA, true);
		}
		
		initViews();
		
		new BuildingLoadTask().execute();
	}
	
	private void initViews(){
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if(!AppUtils.isEmpty(currentName)){
			tvTitle.setText(currentName);
		}
		
		// 设置“确定”按钮显示信息
		Button btnRightBtn = (Button)findViewById(R.id.btnRight);
		// The project level cannot be confirmed as a whole; from the next level down, the button
		// returns the node this screen shows.
		if(STEP_PROJECT == currentStep){
			btnRightBtn.setVisibility(View.GONE);
		}else{
			btnRightBtn.setVisibility(View.VISIBLE);
			btnRightBtn.setText(R.string.sure);
		}
		
		if(!shouldDisplayNewLocation){
			buildingNewLocationLayout = (LinearLayout) findViewById(R.id.buildingNewLocationLayout);
			buildingNewLocationLayout.setVisibility(View.GONE);
		}
		
		listView = (ListView)findViewById(R.id.listView);
		adapter = new BuildingAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	public void onNewLocationLayoutClicked(View v){
		Intent intent = new Intent(this, QPINewLocationActivity.class);
		// At the project level currentValue holds a project id and below it a building-level id,
		// so the relation type is sent along with that value.
		if (STEP_PROJECT == currentStep) {
			intent.putExtra(LOCATION_RELATED_TYPE_EXTRA, PROJECT_RELATED);
		} else {
			intent.putExtra(LOCATION_RELATED_TYPE_EXTRA, BUILDING_RELATED);
		}
		intent.putExtra(CURRENT_VALUE_EXTRA, currentValue);
		startActivityForResult(intent, REQUEST_NEW_LOCATION);
	}
	
	/** 点击“返回”按钮事件监听器 */
	public void onBtnBackClicked(View v) {
		setResult(RESULT_CANCELED);
		this.finish();
	}
	
	/** 点击“确定”按钮事件监听器 */
	public void onBtnRightClicked(View v){
		Intent intent = new Intent();
		intent.putExtra(CURRENT_VALUE_EXTRA, currentValue);
		intent.putExtra(CURRENT_NAME_EXTRA, currentName);
		// Returns the node this screen was opened for, typed as a building, with its id and its
		// title name.
		intent.putExtra(CURRENT_ADDRESS_TYPE_EXTRA, TYPE_BUILDING);
		setResult(RESULT_OK, intent);
		this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whether the child is a deeper selection screen or the new-location screen, its OK result
		// is forwarded unchanged and this screen closes. A pick at any depth therefore unwinds
		// every screen back to the first caller. A cancel leaves this screen open.
		if(RESULT_OK == resultCode){
			setResult(RESULT_OK, data);
			this.finish();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SelectionItem item = (SelectionItem)view.getTag();
		int type = item.type;
		if(TYPE_LOCATION == type){
			PatrolLocation location = (PatrolLocation)item.data;
			Intent intent = new Intent();
			intent.putExtra(CURRENT_VALUE_EXTRA, location.getLocationId());
			intent.putExtra(CURRENT_NAME_EXTRA, location.getLocationName());
			intent.putExtra(CURRENT_ADDRESS_TYPE_EXTRA, TYPE_LOCATION);
			
			setResult(RESULT_OK, intent);
			this.finish();
		}else if(TYPE_BUILDING == type){
			// Example: on a compound screen with filters {projectId: P1}, key compoundId and value
			// C1, tapping street S1 opens a child with filters {projectId: P1, compoundId: C1},
			// key streetId, value S1 and step STEP_STREET.
			newFilters = new HashMap<String, String>();
			if(null != filters && filters.size() > 0){
				newFilters.putAll(filters);
			}
			newFilters.put(currentKey, currentValue);
			
			Intent intent = new Intent(this, QPIBuildingSelectionActivity.class);
			intent.putExtra(CURRENT_VALUE_EXTRA, item.value);
			intent.putExtra(CURRENT_NAME_EXTRA, item.name);
			intent.putExtra(CURRENT_KEY_EXTRA, item.key);
			intent.putExtra(FILTER_EXTRA, newFilters);
			intent.putExtra(NEW_LOCATION_FLAG_TYPE_TYPE_EXTRA, shouldDisplayNewLocation);
			// A floor is the last building level, so its child gets STEP_END and lists only the
			// locations under that floor's id.
			if(STEP_FLOOR == item.nextStep){
				intent.putExtra(CURRENT_STEP_EXTRA, STEP_END);
			} else {
				intent.putExtra(CURRENT_STEP_EXTRA, item.nextStep);
			}
			startActivityForResult(intent, REQUEST_ADDRESS);
		}
	}
	
	/**
	 * Wraps a filter key in double quotes and doubles any quote inside it, so a"b becomes "a""b"
	 * and is read as one column name. A null key becomes the text null.
	 */
	private String quoteIdentifier(String name){
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}
	
	private class SelectionItem{
		public int type = TYPE_LOCATION;
		public Object data = null;
		public String value = null;
		public String key = null;
		public String name = null;
		public int nextStep = -1;
	}
	
	private class BuildingLoadTask extends AsyncTask<Void, Integer, Cursor>{
		/**
		 * Ids already turned into building items during this load. Rows that share the next-level
		 * id, such as several floors of one block, yield a single entry.
		 */
		private ArrayList<String> existValues = new ArrayList<String>();
		private ArrayList<SelectionItem> datas = null;
		private ArrayList<String> locationIds = null;
		
		@Override
		protected Cursor doInBackground(Void... params) {
			Cursor cursor = queryData(params);
			
			return cursor;
		}
		
		@Override
		protected void onPostExecute(Cursor cursor) {
			updateDataSource(cursor);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = AppUtils.showProgressDialogById(QPIBuildingSelectionActivity.this, -1, -1, false, false, progressDialog);
			// Created before each load and set to null when queryData ends; addLocations uses it
			// to skip repeated location ids.
			locationIds = new ArrayList<String>();
		}
		
		protected Cursor queryData(Void... params){
			Cursor cursor = null;
			String userId = QPIApplication.getPreference("userId", "");
			
			ContentResolver cr = getContentResolver();
			
			datas = new ArrayList<QPIBuildingSelectionActivity.SelectionItem>();
			
			String where = "userId" + "= ? ";
			ArrayList<String> whereArgs = new ArrayList<String>();
			whereArgs.add(userId);
			// A STEP_END screen skips the building query and shows only locations.
			if(STEP_END != currentStep){
				if(null != filters && filters.size() > 0){
					Set<String> keys = filters.keySet();
					for(String key : keys){
						String value = filters.get(key);
						where += " AND " + quoteIdentifier(key) + "= ? ";
						whereArgs.add(String.valueOf(value));
					}
				}
				
				if(!AppUtils.isEmpty(currentKey) && !AppUtils.isEmpty(currentValue)){
					if(!AppUtils.isEmpty(where)){
						where += " AND ";
					}
					where += quoteIdentifier(currentKey) + "= ? ";
					whereArgs.add(currentValue);
				}
				
				// Sorts by the name of the level about to be listed. For example, STEP_PROJECT
				// lists compounds ordered by compoundName, while a step with no matching case
				// leaves the order unset.
				int nextStep = currentStep + 1;
				String orderBy = null;
				switch(nextStep){
					case STEP_COMPOUND:
						orderBy = "compoundName";
						break;
					case STEP_STREET:
						orderBy = "streetName";
						break;
					case STEP_BLOCK:
						orderBy = "blockName";
						break;
					case STEP_UNIT:
						orderBy = "unitName";
						break;
					case STEP_FLOOR:
						orderBy = "floorName";
						break;
				}
				
				if(null != orderBy){
					orderBy += " ASC ";
				}
				
				cursor = cr.query(QPIPhoneProvider.BUILDING_URI, null, where,
						whereArgs.toArray(new String[whereArgs.size()]), orderBy);
				addBuildings(cursor);
			}
			
			//locations where
			String selection = STEP_PROJECT == currentStep ? "relativeType" + "= ? AND "
					+ "projectId" + "= ? " :
						"relativeType" + "= ? AND "
					+ "buildingId" + "= ? " ;
			selection += " AND " + "userId" + "= ? ";
			String[] selectionArgs = new String[] {
					String.valueOf(STEP_PROJECT == currentStep ? PROJECT_RELATED : BUILDING_RELATED),
					String.valueOf(currentValue), userId };
			cursor = cr.query(QPIPhoneProvider.LOCATION_URI, null, selection, selectionArgs, "locationName"
					+ " ASC ");
			// Locations are appended after the buildings, so building entries come first in the
			// list.
			addLocations(cursor);
			locationIds = null;
			return cursor;
		}
		
		private void addBuildings(Cursor cursor){
			if(null != cursor){
				if(cursor.getCount() == 0){
					cursor.close();
				}else{
					cursor.moveToFirst();
					int type = TYPE_BUILDING;
					while(!cursor.isAfterLast()){
						String value = null;
						String key = null;
						String name = null;
						int nextStep = -1;
						
						LocationInfo location = new LocationInfo();
						
						location.setAreaId(cursor.getString(cursor.getColumnIndex("areaId")));
						location.setAreaName(cursor.getString(cursor.getColumnIndex("areaName")));
						location.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
						location.setProjectName(cursor.getString(cursor.getColumnIndex("projectName")));
						location.setCompoundId(cursor.getString(cursor.getColumnIndex("compoundId")));
						location.setCompoundName(cursor.getString(cursor.getColumnIndex("compoundName")));
						location.setStreetId(cursor.getString(cursor.getColumnIndex("streetId")));
						location.setStreetName(cursor.getString(cursor.getColumnIndex("streetName")));
						location.setBlockId(cursor.getString(cursor.getColumnIndex("blockId")));
						location.setBlockName(cursor.getString(cursor.getColumnIndex("blockName")));
						location.setUnitId(cursor.getString(cursor.getColumnIndex("unitId")));
						location.setUnitName(cursor.getString(cursor.getColumnIndex("unitName")));
						location.setFloorId(cursor.getString(cursor.getColumnIndex("floorId")));
						location.setFloorName(cursor.getString(cursor.getColumnIndex("floorName")));
						
						// 当前层级为空时，继续取下一层级
						switch(currentStep + 1){
							case STEP_COMPOUND:
								value = location.getCompoundId();
								if(!AppUtils.isEmpty(value)){
									key = "compoundId";
									name = location.getCompoundName();
									nextStep = STEP_COMPOUND;
									break;
								}
							case STEP_STREET:
								value = location.getStreetId();
								if(!AppUtils.isEmpty(value)){
									key = "streetId";
									name = location.getStreetName();
									nextStep = STEP_STREET;
									break;
								}
							case STEP_BLOCK:
								value = location.getBlockId();
								if(!AppUtils.isEmpty(value)){
									key = "blockId";
									name = location.getBlockName();
									nextStep = STEP_BLOCK;
									break;
								}
							case STEP_UNIT:
								value = location.getUnitId();
								if(!AppUtils.isEmpty(value)){
									key = "unitId";
									name = location.getUnitName();
									nextStep = STEP_UNIT;
									break;
								}
							case STEP_FLOOR:
								key = "floorId";
								value = location.getFloorId();
								name = location.getFloorName();
								nextStep = STEP_FLOOR;
								break;
						}
						
						if(!AppUtils.isEmpty(value) && !existValues.contains(value)){
							SelectionItem item = new SelectionItem();
							item.data = location;
							item.type = type;
							item.key = key;
							item.value = value;
							item.name = name;
							// nextStep is this item's own level, and the child screen uses it as
							// its currentStep.
							item.nextStep = nextStep;
							existValues.add(value);
							datas.add(item);
						}
						cursor.moveToNext();
					}
					
					cursor.close();
				}
			}
		}
		
		private void addLocations(Cursor cursor){
			if(null != cursor){
				if(cursor.getCount() == 0){
					cursor.close();
				}else{
					cursor.moveToFirst();
					while(!cursor.isAfterLast()){
						String locationId = cursor.getString(cursor.getColumnIndex("locationId"));
						if(!locationIds.contains(locationId)){
							PatrolLocation location = new PatrolLocation();
							
							location.setLocationId(locationId);
							location.setLocationName(cursor.getString(cursor.getColumnIndex("locationName")));
							location.setLocationDetail(cursor.getString(cursor.getColumnIndex("locationDetail")));
							location.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
							location.setBuildingId(cursor.getString(cursor.getColumnIndex("buildingId")));
							
							SelectionItem item = new SelectionItem();
							item.data = location;
							item.type = TYPE_LOCATION;
							datas.add(item);
							locationIds.add(locationId);
						}
						cursor.moveToNext();
					}
					cursor.close();
				}
			}
		}
		
		protected void updateDataSource(Cursor cursor){
			super.onPostExecute(cursor);
			if(null == dataSource){
				dataSource = new ArrayList<QPIBuildingSelectionActivity.SelectionItem>();
			}else{
				dataSource.removeAll(dataSource);
			}
			
			// dataSource is changed only here on the UI thread. datas, built in the background, is
			// copied into it and then dropped.
			dataSource.addAll(datas);
			adapter.notifyDataSetChanged();
			
			datas = null;
			
			// Closes the dialog opened in onPreExecute once the list has been refreshed.
			AppUtils.dismissDialog(progressDialog);
		}
	}
	
	private class BuildingAdapter extends BaseAdapter{
		private LayoutInflater inflater = null;

		@Override
		public int getCount() {
			return null != dataSource ? dataSource.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null != dataSource ? dataSource.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(null == convertView){
				if(null == inflater){
					inflater = getLayoutInflater();
				}
				convertView = inflater.inflate(R.layout.single_text_content_list_list_item, null);
			}
			
			TextView tv = (TextView)convertView.findViewById(R.id.tv);
			SelectionItem item = dataSource.get(position); 
			if(null != item){
				int type = item.type;
				// Building entries show the level name chosen in addBuildings; location entries
				// show the location's own name.
				if(TYPE_BUILDING == type){
					tv.setText(item.name);
				}else if(TYPE_LOCATION == type){
					tv.setText(((PatrolLocation)(item.data)).getLocationName());
				}
			}
			// onItemClick reads the SelectionItem back from this tag.
			convertView.setTag(item);
			return convertView;
		}
	}

}
