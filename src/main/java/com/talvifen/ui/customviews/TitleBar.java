/*
 * Drives an activity's title bar. It finds its buttons and title among its children, finishes the
 * host activity from the menu button, and opens a camera screen on tap or a temp-recording screen
 * on long press. The option button toggles a right-hand sliding menu. Handlers cast getContext()
 * to Activity, so the bar must sit directly in one. The host sets the SlidingMenuView before
 * option or reset actions run and passes the camera's result Intent to handlePhotoResult, which
 * forwards the returned photos as attachments.
 */
package com.talvifen.ui.customviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.camera.QPICameraActivity;
import com.talvifen.pn.R;
import com.talvifen.ui.QPITempRecordingActivity;
import com.talvifen.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class TitleBar extends LinearLayout {

    /**
     * These request codes come back to the host activity's onActivityResult: 280 for the camera
     * and 281 for the temp-recording screen.
     */
    public static final int REQUEST_PHOTOGRAPH = 280;
	public static final int REQUEST_QPI_TEMP_TASK = 281;
	private Button btnShowMenu = null;
	private View btnCamera = null;
	private View btnOption = null;
	private View btnMessage = null;
	private Button btnLeft = null;
	private Button btnRight = null;
	private TextView tvTitle = null;
	private SlidingMenuView slidingMenuView = null;
    private ImageView mTitleImage = null;
    
	public void setSlidingMenuView(SlidingMenuView slidingMenuView) {
		this.slidingMenuView = slidingMenuView;
	}

	public SlidingMenuView getSlidingMenuView() {
		return this.slidingMenuView;
	}

	public TitleBar(Context context) {
		super(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * initViews runs on every layout pass, so view references are refreshed and listeners are
	 * replaced each time rather than stacked.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		initViews();
	}

	private void initViews() {
		btnShowMenu = (Button) findViewById(R.id.btnShowMenu);
		btnShowMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackClick(v);
			}
		});
		btnCamera = findViewById(R.id.btnCreateNewQPi);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCameraClick(v);
			}
		});
		// Returning true consumes the long press, so the plain click handler does not also fire.
		btnCamera.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				Activity activity = (Activity) getContext();
				Intent intent = new Intent(activity, QPITempRecordingActivity.class);
				activity.startActivityForResult(intent, REQUEST_QPI_TEMP_TASK);
				return true;
			}
		});
		btnMessage = findViewById(R.id.btnMessage);
		btnOption = findViewById(R.id.btnOption);
		btnOption.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOptionClick(v);
			}
		});
		tvTitle = (TextView) findViewById(R.id.tvTitle);
        mTitleImage = (ImageView) findViewById(R.id.titleImage);
	}

	private void onBackClick(View v) {
		((Activity) getContext()).finish();
	}

	/**
	 * Resetting the menus after starting the camera requires slidingMenuView to be set.
	 */
	private void onCameraClick(View v) {
		Activity activity = (Activity) getContext();
		Intent intent = new Intent(getContext(), QPICameraActivity.class);
		intent.putExtra("IS_VIDEO", false);
		activity.startActivityForResult(intent, REQUEST_PHOTOGRAPH);
		resetMenus();
	}
	
	/**
	 * Locks files off the UI thread: each path under PHOTOS_KEY goes through
	 * AppUtils.lockMediaFile, and only non-null results are kept. Three paths where one yields
	 * null leave two attachments and a true result. An absent or empty list gives false, and
	 * nothing is started.
	 */
	public void handlePhotoResult(final Intent data) {
		new AsyncTask<Void, Void, Boolean>() {

			private ArrayList<String> attachments = new ArrayList<String>();

			@Override
			protected Boolean doInBackground(Void... params) {
				ArrayList<String> photoList = data.getStringArrayListExtra("PHOTOS_KEY");
				if(photoList != null && photoList.size() > 0) {
					for(String path : photoList) {
						File file = AppUtils.lockMediaFile(path);
						if(file != null) {
							attachments.add(file.getPath());
						}
					}
				}

				if (attachments != null && attachments.size() > 0) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onAttachmentsLoaded(result);
			}

			// Back on the UI thread, the collected paths go to the temp-recording screen under
			// request 281.
			protected void onAttachmentsLoaded(Boolean lookup) {
				super.onPostExecute(lookup);
				if (lookup) {
					final Activity activity = (Activity) getContext();
					final Intent intent = new Intent(activity, QPITempRecordingActivity.class);
					intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", attachments);
					activity.startActivityForResult(intent, REQUEST_QPI_TEMP_TASK);
				}

			}
		}.execute();
	}

	private void onOptionClick(View v) {
		// Screen 2 is the option side. From any other screen the bar snaps to 2 and selects the
		// button; from 2 it snaps back to 1 and clears the selection. So current 1 gives 2, and
		// current 2 gives 1.
		int currentScreen = slidingMenuView.getCurrentScreen();
		
		// The right sidebar is forced visible whenever the button is used, in either toggle
		// direction.
		if(slidingMenuView.rightSideBar.getVisibility() == View.INVISIBLE || slidingMenuView.rightSideBar.getVisibility() == View.GONE) {
			slidingMenuView.rightSideBar.setVisibility(View.VISIBLE);
		}
		if (currentScreen != 2) {
			btnOption.setSelected(true);
			slidingMenuView.snapToScreen(2);
		} else {
			btnOption.setSelected(false);
			slidingMenuView.snapToScreen(1);
		}
	}

	/**
	 * Looks up the title view lazily, so this works even before initViews has run.
	 */
	public void setTitle(int resId) {
		if (tvTitle == null) {
			tvTitle = (TextView) findViewById(R.id.tvTitle);
		}
		if (tvTitle != null) {
			tvTitle.setText(resId);
		}
	}

	/**
	 * Unlike the int overload, this does no lookup and does nothing while tvTitle is still null.
	 */
	public void setTitle(String pTitle) {
		if (tvTitle != null) {
			tvTitle.setText(pTitle);
		}
	}

	/**
	 * 隐藏增加的btn
	 */
	public void hideCameraButton() {
		if (btnCamera == null) {
			btnCamera = findViewById(R.id.btnCreateNewQPi);
		}
		btnCamera.setVisibility(View.GONE);
	}

	/**
	 * 隐藏右边的btn
	 */
	public void hideOptionButton() {
		if (btnOption == null) {
			btnOption = findViewById(R.id.btnOption);
		}
		btnOption.setVisibility(View.GONE);
	}

	/**
	 * 隐藏左边按钮
	 */
	public void hideMenuButton() {
		if (btnShowMenu == null) {
			btnShowMenu = (Button) findViewById(R.id.btnShowMenu);
		}
		btnShowMenu.setVisibility(View.GONE);
	}

	/**
	 * closeRightMenu, closeLeftMenu and resetMenus all return to screen 1 and differ only in which
	 * buttons lose their selected state; each needs slidingMenuView to be set.
	 */
	public void closeRightMenu() {

		slidingMenuView.snapToScreen(1);
		btnOption.setSelected(false);
	}

	public boolean isMainScreenShown() {

		return slidingMenuView.isDefaultScreenShowing();
	}

	public void closeLeftMenu() {
		slidingMenuView.snapToScreen(1);
		btnShowMenu.setSelected(false);
	}

	public void resetMenus() {
		slidingMenuView.snapToScreen(1);
		btnShowMenu.setSelected(false);
		btnOption.setSelected(false);
	}

	/**
	 * 显示信息部分
	 */
	public void showMessageButton() {
		if (btnMessage == null) {
			btnMessage = findViewById(R.id.btnMessage);
		}
		btnMessage.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示option 部分
	 */
	public void showOptionButton() {
		if (btnOption == null) {
			btnOption = findViewById(R.id.btnOption);
		}
		btnOption.setVisibility(View.VISIBLE);
	}

	/**
	 * btnLeft and btnRight are not resolved in initViews; each is looked up on first request and
	 * then cached.
	 */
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

    public void setTitleImageVisible(int imageVisible) {
        if (mTitleImage == null) {
            mTitleImage = (ImageView) findViewById(R.id.titleImage);
        }
        // Only GONE, VISIBLE and INVISIBLE are applied; any other int, such as 1, is ignored, as
        // is a missing image view.
        if (mTitleImage != null &&
                (View.GONE == imageVisible
                        || View.VISIBLE == imageVisible
                        || View.INVISIBLE == imageVisible)) {
            mTitleImage.setVisibility(imageVisible);
        }
    }
}
