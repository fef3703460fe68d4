/*
 * Shows a TaskListFragment in the content frame and hands it the int "PROJECT_TASK_LIST_KEY" from
 * the launching intent, or 0 if there is none. The activity passes its results on to that fragment
 * and returns RESULT_OK when it closes.
 */
package com.talvifen.verification.project.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.talvifen.pn.R;
import com.talvifen.verification.project.task.TaskListFragment;

public class QPIProjectPendingTaskActivity extends FragmentActivity {

	Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame_list);
		showTaskList();
	}

	private void showTaskList() {
		mFragment = new TaskListFragment();
		Bundle bundle = new Bundle();
		// The 0 default means the fragment gets the key even when there is no launching intent.
		bundle.putInt("PROJECT_TASK_LIST_KEY", 0);
		Intent intent = getIntent();
		if (intent != null) {
			bundle.putInt("PROJECT_TASK_LIST_KEY", intent
					.getIntExtra("PROJECT_TASK_LIST_KEY", 0));
		}
		mFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mFragment).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mFragment is set in onCreate before any result can arrive, so results always reach the
		// current task list.
		mFragment.onActivityResult(requestCode, resultCode, data);
	}

	public void onBtnBackClicked(View v) {

		finish();
	}

	public void onBtnRightClicked(View v) {

	}

	public void onRightBarClicked(View v) {

	}

	@Override
	public void finish() {
		// The result is set here, inside finish(), so each path that closes the activity reports
		// RESULT_OK, not only the back button.
		setResult(RESULT_OK);
		super.finish();
	}
}
