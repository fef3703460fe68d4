/*
 * Shows the modules passed in the launching intent as a four-column grid and opens the module
 * whose cell is tapped. onCreate calls showLoading, which reads the list, keeps the count of real
 * modules and pads the list with blank modules. Taps on the padding cells fall at or past that
 * count and are ignored.
 */
package com.selnedor.ui.homepage;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.talvifen.model.Module;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;

import java.util.ArrayList;

public class ModuleSelectActivity extends PNBaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private int mModuleCount;
	private ArrayList<Module> mModules;
	private GridView mGridView;
	private ModuleGridAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_select);
		showLoading();
	}

	private void showLoading() {
		mModules = this.getIntent().getParcelableArrayListExtra("modules");
		if (mModules == null) {
			mModules = new ArrayList<Module>();
		}
		// The count is taken before padding, so onItemClick can tell real modules from placeholder
		// cells.
		mModuleCount = mModules.size();
		addPlaceholderModules();

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(getString(R.string.more));
		}
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		mGridView = (GridView) findViewById(R.id.gridview);
		if (mGridView != null) {
			mAdapter = new ModuleGridAdapter(mModules,this);
			mGridView.setAdapter(mAdapter);
			mGridView.setOnItemClickListener(this);
		}
	}

	/**
	 * 用空模块补齐，使每行都是四个（列表为空时补一整行）。
	 */
	private void addPlaceholderModules() {
		int size = mModules.size();
		// For example, 5 modules give ((5 - 1) / 4 + 1) * 4 - 5 = 3 placeholders. 8 modules give
		// 0. For 0 modules, -1 / 4 truncates to 0, which gives 4.
		int total = ((size - 1) / 4 + 1) * 4 - size;
		for (int i = 0; i < total; i++) {
			Module m = new Module();
			// Placeholders carry -1 where a real module has a text and a drawable resource id.
			m.setText(-1);
			m.setDrawable(-1);
			mModules.add(m);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position,
			long id) {
		if (position > -1 && position < mModuleCount) {
			Module m = mModules.get(position);
			AppUtils.openModule(this, m);
			// Only these two modules close this screen after opening. The others leave it on the
			// back stack.
			if (m.getText() == R.string.problem_track
					||m.getText() ==R.string.distribution_task ) {
				// super.finish() skips the slide transition that the overridden finish() adds.
				super.finish();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		}
	}

	@Override
	public void finish() {
		// The back button reaches this override, so leaving that way slides out to the right.
		super.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
