/*
 * Shows a signature pad with a clear button and a submit button and returns the drawn signature to
 * the caller. initViews wires both buttons and the pad to this activity. Submit snapshots the pad,
 * saves the image through BitmapUtils and finishes with the saved path as the result. onDestroy
 * calls BitmapUtils.recycleBitmaps.
 */
package com.talvifen.sign;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.util.BitmapUtils;

public class SignActivity extends MyBaseActivity implements View.OnClickListener,
		SketchPadListener {
	public static int color = Color.BLUE;
	private SketchPadView m_sketchPad = null;
	private TextView mTvTitle;
	private Button mBtnTextRight;
	private FrameLayout mLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign);
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		// Only the title view is null-checked; btnRight, btnTextRight and the sketch pad are used
		// directly, so the sign layout must contain them.
		if (mTvTitle != null) {
			mTvTitle.setText(R.string.sign);
		}
		Button btnRight = (Button) this.findViewById(R.id.btnRight);
		btnRight.setText(R.string.clear);
		btnRight.setOnClickListener(this);
		mBtnTextRight = (Button) this.findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);

		m_sketchPad = (SketchPadView) this.findViewById(R.id.sketchpad);
		// Registers this activity for stroke start and end callbacks, both of which are left empty
		// below.
		m_sketchPad.setCallback(this);
		mLine = (FrameLayout) findViewById(R.id.line);

	}

	@Override
	public void onStrokeStart(SketchPadView sketchPad, MotionEvent event) {
	}

	@Override
	public void onStrokeEnd(SketchPadView sketchPad, MotionEvent event) {
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnRight:
			// Clear removes the strokes and the pad cache but leaves the pad enabled, so the user
			// can draw again.
			m_sketchPad.clearAllStrokes();
			m_sketchPad.cleanCache();
			break;
		case R.id.btnTextRight:
			// Disabling the pad before taking the snapshot keeps it from taking new input while
			// the image is saved.
			m_sketchPad.setEnabled(false);
			Bitmap b = m_sketchPad.getCanvasSnapshot();
			m_sketchPad.cleanCache();
			String path = BitmapUtils.saveSignImage(b);
			Intent intent = new Intent();
			// The caller reads the saved file location from the "path" extra of the RESULT_OK
			// intent.
			intent.putExtra("path", path);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BitmapUtils.recycleBitmaps();
	}

}
