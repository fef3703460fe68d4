/*
 * Entry menu for the visitor features. It sets the title and back button, and onLayoutClicked
 * opens the invitation form, the invitation history or the pass record history depending on the
 * row tapped, ignoring any other view.
 */
package com.talvifen.ui.vistors;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.ui.PNBaseActivity;

/**
 * 类 ： VistorsActivity<br>
 * 描述 ：访客界面<br>
 */
public class VistorsActivity extends PNBaseActivity {
	
	private TextView tvTitle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vistors);
		showLoading();
	}

	private void showLoading() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		// Sets the title, then shows the back button and hides the right one; INVISIBLE keeps its
		// space in the layout.
		tvTitle.setText(R.string.vistors);
		((Button) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	public void onLayoutClicked(View v) {
		// One Intent serves every row; only its target class differs.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.invitationLayout:
			intent.setClass(this, VistorInvitationActivity.class);
			startActivity(intent);
			break;
		case R.id.historyLayout:
			intent.setClass(this, InvitationHistoryActivity.class);
			startActivity(intent);
			break;
		case R.id.passRecordLayout:
			intent.setClass(this, VistorHistoryActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
