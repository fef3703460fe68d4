/*
 * An ActivityGroup that hosts the to-do screens inside a sliding menu view, with two sidebar
 * entries for to-do and done places. startTabActivity runs a child activity through the
 * LocalActivityManager and puts its window into the sliding body. The map and list children call
 * this method back and reach the shared sliding menu through the static getter. On create, the
 * group also counts today's scans on a background thread and registers a receiver that updates the
 * to-do count label.
 */
package com.talvifen.ui.todopoint;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.util.AppUtils;
import com.talvifen.util.Size;
import com.talvifen.model.ScanRecord;
import com.talvifen.pn.R;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.util.checkpoint.TaskLocationDao;

import java.util.List;

public class QPITodoMainActivity extends ActivityGroup implements OnClickListener {

	/**
	 * These values only tell which sidebar entry is current; they just need to differ.
	 */
	private final int MAP_TODO_INDEX = 7;
	private final int MAP_DONE_INDEX = 11;

	private ViewGroup tabcontent = null;

	private TextView tvMapTodo = null;
	private LinearLayout mapTodoLayout = null;

	private TextView tvMapDone = null;
	private LinearLayout mapDoneLayout = null;

	/**
	 * Starts at MAP_TODO_INDEX so the onSideBarItemSelected(mapTodoLayout) call in onCreate does
	 * not start the list a second time.
	 */
	private int mCurrentIndex = MAP_TODO_INDEX;

	/**
	 * Static so child activities can reach it without a reference to this group; it stays null
	 * until initViews runs.
	 */
	private static SlidingMenuView slidingMenuView = null;
	private TaskLocationDao checkPointUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_todopoint_main);
		checkPointUtil = new TaskLocationDao(this);
		initViews();
		// Runs after initViews, because applyLayoutParams needs the sidebar layouts to exist.
		onConfigurationChanged(getResources().getConfiguration());
		startTabActivity(QPIListTodoTaskActivity.class);
		onSideBarItemSelected(mapTodoLayout);

		loadTaskCounts(); // 加载任务数目
		registerRefreshReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerRefreshReceiver in onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A photo result (request 280) goes to the TitleBar in the child currently shown;
		// tabcontent holds only that one child.
		if (resultCode == RESULT_OK && 280 == requestCode) {
			TitleBar titleBar = (TitleBar) tabcontent.getChildAt(0).findViewById(R.id.title_bar);
			if (titleBar != null) {
				titleBar.handlePhotoResult(data);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Size screenSize = AppUtils.getScreenSize(this);
		int height = 80;
		boolean adjust = false;
		// Landscape always switches to weighted entries. In portrait, the sidebar_click bitmap
		// height is used (80 if decoding fails), and with a 120-pixel bitmap on a 900-pixel
		// screen, 960 > 900 also switches. Adjusted entries get height 0 and weight 1, so they
		// share the space; otherwise they keep the fixed height with weight 0.
		if (screenSize.height < screenSize.width) {
			adjust = true;
		} else {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_click);
			if (bitmap != null) {
				height = bitmap.getHeight();
			}
			if (height * 8 > screenSize.height) {
				adjust = true;
			}
		}

		applyLayoutParams(mapTodoLayout, adjust ? 0 : height, adjust ? 1 : 0);
		applyLayoutParams(mapDoneLayout, adjust ? 0 : height, adjust ? 1 : 0);
	}

	private void applyLayoutParams(LinearLayout layout, int height, int weight) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		params.height = height;
		params.weight = weight;
		layout.setLayoutParams(params);
	}

	private void initViews() {
		slidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
		tabcontent = (ViewGroup) slidingMenuView.findViewById(R.id.sliding_body);

		tvMapTodo = (TextView) findViewById(R.id.tv_map_todo);
		mapTodoLayout = (LinearLayout) findViewById(R.id.map_todo_layout);
		mapTodoLayout.setClickable(true);
		mapTodoLayout.setOnClickListener(onSideBarLayoutClickedListener);

		tvMapDone = (TextView) findViewById(R.id.tvDonePlace);
		mapDoneLayout = (LinearLayout) findViewById(R.id.done_place_layout);
		mapDoneLayout.setClickable(true);
		mapDoneLayout.setOnClickListener(onSideBarLayoutClickedListener);
	}

	private OnClickListener onSideBarLayoutClickedListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onSideBarItemSelected(v);

			// After switching tabs, the close-right-bar action is broadcast.
			Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
			sendBroadcast(intent);
		}
	};

	private void onSideBarItemSelected(View view) {
		view.setSelected(true);

		if (view == mapTodoLayout) {
			// Selecting the entry that is already current does not restart its child activity.
			if (MAP_TODO_INDEX != mCurrentIndex) {
				mCurrentIndex = MAP_TODO_INDEX;
				startTabActivity(QPIListTodoTaskActivity.class);
			}
			mapDoneLayout.setSelected(false);
			slidingMenuView.setIgnoreTouch(false);
		} else if (view == mapDoneLayout) {
			if (MAP_DONE_INDEX != mCurrentIndex) {
				mCurrentIndex = MAP_DONE_INDEX;
				startTabActivity(QPIListDoneTaskActivity.class);
			}
			mapTodoLayout.setSelected(false);
			slidingMenuView.setIgnoreTouch(false);
		}
	}

	public static SlidingMenuView getSlidingMenuView() {
		return slidingMenuView;
	}

	public void startTabActivity(Class<?> clazz) {
		Intent mIntent = new Intent(QPITodoMainActivity.this, clazz);
		// Every child started here receives "0" under the task-from extra.
		mIntent.putExtra("QPI TASK FROM EXTRA NAME", "0");
		Window w = getLocalActivityManager().startActivity(clazz.getName(), mIntent);
		View view = w.getDecorView();
		// Only one child window is shown at a time: the previous decor view is removed before the
		// new one is added.
		tabcontent.removeAllViews();
		tabcontent.addView(view);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

	}

	private void loadTaskCounts() {
		new TaskCountLoadTask().execute();
	}
	
	/**
	 * 刷新待办地点数目
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("REFRESH_TASK_NUMBER_ACTION".equals(action)) {
				int todoNum = intent.getIntExtra("todoNum", -1);
				// -1 marks a missing extra, in which case the label is left unchanged. Otherwise
				// it is rebuilt from the resource string each time, so counts do not pile up.
				if (todoNum != -1) {
					String tvMapTodoStr = AppUtils.getResString(context, R.string.todo_place) + "(" + todoNum + ")";
					tvMapTodo.setText(tvMapTodoStr);
				}	
			} 
		}
	};
	
	private void registerRefreshReceiver() {
		IntentFilter filters = new IntentFilter();
		filters.addAction("REFRESH_TASK_NUMBER_ACTION");
		registerReceiver(mBroadcastReceiver, filters);
	}
	
	private class TaskCountLoadTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Slot 0 holds the to-do count and slot 1 holds today's completed scans.
		 */
		Integer[] numbers = new Integer[5];

		@Override
		protected Boolean doInBackground(Void... params) {
			// 待完成数目未统计，始终为 0
			List<ScanRecord> scanRecordList = null;
			if (scanRecordList != null && !scanRecordList.isEmpty()) {
				numbers[0] = scanRecordList.size();
			} else {
				numbers[0] = 0;
			}
			// Runs on the background thread; a null or empty list counts as 0.
			scanRecordList = checkPointUtil.getTodayScans(); // 今日已完成
			if (scanRecordList != null && !scanRecordList.isEmpty()) {
				numbers[1] = scanRecordList.size();
			} else {
				numbers[1] = 0;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showCounts(result);
		}

		/**
		 * Runs on the UI thread after doInBackground, and appends the count to the done label's
		 * current text.
		 */
		protected void showCounts(Boolean result) {
			super.onPostExecute(result);

			String tvDoingStr = tvMapTodo.getText() + "(" + numbers[0] + ")";

			String tvDoneStr = tvMapDone.getText() + "(" + numbers[1] + ")";
			tvMapDone.setText(tvDoneStr);
		};
	}
}
