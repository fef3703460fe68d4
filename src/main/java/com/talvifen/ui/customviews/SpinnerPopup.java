/*
 * Shows a dropdown list in a popup, using the caller's adapter, item-click listener and width. Its
 * height wraps the list and its background is transparent. A touch that reaches the root view
 * itself dismisses the popup and is consumed.
 */
package com.talvifen.ui.customviews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talvifen.pn.R;

public class SpinnerPopup extends PopupWindow{

	private Context context;
	private LayoutInflater mInflater;
	private View mMenuView;
	private ListView listView;
	
	public SpinnerPopup(Context context, BaseAdapter adapter, AdapterView.OnItemClickListener listener, int width) {
		super(context);
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = mInflater.inflate(R.layout.login_spinner_popup_layout, null);
		listView = (ListView) mMenuView.findViewById(R.id.spinnerlistView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
		
		this.setContentView(mMenuView);
		// Width comes from the caller, so the dropdown can match the view it drops from.
		this.setWidth(width);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		this.setBackgroundDrawable(dw);
		
		// Returning true consumes the touch, so it goes no further after the popup is dismissed.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});
	}

}
