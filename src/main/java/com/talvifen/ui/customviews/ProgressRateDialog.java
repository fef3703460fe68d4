/*
 * Shows a dialog at the bottom of the screen that cannot be cancelled by the user, with a title, a
 * message, an optional button row and a bar whose fill is the width of an image. setupViews
 * inflates the layout and computes mTotalWidth, which setProgress scales to set the image width.
 * The context must be an Activity, because setupViews casts it to one. When a listener has been
 * set, a button click runs only that listener and leaves the dialog open. Without a listener, the
 * click dismisses the dialog.
 */
package com.talvifen.ui.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

public class ProgressRateDialog extends Dialog implements android.view.View.OnClickListener {
	
	private String cancelButtonText, okButtonText, title;
	
	private View.OnClickListener mOkClickListener, mCancelClickListener;
	
	private Context mContext;
	
	private TextView mMessageText, mTitleText;
	
	private Button mOkButton, mCancelButton;
	
	private ImageView mProgressImage;
	
	private View mButtonView;
	
	/**
	 * The full width of the bar in pixels, meaning the screen width minus 100dp. It is fixed once
	 * in setupViews.
	 */
	private int mTotalWidth;
	
	public void setProgress(int progress) {
		// Out-of-range values are clamped to the range 0 to 100, so the bar never draws past its
		// full width or below zero.
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}
		// Integer pixel width: for example, with mTotalWidth 780 and progress 45, the width is
		// 780*45/100 = 351.
		int cHpx = mTotalWidth*progress/100;  
		// The cast assumes the image sits directly in a LinearLayout, so that its layout params
		// are of that type.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mProgressImage.getLayoutParams();  
		layoutParams.width=cHpx;
		mProgressImage.setLayoutParams(layoutParams);
	}
	
	public void setButtonsVisible(boolean visible) {
		mButtonView.setVisibility(visible? View.VISIBLE : View.GONE);
	}
	
	public void setMessage(String message) {
		mMessageText.setText(message);
	}
	
	/**
	 * Both setTitle overrides write to the title view in the layout instead of the window title.
	 */
	@Override
	public void setTitle(int resId) {
		mTitleText.setText(resId);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		mTitleText.setText(title);
	}
	
	/**
	 * Shows the whole button row as well as the OK button. The listener replaces the default
	 * dismiss-on-click behaviour, so the listener must close the dialog itself.
	 */
	public void setOkButton(String okText, View.OnClickListener listener) {
		mOkButton.setText(okText);
		mOkClickListener = listener;
		mButtonView.setVisibility(View.VISIBLE);
		mOkButton.setVisibility(View.VISIBLE);
	}
	
	public ProgressRateDialog(Context context) {
		super(context, R.style.CustomDimFullDialog);
		mContext = context;
		setupViews();
	}
	
	public ProgressRateDialog(Context context, String title) {
		super(context, R.style.CustomDimFullDialog);
		mContext = context;
		this.title = title;
		setupViews();
	}
	
	private void setupViews() {
		final LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = mInflater.inflate(R.layout.view_progress_rate_dialog, null);
		mTitleText = (TextView)view.findViewById(R.id.tv_title);
		mMessageText = (TextView)view.findViewById(R.id.tv_progress);
		mOkButton = (Button)view.findViewById(R.id.btn_ok);
		mCancelButton = (Button)view.findViewById(R.id.btn_cancel);
		mButtonView = view.findViewById(R.id.ll_alertdialog_buttonLayout);
		mProgressImage = (ImageView)view.findViewById(R.id.iv_progress);
		
		// Only a non-empty title replaces the layout's default text. The one-argument constructor
		// leaves the title unset.
		if (!AppUtils.isEmpty(title)) {
			mTitleText.setText(title);
		}
		if (!AppUtils.isEmpty(okButtonText)) {
			mOkButton.setText(okButtonText);
		}
		
		if (!AppUtils.isEmpty(cancelButtonText)) {
			mCancelButton.setText(cancelButtonText);
		}
		
		mOkButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		setContentView(view);
		// This throws a ClassCastException if the dialog is built from a non-Activity context.
		Activity activity = (Activity) mContext;
		// For example, a 1080-pixel-wide screen at density 3 gives 1080 - 300 = 780 pixels.
		int width = AppUtils.getScreenSize(activity).width - AppUtils.dp2px(mContext, 100.0F);
		mTotalWidth = width;
		
		// The back key and taps outside the dialog do not close it. Only the buttons or code can
		// close it.
		setCancelable(false);
		
		final Window dialogWindow = getWindow();
	    WindowManager.LayoutParams wl = dialogWindow.getAttributes(); 
	    dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
	    wl.width = mContext.getResources().getDisplayMetrics().widthPixels;
	    dialogWindow.setAttributes(wl);
	}

	@Override
	public void onClick(android.view.View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// If a listener exists, only the listener runs and the dialog stays open. If there is
			// none, the click falls back to dismiss.
			if (mOkClickListener != null && v != null) {
				mOkClickListener.onClick(v);
			} else {
				dismiss();
			}
			break;
		case R.id.btn_cancel:
			if (mCancelClickListener != null && v != null) {
				mCancelClickListener.onClick(v);
			} else {
				dismiss();
			}
			break;
		}
	}
}
