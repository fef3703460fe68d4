/*
 * Shows the feedback layout with its title set and a back button that hides the soft keyboard
 * before closing.
 */
package com.selnedor.ui.recent;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.AppUtils;

public class OpinionFeedbackActivity extends PNBaseActivity implements View.OnClickListener{

	private TextView tvTitle = null;
	private Button btnLeft = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion_feedback);
		showLoading();
	}

	private void showLoading() {
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.opinion_feedback);
		
		btnLeft = (Button)findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == btnLeft){
			// Hiding the keyboard first keeps it from staying up over the previous screen after
			// finish.
			AppUtils.hideKeyboard(this, this);
			finish();
		}
	}
}
