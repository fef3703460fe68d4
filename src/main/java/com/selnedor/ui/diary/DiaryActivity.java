/*
 * Hosts a diary screen with two tabs, a write fragment and a look fragment, swapped inside one
 * container by a radio group. Creation reads the "type" extra to pick the title, then attaches or
 * reuses the fragments by tag. Later tab checks show the chosen fragment and hide the other,
 * adding the chosen one first if needed. The fragment manager and both fragment fields are shared
 * between initViews and the listener, so initViews must run before any tab change.
 */
package com.selnedor.ui.diary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvifen.pn.R;

public class DiaryActivity extends FragmentActivity {
	private String type;
	private FragmentManager manager;
	private FragmentTransaction fragmentTransaction;
	private Fragment write, look;
	private RadioGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diary);
		initViews();
	}

	private void initViews() {
		manager = getSupportFragmentManager();
		fragmentTransaction = manager.beginTransaction();
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		// Prefixing "" turns a missing extra into the text "null", so equals never sees null;
		// anything other than "project" gets the person title.
		type = "" + getIntent().getStringExtra("type");
		if (type.equals("project")) {
			tvTitle.setText(R.string.diary_of_project);
		} else if (type.equals("person")) {
			tvTitle.setText(R.string.diary_of_person);
		} else {
			tvTitle.setText(R.string.diary_of_person);
		}
		// Looking up by tag reuses fragments the manager restored after recreation instead of
		// adding a second copy.
		write = manager.findFragmentByTag("write");
		look = manager.findFragmentByTag("look");
		if (look == null) {
			look = new LookDiaryFragment();
		}
		group = (RadioGroup) findViewById(R.id.tabs_rg);
		group.setOnCheckedChangeListener(new TabCheckedListener());
		// Only the write tab is attached at first start; restored fragments are reused. The look
		// fragment is added the first time its tab is checked.
		if (write == null) {
			write = new DiaryListFragment();
			fragmentTransaction.add(R.id.tab_content, write, "write");
		}
		fragmentTransaction.commit();
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class TabCheckedListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A fresh transaction is begun for each change because a transaction can be committed
			// only once.
			FragmentTransaction trx = DiaryActivity.this.manager.beginTransaction();
			if (checkedId == R.id.tab_write) {
				// Hiding rather than removing the other fragment keeps its views and state while
				// the user switches tabs.
				if (write.isAdded()) {
					trx.show(write);
				} else {
					trx.add(R.id.tab_content, write, "write");
				}

				if (look.isAdded()) {
					trx.hide(look);
				}
				trx.commit();

			} else if (checkedId == R.id.tab_look) {
				if (look.isAdded()) {
					trx.show(look);
				} else {
					trx.add(R.id.tab_content, look, "look");
				}

				if (write.isAdded()) {
					trx.hide(write);
				}
				trx.commit();
			}

		}
	}
}
