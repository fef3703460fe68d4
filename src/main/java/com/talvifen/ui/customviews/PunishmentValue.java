/*
 * Provides numeric entry for a punishment score, with plus and minus buttons that step the value
 * by one. Adding is bounded above by a maximum, and the field is cleared when a step reaches zero
 * or below. onFinishInflate inflates the child layout into this view, binds the children and wires
 * the buttons; setMaxScore relies on that having run. A tap steps once, while a long press posts a
 * runnable that repeats every 500 ms until the bound is reached or the finger lifts or moves. Each
 * repeat passes its result to the handler, which writes it to the field.
 */
package com.talvifen.ui.customviews;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

public class PunishmentValue extends LinearLayout {

	private EditText mEditText = null;
	private Button btnAdd;
	private Button btnReduce;
	private TextView tvMaxScore;
	/**
	 * Upper bound for adding, stored as a double; it stays 0 until setMaxScore is called.
	 */
	private double maxScore = 0;

	public PunishmentValue(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PunishmentValue(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater.from(getContext()).inflate(
				R.layout.layout_punishment_edittext, this);
		initViews();
		setListeners();
	}

	public void initViews() {
		mEditText = (EditText) findViewById(R.id.etValue);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnReduce = (Button) findViewById(R.id.btnReduce);
		tvMaxScore = (TextView) findViewById(R.id.tvMaxScore);
	}

	public void setListeners() {

		btnAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String value = mEditText.getText().toString();
				// The check includes the step, so a value less than one below maxScore, such as
				// 4.5 with a max of 5, is not raised. With maxScore at its default 0, any non-empty
				// value blocks adding.
				if (!AppUtils.isEmpty(value)
						&& Double.valueOf(value) + 1 > maxScore) {
					return;
				}
				value = AppUtils.addDecimal1(value, "1.0");
				mEditText.setText(value);
			}
		});

		btnAdd.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// Starts the repeating step at once. Returning false marks the long press as not
				// consumed.
				handler.post(addRunnable);
				return false;
			}
		});

		btnAdd.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					// A move during the hold also removes the pending repeat, so only a steady
					// press keeps stepping.
					handler.removeCallbacks(addRunnable);
					break;
				}
				return false;
			}
		});

		btnReduce.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String value = mEditText.getText().toString();
				// An empty field is read as 0.0 before the step.
				value = AppUtils.isEmpty(value) ? "0.0" : value;
				value = AppUtils.addDecimal1(value, "-1.0");
				// Any result of 0 or less, including a negative one, is shown as an empty field
				// rather than as a number.
				if (Double.valueOf(value) <= 0) {
					mEditText.setText("");
				} else {
					mEditText.setText(value);
				}
			}
		});

		btnReduce.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				handler.post(reduceRunnable);
				return false;
			}
		});

		btnReduce.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					handler.removeCallbacks(reduceRunnable);
					break;
				}
				return false;
			}
		});
	}

	public String getPunishmentValues() {
		return mEditText != null ? mEditText.getText().toString() : "";
	}

	public void setPunishmentValues(String value) {
		if (mEditText != null) {
			mEditText.setText(value);
		}
	}

	public void setMaxScore(String maxScore) {
		// Empty input becomes "0", giving a bound of 0 and a title showing 0. Any other text must
		// parse as a double, or Double.valueOf throws NumberFormatException.
		maxScore = AppUtils.isEmpty(maxScore) ? "0" : maxScore;
		this.maxScore = Double.valueOf(maxScore);
		// The label uses the raw string rather than the parsed double, so "5" appears as 5, not
		// 5.0.
		String title = getResources().getString(
				R.string.max_punishment_values)
				+ "("
				+ maxScore
				+ getResources().getString(R.string.score_str) + ")";
		tvMaxScore.setText(title);
	}

	/*** 长按效果 **/
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			String value = msg.getData().getString("value");
			mEditText.setText(value);
		};
	};

	Runnable addRunnable = new Runnable() {

		@Override
		public void run() {
			String value = mEditText.getText().toString();
			if (!AppUtils.isEmpty(value)
					&& Double.valueOf(value) + 1 > maxScore) {
				// At the bound the pending repeat is removed and no message is sent, so the field
				// keeps its last value.
				handler.removeCallbacks(addRunnable);
				return;
			}
			value = AppUtils.addDecimal1(value, "1.0");
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", value);
			msg.setData(data);
			handler.sendMessage(msg);
			// The update message is queued before the re-post 500 ms later, so the field already
			// holds the new value when the next run reads it.
			handler.postDelayed(addRunnable, 500);
		}
	};

	Runnable reduceRunnable = new Runnable() {

		@Override
		public void run() {
			String value = mEditText.getText().toString();
			value = AppUtils.isEmpty(value) ? "0.0" : value;
			value = AppUtils.addDecimal1(value, "-1.0");
			double doubleValue = Double.valueOf(value);
			// At zero or below, the repeat stops and the message carries an empty string, which
			// clears the field. Otherwise the next step is scheduled, and this step's value is
			// still sent.
			if (doubleValue <= 0.00) {
				handler.removeCallbacks(reduceRunnable);
				value = "";
			} else {
				handler.postDelayed(reduceRunnable, 500);
			}
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", value);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};
}
