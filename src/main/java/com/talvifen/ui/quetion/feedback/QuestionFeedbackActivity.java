/*
 * Shows a fixed menu of feedback categories. Tapping a category opens QuestionSubmitActivity with
 * that category's text, and this screen closes once the submission returns RESULT_OK.
 */
package com.talvifen.ui.quetion.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.ui.PNBaseActivity;

public class QuestionFeedbackActivity extends PNBaseActivity {

	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_feedback);
		showLoading();
	}

	private void showLoading() {
		mTextView = (TextView) findViewById(R.id.tvTitle);
		mTextView.setText(R.string.type_of_feedback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onBtnBackClicked(View v) {
		finish();

	}

	public void onBtnRightClicked(View v) {
		finish();
	}

	public void onLayoutClicked(View v) {
		// An id not handled by the switch leaves feedbackType as an empty string, which is still
		// passed on.
		String feedbackType = "";

		switch (v.getId()) {
		case R.id.opinionLayout:
			feedbackType = getString(R.string.opinion_inprovement);
			break;
		case R.id.sycLayout:
			feedbackType = getString(R.string.syn_fail);
			break;
		case R.id.examineLayout:
			feedbackType = getString(R.string.examine_fail);
			break;
		case R.id.dataLayout:
			feedbackType = getString(R.string.wrong_data);
			break;
		case R.id.photoLayout:
			feedbackType = getString(R.string.photo_fail);
			break;
		case R.id.signUpLayout:
			feedbackType = getString(R.string.sign_up_fail);
			break;
		case R.id.softwareLayout:
			feedbackType = getString(R.string.software_quit);
			break;
		}

		Intent i = new Intent(this, QuestionSubmitActivity.class);
		i.putExtra("feedbackType", feedbackType);
		// Request code 1 is the value onActivityResult checks for.
		startActivityForResult(i, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from request 1 closes this screen; a cancelled submission
		// leaves the category menu open.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				finish();
			}
		}
	}
}
