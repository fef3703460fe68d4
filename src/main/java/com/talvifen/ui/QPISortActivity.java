/*
 * Lets the user choose, in a single-choice dialog, how the pending-task list and the
 * problem-tracking list are sorted. The choice is saved in the shared preferences as an SQL ORDER
 * BY fragment over qpi_list and qpi_task columns. When a dialog opens, getSortIndex turns the
 * saved fragment back into a list position. Tapping an item sends its position through
 * getSortValue, and saveSortSetting commits the result. Both dialogs use the same mapping from
 * position to fragment, so each string array must list its choices in the order of the constants
 * below.
 */
package com.talvifen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;

/**
 * QPISortActivity.java : 实现排序设置
 *
 */
public class QPISortActivity extends BaseFlingActivity {
    /**
     * Each value is an ORDER BY clause, and every time-based order falls back to ascending QPI
     * code so that rows with equal times still have a fixed order. Only this constant is public,
     * and it is the default whenever nothing has been saved yet.
     */
    public static final String SORT_BY_QPI_CODE_ASC = "qpi_list.qpiCode ASC";
    private static final String SORT_BY_QPI_CODE_DESC = "qpi_list.qpiCode DESC";
    private static final String SORT_BY_START_TIME_ASC = "qpi_task.startTime ASC,qpi_list.qpiCode ASC";
    private static final String SORT_BY_START_TIME_DESC = "qpi_task.startTime DESC,qpi_list.qpiCode ASC";
    private static final String SORT_BY_END_TIME_ASC = "qpi_task.endTime ASC,qpi_list.qpiCode ASC";
    private static final String SORT_BY_END_TIME_DESC = "qpi_task.endTime DESC,qpi_list.qpiCode ASC";
    private static final String SORT_BY_SUBMIT_TIME_ASC = "qpi_task.submitTime ASC,qpi_list.qpiCode ASC";
    private static final String SORT_BY_SUBMIT_TIME_DESC = "qpi_task.submitTime DESC,qpi_list.qpiCode ASC";

    /**
     * These values only pick which branch showSortDialog takes; any other value shows no dialog at
     * all.
     */
    private static final int TYPE_PENDING_TASK = 0x0110;
    private static final int TYPE_PROBLEM_TRACK = 0x0111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort_setting);
        initTitleBar();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TextView txtViewTitle = (TextView) findViewById(R.id.tvTitle);
        txtViewTitle.setText(R.string.setting);

        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.INVISIBLE);
    }


    public void onBtnBackClicked(View view) {
        finish();
    }


    public void onPendingTaskSortSettingClicked(View view) {
        showSortDialog(TYPE_PENDING_TASK);
    }

    public void onProblemTrackortSettingClicked(View view) {
        showSortDialog(TYPE_PROBLEM_TRACK);
    }

    private void showSortDialog(int type) {
        final SharedPreferences sp = QPIApplication.sharedPreferences;
        if (type == TYPE_PENDING_TASK) {
            final String[] items = getResources().getStringArray(R.array.pending_task_sort_setting);
            final int itemSize = items.length;
            // When no value is saved, the default fragment maps to index 0, so the first item is
            // preselected.
            int index = getSortIndex(sp.getString("PENDING_TASK_SORT_SETTING", QPISortActivity.SORT_BY_QPI_CODE_ASC), itemSize);
            new AlertDialog.Builder(this).setTitle(R.string.pending_task_sort_setting).setIcon(android.R.drawable.ic_dialog_info)
                    .setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tapping an item saves the choice at once and closes the dialog,
                            // because there is no confirm button. Cancel leaves the stored value
                            // as it was.
                            dialog.dismiss();
                            saveSortSetting("PENDING_TASK_SORT_SETTING", which, itemSize, sp);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        } else if (type == TYPE_PROBLEM_TRACK) {
            final String[] items = getResources().getStringArray(R.array.problem_track_sort_setting);
            final int itemSize = items.length;
            int index = getSortIndex(sp.getString("PROBLEM_TRACK_SORT_SETTING", QPISortActivity.SORT_BY_QPI_CODE_ASC), itemSize);
            new AlertDialog.Builder(this).setTitle(R.string.problem_track_sort_setting).setIcon(android.R.drawable.ic_dialog_info)
                    .setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            saveSortSetting("PROBLEM_TRACK_SORT_SETTING", which, itemSize, sp);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        }

    }

    /**
     * The keys passed here are the ones showSortDialog reads, so the next dialog opens on the
     * saved item. The position is converted back to a fragment before storing, and commit writes
     * synchronously before returning.
     */
    protected void saveSortSetting(String key, int type, int size, SharedPreferences sp) {
        String settingValue = getSortValue(type, size);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, settingValue);
        editor.commit();
    }


    /**
     * Maps a stored fragment to its position in the 0 to 7 order of the constants. An unrecognised
     * or empty string stays at 0. For example, with 4 items, a saved submit-time-descending value
     * gives 7, which exceeds 4 and is reset to 0.
     */
    private int getSortIndex(String sortValue, int itemSize) {
        int sortIndex = 0;
        if (QPISortActivity.SORT_BY_QPI_CODE_ASC.equals(sortValue)) {
            sortIndex = 0;
        } else if (QPISortActivity.SORT_BY_QPI_CODE_DESC.equals(sortValue)) {
            sortIndex = 1;
        } else if (QPISortActivity.SORT_BY_START_TIME_ASC.equals(sortValue)) {
            sortIndex = 2;
        } else if (QPISortActivity.SORT_BY_START_TIME_DESC.equals(sortValue)) {
            sortIndex = 3;
        } else if (QPISortActivity.SORT_BY_END_TIME_ASC.equals(sortValue)) {
            sortIndex = 4;
        } else if (QPISortActivity.SORT_BY_END_TIME_DESC.equals(sortValue)) {
            sortIndex = 5;
        } else if (QPISortActivity.SORT_BY_SUBMIT_TIME_ASC.equals(sortValue)) {
            sortIndex = 6;
        } else if (QPISortActivity.SORT_BY_SUBMIT_TIME_DESC.equals(sortValue)) {
            sortIndex = 7;
        }
        // Only an index greater than itemSize is reset; an index equal to itemSize is returned
        // unchanged.
        if (sortIndex > itemSize) {
            sortIndex = 0;
        }

        return sortIndex;
    }

    /**
     * Does the reverse of getSortIndex, so position 3 yields start time descending. A position
     * above itemSize is treated as 0. Any position outside 0 to 7 falls to the default and also
     * yields QPI code ascending.
     */
    private String getSortValue(int type, int itemSize) {
        if (type > itemSize) {
            type = 0;
        }
        switch (type) {
            case 0:
                return QPISortActivity.SORT_BY_QPI_CODE_ASC;
            case 1:
                return QPISortActivity.SORT_BY_QPI_CODE_DESC;
            case 2:
                return QPISortActivity.SORT_BY_START_TIME_ASC;
            case 3:
                return QPISortActivity.SORT_BY_START_TIME_DESC;
            case 4:
                return QPISortActivity.SORT_BY_END_TIME_ASC;
            case 5:
                return QPISortActivity.SORT_BY_END_TIME_DESC;
            case 6:
                return QPISortActivity.SORT_BY_SUBMIT_TIME_ASC;
            case 7:
                return QPISortActivity.SORT_BY_SUBMIT_TIME_DESC;
            default:
                return QPISortActivity.SORT_BY_QPI_CODE_ASC;
        }
    }
}
