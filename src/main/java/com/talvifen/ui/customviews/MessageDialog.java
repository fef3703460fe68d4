/*
 * Shows a full-width dialog at the bottom of the screen with a message and OK/Cancel buttons. The
 * constructors store the message and listeners, then setupViews inflates the layout and sends both
 * button clicks to the dialog's own onClick. onClick calls the caller's listener, if one was
 * given, and then always dismisses the dialog.
 */
package com.talvifen.ui.customviews;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.pn.R;

public class MessageDialog extends Dialog implements android.view.View.OnClickListener {
	
	private String message = "";
	
	private View.OnClickListener mOkClickListener, mCancelClickListener;
	
	private Context mContext;
	
	private TextView mMessageText;
	
	private Button mOkView;
	
	private Button mCancelView;
	
	
	/**
	 * The message must be assigned before setupViews runs, because setupViews copies it into the
	 * text view. Either listener may be null.
	 */
	public MessageDialog(final Context context, final String message, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
		super(context, R.style.CustomDimFullDialog);
		mContext = context;
		this.message = message;
		mOkClickListener = okListener;
		mCancelClickListener = cancelListener;
		setupViews();
	}
	
	/**
	 * Works at any time after construction, because the constructor has already found both buttons
	 * through setupViews.
	 */
	public void setButtonTexts(final String ok, final String cancel) {
		mOkView.setText(ok);
		mCancelView.setText(cancel);
	}
	
	/**
	 * With no cancel listener, the Cancel button only dismisses the dialog.
	 */
	public MessageDialog(final Context context, final String message, final View.OnClickListener okListener) {
		this(context, message, okListener, null);
	}
	
	private void setupViews() {
		final LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = mInflater.inflate(R.layout.view_message_dialog, null);
		mMessageText = (TextView)view.findViewById(R.id.tv_message);
		mOkView = (Button)view.findViewById(R.id.btn_ok);
		mCancelView = (Button)view.findViewById(R.id.btn_cancel);
		
		mMessageText.setText(message);
		mOkView.setOnClickListener(this);
		mCancelView.setOnClickListener(this);
		setContentView(view);
		
		final Window dialogWindow = getWindow();
	    WindowManager.LayoutParams wl = dialogWindow.getAttributes(); 
	    // Bottom-left gravity combined with a width equal to the display width makes the dialog
	    // span the bottom edge of the screen.
	    dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
	    wl.width = mContext.getResources().getDisplayMetrics().widthPixels;
	    dialogWindow.setAttributes(wl);
	}

	@Override
	public void onClick(android.view.View v) {
		// The listener runs before dismiss, so it sees the dialog still open.
		switch (v.getId()) {
		case R.id.btn_ok:
			if (mOkClickListener != null) {
				mOkClickListener.onClick(v);
			}
			dismiss();
			break;
		case R.id.btn_cancel:
			if (mCancelClickListener != null) {
				mCancelClickListener.onClick(v);
			}
			dismiss();
			break;
		}
	}
}
