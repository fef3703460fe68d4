/*
 * Shows a two-row filter screen whose rows hold the current task filter and device filter, both
 * read from the launching intent. Tapping a row starts EquipmentFormListSelectSunActivity for a
 * result. It passes type "0" with the task flag, or type "1" with the device flag and the device
 * name list. The returned choice replaces the matching flag and its row text. The submit button
 * hands both flags back to the caller under retaskflag and redeviceflag. The inner adapter reads
 * list directly, so each flag field and its list entry are updated together.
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
import com.talvifen.pn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置过滤类型界面
 */
public class EquipmentFormListSelectParentActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Request codes that let onActivityResult tell a task-filter reply from a device-filter reply.
	 */
	private static final int TASKREQUESTCODE = 1001;
	private static final int EQUIPREQUESTCODE = 1002;
	
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private TextView tvTitle = null;
	/**
	 * Row texts for the adapter: index 0 is the task flag and index 1 the device flag, matching
	 * the position checks in onItemClick and onActivityResult.
	 */
	private List<String> list = null;
	/**
	 * Passed unchanged to the child screen as its selectable options; it is null when the caller
	 * supplied no such extra.
	 */
	private ArrayList<String> deviceNameList = null;
	private Button btnTextRight = null;
	private String taskFlag = null;
	private String deviceFlag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		deviceNameList = intent.getStringArrayListExtra("devicenamelist");
		taskFlag = intent.getStringExtra("taskflag");
		deviceFlag = intent.getStringExtra("deviceflag");
		// initList runs first so the adapter has rows. tvTitle is only assigned inside initViews,
		// so setting the title before that call would dereference null.
		initList();
		initViews();
		tvTitle.setText(R.string.filter);
	}

	private void initViews() {

		tvTitle = (TextView) findViewById(R.id.tvTitle);

		ImageView ivTitle = (ImageView) findViewById(R.id.titleImage);
		ivTitle.setBackgroundResource(R.drawable.filter_image_up);
		ivTitle.setVisibility(View.VISIBLE);

		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);

		btnTextRight = (Button) findViewById(R.id.btnTextRight);
		btnTextRight.setVisibility(View.VISIBLE);
		btnTextRight.setText(R.string.store_submit);
		btnTextRight.setOnClickListener(this);

		adapter = new ParentListAdapter(this);

		listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setDivider(getResources().getDrawable(R.color.darker_gray));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(this);

	}
	
	private void initList() {
		list = new ArrayList<String>();
		// Either flag may be null when the intent lacked that extra.
		list.add(taskFlag);
		list.add(deviceFlag);
	}

	/**
	 * Finishes without calling setResult, so the caller receives RESULT_CANCELED rather than the
	 * submit reply.
	 */
	public void onBtnBackClicked(View view) {
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When returning from the child screen, onActivityResult runs before onResume, so this
		// refresh redraws the row whose text was just replaced.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.setClass(this, EquipmentFormListSelectSunActivity.class);
		// Position 0 is the task row; every other position, which here can only be 1, is the
		// device row.
		if (0 == position) {
			intent.putExtra("type", "0");
			intent.putExtra("taskflag", taskFlag);
			startActivityForResult(intent, TASKREQUESTCODE);
		} else {
			intent.putExtra("type", "1");
			intent.putExtra("deviceflag", deviceFlag);
			intent.putStringArrayListExtra("devicelist", deviceNameList);
			startActivityForResult(intent, EQUIPREQUESTCODE);
		}
	}

	@Override
	public void onClick(View v) {
		if (btnTextRight == v) {
			Intent intent = new Intent();
			intent.putExtra("retaskflag", taskFlag);
			intent.putExtra("redeviceflag", deviceFlag);
			// RESULT_OK with both flags, changed or not, is returned only through this submit
			// button.
			EquipmentFormListSelectParentActivity.this.setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child, or one that returns no data, leaves both flags untouched. Any request
		// code other than TASKREQUESTCODE is treated as a device reply.
		if (RESULT_OK == resultCode && null != data) {
			if (TASKREQUESTCODE == requestCode) {
				taskFlag = data.getStringExtra("returnvalue");
				// Removing and then inserting at the same index keeps the list at two entries. For
				// example, a returned task value X turns the list into [X, deviceFlag].
				list.remove(0);
				list.add(0, taskFlag);
			} else {
				deviceFlag = data.getStringExtra("returnvalue");
				list.remove(1);
				list.add(1, deviceFlag);
			}
		}
	}

	private class ParentListAdapter extends BaseAdapter {

		private Context context;

		public ParentListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Returns 2 once initList has run; the null check only matters before that.
			return (null == list) ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row text; getView reads list directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ParentItemHolder itemHolder;
			if (convertView == null) {
				itemHolder = new ParentItemHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.text_and_image, null);

				itemHolder.name = (TextView) convertView.findViewById(R.id.tvContent);
				// The text colour is set only when a row is first inflated, and recycled rows keep
				// it.
				itemHolder.name.setTextColor(getResources().getColor(R.color.black));

				convertView.setTag(itemHolder);

			} else {
				itemHolder = (ParentItemHolder) convertView.getTag();
			}

			String name = list.get(position);
			itemHolder.name.setText(name);

			return convertView;
		}
	}

	class ParentItemHolder {
		private TextView name;
	}

}
