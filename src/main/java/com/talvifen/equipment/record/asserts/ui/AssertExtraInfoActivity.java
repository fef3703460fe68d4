/*
 * Lets the user view or edit three free-text details of an asset: its installation spot,
 * installation date and description, prefilled from the launching intent's extras. The intent's
 * boolean shouldShowEditBtn extra decides whether the confirm button is shown, or whether it is
 * hidden and all three fields are disabled for read-only viewing. Touching the date field opens a
 * date picker that writes the chosen date back into the field. Confirming returns the non-empty
 * fields under the same three extra keys with RESULT_OK, while back returns RESULT_CANCELED with
 * no data.
 */
package com.talvifen.equipment.record.asserts.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.util.Calendar;
import java.util.Date;

public class AssertExtraInfoActivity extends BaseActivity {
	
	/**
	 * These keys are used both to prefill the fields on launch and to return the edited values, so
	 * callers read results under the same names they sent.
	 */
	public static final String DEVICE_DESCRIPTION = "device_description";
	public static final String DEVICE_INSTALLATION_SPOT = "DEVICE_INSTALLATION_SPOT";
	public static final String DEVICE_INSTALLATION_TIME = "DEVICE_INSTALLATION_TIME";
	
	/**
	 * This stays true only when the activity has no intent. Otherwise onCreate replaces it with
	 * the shouldShowEditBtn extra, which defaults to false when absent, so a caller must pass true
	 * to get an editable screen.
	 */
	private boolean shouldShowSaveBtn = true;
	
	private EditText 
		etInstallationSpot = null,
		etInstallationDate = null,
		etAssertDescription = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assert_extra_info);
		
		Intent intent = getIntent();
		if (null != intent) {
			shouldShowSaveBtn = intent.getBooleanExtra("shouldShowEditBtn", false);
		}
		
		// This must run after the flag is read, because initViews hides the button and disables
		// the fields according to it.
		initViews();
	}
	
	private void initViews() {
		final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.device_description);
		
		etInstallationDate = (EditText)findViewById(R.id.etInstallationDate);
		etInstallationSpot = (EditText)findViewById(R.id.etInstallationSpot);
		etAssertDescription = (EditText)findViewById(R.id.etAssertDescription);
		
		Button btnRight = (Button)findViewById(R.id.btnRight);
		if (shouldShowSaveBtn) {
			btnRight.setText(R.string.sure);
		} else {
			btnRight.setVisibility(View.GONE);
			etInstallationDate.setEnabled(false);
			etInstallationDate.setFocusable(false);
			etInstallationSpot.setEnabled(false);
			etInstallationSpot.setFocusable(false);
			etAssertDescription.setEnabled(false);
			etAssertDescription.setFocusable(false);
		}
		
		// The listener is attached in both modes. The picker opens on ACTION_DOWN, and returning
		// false lets the touch go on to the EditText's own handling.
		etInstallationDate.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The picker always starts on the current date, not on a date already typed in
					// the field.
					Calendar currentTime = Calendar.getInstance();
					Date date = new Date();
					currentTime.setTime(date);
					DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// DatePicker months are zero-based, hence the +1. No zero padding is
							// applied, so month index 0 and day 7 render as year-1-7.
							String time = String.format("%1$d-%2$d-%3$d", year, monthOfYear + 1, dayOfMonth);
							etInstallationDate.setText(time);
						}
					};
					AppUtils.showDatePicker(AssertExtraInfoActivity.this, dateSetListener,
							currentTime.get(Calendar.YEAR),
							currentTime.get(Calendar.MONTH), 
							currentTime.get(Calendar.DAY_OF_MONTH));
				}
				return false;
			}
		});
		
		// A missing extra gives null, which TextView.setText shows as an empty field.
		Intent intent = getIntent();
		if (null != intent) {
			String description = intent.getStringExtra(DEVICE_DESCRIPTION);
			etAssertDescription.setText(description);
			
			String installtionLocation = intent.getStringExtra(DEVICE_INSTALLATION_SPOT);
			etInstallationSpot.setText(installtionLocation);
			
			String installationTime = intent.getStringExtra(DEVICE_INSTALLATION_TIME);
			etInstallationDate.setText(installationTime);
		}
	}
	
	public void onBtnBackClicked(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onBtnRightClicked(View view) {
		Intent intent = new Intent();
		
		// Fields that AppUtils.isEmpty reports as empty are left out of the result, so the caller
		// sees a missing extra rather than an empty string.
		String installationSpot = etInstallationSpot.getText().toString();
		if (!AppUtils.isEmpty(installationSpot)) {
			intent.putExtra(DEVICE_INSTALLATION_SPOT, installationSpot);
		}
		
		String installationDate = etInstallationDate.getText().toString();
		if (!AppUtils.isEmpty(installationDate)) {
			intent.putExtra(DEVICE_INSTALLATION_TIME, installationDate);
		}
		
		String description = etAssertDescription.getText().toString();
		if (!AppUtils.isEmpty(description)) {
			intent.putExtra(DEVICE_DESCRIPTION, description);
		}
		
		setResult(RESULT_OK, intent);
		finish();
	}
}
