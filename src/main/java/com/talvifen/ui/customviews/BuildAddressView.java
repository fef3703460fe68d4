/*
 * Builds a vertical layout of six tap-only text fields that collect a multi-level building
 * address, two fields per row with a dash divider between them. Tapping a field starts
 * ChooseLocationActivity for a result from the hosting Activity. The request carries the level
 * hints, the levels chosen so far and the project id. The host passes the returned levels back
 * through setChooseField, which fills the fields in level order. setProjectId has to be called
 * before taps open the chooser, and the two getters join the field texts.
 */
package com.talvifen.ui.customviews;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.talvifen.ui.ChooseLocationActivity;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class BuildAddressView extends LinearLayout {

    /**
     * The host Activity's onActivityResult must match this code to recognise results from the
     * chooser started here.
     */
    public static final int REQUEST_CODE_FOR_BUILDING = 10000;

    private List<TextView> mBuildAddressEditTexts;
    private String mBuildAddress;
    private Activity mContext;

    private String[] buildAddressHint;
    /**
     * Fields per row, so the six hints give three rows.
     */
    private static final int maxColumn = 2;
    private String mProjectId;
    /**
     * Levels chosen most recently, in level order; they are sent to the chooser and cap the step
     * it opens at.
     */
    private ArrayList<String> chooseField = new ArrayList<String>();

    public BuildAddressView(Context context) {
        super(context);
        initViews(context);
    }

    public BuildAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @TargetApi(11)
    public BuildAddressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // The view must be created with an Activity context, because startActivityForResult is
        // called on it; any other Context makes this cast throw.
        mContext = (Activity) context;
        mBuildAddressEditTexts = new ArrayList<TextView>();
        if ( buildAddressHint == null ) {
            buildAddressHint = new String[]{"院区","街道","楼栋","单元","楼层","房间"};
        }
        // getDimension returns pixels, so text sizes below are set with COMPLEX_UNIT_PX.
        int textSize = (int) getResources().getDimension(R.dimen.qpi_detail_textsize);
        int textColor = getResources().getColor(R.color.task_text_content_color);
        // Resetting the children, the field list and the address lets a repeated call rebuild the
        // layout rather than append to it.
        removeAllViews();
        mBuildAddressEditTexts.clear();
        mBuildAddress = "";
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout llExamine = null;
        for (int i = 0; i < buildAddressHint.length; i++) {
            // Start a new row every maxColumn fields; otherwise separate fields with a divider
            if ( i % maxColumn == 0 ) {
                llExamine = new LinearLayout(mContext);
                llExamine.setOrientation(LinearLayout.HORIZONTAL);
                // Only rows after the first get top padding, which spaces the rows apart.
                if ( i > 0 ) {
                    llExamine.setPadding(0, (int) getResources().getDimension(R.dimen.homepage_padding_top), 0, 0);
                }
                addView(llExamine);
            } else {
                llExamine.addView(getDividerView());
            }
            TextView buildAddressEditText = new TextView(mContext);
            buildAddressEditText.setOnClickListener(etListener);
            // Zero width with weight 1 splits each row evenly between its two fields, while the
            // divider keeps its wrapped width.
            LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            buildAddressEditText.setLayoutParams(layoutParams);
            buildAddressEditText.setGravity(Gravity.CENTER);
            buildAddressEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            buildAddressEditText.setTextColor(textColor);
            buildAddressEditText.setHint(buildAddressHint[i]);
            buildAddressEditText.setSingleLine(true);
            buildAddressEditText.setBackgroundResource(R.drawable.shape_btn_round_orange_nor);
            buildAddressEditText.setMinHeight(AppUtils.dp2px(mContext,36));
            // The tag is the field's level index, which the click listener reads back.
            buildAddressEditText.setTag(i);
            llExamine.addView(buildAddressEditText);
            mBuildAddressEditTexts.add(buildAddressEditText);
        }
    }

    private View getDividerView() {
        TextView textView = new TextView(mContext);
        textView.setTextColor(getResources().getColor(android.R.color.black));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.qpi_detail_textsize));
        textView.setText(" — ");
        return textView;
    }

    private OnClickListener etListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if ( AppUtils.isEmpty(mProjectId) ) {
                Toast.makeText(mContext, "选择项目为空", Toast.LENGTH_SHORT).show();
            } else {
                int tag = (int) v.getTag();
                Intent i = new Intent(mContext, ChooseLocationActivity.class);
                // Open the chooser at the clicked level, capped by the levels already chosen
                int step;
                // For example, with two levels chosen, tapping field 0 gives step 1 and field 3
                // gives step 2. With nothing chosen the step is 0, which is then raised to 1.
                if ( tag + 1 < chooseField.size() ) {
                    step = tag + 1;
                } else {
                    step = chooseField.size();
                }
                if ( step == 0 ) {
                    step = 1;
                }
                i.putExtra("STEP", step);
                i.putExtra("buildAddressHint", buildAddressHint);
                i.putExtra("chooseField", chooseField);
                i.putExtra("projectId", mProjectId);
                mContext.startActivityForResult(i, REQUEST_CODE_FOR_BUILDING);
            }
        }
    };

    public void clearAddress() {
        mBuildAddress = "";
        for (int i = 0; i < mBuildAddressEditTexts.size(); i++) {
            mBuildAddressEditTexts.get(i).setText("");
        }
    }

    public String getBuildAddressContent() {
        // Concatenates with no separator, so empty fields add nothing to the result.
        mBuildAddress = "";
        for (int i = 0; i < mBuildAddressEditTexts.size(); i++) {
            String editText = mBuildAddressEditTexts.get(i).getText().toString();
            mBuildAddress = mBuildAddress + editText;
        }
        return mBuildAddress;
    }

    public String getBuildAddressContentWithIndex() {
        mBuildAddress = "";
        for (int i = 0; i < mBuildAddressEditTexts.size(); i++) {
            String editText = mBuildAddressEditTexts.get(i).getText().toString();
            // Every field gets a slot, so the result always holds five commas, for example
            // "A,B,,,,".
            if ( i > 0 ) {
                mBuildAddress = mBuildAddress + ",";
            }
            mBuildAddress = mBuildAddress + editText;
        }
        return mBuildAddress;
    }

    public void setChooseField(List<String> strings) {
        // A null or empty list is ignored, which leaves both the fields and the chosen levels
        // unchanged.
        if ( strings != null && strings.size() > 0 ) {
            clearAddress();
            chooseField.clear();
            chooseField.addAll(strings);
            for (int i = 0; i < mBuildAddressEditTexts.size(); i++) {
                // Entries beyond the sixth are not shown, and levels missing from the list leave
                // their fields blank.
                mBuildAddressEditTexts.get(i).setText(i < chooseField.size() ? chooseField.get(i) : "");
            }
        }
    }

    public void setProjectId(String projectId) {
        // The id is stored without checks; a value that AppUtils.isEmpty reports as empty makes
        // taps show a toast instead of opening the chooser.
        mProjectId = projectId;
    }
}
