/*
 * Form for entering or viewing device text in one of two modes, chosen by the TYPE_EXTRA extra.
 * TYPE_INFO labels the main field as a description and also reveals the contractor, contact
 * person, phone, begin time and expiration time rows. TYPE_DEVICE_NAME labels the main field as
 * the device name. Every field is prefilled from intent extras. The confirm button appears only
 * when the "shouldShowEditBtn" extra is true; otherwise all fields are locked read-only.
 * Confirming returns the values under the DEVICE_* keys with RESULT_OK, and back returns
 * RESULT_CANCELED.
 */
package com.talvifen.equipment.record.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.util.Calendar;
import java.util.Date;

public class QPIDeviceInfoInputActivity extends BaseActivity{
	
	/**
	 * Extra that selects the mode; a missing extra falls back to TYPE_INFO.
	 */
	protected static final String TYPE_EXTRA = "activity_type";
	protected static final int TYPE_INFO = 0x111;
	protected static final int TYPE_DEVICE_NAME = 0x112;
	
	/**
	 * DEVICE_DESCRIPTION or DEVICE_NAME carries the main field's text, depending on the mode. The
	 * remaining keys serve both as input extras that prefill the fields and as result keys.
	 */
	public static final String DEVICE_DESCRIPTION = "device_description";
	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_CONSTRUCTION_CONTRATOR = "DEVICE_CONSTRUCTION_CONTRATOR";
	public static final String DEVICE_CONTACT_PERSON = "DEVICE_CONTACT_PERSON";
	public static final String DEVICE_CONTACT_PHONE = "DEVICE_CONTACT_PHONE";
	public static final String DEVICE_BEGIN_TIME = "DEVICE_BEGIN_TIME";
	public static final String DEVICE_END_TIME = "DEVICE_END_TIME";
	
	private EditText et = null;
	
	private EditText etConstuctionContrator = null;
	private EditText etContactPerson = null; 
	private EditText etContactPhone = null; 
	private EditText etBeginTime = null;
	private EditText etExpirationTime = null;
	
	/**
	 * Decides both the labels in initViews and which result keys onBtnRightClicked fills.
	 */
	private int type = TYPE_INFO;
	/**
	 * Read from the "shouldShowEditBtn" extra; false makes the whole screen read-only.
	 */
	private boolean shouldShowSaveBtn = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_location);
		Intent intent = getIntent();
		if (intent != null) {
			type = intent.getIntExtra(TYPE_EXTRA, TYPE_INFO);
			shouldShowSaveBtn = intent.getBooleanExtra("shouldShowEditBtn", false);
		}
		initViews();
	}
	
	private void initViews(){
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		TextView tv = (TextView) findViewById(R.id.tv);
		
		// Only this mode reveals the extra rows; in TYPE_DEVICE_NAME they keep whatever visibility
		// the layout gives them.
		if (type == TYPE_INFO) {
			tvTitle.setText(R.string.device_description);
			tv.setText(R.string.device_description);
			findViewById(R.id.contratorLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.contactPersonLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.contactNumberLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.beginTimeLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.expirationTimeLayout).setVisibility(View.VISIBLE);
		} else if (type == TYPE_DEVICE_NAME) {
			tvTitle.setText(R.string.device_name);
			tv.setText(R.string.device_name);
		}
		
		et = (EditText) findViewById(R.id.et);
		
		etConstuctionContrator = (EditText) findViewById(R.id.etConstuctionContrator);
		etContactPerson = (EditText) findViewById(R.id.etContactPerson);
		etContactPhone = (EditText) findViewById(R.id.etContactPhone);
		etBeginTime = (EditText) findViewById(R.id.etBeginTime);
		etExpirationTime = (EditText) findViewById(R.id.etExpirationTime);
		
		Button btnSure = (Button) findViewById(R.id.btnRight);
		if (shouldShowSaveBtn) {
			btnSure.setText(R.string.sure);
		}else {
			// In read-only mode the confirm button is hidden, so only a cancel can be returned,
			// and every field is disabled and unfocusable so it cannot be edited.
			btnSure.setVisibility(View.GONE);
			et.setEnabled(false);
			et.setFocusable(false);
			
			etConstuctionContrator.setEnabled(false);
			etConstuctionContrator.setFocusable(false);
			
			etContactPerson.setEnabled(false);
			etContactPerson.setFocusable(false);
			
			etContactPhone.setEnabled(false);
			etContactPhone.setFocusable(false);
			
			etBeginTime.setEnabled(false);
			etBeginTime.setFocusable(false);
			
			etExpirationTime.setEnabled(false);
			etExpirationTime.setFocusable(false);
		}
		
		// Opens a date picker on each press, starting at today's date. Returning false lets the
		// EditText handle the touch as well. Android delivers touches to this listener only while
		// the view is enabled, so in read-only mode no picker opens.
		etBeginTime.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Calendar calendar = Calendar.getInstance();
					Date date = new Date();
					calendar.setTime(date);
					DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// monthOfYear is zero-based, hence the +1. There is no zero padding,
							// so the ninth month and third day come out as "<year>-9-3".
							String time = String.format("%1$d-%2$d-%3$d", year, monthOfYear + 1, dayOfMonth);
							etBeginTime.setText(time);
						}
					};
					AppUtils.showDatePicker(QPIDeviceInfoInputActivity.this, 
							listener, calendar.get(Calendar.YEAR), 
							calendar.get(Calendar.MONTH), 
							calendar.get(Calendar.DAY_OF_MONTH));
				}
				return false;
			}
		});
		
		Intent intent = getIntent();
		if (intent != null) {
			// In both modes the main field is prefilled from "EDITEXT_DEFAULT_TEXT". An absent
			// extra gives null, and setText(null) leaves the field empty.
			String tmpStr = intent.getStringExtra("EDITEXT_DEFAULT_TEXT");
			et.setText(tmpStr);
			
			String constractorStr = intent.getStringExtra(DEVICE_CONSTRUCTION_CONTRATOR);
			etConstuctionContrator.setText(constractorStr);
			
			String personStr = intent.getStringExtra(DEVICE_CONTACT_PERSON);
			etContactPerson.setText(personStr);
			
			String phoneStr = intent.getStringExtra(DEVICE_CONTACT_PHONE);
			etContactPhone.setText(phoneStr);
			
			String beginTimeStr = intent.getStringExtra(DEVICE_BEGIN_TIME);
			etBeginTime.setText(beginTimeStr);
			
			String endTimeStr = intent.getStringExtra(DEVICE_END_TIME);
			etExpirationTime.setText(endTimeStr);
		}
	}
	
	public void onBtnBackClicked(View v){
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onBtnRightClicked(View v){
		String result = et.getText().toString();
		// An empty value is rejected only in device-name mode, when AppUtils.isEmpty reports it
		// empty; in TYPE_INFO an empty description is returned as is.
		if (AppUtils.isEmpty(result) && type == TYPE_DEVICE_NAME) {
			Toast.makeText(this, R.string.device_name_is_empty, Toast.LENGTH_LONG).show();
		} else {
			Intent data = new Intent();
			// For a type other than the two constants, RESULT_OK is sent with no extras.
			if (type == TYPE_INFO) {
				data.putExtra(DEVICE_DESCRIPTION, result);
				
				data.putExtra(DEVICE_CONSTRUCTION_CONTRATOR, etConstuctionContrator.getText().toString());
				data.putExtra(DEVICE_CONTACT_PERSON, etContactPerson.getText().toString());
				data.putExtra(DEVICE_CONTACT_PHONE, etContactPhone.getText().toString());
				data.putExtra(DEVICE_BEGIN_TIME, etBeginTime.getText().toString());
				data.putExtra(DEVICE_END_TIME, etExpirationTime.getText().toString());
			} else if (type == TYPE_DEVICE_NAME) {
				data.putExtra(DEVICE_NAME, result);
			}
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
