/*
 * Lists the choices for one filter and returns the tapped one to the caller. The intent's type
 * selects the mode. "0" builds two fixed task-state entries from string resources and marks the
 * one equal to taskflag. Any other value shows the devicelist extra and marks the entry equal to
 * deviceflag. Tapping a row finishes with RESULT_OK and the row text under returnvalue, which
 * EquipmentFormListSelectParentActivity stores as its new flag.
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
 * 配置子过滤类型界面
 */
public class EquipmentFormListSelectSunActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener {

	private ListView listView = null;
	private BaseAdapter adapter = null;
	private TextView tvTitle = null;
	private List<String> list = null;
	/**
	 * The mode is read once in onCreate, and getView checks it again to decide which flag marks
	 * the selected row.
	 */
	private String type = null;
	private String taskFlag = null;
	private String deviceFlag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		if ("0".equals(type)) {
			taskFlag = intent.getStringExtra("taskflag");
			// Task-mode entries are resource label texts, so the value returned and the taskFlag
			// compared against them are that same label text.
			list = new ArrayList<String>();
			list.add(getString(R.string.equip_deal_task));
			list.add(getString(R.string.equip_dealed_task));
		} else {
			// This may be null if the caller passed no list; getCount then reports zero rows.
			list = intent.getStringArrayListExtra("devicelist");
			deviceFlag = intent.getStringExtra("deviceflag");
		}
		// Runs after list and the flags are set, because the adapter reads those fields whenever
		// rows are drawn.
		initViews();
	}

	private void initViews() {

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.filter);
		ImageView ivTitle = (ImageView) findViewById(R.id.titleImage);
		ivTitle.setBackgroundResource(R.drawable.filter_image_up);
		ivTitle.setVisibility(View.VISIBLE);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);

		adapter = new SunListAdapter(this);

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setDivider(getResources().getDrawable(R.color.darker_gray));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(this);
	}

	public void onBtnBackClicked(View view) {
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes list directly because the adapter draws rows in list order.
		String name = list.get(position);
		Intent intent = new Intent();
		intent.putExtra("returnvalue", name);
		// The back button finishes without a result, so only a tap here yields RESULT_OK.
		this.setResult(RESULT_OK, intent);
		finish();
	}

	private class SunListAdapter extends BaseAdapter {
		private Context context;

		public SunListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return (null == list) ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the entry; callers read list themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SunItemHolder itemHolder;
			if (convertView == null) {
				itemHolder = new SunItemHolder();
				// Each row layout carries a check image, ivSelected, which is toggled per row
				// below.
				convertView = LayoutInflater.from(context).inflate(R.layout.follow_item, null);

				itemHolder.name = (TextView) convertView.findViewById(R.id.tvContent);
				itemHolder.name.setTextColor(getResources().getColor(R.color.black));
				itemHolder.image = (ImageView) convertView.findViewById(R.id.ivSelected);

				convertView.setTag(itemHolder);

			} else {
				itemHolder = (SunItemHolder) convertView.getTag();
			}

			String name = list.get(position);
			itemHolder.name.setText(name);

			// Visibility is set on every call, not only on inflation, because a recycled view may
			// still show the mark from another row. For example, in device mode with deviceflag B
			// and list [A, B], row 0 gets GONE and row 1 VISIBLE.
			if ("0".equals(type)) {
				if (taskFlag.equals(name)) {
					itemHolder.image.setVisibility(View.VISIBLE);
				} else {
					itemHolder.image.setVisibility(View.GONE);
				}
			} else {
				if (deviceFlag.equals(name)) {
					itemHolder.image.setVisibility(View.VISIBLE);
				} else {
					itemHolder.image.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}

	class SunItemHolder {
		private TextView name;
		private ImageView image;
	}

}
