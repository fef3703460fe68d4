/*
 * Hosts a capture screen where the user picks among video, photo and voice modes from a horizontal
 * strip of labels, and shows the matching fragment below the strip. The intent's hide flags decide
 * which modes exist. The strip is a narrow ViewPager centred on screen, moved by taps, flings and
 * drags, and each page selection swaps the old mode's fragment for the new one. A shared
 * isSwitching flag blocks further mode changes from the start of a selection until the newly added
 * fragment calls its initialize listener. Touch gestures and key presses are routed to the camera
 * or voice fragment according to the current mode.
 */
package com.talvifen.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;
import com.talvifen.ui.OnFinishedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 多媒体采集。
 */
public class QPIMediaActivity extends FragmentActivity {

	private static final String TAG = "QPIMediaActivity";

	/**
	 * Modes offered, in strip order, built from the intent in setupViews; indexes match mModeViews
	 * and the pager positions.
	 */
	private List<ModeItem> mModes;

	private ViewPager mViewPager;
	/**
	 * Container around the strip; its touch listener forwards events to the pager.
	 */
	private View mModeView;

	private PagerAdapter mModeAdapter;
	private List<View> mModeViews;
	
	/**
	 * Pager index of the mode whose fragment is attached. setupViews resets it: 1 (the middle
	 * entry) when all three modes exist, otherwise 0.
	 */
	private int mLastPositon = 1;
	/**
	 * Set from a page selection until the new fragment's initialize listener fires. While it is
	 * set, strip touches are swallowed and pager moves are refused or reverted.
	 */
	private boolean isSwitching;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	
	private CameraFragment mCameraFragment;
	private VideoCaptureFragment mVideoFragment;
	private VoiceRecordFragment mRecorderFragment;
	
	/**
	 * Mode type codes stored in ModeItem and switched on when fragments are added or removed.
	 */
	private static final int MEDIA_MODE_VIDEO = 0;
	private static final int MEDIA_MODE_CAMERA = 1;
	private static final int MEDIA_MODE_VOICE = 2;
	
	private int screenWidth;
	/**
	 * Width of the camera start drawable, used as the width of each strip label and of the pager
	 * itself, so one label fills the pager.
	 */
	private int itemWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_qpi_media);
		
		// setupViews creates the modes, the adapter and mLastPositon, so it must run before the
		// pager is positioned and the first fragment is added.
		setupViews();
		mViewPager.setCurrentItem(mLastPositon);
		// The first fragment is added here because selecting the page already current fails the
		// index check in onPageSelected.
		addModeFragment(mModes.get(mLastPositon).getType());
	}
	
	private void setupViews() {
		isSwitching = false;
		mModes = new ArrayList<ModeItem>();
		
		Intent intent = getIntent();
		if(!intent.getBooleanExtra("hideVideo", false)){
			mModes.add(new ModeItem(getString(R.string.video), MEDIA_MODE_VIDEO));
		}
		if(!intent.getBooleanExtra("hideCamera", false)){
			mModes.add(new ModeItem(getString(R.string.camera), MEDIA_MODE_CAMERA));
		}
		if(!intent.getBooleanExtra("hideVoice", false)){
			mModes.add(new ModeItem(getString(R.string.recording), MEDIA_MODE_VOICE));
		}
		// Only the full set of three starts on the middle entry; with one or two modes the first
		// entry is selected.
		if(mModes.size() == 3){
			mLastPositon = 1;
		}else{
			mLastPositon = 0;
		}
		
		mModeViews = new ArrayList<View>();
		screenWidth = AppUtils.getScreenSize(this).width;
		// The bitmap is decoded only to read its width.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_start_normal);
		itemWidth = bitmap.getWidth();
		
		mGestureDetector = new GestureDetector(this, new ModeGestureListener());
		
		mScaleGestureDetector = new ScaleGestureDetector(this, mScaleGestureListener);
		
		// Builds one label view per mode. The dot and the highlight colour mark the initially
		// selected one, and every label gets the same fixed width.
		for (int i = 0; i < mModes.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.view_mode_layout, null);
			((ImageView) view.findViewById(R.id.iv_dot)).setVisibility(i == mLastPositon ? View.VISIBLE : View.INVISIBLE);
			ModeItem mi = mModes.get(i);
			TextView tv_mode = (TextView) view.findViewById(R.id.tv_mode);
			tv_mode.setText(mi.getName());
			if(i == mLastPositon) {
				tv_mode.setTextColor(getResources().getColor(R.color.camera_mode_text_color));
			}
			AbsListView.LayoutParams layout = new AbsListView.LayoutParams(itemWidth, AbsListView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(layout);
			mModeViews.add(view);
		}
		
		// One instance of each fragment is created up front and reused; switching only adds and
		// removes them.
		mCameraFragment = new CameraFragment();
		mVideoFragment = new VideoCaptureFragment();
		mRecorderFragment = new VoiceRecordFragment();
		
		// Each fragment reports through this listener once it has initialized, which ends the
		// switch lock. The voice fragment does this while binding its view.
		mCameraFragment.setInitializeListener(new OnFinishedListener() {
			
			@Override
			public void onFinished() {
				isSwitching = false;
			}
		});
		mVideoFragment.setInitializeListener(new OnFinishedListener() {
			
			@Override
			public void onFinished() {
				isSwitching = false;
			}
		});
		mRecorderFragment.setInitializeListener(new OnFinishedListener() {
			
			@Override
			public void onFinished() {
				isSwitching = false;
			}
		});
		mVideoFragment.setVideoMode(true);

		mViewPager = (ViewPager) findViewById(R.id.viewpager_mode);
		mModeView = findViewById(R.id.container_mode);
		
		// With fewer than two modes there is nothing to choose, so the strip is hidden and
		// onTouchEvent also skips the gesture detectors.
		if(mModes.size() < 2){
			mViewPager.setVisibility(View.GONE);
			mModeView.setVisibility(View.GONE);
		}
		
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
		layoutParams.width = itemWidth;
		// Centres the pager. For example, screen 1080 and item 200 give a left margin of 440, so
		// the pager spans x 440 to 640.
		layoutParams.leftMargin = (screenWidth - itemWidth) / 2;
		mViewPager.setLayoutParams(layoutParams);
		// Keeps every mode page attached; there are at most three.
		mViewPager.setOffscreenPageLimit(mModes.size());
		mViewPager.setPageMargin(0);
		
		// Forwards touches on the wider container to the pager, so a drag anywhere on the strip
		// scrolls it. During a switch the event is reported consumed without reaching the pager.
		// If dispatch throws, the trace is printed and the event is reported unconsumed.
		mModeView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isConsumed = false;
				if(isSwitching) {
					isConsumed = true;
				} else {
					try {
						isConsumed = mViewPager.dispatchTouchEvent(event);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return isConsumed;
			}
		});
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 点击居中项两侧时，按点击位置跳到对应的模式
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int x = (int) event.getX();
					int index = mViewPager.getCurrentItem();
					// A tap left of the centred slot moves back by the number of item widths
					// between the tap and the slot, rounded up by adding itemWidth - 1. With the
					// slot starting at 440 and item 200, x 300 gives (140 + 199) / 200 = 1 step
					// back, and x 100 gives 539 / 200 = 2 steps.
					if (x < (screenWidth - itemWidth) / 2) {
						index = index - ((((screenWidth - itemWidth) / 2) - x + itemWidth - 1) / itemWidth);
						if (!isSwitching && index > -1 && index < mModes.size()) {
							mViewPager.setCurrentItem(index);
						}
					} else if (x > (screenWidth + itemWidth) / 2) {
						index = index + ((x - ((screenWidth + itemWidth) / 2) + itemWidth - 1) / itemWidth);
						if (!isSwitching && index > -1 && index < mModes.size()) {
							mViewPager.setCurrentItem(index);
						}
					}
					Log.i(TAG, "onTouch : index = " + index);
				}
				// Returning false lets the pager still handle the event for dragging.
				return false;
			}
		});
		
		mModeAdapter = new ModePagerAdapter();
		mViewPager.setAdapter(mModeAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int index) {
				ModeItem mi = mModes.get(index);
				// For a real switch, the old and new labels are restyled and the fragments
				// swapped, then the new position is recorded. The removal reads mLastPositon, so
				// it must come before the position is overwritten.
				if(!isSwitching && mLastPositon != index) {
					if(!isSwitching) {
						isSwitching = true;
					}
					View lastSelectedView = mModeViews.get(mLastPositon);
					TextView tv_mode = (TextView) lastSelectedView.findViewById(R.id.tv_mode);
					tv_mode.setTextColor(getResources().getColor(R.color.white));
					lastSelectedView.findViewById(R.id.iv_dot).setVisibility(View.INVISIBLE);
					View selectedView = mModeViews.get(index);
					TextView tvv_mode = (TextView) selectedView.findViewById(R.id.tv_mode);
					tvv_mode.setTextColor(getResources().getColor(R.color.camera_mode_text_color));
					selectedView.findViewById(R.id.iv_dot).setVisibility(View.VISIBLE);
					// Because the adapter reports POSITION_NONE, this makes the pager rebuild its
					// pages and show the restyled views.
					mModeAdapter.notifyDataSetChanged();
					
					removeModeFragment(mModes.get(mLastPositon).getType());
					addModeFragment(mi.getType());
					mLastPositon = index;
				} else if(mLastPositon != index) {
					// A switch is still in progress, so the pager returns to the mode now shown.
					mViewPager.setCurrentItem(mLastPositon);
				}
			}
		});
	}
	
	/**
	 * Pinch gestures reach the camera fragment only while camera mode is attached; other modes
	 * ignore them.
	 */
	private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mModes.get(mLastPositon).getType() == MEDIA_MODE_CAMERA) {
				mCameraFragment.handleScale(detector);
			}
			return false;
		};
	};

	/**
	 * Fed by onTouchEvent. A fling of more than 50 pixels moves one mode: a finger moving left
	 * (start x minus end x above 50) selects the next mode, and one moving right selects the
	 * previous. This only happens within bounds and not during a switch.
	 */
	class ModeGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			int index = mViewPager.getCurrentItem();
			if (event1.getX() - event2.getX() > 50) {
				index = index + 1;
				if (!isSwitching && index > -1 && index < mModes.size()) {
					mViewPager.setCurrentItem(index);
				}
			} else if (event1.getX() - event2.getX() < -50) {
				index = index - 1;
				if (!isSwitching && index > -1 && index < mModes.size()) {
					mViewPager.setCurrentItem(index);
				}
			}
			return false;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Single taps are passed to the camera fragment only in camera mode.
			if (mModes.get(mLastPositon).getType() == MEDIA_MODE_CAMERA) {
				mCameraFragment.handleSingleTap(e);
			}
			return false;
		}
	}

	/**
	 * Serves the prebuilt label views. The same instance is added back on instantiate and removed
	 * on destroy, so each view keeps its styling across pager rebuilds.
	 */
	class ModePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mModeViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mModeViews.get(position));
	        return mModeViews.get(position);
	    }
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mModeViews.get(position));
	    }
		
		/**
		 * Reporting every item as changed forces a full rebuild on each notifyDataSetChanged.
		 */
		@Override
		public int getItemPosition(Object object)  {
		    return POSITION_NONE;
		}

	}

	class ModeItem {
		private String name;
		private int type;

		public ModeItem(String name, int type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public int getType() {
			return type;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gesture detection runs only when the strip is shown, and the event is then always
		// reported as handled.
		if(mModes.size() < 2){
			return super.onTouchEvent(event);
		}else{
			mGestureDetector.onTouchEvent(event);			
			mScaleGestureDetector.onTouchEvent(event);
			return true;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In voice mode every key goes to the recorder fragment and its result is returned as is.
		// Default activity handling is skipped, so back is handled only by the fragment.
		if (mModes.get(mLastPositon).getType() == MEDIA_MODE_VOICE) {
			return mRecorderFragment.handleKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Adds the fragment for the given mode type to the media container in its own transaction; an
	 * unknown type commits an empty one.
	 */
	private void addModeFragment(int type) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		switch (type) {
		case MEDIA_MODE_CAMERA:
			transaction.add(R.id.media_container, mCameraFragment);
			break;
		case MEDIA_MODE_VIDEO:
			transaction.add(R.id.media_container, mVideoFragment);
			break;
		case MEDIA_MODE_VOICE:
			transaction.add(R.id.media_container, mRecorderFragment);
			break;
		default:
			break;
		}
		transaction.commit();
	}
	
	/**
	 * Counterpart of addModeFragment; onPageSelected runs this removal before the addition.
	 */
	private void removeModeFragment(int type) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		switch (type) {
		case MEDIA_MODE_CAMERA:
			transaction.remove(mCameraFragment);
			break;
		case MEDIA_MODE_VIDEO:
			transaction.remove(mVideoFragment);
			break;
		case MEDIA_MODE_VOICE:
			transaction.remove(mRecorderFragment);
			break;
		default:
			break;
		}
		transaction.commit();
	}


}
