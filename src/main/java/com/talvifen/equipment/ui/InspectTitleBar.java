/*
 * A title bar layout that wires three child buttons: a menu button that closes the hosting
 * activity, a scan button and an option button. It can also drive an attached SlidingMenuView.
 * Child views are looked up in initViews after each layout pass, and the getters and setters look
 * them up lazily while they are still null. The option button toggles the menu between screen 1
 * and screen 2, so setSlidingMenuView must be called before that button is pressed.
 */
package com.talvifen.equipment.ui;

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

public class InspectTitleBar extends LinearLayout {

	private Button btnShowMenu = null;
	private View btnScan = null;
	private View btnOption = null;
	private Button btnLeft = null;
	private Button btnRight = null;
	private TextView tvTitle = null;
	/**
	 * Set from outside. The option button and closeOptionMenu use it without a null check.
	 */
	private SlidingMenuView slidingMenuView = null;

	private ImageView mTitleImage = null;

	public void setSlidingMenuView(SlidingMenuView view) {
		slidingMenuView = view;
	}

	public void setSlidingMenuViewVisibility(int visibility) {
		if (slidingMenuView != null) {
			slidingMenuView.setVisibility(visibility);
		}
	}

	public SlidingMenuView getSlidingMenuView() {
		return slidingMenuView;
	}

	public InspectTitleBar(Context context) {
		super(context);
	}

	public InspectTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public InspectTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// initViews looks up child buttons, so it runs here only when children are already
		// present.
		if (getChildCount() > 0) {
			initViews();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Looks the views up and rebinds the listeners on every layout pass, so the child buttons
		// are found once the layout contains them.
		initViews();
	}

	private void initViews() {

		btnShowMenu = (Button) findViewById(R.id.btnShowMenu);
		btnShowMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuButtonClicked(v);
			}
		});

		btnScan = findViewById(R.id.btnScan);
		btnScan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onScanButtonClicked(v);
			}

		});

		btnOption = findViewById(R.id.btnOption);
		btnOption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionButtonClicked(v);
			}
		});

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		mTitleImage = (ImageView) findViewById(R.id.titleImage);
	}

	/**
	 * The context must be an Activity, which this button closes.
	 */
	private void onMenuButtonClicked(View view) {
		((Activity) getContext()).finish();
	}

	private void onScanButtonClicked(View view) {
		((Activity) getContext()).startActivityForResult(new Intent(getContext(), CaptureActivity.class), 409);
		resetMenuState();
	}

	private void onOptionButtonClicked(View view) {
		final int screen = slidingMenuView.getCurrentScreen();
		// Makes the right bar visible if it is hidden, then toggles. Away from screen 2 it selects
		// the button and snaps to 2; on screen 2 it deselects the button and snaps to 1.
		if (slidingMenuView.rightSideBar.getVisibility() == View.INVISIBLE || slidingMenuView.rightSideBar.getVisibility() == View.GONE)
			slidingMenuView.rightSideBar.setVisibility(View.VISIBLE);
		// screen 2 is the right side bar, screen 1 the main screen
		if (screen != 2) {
			btnOption.setSelected(true);
			slidingMenuView.snapToScreen(2);
		} else {
			btnOption.setSelected(false);
			slidingMenuView.snapToScreen(1);
		}
	}

	public void setTitle(int resId) {
		if (tvTitle == null) {
			tvTitle = (TextView) findViewById(R.id.tvTitle);
		}
		if (tvTitle != null) {
			tvTitle.setText(resId);
		}
	}

	public void setTitle(String title) {
		if (tvTitle == null) {
			tvTitle = (TextView) findViewById(R.id.tvTitle);
		}
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
	}

	public void hideScanButton() {
		// Looks the button up lazily when this is called before initViews.
		if (btnScan == null) {
			btnScan = findViewById(R.id.btnScan);
		}
		btnScan.setVisibility(View.GONE);
	}

	public void closeOptionMenu() {
		// Unlike resetMenuState, this needs slidingMenuView to be set.
		slidingMenuView.snapToScreen(1);
		if (btnOption == null) {
			btnOption = findViewById(R.id.btnOption);
		}
		btnOption.setSelected(false);
	}

	public void resetMenuState() {
		// Does nothing until a SlidingMenuView is attached.
		if (slidingMenuView != null) {
			slidingMenuView.snapToScreen(1);
			btnShowMenu.setSelected(false);
			btnOption.setSelected(false);
		}
	}

	public Button getBtnLeft() {
		if (btnLeft == null) {
			btnLeft = (Button) findViewById(R.id.btnBack);
		}
		return btnLeft;
	}

	public Button getBtnRight() {
		if (btnRight == null) {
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

	public void setTitleImageVisible(int visible) {
		if (mTitleImage == null)
			mTitleImage = (ImageView) findViewById(R.id.titleImage);
		if (null != mTitleImage) {
			// Values other than GONE, VISIBLE and INVISIBLE are ignored.
			if (View.GONE == visible || View.VISIBLE == visible || View.INVISIBLE == visible)
				mTitleImage.setVisibility(visible);
		}

	}
}
