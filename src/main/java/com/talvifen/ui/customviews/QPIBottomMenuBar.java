/*
 * A bottom toolbar with category, camera and filter buttons, whose actions depend on which screen
 * hosts it. The buttons are looked up among the bar's inflated children and wired on each layout
 * pass. The host supplies a sliding menu, a filter popup, a context override, a company task id
 * and a project through setters. A camera tap opens the camera for a photo, and a long press opens
 * a temporary-record or new-order screen chosen by the class of the current context. Users flagged
 * as maintainers are refused with a toast on the maintain screen when new maintain tasks are
 * disabled.
 */
package com.talvifen.ui.customviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.companytask.ui.CompanyTaskQPIMainActivity;
import com.talvifen.companytask.ui.CompanyTaskTempRecordActivity;
import com.talvifen.util.ConfigManager;
import com.talvifen.maintain.ui.NewOrderActivity;
import com.talvifen.maintain.ui.QPIMaintainActivity;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.ui.QPIMainActivity;
import com.talvifen.ui.QPITempRecordingActivity;
import com.talvifen.ui.todopoint.QPITodoMainActivity;

public class QPIBottomMenuBar extends LinearLayout {
    /**
     * Request codes the hosting activity receives in onActivityResult for the photo and the
     * temporary-record launches; the company-task record launch uses the literal 16 instead.
     */
    public static final int REQUEST_PHOTOGRAPH = 280;
    public static final int REQUEST_QPI_TEMP_TASK = 281;
    /**
     * Null means the host has no sliding menu, so the category button does nothing and snapping to
     * the main screen is skipped.
     */
    private SlidingMenuView slidingMenuView = null;
    private FilterPopupWindow bottomMenuPopFilter = null;
    /**
     * When set, this context takes precedence over the popup's context in deciding which screen
     * the camera button is acting for.
     */
    private Context filterContext;
    private String companyTaskId;
    private Activity curActivity;
    private ProjectInfo project;
    private String isMaintainMan;
    private ImageView imgvFilterIndicator;
    private ImageButton imgBtnFilter, imgBtnCategory, imgBtnCamera;
    /**
     * Read only while binding, so clearing it after the filter listener has been attached leaves
     * that listener in place.
     */
    private boolean isNeedSetBtnFilter = true;

    public QPIBottomMenuBar(Context context) {
        super(context);
    }

    public String getCompanyTaskId() {
        return companyTaskId;
    }

    public void setCompanyTaskId(String companyTaskId) {
        this.companyTaskId = companyTaskId;
    }

    public ProjectInfo getProject() {
        return project;
    }

    public void setProject(ProjectInfo project) {
        this.project = project;
    }

    @SuppressLint("NewApi")
    public QPIBottomMenuBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public QPIBottomMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilterContext(Context context) {
        filterContext = context;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        bindButtons();
    }

    private void bindButtons() {
        // An unset preference yields the empty string, which never equals "1", so the permission
        // refusal is skipped.
        isMaintainMan = QPIApplication.getPreference("isMaintainMan", "");
        imgvFilterIndicator = (ImageView) findViewById(R.id.imgv_filter_indicator);
        imgBtnCategory = (ImageButton) findViewById(R.id.imgbtn_category);
        imgBtnCategory.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBtnCategoryClicked(v);
            }
        });
        imgBtnCamera = (ImageButton) findViewById(R.id.imgbtn_camera);
        imgBtnCamera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBtnCameraClicked(v);
            }
        });
        // Returning true consumes the long press, so the click listener does not also run when
        // the finger lifts.
        imgBtnCamera.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                onBtnCameraLongClicked(v);
                return true;
            }
        });
        imgBtnFilter = (ImageButton) findViewById(R.id.imgbtn_filter);
        // setNeedSetBtnFilter(false) has to be called before the first layout pass to keep the
        // filter button without a click handler.
        if (isNeedSetBtnFilter) {
            imgBtnFilter.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBtnFilterClicked(v);
                }
            });
        }
    }

    public void setSlidingMenuView(SlidingMenuView smv) {
        slidingMenuView = smv;
    }

    public SlidingMenuView getSlidingMenuView() {
        return slidingMenuView;
    }

    /**
     * Mirrors the popup's category state on the category button; once the buttons are bound, pop
     * must be non-null because hasCategorySelection is called on it.
     */
    public void setBottomMenuPopFilter(FilterPopupWindow pop) {
        bottomMenuPopFilter = pop;
        if (imgBtnCategory != null) {
            imgBtnCategory.setSelected(bottomMenuPopFilter.hasCategorySelection());
        }
    }

    public FilterPopupWindow getBottomMenuPopFilter() {
        return bottomMenuPopFilter;
    }

    public void setCurActivity(Activity activity) {
        curActivity = activity;
    }

    public Activity getCurActivity() {
        return curActivity;
    }

    /**
     * Each disable method looks the button up itself so it works before the first layout pass;
     * later binding returns the same view, so the disabled state persists.
     */
    public void disableFilterButton() {
        if (imgBtnFilter == null) {
            imgBtnFilter = (ImageButton) findViewById(R.id.imgbtn_filter);
        }
        imgBtnFilter.setEnabled(false);
    }

    public void disableCameraButton() {
        if (imgBtnCamera == null) {
            imgBtnCamera = (ImageButton) findViewById(R.id.imgbtn_camera);
        }
        imgBtnCamera.setEnabled(false);
    }

    public void disableCategoryButton() {
        if (imgBtnCategory == null) {
            imgBtnCategory = (ImageButton) findViewById(R.id.imgbtn_category);
        }
        imgBtnCategory.setEnabled(false);
    }

    /**
     * 打开或关闭分类菜单
     */
    public void onBtnCategoryClicked(View v) {
        if (slidingMenuView != null) {
            if (slidingMenuView.getCurrentScreen() != 2) {
                slidingMenuView.snapToScreen(2);
            } else {
                slidingMenuView.snapToScreen(1);
            }
        }

    }

    public void onBtnCameraClicked(View v) {
        // The popup's context is the fallback, and filterContext overrides it when set; with
        // neither, no permission check applies.
        Context filterCxt = null;
        if (bottomMenuPopFilter != null) {
            filterCxt = bottomMenuPopFilter.getContext();// 用于判断当前界面
        }
        if (filterContext != null) {
            filterCxt = filterContext;
        }

        // The refusal needs all three: the maintain screen, new maintain tasks disabled in the
        // config, and the maintainer flag equal to "1".
        if (filterCxt != null && filterCxt instanceof QPIMaintainActivity && !ConfigManager.getInstance().isMaintainTaskNewEnabled()) {
            if ("1".equals(isMaintainMan)) {
                Toast.makeText(getContext(), R.string.new_order_has_not_permission, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The view's own context must be an Activity, since the result-returning launch is made
        // through it.
        Activity activity = (Activity) getContext();
        Intent intent = new Intent(getContext(), QPICameraActivity.class);
        intent.putExtra("IS_VIDEO", false);
        activity.startActivityForResult(intent, REQUEST_PHOTOGRAPH);
        // Returns the sliding menu to the main screen after the camera has been launched.
        snapToMainScreen();
    }

    /**
     * The long-press action is picked by the current context's class; with no context, or with an
     * unmatched class, nothing is launched, but the menu still snaps back.
     */
    public void onBtnCameraLongClicked(View v) {
        Activity activity = (Activity) getContext();
        Intent intent = new Intent();
        Context filterCtx = null;
        if (bottomMenuPopFilter != null) {
            filterCtx = bottomMenuPopFilter.getContext();
        }
        if (filterContext != null) {
            filterCtx = filterContext;
        }
        if (filterCtx != null) {
            if (filterCtx instanceof QPIMainActivity || filterCtx instanceof QPITodoMainActivity) {
                intent.setClass(getContext(), QPITempRecordingActivity.class);
                activity.startActivityForResult(intent, REQUEST_QPI_TEMP_TASK);
            } else if (filterCtx instanceof CompanyTaskQPIMainActivity) {
                // The company-task record screen receives the task id, the project set by
                // setProject and record type 0, under these exact extra keys.
                intent.putExtra("COMPANY TASK ID EXTRA NAME", companyTaskId);
                intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
                intent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 0);
                intent.setClass(getContext(), CompanyTaskTempRecordActivity.class);
                activity.startActivityForResult(intent, 16);
            } else if (filterCtx instanceof QPIMaintainActivity) {
                if (!ConfigManager.getInstance().isMaintainTaskNewEnabled()) {
                    if ("1".equals(isMaintainMan)) {
                        Toast.makeText(getContext(), R.string.new_order_has_not_permission, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                intent.setClass(getContext(), NewOrderActivity.class);
                // Launched without a request code, so the host gets no result back from the
                // new-order screen.
                activity.startActivity(intent);
            }
        }
        snapToMainScreen();
    }

    public void snapToMainScreen() {
        if (slidingMenuView != null) {
            slidingMenuView.snapToScreen(1);
        }
    }

    /**
     * 弹出PopupWindow的时机和位置
     */
    public void onBtnFilterClicked(View v) {
        if (bottomMenuPopFilter != null) {
            if (bottomMenuPopFilter.isShowing()) {
                bottomMenuPopFilter.dismiss();
            } else {
                if (slidingMenuView == null) {
                    // Also replaces any activity given through setCurActivity with the view's own
                    // context.
                    curActivity = (Activity) getContext();
                    bottomMenuPopFilter.showAtLocation(curActivity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                } else {
                    bottomMenuPopFilter.showAtLocation(slidingMenuView.rightSideBar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                if (imgBtnCategory != null) {
                    imgBtnCategory.setSelected(false);
                }
            }
        }
    }

    public ImageButton getImgBtnFilter() {
        return imgBtnFilter;
    }

    public ImageView getImgvFilterIndicator() {
        return imgvFilterIndicator;
    }

    public void setNeedSetBtnFilter(boolean isNeedSetBtnFilter) {
        this.isNeedSetBtnFilter = isNeedSetBtnFilter;
    }
}
