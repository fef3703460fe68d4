/*
 * Asks the user for one required name and returns it to the caller under RESULT_VALUE with
 * RESULT_OK. The optional TV_TEXT extra is a string resource id used for both the field label and
 * the screen title. Without it, the title stays the new-location text.
 */
package com.talvifen.equipment.record.asserts.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

public class AssertNewItemActivity extends BaseActivity {
	
	public static final String RESULT_VALUE = "RESULT_VALUE";
	public static final String TV_TEXT = "TV_TEXT";
	
	private EditText et = null;
	private TextView tv = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_location);
		
		initViews();
	}
	
	private void initViews() {
		final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.new_location);
		
		Button btnRight = (Button)findViewById(R.id.btnRight);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(R.string.sure);
		
		et = (EditText)findViewById(R.id.etName);
		tv = (TextView)findViewById(R.id.tv);
		Intent intent = getIntent();
		if (null != intent) {
			// A value of -1 marks a missing extra, so the default title and label are kept.
			int tvTextId = intent.getIntExtra(TV_TEXT, -1);
			if (-1 != tvTextId) {
				tv.setText(tvTextId);
				tvTitle.setText(tvTextId);
			}
		}
		
		// The detail section of the shared layout is hidden, leaving only the single name field.
		findViewById(R.id.detailLayout).setVisibility(View.GONE);
	}
	
	public void onBtnBackClicked(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onBtnRightClicked(View view) {
		final String name = et.getText().toString();
		// An empty entry shows a toast and keeps the screen open without setting any result.
		if (AppUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.field_required, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent();
		intent.putExtra(RESULT_VALUE, name);
		setResult(RESULT_OK, intent);
		finish();
	}

}
