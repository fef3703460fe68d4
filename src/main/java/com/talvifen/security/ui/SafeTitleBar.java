/*
 * Title bar layout that attaches its back, scan and option buttons after layout and moves a
 * SlidingMenuView between screens 1 and 2. The host must hand over the SlidingMenuView through
 * setSlidingMenuView before the option button, closeOptionMenu or resetMenuState are used, since
 * they call it directly. The setters and getters look up their child views lazily, so they work
 * before the first layout pass. A scan started here is returned to the host activity's
 * onActivityResult under request code 409.
 */
package com.talvifen.security.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.camera.CaptureActivity;
import com.talvifen.pn.R;
import com.talvifen.ui.customviews.SlidingMenuView;

public class SafeTitleBar extends LinearLayout {

	private Button btnShowMenu = null;
	private View btnScan = null;
	private View btnOption = null;
	private Button btnLeft = null;
	private Button btnRight = null;
	private TextView tvTitle = null;
	
	private SlidingMenuView slidingMenuView = null;
	private ImageView mTitleImage = null;
	
	/**
	 * The children are not added yet while constructing, so all three constructors rely on
	 * onLayout to call initViews.
	 */
	public SafeTitleBar(Context context) {
		super(context);
	}
	
	public SafeTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@SuppressLint("NewApi")
	public SafeTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setSlidingMenuView(SlidingMenuView slidingMenuView) {
		this.slidingMenuView = slidingMenuView;
	}

	public SlidingMenuView getSlidingMenuView() {
		return slidingMenuView;
	}

	/**
	 * initViews runs on every layout pass, after the children exist, and attaches fresh listeners
	 * each time.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		initViews();
	}
	
	private void initViews() {
		
		btnShowMenu = (Button)findViewById(R.id.btnShowMenu);
		btnShowMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishActivity(v);
			}
		});
		
		btnScan = findViewById(R.id.btnScan);
		btnScan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onScanClicked(v);
			}
		});
		btnOption = findViewById(R.id.btnOption);
		btnOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onOptionClicked(v);
			}
		});

		tvTitle = (TextView)findViewById(R.id.tvTitle);
		mTitleImage = (ImageView) findViewById(R.id.titleImage);
	}

	/**
	 * The context must be an Activity for this cast to succeed.
	 */
	private void finishActivity(View v) {
		((Activity)getContext()).finish();
	}
	
	/**
	 * Starts the scanner from the host activity so the result comes back under 409, then returns
	 * the menu to screen 1.
	 */
	private void onScanClicked(View v) {
		Intent intent = new Intent(getContext(), CaptureActivity.class);
		((Activity)getContext()).startActivityForResult(intent, 409);
		resetMenuState();
	}
	
	/**
	 * Shows the right side bar if it is hidden, then toggles: from any screen but 2 it moves to 2
	 * and marks the option button selected, and from 2 it goes back to 1 and clears the selection.
	 */
	private void onOptionClicked(View v) {
		
		int screen = slidingMenuView.getCurrentScreen();
		
		if(slidingMenuView.rightSideBar.getVisibility() == View.INVISIBLE
				|| slidingMenuView.rightSideBar.getVisibility() == View.GONE) {
			slidingMenuView.rightSideBar.setVisibility(View.VISIBLE);
		}
		if(screen != 2) {
			btnOption.setSelected(true);
			slidingMenuView.snapToScreen(2);
		} else {
			btnOption.setSelected(false);
			slidingMenuView.snapToScreen(1);
		}
	}
	
	/**
	 * Does nothing if the layout has no tvTitle child.
	 */
	public void setTitle(int titleId) {
		if(tvTitle == null) {
			tvTitle = (TextView)findViewById(R.id.tvTitle);
		}
		if(tvTitle != null) {
			tvTitle.setText(titleId);
		}
	}
	
	public void setTitle(String title) {
		if(tvTitle == null) {
			tvTitle = (TextView)findViewById(R.id.tvTitle);
		}
		if(tvTitle != null) {
			tvTitle.setText(title);
		}
	}
	
	public void hideScanButton() {
		if(btnScan == null) {
			btnScan = findViewById(R.id.btnScan);
		}
		btnScan.setVisibility(View.GONE);
	}
	
	/**
	 * Unlike resetMenuState, leaves the show-menu button's selected state as it is and can run
	 * before the first layout.
	 */
	public void closeOptionMenu() {
		slidingMenuView.snapToScreen(1);
		if(btnOption == null) {
			btnOption = findViewById(R.id.btnOption);
		}
		btnOption.setSelected(false);
	}
	
	/**
	 * Uses btnShowMenu and btnOption as set by initViews, so a layout pass must have happened
	 * first.
	 */
	public void resetMenuState() {
		slidingMenuView.snapToScreen(1);
		btnShowMenu.setSelected(false);
		btnOption.setSelected(false);
	}
	

	public Button getBtnLeft() {
		if(btnLeft == null) {
			btnLeft = (Button) findViewById(R.id.btnBack);
		}
		return btnLeft;
	}
	public Button getBtnRight() {
		if(btnRight == null) {
			btnRight = (Button) findViewById(R.id.btnRight);
		}
		return btnRight;
	}

	public TextView getTvTitle() {
		if (tvTitle == null) {
			tvTitle = (TextView) findViewById(R.id.tvTitle);
		}
		return tvTitle;
	}
	
	/**
	 * Only GONE, VISIBLE and INVISIBLE are applied; any other value is ignored.
	 */
	public void setTitleImageVisible(int visible) {
		if (mTitleImage == null) {
			mTitleImage = (ImageView) findViewById(R.id.titleImage);
		}
		if (mTitleImage != null) {
			if ((View.GONE == visible) || (View.VISIBLE == visible)
					|| (View.INVISIBLE == visible)) {
				mTitleImage.setVisibility(visible);
			}
		}
	}
	
	public void setBtnScanBackgroud(int resId){
		if(btnScan == null) {
			btnScan = findViewById(R.id.btnScan);
		}
		btnScan.setBackgroundResource(resId);
	}
	
}
