/*
 * Shows a short list of options and opens a web page for the tapped one. The intent action decides
 * everything: only "cockpitHecha" sets the title and fills the list with four labels; any other
 * action leaves the list empty. setupViews fills mFilters before the adapter is attached, and the
 * adapter and the click handler read that same list. A tap matches the label back to its string
 * resource. It then starts WebViewAutoActivity with a URL carrying the stored user id, the label
 * as title, and refresh enabled.
 */
package com.talvifen.ui;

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
import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;

import java.util.ArrayList;
import java.util.List;

public class QPIFilterActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener {
	private TextView mTvTitle;
	private ListView mListView;
	private BaseAdapter mAdapter;
	/**
	 * Row labels in display order; the adapter holds this same list instance and onItemClick
	 * indexes into it by position.
	 */
	private List<String> mFilters;
	private Context mContext;
	/**
	 * Taken from the "userId" preference with an empty-string default, then appended to every page
	 * URL as the userId query value.
	 */
	private String mUserId;
	/**
	 * Intent action read once in setupViews; both loadFilters and onItemClick branch on it, so
	 * they agree on which list is shown.
	 */
	private String mAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		setupViews();
	}

	private void setupViews() {
		mContext = this;
		mUserId = QPIApplication.getPreference("userId", "");
		mFilters = new ArrayList<String>();
		mAction = getIntent().getAction();

		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		// The title is only replaced for "cockpitHecha"; for other actions it keeps whatever the
		// layout sets.
		if (mTvTitle != null) {
			if ("cockpitHecha".equals(mAction)) {
				mTvTitle.setText(getString(R.string.options));
			}
		}
		((Button) findViewById(R.id.btnRight)).setVisibility(View.GONE);

		mListView = (ListView) findViewById(R.id.listView);
		// The list is filled before the adapter is built, so the first layout pass already sees
		// all rows and no notifyDataSetChanged is needed.
		loadFilters();
		mAdapter = new FilterAdapter(this, mFilters);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	private void loadFilters() {
		// The order of these adds is the row order; onItemClick matches by text, not position, so
		// reordering here needs no change there.
		if ("cockpitHecha".equals(mAction)) {
			mFilters.add(getString(R.string.hecha_city_data));
			mFilters.add(getString(R.string.hecha_city_rectify_data));
			mFilters.add(getString(R.string.hecha_staff_data));
			mFilters.add(getString(R.string.hecha_staff_rectify_data));
		}
	}

	/**
	 * Caches a row's text and image views in the row's tag so recycled rows skip the findViewById
	 * lookups.
	 */
	class FilterViewHolder {
		private TextView name;
		private ImageView image;
	}

	private class FilterAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> mFilters;

		public FilterAdapter(Context context, List<String> data) {
			this.mContext = context;
			this.mFilters = data;
		}

		@Override
		public int getCount() {
			return mFilters.size();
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
			FilterViewHolder holder;
			// A fresh row is inflated without a parent and its arrow image is hidden once.
			// Recycled rows come back with the holder in their tag and the arrow already hidden.
			if (convertView == null) {
				holder = new FilterViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.text_and_image,
						null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
				holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				holder.image.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (FilterViewHolder) convertView.getTag();
			}

			// Text is set on every call because a recycled row may still show another position's
			// label.
			holder.name.setText(mFilters.get(position));
			return convertView;
		}
	}

	/**
	 * Public with a single View parameter, the form an XML onClick handler needs; it closes the
	 * screen.
	 */
	public void onBtnBackClicked(View v) {
		this.finish();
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
		// The tapped label is compared with the same string resources that loadFilters added. A
		// label matching none of them starts nothing.
		String item = mFilters.get(position);
		Intent i = null;
		String url = null;
		if ("cockpitHecha".equals(mAction)) {
			i = new Intent();
			// All four branches set the same three extras and differ only in page path and title.
			// For example, the first row's label gives that row's page with userId= followed by
			// mUserId.
			if (getString(R.string.hecha_city_data).equals(item)) {
				url = "http://203.0.113.10:5902/qpi/page/vendor/mobile/repaire/page/areaCityList.html?userId=" +
						mUserId;
				i.setClass(mContext, WebViewAutoActivity.class);
				i.putExtra("WEB_VIEW_URL", url);
				i.putExtra("WEB_VIEW_TITLE",
						getString(R.string.hecha_city_data));
				i.putExtra("IS_REFRESH_ENABLED", true);
				startActivity(i);
			} else if (getString(R.string.hecha_city_rectify_data).equals(item)) {
				url = "http://203.0.113.10:5902/qpi/page/vendor/mobile/repaire/page/areaProList.html?userId=" +
						mUserId;
				i.setClass(mContext, WebViewAutoActivity.class);
				i.putExtra("WEB_VIEW_URL", url);
				i.putExtra("WEB_VIEW_TITLE",
						getString(R.string.hecha_city_rectify_data));
				i.putExtra("IS_REFRESH_ENABLED", true);
				startActivity(i);
			} else if (getString(R.string.hecha_staff_data).equals(item)) {
				url = "http://203.0.113.10:5902/qpi/page/vendor/mobile/repaire/page/areaProUserList.html?userId=" +
						mUserId;
				i.setClass(mContext, WebViewAutoActivity.class);
				i.putExtra("WEB_VIEW_URL", url);
				i.putExtra("WEB_VIEW_TITLE",
						getString(R.string.hecha_staff_data));
				i.putExtra("IS_REFRESH_ENABLED", true);
				startActivity(i);
			} else if (getString(R.string.hecha_staff_rectify_data).equals(item)) {
				url = "http://203.0.113.10:5902/qpi/page/vendor/mobile/repaire/page/areaProUserRectList.html?userId=" +
						mUserId;
				i.setClass(mContext, WebViewAutoActivity.class);
				i.putExtra("WEB_VIEW_URL", url);
				i.putExtra("WEB_VIEW_TITLE",
						getString(R.string.hecha_staff_rectify_data));
				i.putExtra("IS_REFRESH_ENABLED", true);
				startActivity(i);
			}
		}
	}

}
