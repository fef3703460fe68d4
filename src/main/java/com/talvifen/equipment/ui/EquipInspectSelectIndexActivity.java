/*
 * Shows a two-row filter screen for equipment inspection: row 0 holds the chosen device grade and
 * row 1 the chosen location at the level given by the "sectype" extra. onCreate reads the incoming
 * extras, builds the row labels in initFilterList, then wires the title, list and submit button in
 * initViews. Tapping a row opens a child filter screen for a result, and onActivityResult replaces
 * row 0 or row 1 with the returned name while updating the stored device, location and level. The
 * submit button returns the current device, location, level and compound list to the caller and
 * closes the screen.
 */
package com.talvifen.equipment.ui;

import android.content.Context;
import android.content.Intent;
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
import com.talvifen.model.LocationInfo;
import com.talvifen.model.DeviceInfo2;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EquipInspectSelectIndexActivity extends BaseFlingActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private TextView tvTitle = null;
	/**
	 * Row labels drawn by FilterAdapter; index 0 is always the grade row and index 1 the location
	 * row, and onActivityResult edits those two positions in place.
	 */
	private List<String> list = null;
	private Button btnTextRight = null;
	
	private String pointId=null;
	private LocationInfo build = null;
	/**
	 * Location level as a decimal string, read through Integer.parseInt, so a non-numeric value
	 * throws NumberFormatException; 0 to 5 choose both the row 1 label and the child screen.
	 */
	private String type=null;
	/**
	 * Let onActivityResult tell a grade result (10001) from a location result (10002).
	 */
	private static final int GRADEREQUESTCODE = 10001;
	private static final int ADDREQUESTCODE = 10002;
	private ArrayList<LocationInfo> compoundList;
	
	private DeviceInfo2 mEquipmentTwo = null;
	private List<PatrolTask> recordList=null;;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		Intent intent=getIntent();
		type=intent.getStringExtra("sectype");
		// Extras absent from the intent stay null; initFilterList and onItemClick check build and
		// type for null or empty before use.
		recordList=(List<PatrolTask>) intent.getSerializableExtra("recordlist");
		compoundList=(ArrayList<LocationInfo>) intent.getSerializableExtra("compoundlist");
		build=(LocationInfo) intent.getSerializableExtra("build");
		mEquipmentTwo = (DeviceInfo2) intent.getSerializableExtra("equipmentinfor");
		pointId=intent.getStringExtra("mPointId");
		
		// Builds list before the adapter is attached, so the first draw already has both rows.
		initFilterList();
		initViews();
		
		// tvTitle is only assigned inside initViews, so this must come after that call.
		tvTitle.setText(R.string.filter);
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ImageView iv = (ImageView) findViewById(R.id.titleImage);
		iv.setBackgroundResource(R.drawable.filter_image_up);
		iv.setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		btnTextRight = (Button) findViewById(R.id.btnTextRight);
		btnTextRight.setVisibility(View.VISIBLE);
		btnTextRight.setText(R.string.store_submit);
		btnTextRight.setOnClickListener(this);
		adapter = new FilterAdapter(this);
		listView = (ListView) this.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setDivider(getResources().getDrawable(R.color.darker_gray));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(this);
	}

	// Row 0 shows the device grade filter, row 1 the location filter for the current level
	private void initFilterList() {
		list=new ArrayList<String>();
		if(mEquipmentTwo!=null){
			String devicegrade=mEquipmentTwo.getDeviceName();
			if(!AppUtils.isEmpty(devicegrade)){
				list.add(devicegrade);
			}else{
				list.add(getResources().getString(R.string.inspect_device_grade));
			}
		}else{
			list.add(getResources().getString(R.string.inspect_device_grade));
		}
		// Row 1 label: empty type gives the generic address text and level 0 the all-addresses
		// text. Levels 1 to 5 show the name of the current location at that level (compound,
		// street, block, unit, floor) or that level's fallback text if the name is empty, and the
		// all-addresses text when build is null. A level outside 0 to 5 adds no second row.
		if(!AppUtils.isEmpty(type)){
			switch (Integer.parseInt(type)) {
			case 0:
				list.add(getResources().getString(R.string.equip_all_addr_text));
				break;
			case 1:
				if(build!=null){
					String name=build.getCompoundName();
					if(!AppUtils.isEmpty(name)){
						list.add(name);
					}else{
						list.add(getResources().getString(R.string.equip_all_street_text));
					}
				}else{
					list.add(getResources().getString(R.string.equip_all_addr_text));
				}
				break;
			case 2:
				if(build!=null){
					String name=build.getStreetName();
					if(!AppUtils.isEmpty(name)){
						list.add(name);
					}else{
						list.add(getResources().getString(R.string.equip_all_block_text));
					}
				}else{
					list.add(getResources().getString(R.string.equip_all_addr_text));
				}
				break;
			case 3:
				if(build!=null){
					String name=build.getBlockName();
					if(!AppUtils.isEmpty(name)){
						list.add(name);
					}else{
						list.add(getResources().getString(R.string.equip_all_unit_text));
					}
				}else{
					list.add(getResources().getString(R.string.equip_all_addr_text));
				}
				break;
			case 4:
				if(build!=null){
					String name=build.getUnitName();
					if(!AppUtils.isEmpty(name)){
						list.add(name);
					}else{
						list.add(getResources().getString(R.string.equip_all_floor_text));
					}
				}else{
					list.add(getResources().getString(R.string.equip_all_addr_text));
				}
				break;
			case 5:
				if(build!=null){
					String name=build.getFloorName();
					if(!AppUtils.isEmpty(name)){
						list.add(name);
					}else{
						list.add(getResources().getString(R.string.equip_noname_floor_text));
					}
				}else{
					list.add(getResources().getString(R.string.equip_all_addr_text));
				}
				break;

			default:
				break;
			}
		}else{
			list.add(getResources().getString(R.string.inspect_device_addr));
		}
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A returning child screen delivers onActivityResult before onResume, so this redraws any
		// labels that were just replaced.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent= new Intent();
		// Position 0 opens the grade picker, passing the point id along.
		if(position==0){
			intent.setClass(this, EquipFilterOneActivity.class);
			intent.putExtra("mPointId", pointId);
			this.startActivityForResult(intent, GRADEREQUESTCODE);
		}else{
			// Every other row opens a location picker chosen by the current level: empty type and
			// level 0 both use the compound screen seeded with recordList. Levels 1 to 5 pass the
			// current location under a level-specific key, the level itself and the compound list;
			// levels 4 and 5 share the floor screen and the "floor" key and differ only in
			// "sectype".
			if(AppUtils.isEmpty(type)){
				intent.setClass(this, EquipCompoundFilterActivity.class);
				intent.putExtra("buildlist", (Serializable) recordList);
			}else{
				switch (Integer.parseInt(type)) {
				case 0:
					intent.setClass(this, EquipCompoundFilterActivity.class);
					intent.putExtra("buildlist", (Serializable) recordList);
					break;
				case 1:
					intent.setClass(this, EquipStreetFilterActivity.class);
					Bundle street=new Bundle();
					street.putSerializable("street", build);
					street.putString("sectype", "1");
					street.putSerializable("compoundlist", (Serializable) compoundList);
					intent.putExtras(street);
					break;
				case 2:
					intent.setClass(this, EquipBuildingFilterActivity.class);
					Bundle building=new Bundle();
					building.putSerializable("building", build);
					building.putString("sectype", "2");
					building.putSerializable("compoundlist", (Serializable) compoundList);
					intent.putExtras(building);
					break;
				case 3:
					intent.setClass(this, EquipUnitFilterActivity.class);
					Bundle unit=new Bundle();
					unit.putSerializable("unit", build);
					unit.putString("sectype", "3");
					unit.putSerializable("compoundlist", (Serializable) compoundList);
					intent.putExtras(unit);
					break;
				case 4:
					intent.setClass(this, EquipFloorFilterActivity.class);
					Bundle floor=new Bundle();
					floor.putSerializable("floor", build);
					floor.putSerializable("compoundlist", (Serializable) compoundList);
					floor.putString("sectype", "4");
					intent.putExtras(floor);
					break;
				case 5:
					intent.setClass(this, EquipFloorFilterActivity.class);
					Bundle room=new Bundle();
					room.putSerializable("floor", build);
					room.putSerializable("compoundlist", (Serializable) compoundList);
					room.putString("sectype", "5");
					intent.putExtras(room);
					break;
				}
			}
			// All location pickers share ADDREQUESTCODE, so onActivityResult treats every
			// non-grade result as a location result.
			this.startActivityForResult(intent, ADDREQUESTCODE);
		}
	}
	
	private class FilterAdapter extends BaseAdapter {
		private Context context;
		
		public FilterAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public Object getItem(int position) {
			// Returns the position rather than the label; getView reads list directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row only when no recycled view is offered, caching the TextView in the
			// tag so reused rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.text_and_image, null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
				holder.name.setTextColor(getResources().getColor(R.color.black));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String key = list.get(position);
			holder.name.setText(key);
			return convertView;
		}
	}
	class ViewHolder {
		private TextView name;
	}

	@Override
	public void onClick(View v) {
		// Sends back whatever device, location and level are currently held, including nulls if
		// nothing was chosen.
		if (btnTextRight == v) {
			Intent intent=new Intent();
			Bundle equipbuilding=new Bundle();
			equipbuilding.putSerializable("mEquipmentInfor", mEquipmentTwo);
			equipbuilding.putSerializable("compoundlist", compoundList);
			equipbuilding.putString("type",type);
			equipbuilding.putSerializable("build",build);
			intent.putExtras(equipbuilding);
			setResult(RESULT_OK, intent);
			finish();
		} 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or data-less results leave every field and row unchanged.
		if(RESULT_OK==resultCode){
			if(data!=null){
				if(GRADEREQUESTCODE==requestCode){
					DeviceInfo2 equipment = (DeviceInfo2) data.getSerializableExtra("mEquipmentInfor");
					mEquipmentTwo=equipment;
					// mEquipmentTwo is replaced unconditionally, but row 0 changes only when the
					// returned device has a non-empty name.
					String devicegrade=equipment.getDeviceName();
					if(!AppUtils.isEmpty(devicegrade)){
						list.remove(0);
						list.add(0, devicegrade);
					}
				}else{
					// Location results always overwrite build and type, even with null. The
					// compound list is taken from the result only while it is still null, so the
					// first list received is kept. Row 1 is rebuilt with the same labels as
					// initFilterList, except that a null build leaves the row as it was and level
					// 5 has no fallback. Example: type "4" with an empty unit name sets row 1 to
					// the all-floors text.
					build=(LocationInfo) data.getSerializableExtra("build");
					type=data.getStringExtra("type");
					if(compoundList==null){
						compoundList=(ArrayList<LocationInfo>) data.getSerializableExtra("compoundlist");
					}
					if(!AppUtils.isEmpty(type)){
						switch (Integer.parseInt(type)) {
						case 0:
							// remove(1) relies on row 1 existing, which holds whenever
							// initFilterList started from an empty type or a level from 0 to 5.
							list.remove(1);
							list.add(1, getResources().getString(R.string.equip_all_addr_text));
							break;
						case 1:
							if(build!=null){
								String name=build.getCompoundName();
								if(!AppUtils.isEmpty(name)){
									list.remove(1);
									list.add(1, name);
								}else{
									list.remove(1);
									list.add(1, getResources().getString(R.string.equip_all_street_text));
								}
							}
							break;
						case 2:
							if(build!=null){
								String name=build.getStreetName();
								if(!AppUtils.isEmpty(name)){
									list.remove(1);
									list.add(1, name);
								}else{
									list.remove(1);
									list.add(1, getResources().getString(R.string.equip_all_block_text));
								}
							}
							break;
						case 3:
							if(build!=null){
								String name=build.getBlockName();
								if(!AppUtils.isEmpty(name)){
									list.remove(1);
									list.add(1, name);
								}else{
									list.remove(1);
									list.add(1, getResources().getString(R.string.equip_all_unit_text));
								}
							}
							break;
						case 4:
							if(build!=null){
								String name=build.getUnitName();
								if(!AppUtils.isEmpty(name)){
									list.remove(1);
									list.add(1, name);
								}else{
									list.remove(1);
									list.add(1, getResources().getString(R.string.equip_all_floor_text));
								}
							}
							break;
						case 5:
							if(build!=null){
								String name=build.getFloorName();
								if(!AppUtils.isEmpty(name)){
									list.remove(1);
									list.add(1, name);
								}
							}
							break;
						}
					}
				}
			}
		}
	}
	
	
}
