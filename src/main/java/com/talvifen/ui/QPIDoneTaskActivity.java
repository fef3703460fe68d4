/*
 * Lists the current user's finished tasks from a content provider and lets the user narrow the
 * list with five filter tabs whose choices feed back into the query. onResume starts a background
 * query through TaskLoadRunnable, which builds a selection from the shared filter fields and then
 * hands the cursor to the list adapter on the UI thread. Each completed load starts five
 * FilterOptionLoader tasks that rebuild the option lists for the tabs. Tapping a tab opens a panel
 * with that tab's options, and picking one rewrites the matching filter field and reloads. Filters
 * can also arrive all at once through onCommit, and sync messages drive a progress dialog through
 * onMessage.
 */
package com.talvifen.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskMainActivity;
import com.talvifen.companytask.ui.CompanyTaskQPIMainActivity;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs either on its own or inside a parent activity, and several steps check getParent() to
 * decide where the sliding menus, bottom bar and transitions come from. It receives filter commits
 * from a FilterPopupWindow and sync messages through MessageRunnable.MessageListener2.
 */
public class QPIDoneTaskActivity extends BaseActivity implements MessageRunnable.MessageListener2, FilterPopupWindow.FilterCommitListener {
	
	private TextView tvTitle = null;
	private Button btnRight = null;
	
	private View majorLayout = null;
	private TextView tvMajor = null;
	private ImageView ivMajor = null;
	
	private View itemLayout = null;
	private TextView tvItem = null;
	private ImageView ivItem = null;
	
	private View categoryLayout = null;
	private TextView tvCategory = null;
	private ImageView ivCategory = null;
	
	private View rateLayout = null;
	private TextView tvRate = null;
	private ImageView ivRate = null;
	
	private View monthLayout = null;
	private TextView tvMonth = null;
	private ImageView ivMonth;
	
	private QPIBottomMenuBar bottomMenuBar;
	
	private View buttonLayout = null;
	private View contentLayout = null;
	
	private ListView listView = null;
	private ListView contentListView = null;
	
	private CursorAdapter listViewAdapter = null;
	private TextListAdapter contentListViewAdapter = null;
	
	/**
	 * Holds whichever option list the open tab shows. The same reference is handed to
	 * contentListViewAdapter, and applyContentSelection reads the tapped value from it by
	 * position, so the two must stay in step.
	 */
	private ArrayList<String> contentDataSource = null;
	
	/**
	 * Each filter holds either its "all" label from the matching field below, which means no
	 * restriction, or a fragment pasted inside an SQL IN (...) clause. monthFilter instead holds
	 * comma-separated month text that is matched with LIKE.
	 */
	private String fieldFilter = null;
	private String itemFilter = null;
	private String categoryFilter = null;
	private String rateFilter = null;
	private String monthFilter = null;
	
	/**
	 * The localized "all" labels are read once in onCreate. Both queries compare each filter
	 * against its label with equals to decide whether to add a clause, and FilterOptionLoader uses
	 * allMonth to recognise the month tab.
	 */
	private String allField = null;
	private String allProject = null;
	private String allTime = null;
	private String allCategory = null;
	private String allMonth = null;
	
	private String mUserAccount = null;
	private String mUserId = null;
	
	/**
	 * Option lists for the five tabs. The FilterOptionLoader listeners replace them after every
	 * task load, and they stay null until the first load finishes.
	 */
	private ArrayList<String> majorList = null;
	private ArrayList<String> itemList = null;
	private ArrayList<String> categoryList = null;
	private ArrayList<String> rateList = null;
	private ArrayList<String> monthList = null;
	
	/**
	 * The cursor last handed to the task list, kept so onDestroy can close it.
	 */
	private Cursor tasks = null;
	
	/**
	 * Selects which tab's options the panel shows: 17 none, 18 major, 19 item, 20 category, 21
	 * rate, 22 month. applyContentSelection branches on it, and hideContentPanel sets it back to
	 * 17.
	 */
	private int filterType = 17;
	
	private FilterOptionLoader majorFilterLoader = null;
	private FilterOptionLoader itemFilterLoader = null;
	private FilterOptionLoader categoryFilterLoader = null;
	private FilterOptionLoader rateFilterLoader = null;
	private FilterOptionLoader monthFilterLoader = null;
	
	/**
	 * Origin code taken from the launching intent. In initViews, "2" and "5" select the
	 * company-task layouts. In the task query, "2" also adds the project and company-task clauses
	 * and fills taskMap.
	 */
	private String taskFrom = "0";
	
	private static final int REQUEST_TASK_DETAIL = 16;
	// 是否显示底部导航
	private boolean shouldShowBottomMenu = false;
	
	/**
	 * When false, the title bar's option button is made invisible, and updateFilterState and
	 * openTaskDetail leave the sliding menus alone.
	 */
	private boolean showMenu = true;

	/**
	 * Maps company task id to title. It is cleared or created on every load when taskFrom is "2".
	 */
	private HashMap<String, String> taskMap = null;

	private ProjectInfo project = null;

	private String companyTaskId = null;
	
	/**
	 * Set when the user has at least one row in the QPI list; onTasksLoaded shows btnRight only
	 * then.
	 */
	private boolean isHaveQPI = false;
	
	private ProgressRateDialog mProgressDialog = null;
	
	private TitleBar titleBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_done_task);

        // Each filter starts equal to its "all" label, so the first query adds no filter clauses.
        allField = fieldFilter = AppUtils.getResString(this, R.string.all_field);
        allProject = itemFilter = AppUtils.getResString(this, R.string.all_project);
        allCategory = categoryFilter = AppUtils.getResString(this, R.string.all_category);
        allTime = rateFilter = AppUtils.getResString(this, R.string.all_time);
        allMonth = monthFilter = AppUtils.getResString(this, R.string.all_month);
        
        // The account and id saved in shared preferences scope both queries. With a null account
        // the user clause is left out of the selection.
        SharedPreferences prefs = QPIApplication.sharedPreferences;
        mUserAccount = prefs.getString("userAccount", null);
		mUserId = prefs.getString("userId",null);
		Intent intent = getIntent();
		if (intent != null) {
			taskFrom = intent.getStringExtra("QPI TASK FROM EXTRA NAME");
			shouldShowBottomMenu = intent.getBooleanExtra("COMPANY_TASK_SHOULD_SHOW_BOTTOM_MENU", false);
			project = (ProjectInfo) intent.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
			// getStringExtra gives null when the extra is absent, so an empty or missing origin
			// falls back to "0" and takes the default layout branch in initViews.
			if (AppUtils.isEmpty(taskFrom)) {
				taskFrom = "0";
			}
			showMenu = intent.getBooleanExtra("COMPANY TASK SHOULD SHOW MENU EXTRA NAME", true);
			companyTaskId = intent.getStringExtra("COMPANY TASK ID EXTRA NAME");
		}
        initViews();
    }

    /**
     * Finds the views and wires the title bar and bottom bar to the host activity's sliding menu
     * according to taskFrom. It must run after onCreate has read the intent fields, because it
     * branches on them.
     */
    private void initViews() {
    	
    	titleBar = (TitleBar) findViewById(R.id.title_bar);
    	bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
    	titleBar.setTitle(R.string.done_task);
    	
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
    	// In company-task mode the sliding menu comes from a CompanyTaskMainActivity parent. The
    	// bottom bar is hidden unless the intent asked for it; when it is shown, it is wired to a
    	// CompanyTaskQPIMainActivity parent's menu and popup filter.
    	if ("2".equals(taskFrom)) {
			if (getParent() instanceof CompanyTaskMainActivity) {
				CompanyTaskMainActivity parent = (CompanyTaskMainActivity) getParent();
				titleBar.setSlidingMenuView(parent.getSlidingMenuView());
			}
			titleBar.hideCameraButton();
			titleBar.showOptionButton();
			if(!shouldShowBottomMenu){
				bottomMenuBar.setVisibility(View.GONE);
			} else if (getParent() instanceof CompanyTaskQPIMainActivity) {
				CompanyTaskQPIMainActivity parent = (CompanyTaskQPIMainActivity) getParent();
				titleBar.setSlidingMenuView(parent.getSlidingMenuView());
				bottomMenuBar.setSlidingMenuView(parent.getSlidingMenuView());
				bottomMenuBar.setBottomMenuPopFilter(parent.getBottomMenuPopFilter());
				parent.getBottomMenuPopFilter().setMenu(bottomMenuBar);
			}
		} else if("5".equals(taskFrom)){
			if (getParent() instanceof CompanyTaskQPIMainActivity) {
				CompanyTaskQPIMainActivity parent = (CompanyTaskQPIMainActivity) getParent();
				titleBar.setSlidingMenuView(parent.getSlidingMenuView());
				titleBar.hideCameraButton();
				bottomMenuBar.setSlidingMenuView(parent.getSlidingMenuView());
				bottomMenuBar.setBottomMenuPopFilter(parent.getBottomMenuPopFilter());
				parent.getBottomMenuPopFilter().setMenu(bottomMenuBar);
			}
		} else {
			if(getParent() instanceof QPIMainActivity){
				QPIMainActivity parent = (QPIMainActivity)getParent();
				titleBar.setSlidingMenuView(parent.getSlidingMenuView());
				titleBar.hideCameraButton();
				bottomMenuBar.setSlidingMenuView(parent.getSlidingMenuView());
				bottomMenuBar.setBottomMenuPopFilter(parent.getBottomMenuPopFilter());
				parent.getBottomMenuPopFilter().setMenu(bottomMenuBar);
			}
		}
		if(!showMenu){
			titleBar.findViewById(R.id.btnOption).setVisibility(View.INVISIBLE);
		}
		// Any CompanyTaskQPIMainActivity parent gets the project and company task id passed to the
		// bottom bar, whatever taskFrom is.
		if (getParent() instanceof CompanyTaskQPIMainActivity) {
			bottomMenuBar.setCompanyTaskId(companyTaskId);
			bottomMenuBar.setProject(project);
		}
		tvTitle = (TextView) titleBar.findViewById(R.id.tvTitle);
		
		titleBar.hideCameraButton();
		
		buttonLayout = findViewById(R.id.buttonLayout);
		buttonLayout.setVisibility(View.GONE);
		contentLayout = findViewById(R.id.contentLayout);
		
		majorLayout = findViewById(R.id.major_layout);
		tvMajor = (TextView) findViewById(R.id.tvMajor);
		ivMajor = (ImageView) findViewById(R.id.majorImage);
		
		itemLayout = findViewById(R.id.item_layout);
		tvItem = (TextView) findViewById(R.id.tvItem);
		ivItem = (ImageView) findViewById(R.id.itemImage);
		
		categoryLayout = findViewById(R.id.category_layout);
		tvCategory = (TextView) findViewById(R.id.tvCategory);
		ivCategory = (ImageView) findViewById(R.id.categoryImage);
		
		rateLayout = findViewById(R.id.rate_layout);
		tvRate = (TextView) findViewById(R.id.tvRate);
		ivRate = (ImageView) findViewById(R.id.rateImage);
		
		monthLayout = findViewById(R.id.month_layout);
		tvMonth = (TextView) findViewById(R.id.tvMonth);
		ivMonth = (ImageView) findViewById(R.id.monthImage);
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(listViewAdapter = new TaskListAdapter(this));
		listView.setOnItemClickListener(onItemClickListener);
		// Bottom padding equal to the bar's height keeps the last rows clear of the bottom bar.
		// This is decided once here, after the taskFrom branches have set the bar's visibility.
		if (bottomMenuBar.getVisibility() == View.VISIBLE) {
			listView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height));
		}
		
		contentListView = (ListView) findViewById(R.id.contentListView);
		// contentDataSource is still null at this point; a tab click supplies the list later.
		contentListView.setAdapter(contentListViewAdapter = new TextListAdapter(this, contentDataSource));
		contentListView.setOnItemClickListener(onItemClickListener);
		
		mProgressDialog = new ProgressRateDialog(this);
		mProgressDialog.setButtonsVisible(false);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Reloading on every resume picks up changes made in the detail screen, or by a sync,
    	// while the activity was paused.
    	refreshTasks();
		registerBroadcastReceivers();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pairs with the registration in onResume, so broadcasts are handled only between resume
    	// and pause.
    	unregisterReceiver(mBroadcastReceiver);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Closes the cursor the adapter was last given. changeCursor already closed the cursors it
    	// replaced earlier.
    	if (tasks != null && !tasks.isClosed()) {
        	tasks.close();
        }
    }
    
    /**
     * Registers mBroadcastReceiver for the three actions it handles.
     */
    private void registerBroadcastReceivers(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		filter.addAction("CLOSE LEFT BAR BROADCAST ACTION");
		filter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, filter);
	}
    
    public void onBtnRightClicked(View v) {

    }
    
    /**
     * The tab's list and filterType are set after updateFilterState, so they end up set to this
     * tab even when the click toggled the panel closed. The other four tab handlers follow the
     * same order.
     */
    public void onMajorLayoutClicked(View v) {
    	updateFilterState(v);
    	contentDataSource = majorList;
    	contentListViewAdapter.setDataSource(contentDataSource);
    	filterType = 18;
    }
    
    public void onItemLayoutClicked(View v) {
    	updateFilterState(v);
    	contentDataSource = itemList;
    	contentListViewAdapter.setDataSource(contentDataSource);
    	filterType = 19;
    }
    
    public void onCategoryLayoutClicked(View v) {
    	updateFilterState(v);
    	contentDataSource = categoryList;
    	contentListViewAdapter.setDataSource(contentDataSource);
    	filterType = 20;
    }
    
    public void onRateLayoutClicked(View v) {
    	updateFilterState(v);
    	contentDataSource = rateList;
    	contentListViewAdapter.setDataSource(contentDataSource);
    	filterType = 21;
    }
    
    public void onMonthLayoutClicked(View v) {
    	updateFilterState(v);
    	contentDataSource = monthList;
    	contentListViewAdapter.setDataSource(contentDataSource);
    	filterType = 22;
    }
    
    /**
     * Closes any open sliding menu and resets all five tabs to black text with grey arrows, then
     * toggles the given tab. A selected tab is deselected and the panel hidden. An unselected tab
     * is selected, coloured sky blue and the panel shown, while the other four are deselected. A
     * null view only deselects every tab.
     */
    private void updateFilterState(View selectedView) {
    	SlidingMenuView mSlidingMenuView = titleBar.getSlidingMenuView();
    	if (titleBar != null && showMenu) {
	        // Screen 0 closes the left menu and screen 2 the right one; any other screen needs
	        // nothing closed.
	        if (mSlidingMenuView.getCurrentScreen() == 0) {
	            titleBar.closeLeftMenu();
	        } else if (mSlidingMenuView.getCurrentScreen() == 2) {
	            titleBar.closeRightMenu();
	        }
    	}
    	Resources res = getResources();
    	int textColorBlack = res.getColor(android.R.color.black);
    	int textColorSkyBlue = res.getColor(R.color.side_bar_color_selected);
    	
    	tvMajor.setTextColor(textColorBlack);
    	tvItem.setTextColor(textColorBlack);
    	tvCategory.setTextColor(textColorBlack);
    	tvRate.setTextColor(textColorBlack);
    	tvMonth.setTextColor(textColorBlack);
    	ivMajor.setImageResource(R.drawable.arrow_down_gray);
    	ivItem.setImageResource(R.drawable.arrow_down_gray);
    	ivCategory.setImageResource(R.drawable.arrow_down_gray);
    	ivRate.setImageResource(R.drawable.arrow_down_gray);
    	ivMonth.setImageResource(R.drawable.arrow_down_gray);
    	
    	if (selectedView == null) {
    		majorLayout.setSelected(false);
        	itemLayout.setSelected(false);
        	categoryLayout.setSelected(false);
        	rateLayout.setSelected(false);
        	monthLayout.setSelected(false);
    	} else if (selectedView == majorLayout) {
    		// Tapping the open tab again closes the panel. hideContentPanel calls back here with
    		// null, which only deselects and returns, so the recursion stops after one level.
    		if (selectedView.isSelected()) {
    			selectedView.setSelected(false);
    			hideContentPanel(contentLayout);
    		} else {
    			selectedView.setSelected(true);
    			showContentPanel(contentLayout);
    			
    			tvMajor.setTextColor(textColorSkyBlue);
    	    	ivMajor.setImageResource(R.drawable.arrow_down_sky_blue);
    	    	
    	    	monthLayout.setSelected(false);
    	    	itemLayout.setSelected(false);
    	    	categoryLayout.setSelected(false);
    	    	rateLayout.setSelected(false);
    		}
    	} else if (selectedView == itemLayout) {
    		if (selectedView.isSelected()) {
    			selectedView.setSelected(false);
    			hideContentPanel(contentLayout);
    		} else {
    			selectedView.setSelected(true);
    			showContentPanel(contentLayout);
    			
    			tvItem.setTextColor(textColorSkyBlue);
    	    	ivItem.setImageResource(R.drawable.arrow_down_sky_blue);
    	    	
    	    	monthLayout.setSelected(false);
    	    	majorLayout.setSelected(false);
    	    	categoryLayout.setSelected(false);
    	    	rateLayout.setSelected(false);
    		}
    	} else if (selectedView == categoryLayout) {
    		if (selectedView.isSelected()) {
    			selectedView.setSelected(false);
    			hideContentPanel(contentLayout);
    		} else {
    			selectedView.setSelected(true);
    			showContentPanel(contentLayout);
    			
    			tvCategory.setTextColor(textColorSkyBlue);
    	    	ivCategory.setImageResource(R.drawable.arrow_down_sky_blue);
    	    	
    	    	monthLayout.setSelected(false);
    	    	itemLayout.setSelected(false);
    	    	majorLayout.setSelected(false);
    	    	rateLayout.setSelected(false);
    		}
    	} else if (selectedView == rateLayout) {
    		if (selectedView.isSelected()) {
    			selectedView.setSelected(false);
    			hideContentPanel(contentLayout);
    		} else {
    			selectedView.setSelected(true);
    			showContentPanel(contentLayout);
    			
    			tvRate.setTextColor(textColorSkyBlue);
    	    	ivRate.setImageResource(R.drawable.arrow_down_sky_blue);
    	    	
    	    	monthLayout.setSelected(false);
    	    	majorLayout.setSelected(false);
    	    	categoryLayout.setSelected(false);
    	    	itemLayout.setSelected(false);
    		}
    	} else if (selectedView == monthLayout) {
    		if (selectedView.isSelected()) {
    			selectedView.setSelected(false);
    			hideContentPanel(contentLayout);
    		} else {
    			selectedView.setSelected(true);
    			showContentPanel(contentLayout);
    			
    			tvMonth.setTextColor(textColorSkyBlue);
    	    	ivMonth.setImageResource(R.drawable.arrow_down_sky_blue);
    	    	
    	    	majorLayout.setSelected(false);
    	    	categoryLayout.setSelected(false);
    	    	itemLayout.setSelected(false);
    	    	rateLayout.setSelected(false);
    		}
    	}
    }
    
    private void showContentPanel(View contentLayout) {
    	contentLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Returns to the no-tab state: every tab is deselected, the panel is gone, filterType is back
     * to 17 and the adapter is emptied by passing it a null list.
     */
    private void hideContentPanel(View contentLayout) {
    	updateFilterState(null);
    	contentLayout.setVisibility(View.GONE);
    	filterType = 17;
    	contentDataSource = null;
    	contentListViewAdapter.setDataSource(contentDataSource);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	// While the option panel is open, back only closes it and the key stays consumed.
        	if (contentLayout.getVisibility() == View.VISIBLE) {
        		hideContentPanel(contentLayout);
        		updateFilterState(null);
            } else {
            	// Hosted in a container, back stays consumed; the container decides.
            	ret = getParent() != null || super.onKeyDown(keyCode, event);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    /**
     * Both lists share this listener; the parent view tells whether a task row or a filter option
     * was tapped.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent == listView) {
            	openTaskDetail(view, position, id);
            } else if (parent == contentListView) {
            	applyContentSelection(view, position, id);
            }
        }

		// The detail screen gets the row id the CursorAdapter reports for the tapped task and is
		// started for a result under REQUEST_TASK_DETAIL.
		private void openTaskDetail(View view, int position, long id) {
			if(showMenu){
				titleBar.resetMenus();
			}
			Intent intent = new Intent(QPIDoneTaskActivity.this, QPIPendingTaskDetailActivity.class);
			intent.putExtra("qpi id extra name", id);
			startActivityForResult(intent, REQUEST_TASK_DETAIL);
			// When embedded in a parent activity, the slide animation is requested through that
			// parent.
			if (getParent() == null) {
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else {
				getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		}

		// Writes the tapped option into the open tab's filter, updates that tab's label, reloads,
		// then closes the panel. For an option A'B, sqlEscapeString yields 'A''B', so the task
		// query gets domain IN ('A''B'). Picking the "all" label stores the label itself, which
		// both queries then skip.
		private void applyContentSelection(View view, int position, long id) {
			String text = contentDataSource.get(position);
            // A chosen value goes into the IN clauses as an SQL literal; the month and the "all"
            // labels are stored as they are.
            if (filterType == 18) {
            	fieldFilter = allField.equals(text) ? text : DatabaseUtils.sqlEscapeString(text);
            	tvMajor.setText(text);
            } else if (filterType == 19) {
            	itemFilter = allProject.equals(text) ? text : DatabaseUtils.sqlEscapeString(text);
            	tvItem.setText(text);
            } else if (filterType == 20) {
            	categoryFilter = allCategory.equals(text) ? text : DatabaseUtils.sqlEscapeString(text);
            	tvCategory.setText(text);
            } else if (filterType == 21) {
            	rateFilter = allTime.equals(text) ? text : DatabaseUtils.sqlEscapeString(text);
            	tvRate.setText(text);
            } else if (filterType == 22) {
            	monthFilter = text;
            	tvMonth.setText(text);
            }
            refreshTasks();
            hideContentPanel(contentLayout);
		}
    };
    
    /**
     * Each call starts the load on a fresh thread. Nothing happens while monthFilter is null,
     * which can follow onActivityResult reading a missing extra.
     */
    private void refreshTasks() {
    	if (monthFilter != null) {
    		new Thread(new TaskLoadRunnable()).start();
    	}
    }
    
	/**
	 * Every call builds a new loader and a new list per tab. Each loader queries the
	 * distinct-values URI for one column (domain, project, category, frequece or submitTime) with
	 * the matching "all" label as the first entry.
	 */
	private void loadFilterOptions() {
		// One loader a tab. Each listener replaces its list when its query ends; a tab already
		// open keeps the list it was given on click.
		majorFilterLoader = new FilterOptionLoader(new String[]{"domain"}, QPIPhoneProvider.TASK_DISTINCT_URI, allField,
				new QPIPendingTaskActivity.FilterValuesListener() {
					@Override
					public void onFilterValuesLoaded(ArrayList<String> data) {
						majorList = data;
					}
				});
		majorFilterLoader.execute();
		itemFilterLoader = new FilterOptionLoader(new String[]{"project"}, QPIPhoneProvider.TASK_DISTINCT_URI, allProject,
				new QPIPendingTaskActivity.FilterValuesListener() {
					@Override
					public void onFilterValuesLoaded(ArrayList<String> data) {
						itemList = data;
					}
				});
		itemFilterLoader.execute();
		categoryFilterLoader = new FilterOptionLoader(new String[]{"category"}, QPIPhoneProvider.TASK_DISTINCT_URI, allCategory,
				new QPIPendingTaskActivity.FilterValuesListener() {
					@Override
					public void onFilterValuesLoaded(ArrayList<String> data) {
						categoryList = data;
					}
				});
		categoryFilterLoader.execute();
		rateFilterLoader = new FilterOptionLoader(new String[]{"frequece"}, QPIPhoneProvider.TASK_DISTINCT_URI, allTime,
				new QPIPendingTaskActivity.FilterValuesListener() {
					@Override
					public void onFilterValuesLoaded(ArrayList<String> data) {
						rateList = data;
					}
				});
		rateFilterLoader.execute();
		monthFilterLoader = new FilterOptionLoader(new String[]{"submitTime"}, QPIPhoneProvider.TASK_DISTINCT_URI, allMonth,
				new QPIPendingTaskActivity.FilterValuesListener() {
					@Override
					public void onFilterValuesLoaded(ArrayList<String> data) {
						monthList = data;
					}
				});
		monthFilterLoader.execute();
	}

    /**
     * Runs TaskQueryLoader's query on this background thread and posts onTasksLoaded to the UI
     * thread, so the adapter is touched only there. This path calls the loader's two methods
     * directly rather than through execute().
     */
    private class TaskLoadRunnable implements Runnable {

		@Override
		public void run() {
			final TaskQueryLoader loader = new TaskQueryLoader();
			final Cursor result = loader.queryTasks();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					loader.onTasksLoaded(result);
				}
			});
		}
    	
    }
    
    private class TaskQueryLoader extends
			AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryTasks(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onTasksLoaded(result);
		}

		/**
		 * Builds the where clause in a fixed order: base conditions, company-task scoping, the
		 * four IN filters, the month LIKE group, then the user clause. Each ? gets its entry in
		 * selectionArgs at the same point, so a new clause must add its arguments in step with its
		 * placeholders.
		 */
		protected Cursor queryTasks(Void... params) {
			// Only the row count is used. Any QPI list row for this user sets isHaveQPI, and the
			// cursor is closed at once.
			Cursor qpi = getContentResolver().query(QPIPhoneProvider.QPI_LIST_URI, null, "userId=?", new String[] { String.valueOf(mUserId) }, null);
			if (qpi != null) {
				if (qpi.getCount() > 0) {
					isHaveQPI = true;
				}
				qpi.close();
			}
			// The base condition keeps status '3' and a close status that is null or not '1' or
			// '2'.
			String selection = "status = '" + String.valueOf(3) + "'";
			List<String> selectionArgs = new ArrayList<String>();

			selection += " AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL)";
			// A task then also needs either no maintain task at all (id and status both empty or
			// null), or a maintain task whose status is '5'.
			selection += " AND (((taskMaintainTaskId = '' OR taskMaintainTaskId IS NULL ) AND ( taskMaintainTaskStatus = '' OR taskMaintainTaskStatus IS NULL ))";
			selection += " OR ( taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus = '5' ))";

			// restrict to the selected project and company task
			if("2".equals(taskFrom)){
				if (project != null) {
					selection += " AND (";
					selection += "project=?)";
					selectionArgs.add(String.valueOf(project.getProjectId()));
				}
				if(!AppUtils.isEmpty(companyTaskId)){
					selection += " AND (qpi_task.taskCompanyTaskId=?) ";
					selectionArgs.add(companyTaskId);
				}
			}
			// Filter fragments are appended inside IN (...) as they stand, so they must already be
			// SQL literals such as 'A','B'. The selection is never empty here, so " AND " is
			// always added.
			if (!allField.equals(fieldFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.domain IN ("+fieldFilter+")";
			}
			if (!allProject.equals(itemFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " project IN ("+itemFilter+")";
			}
			if (!allTime.equals(rateFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " frequece IN ("+rateFilter+")";
			}
			if (!allCategory.equals(categoryFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.category IN ("+categoryFilter+")";
			}
			// For monthFilter "a,b" this appends AND ( (submitTime LIKE ? OR endTime LIKE ?) OR
			// (submitTime LIKE ? OR endTime LIKE ?) ) with args %a%, %a%, %b%, %b%. A task matches
			// when either time contains any of the listed months.
			if (!allMonth.equals(monthFilter) && monthFilter != null) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND (";
				}
				String[] monthes = monthFilter.split(",");
				for (int i = 0; i < monthes.length; i++) {
					if (i > 0) {
						selection += " OR ";
					}
					selection += " (submitTime LIKE ?  OR endTime LIKE ?) ";
					selectionArgs.add("%" + monthes[i] + "%");
					selectionArgs.add("%" + monthes[i] + "%");
				}
				selection += ")";
			}
			// The same account fills both placeholders, so a row matches on either column.
			if (mUserAccount != null) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " ( userAccount = ? OR originaluserAccount = ? ) ";
				selectionArgs.add(mUserAccount);
				selectionArgs.add(mUserAccount);
			}
			// Sorts newest submit time first, then by the order stored under
			// PENDING_TASK_SORT_SETTING, which defaults to qpiCode ascending.
			String orderBy = "qpi_task.submitTime DESC ,"+QPIApplication.getPreference("PENDING_TASK_SORT_SETTING", "qpi_list.qpiCode ASC");
			ContentResolver cr = getContentResolver();
			Cursor taskCursor = cr.query(QPIPhoneProvider.TASK_INFO_URI, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), orderBy);
			if("2".equals(taskFrom)){
				if(taskMap !=null){
					taskMap.clear();
				}else{
					taskMap = new HashMap<String, String>();
				}
				if (taskCursor != null && !taskCursor.isClosed()) {
					// collect the company task titles of the loaded tasks
					String companyIdS = "";
					// Builds one placeholder per row with a non-empty company task id. Rows with
					// ids x, empty and y give companyTaskId in (?,?) with args x and y, and a
					// repeated id gets a repeated placeholder.
					List<String> companyIdArgs = new ArrayList<String>();
					taskCursor.moveToFirst();
					boolean isFirst = true;
					while (!taskCursor.isAfterLast()) {
						String companyId = taskCursor.getString(taskCursor.getColumnIndex("taskCompanyTaskId"));
						if(!AppUtils.isEmpty(companyId)){
							if(!isFirst){
								companyIdS += ",";
								companyIdS += "?";
							}else{
								companyIdS += "?";
								isFirst = false;
							}
							companyIdArgs.add(companyId);
						}else{
							taskCursor.moveToNext();
							continue;
						}
						taskCursor.moveToNext();
					}
					String companyIdsSelect = "companyTaskId in ("+companyIdS+")";
					// The titles found go into taskMap keyed by company task id; rows with an
					// empty id are skipped.
					Cursor c = cr.query(QPIPhoneProvider.COMPANY_TASK_URI, new String[] { "companyTaskId",
								"companyTaskTitle" }, companyIdsSelect, companyIdArgs.toArray(new String[companyIdArgs.size()]),null);
					if(c != null && !c.isClosed()){
						c.moveToFirst();
						while(!c.isAfterLast()){
							String companyTaskId = c.getString(c.getColumnIndex("companyTaskId"));
							if(!AppUtils.isEmpty(companyTaskId)){
								String title = c.getString(c.getColumnIndex("companyTaskTitle"));
								taskMap.put(companyTaskId, title);
							}
							c.moveToNext();
						}
						c.close();
					}
					// The walk left taskCursor past its last row; this steps it back onto the last
					// row before the cursor is returned.
					taskCursor.moveToPrevious();
				}
			}
			return taskCursor;
		}

		/**
		 * Runs on the UI thread. A closed cursor is ignored and the previous list stays. Otherwise
		 * the adapter switches to the new cursor, closing the old one, the filter options are
		 * reloaded, and the cursor is kept in tasks for onDestroy.
		 */
		protected void onTasksLoaded(Cursor result) {
			super.onPostExecute(result);
			if(isHaveQPI){
				btnRight.setVisibility(View.VISIBLE);
			}else{
				btnRight.setVisibility(View.GONE);
			}
			if (!result.isClosed()) {
				listViewAdapter.changeCursor(result);
				// The filter options follow each reload, so they match the filters just applied.
				loadFilterOptions();
				tasks = result;
			}
		}
    }
    
    /**
     * Runs one distinct-values query for a single column and turns the cursor into an option list
     * headed by the tab's "all" label, then passes the list to its listener. loadFilterOptions
     * creates a fresh instance for each run.
     */
    private class FilterOptionLoader extends
		AsyncTask<Void, Void, Cursor> {

		private Uri mUri;
		private String mFirstItem;
		private String[] mProjection;
		QPIPendingTaskActivity.FilterValuesListener mListener;
		ArrayList<String> mData;

		public FilterOptionLoader(String[] projection, Uri uri, String firstItem,
				QPIPendingTaskActivity.FilterValuesListener listener) {
			mProjection = projection;
			mUri = uri;
			mFirstItem = firstItem;
			mListener = listener;
		}
		
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryFilterValues(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onFilterValuesLoaded(result);
		}

		/**
		 * Uses the same status, close-status, user and filter clauses as the task query, but
		 * leaves out the maintain-task and company-task conditions. Because the tab's own filter
		 * is included, an active domain filter narrows the domain options to the chosen domains
		 * plus the "all" label.
		 */
		protected Cursor queryFilterValues(Void... params) {
			String selection = "status = '" + String.valueOf(3) + "'";
			selection += " AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )";
			List<String> selectionArgs = new ArrayList<String>();
			if (mUserAccount != null) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " ( userAccount = ? OR originaluserAccount = ? ) ";
				selectionArgs.add(mUserAccount);
				selectionArgs.add(mUserAccount);
			}
			if (!allField.equals(fieldFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.domain IN ("+fieldFilter+")";
			}
			if (!allProject.equals(itemFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " project IN ("+itemFilter+")";
			}
			if (!allTime.equals(rateFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " frequece IN ("+rateFilter+")";
			}
			if (!allCategory.equals(categoryFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.category IN ("+categoryFilter+")";
			}
			if (!allMonth.equals(monthFilter) && monthFilter != null) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND (";
				}
				String[] monthes = monthFilter.split(",");
				for (int i = 0; i < monthes.length; i++) {
					if (i > 0) {
						selection += " OR ";
					}
					selection += " (submitTime LIKE ?  OR endTime LIKE ?) ";
					selectionArgs.add("%" + monthes[i] + "%");
					selectionArgs.add("%" + monthes[i] + "%");
				}
				selection += ")";
			}
			ContentResolver cr = getContentResolver();
			Cursor c = cr.query(mUri, mProjection, selection, selectionArgs.toArray(new String[selectionArgs.size()]), null);
			return c;
		}

		/**
		 * Runs on the UI thread. It reads column 0 of each row, skips empty values and duplicates,
		 * and closes the cursor before calling the listener.
		 */
		protected void onFilterValuesLoaded(Cursor result) {
			super.onPostExecute(result);
			if (mData == null) {
				mData = new ArrayList<String>();
			}
			// Empties the list so the "all" label starts at index 0.
			mData.removeAll(mData);
			mData.add(mFirstItem);
			boolean isMonth = false;
			if (allMonth.equals(mFirstItem)) {
				isMonth = true;
			}
			String currentMonth = null;
			// The month tab is recognised by its first item. The current month is formatted as
			// yyyy-MM so it can be compared with the first seven characters of each submit time.
			if (isMonth) {
				currentMonth = new SimpleDateFormat("yyyy-MM").format(new Date());
			}
			result.moveToFirst();
			while (!result.isAfterLast()) {
				String value = result.getString(0);
				if (!AppUtils.isEmpty(value)) {
					if (isMonth) {
						String month = value.substring(0, 7);
						if (!mData.contains(month)) {
							// the current month goes to the top
							if (currentMonth.equals(month)) {
								// Inserting at 0 puts the current month above the "all" label,
								// which moves down to index 1.
								mData.add(0, month);
							} else {
								mData.add(month);
							}
						}
					} else {
						if (!mData.contains(value)) {
							mData.add(value);
						}
					}
				}
				result.moveToNext();
			}
			result.close();
			if (mListener != null) {
				mListener.onFilterValuesLoaded(mData);
			}
		}
	}
    
    /**
     * Binds task cursor rows to main_task_list_item views. It starts with no cursor and
     * auto-requery on, and gets its cursor from onTasksLoaded.
     */
    private class TaskListAdapter extends CursorAdapter {

        private LayoutInflater inflater = null;
        
        public TaskListAdapter(Context context) {
            super(context, null, true);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tvId = (TextView) view.findViewById(R.id.tv_task_list_item_QPINumber);
            tvId.setText(cursor.getString(cursor.getColumnIndex("qpiCode")));
            String sync = cursor.getString(cursor.getColumnIndex("sync"));
            // Sync values "0" and "3" get the normal id background; any other value, null
            // included, gets the unsynced one.
            if ("0".equals(sync) || "3".equals(sync)) {
            	tvId.setBackgroundResource(R.color.qpi_id_bg);
            } else {
            	tvId.setBackgroundResource(R.color.qpi_id_unsync_bg);
            }
            
            TextView tvContent = (TextView) view.findViewById(R.id.tv_task_list_item_Title);
            tvContent.setText(cursor.getString(cursor.getColumnIndex("categorySubdivesion")));
            
            TextView tvLeft = (TextView) view.findViewById(R.id.tv_task_list_item_left);
            tvLeft.setVisibility(View.VISIBLE);
            String date = cursor.getString(cursor.getColumnIndex("submitTime"));
            // For a value shaped like yyyy-MM-dd..., characters 5 to 9 give the MM-dd part shown
            // in the row.
            if (date != null && date.length() > 5) {
            	date = date.substring(5, 10);
            }
            tvLeft.setText(date);
            view.findViewById(R.id.v_task_list_item_vertical_line_left).setVisibility(View.VISIBLE);

            TextView tvMid = (TextView) view.findViewById(R.id.tv_task_list_item_middle);
            tvMid.setText(cursor.getString(cursor.getColumnIndex("score")));
            
            TextView tvRight = (TextView) view.findViewById(R.id.tv_task_list_item_right);
            String time = cursor.getString(cursor.getColumnIndex("frequece"));
            tvRight.setText(time);
            // A null frequency shows the placeholder string instead of empty text.
            if (time == null) {
            	tvRight.setText(R.string.nothing);
            }
            
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl_task_list_item_btn_gb);
            rl.setVisibility(View.GONE);
            
            ImageView imgv = (ImageView) view.findViewById(R.id.imgv_task_problem);
            String isProblem = cursor.getString(cursor.getColumnIndex("isProblem"));
            // isProblem "1" shows the problem icon and any other value hides it. Both branches set
            // visibility because recycled views keep their last state.
            if ("1".equals(isProblem)) {
            	imgv.setVisibility(View.VISIBLE);
            } else {
            	imgv.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The inflater is fetched on the first row and reused for later rows.
            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            
            View rootView = inflater.inflate(R.layout.main_task_list_item, parent, false);
            
            return rootView;
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only reapplies the panel's visibility; its content is left as it is.
		if (contentLayout.getVisibility() == View.VISIBLE) {
			showContentPanel(contentLayout);
		}
	}
	
	/**
	 * A successful result under request code 1 replaces all five filters with extras keyed by the
	 * "all" labels, and a missing extra sets that filter to null. No reload starts here; the next
	 * onResume does that.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (1 == requestCode) {
				fieldFilter = data.getStringExtra(getString(R.string.all_field));
				itemFilter = data.getStringExtra(getString(R.string.all_project));
				categoryFilter = data.getStringExtra(getString(R.string.all_category));
				rateFilter = data.getStringExtra(getString(R.string.all_time));
				monthFilter = data.getStringExtra(getString(R.string.all_month));
			}
		}
	}

	/**
	 * Every filter is first reset to its "all" label, so a dimension that is missing from condes,
	 * or given an empty list, stops filtering. The lists are looked up by the same label strings.
	 * Joined values go straight into the IN clauses, and the month value into the comma-split LIKE
	 * group.
	 */
	@Override
	public void onCommit(Map<String, List<String>> condes) {
		fieldFilter = getString(R.string.all_field);
		categoryFilter = getString(R.string.all_category);
		rateFilter = getString(R.string.all_time);
		itemFilter = getString(R.string.all_project);
		monthFilter = getString(R.string.all_month);

		List<String> fields = condes.get(getResources().getString(R.string.all_field));
		if (fields != null && (fields.size() > 0)) {
				fieldFilter = AppUtils.joinQuoted(fields);
		}

		List<String> categorys = condes.get(getResources().getString(R.string.all_category));
		if (categorys != null && (categorys.size() > 0)) {
				categoryFilter = AppUtils.joinQuoted(categorys);
		}

		List<String> frequencys = condes.get(getResources().getString(R.string.all_time));
		if (frequencys != null && (frequencys.size() > 0)) {
				rateFilter = AppUtils.joinQuoted(frequencys);
		}

		List<String> projects = condes.get(getResources().getString(R.string.all_project));
		if (projects != null && (projects.size() > 0)) {
				itemFilter = AppUtils.joinQuoted(projects);
		}
		List<String> month = condes.get(getResources().getString(R.string.all_month));
		if(month != null && (month.size() > 0)){
			monthFilter = AppUtils.wrapEach(month, "");
		}

		refreshTasks();
	}

	/**
	 * Maps message codes to UI. 33 shows a connection toast and the wifi check, 54 opens the
	 * progress dialog, and 48 and 40 update it. 30, 31 and 52 close the dialog and reload, and 53
	 * closes it and asks for a new login.
	 */
	@Override
	public void onMessage(int what, final String obj, Object extra) {
		switch (what) {
		case 33:
			Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			AppUtils.checkWifiOrPrompt(this);
			break;
		case 54: {
			mProgressDialog.setTitle(R.string.please_wait_for_a_sec);
			mProgressDialog.setMessage("");
			mProgressDialog.show();
			break;
		}
		case 48:
			String percentS = getString(R.string.download_current_progress,obj);
			mProgressDialog.setTitle(getString(R.string.download_data_in_progress));
			mProgressDialog.setMessage(percentS);
			// obj is percentage text; dropping its last character gives the number, so "45%" sets
			// progress 45.
			int progressValue = Integer.valueOf(obj.substring(0, obj.length()-1));
			mProgressDialog.setProgress(progressValue);
			break;
		case 40:
			String percentS2 = getString(R.string.download_current_progress,obj);
			mProgressDialog.setTitle(getString(R.string.download_qpi_task_in_progress));
			mProgressDialog.setMessage(percentS2);
			int progressValue2 = Integer.valueOf(obj.substring(0, obj.length()-1));
			mProgressDialog.setProgress(progressValue2);
			break;
		case 30:
		case 31:
		case 52:{//同步完成
			// After the dialog closes, the list reloads, a refresh broadcast is sent and the
			// success dialog is shown.
			if(mProgressDialog!=null&&mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			refreshTasks();
			AppUtils.sendRefreshTaskBroadcast(this);
			AppUtils.showSyncSuccessDialog(this);
			break;
		}
		case 53:
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.please_relogin,  Toast.LENGTH_LONG).show();
			setResult(405);
			break;
		}
	}
	
	/**
	 * Active only between onResume and onPause. The two close actions re-fetch titleBar if it is
	 * null before closing the matching sliding menu, and the refresh action reloads the task list.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)){
				if(titleBar == null){
					titleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				titleBar.closeRightMenu();
			}else if("CLOSE LEFT BAR BROADCAST ACTION".equals(action)){
				if(titleBar ==null){
					titleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				titleBar.closeLeftMenu();
			}else if("REFRESH DATA ACTION".equals(action)){
				refreshTasks();
			}
		}
		
	};

}
