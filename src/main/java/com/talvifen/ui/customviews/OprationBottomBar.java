/*
 * Controls the visibility of a repair order's bottom action bar and its pop-up menu. Each setter
 * looks up its child view by id on first use, caches it in a field, and then sets it to GONE or
 * VISIBLE. showCloseMenu and showCorrectiveMenu combine the setters into preset states; in each,
 * only one of the sample-record, request, corrective and close entries stays shown. The more
 * button toggles the pop-up, and its click handler is attached during layout.
 */
package com.talvifen.ui.customviews;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.pn.R;

/**
 * <PRE>
 * 		维修单操作按钮层对象
 * </PRE>
 */
public class OprationBottomBar extends LinearLayout {

	/**
	 * Cached child views, null until the matching setter first looks them up; popMoreLayout is
	 * filled by onMoreClicked and tvRequestSatisfied by setRequestSatisfiedText.
	 */
	private View sampleRecordLayout = null;
	private View requestSatisfiedLayout = null;
	private View correctiveLayout = null;
	private View punishLayout = null;
	private View closeLayout = null;
	private View moreLayout = null;
	private View popCloseLayout = null;
	private View popMaintainLayout = null;
	private View popMoreLayout = null;
	
	private TextView tvRequestSatisfied = null;

	public OprationBottomBar(Context context) {
		super(context);
	}

	public OprationBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(11)
	public OprationBottomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Attached on every layout pass, but each call replaces the previous listener, so one tap
		// still toggles the pop-up once.
		findViewById(R.id.moreLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onMoreClicked(v);
					}
				});
	}

	/**
	 * The flag means hidden: true sets GONE, false sets VISIBLE. The setters below follow the
	 * same rule, except setPunishVisible, which hides the punish entries whatever the flag (the
	 * one caller that passes false hides punishLayout itself too). Each looks up its view once.
	 */
	public void setSampleRecordVisible(boolean gone) {
		if (sampleRecordLayout == null) {
			sampleRecordLayout = findViewById(R.id.sampleRecordLayout);
		}
		if (gone) {
			sampleRecordLayout.setVisibility(View.GONE);
		} else {
			sampleRecordLayout.setVisibility(View.VISIBLE);
		}
	}

	public void setRequestSatisfiedVisible(boolean gone) {
		if (requestSatisfiedLayout == null) {
			requestSatisfiedLayout = findViewById(R.id.requestSatisfiedLayout);
		}
		if (gone) {
			requestSatisfiedLayout.setVisibility(View.GONE);
		} else {
			requestSatisfiedLayout.setVisibility(View.VISIBLE);
		}
	}

	public void setCorrectiveVisible(boolean gone) {
		if (correctiveLayout == null) {
			correctiveLayout = findViewById(R.id.correctiveLayout);
		}
		if (gone) {
			correctiveLayout.setVisibility(View.GONE);
		} else {
			correctiveLayout.setVisibility(View.VISIBLE);
		}
	}

	public void setPunishVisible(boolean gone) {
		if (punishLayout == null) {
			punishLayout = findViewById(R.id.punishLayout);
		}
		if (popMaintainLayout == null) {
			popMaintainLayout = findViewById(R.id.popMaintainLayout);
		}
		punishLayout.setVisibility(View.GONE);
		popMaintainLayout.setVisibility(View.GONE);
	}

	public void setCloseVisible(boolean gone) {
		if (closeLayout == null) {
			closeLayout = findViewById(R.id.closeLayout);
		}
		if (popCloseLayout == null) {
			popCloseLayout = findViewById(R.id.popCloseLayout);
		}
		if (gone) {
			closeLayout.setVisibility(View.GONE);
			popCloseLayout.setVisibility(View.GONE);
		} else {
			closeLayout.setVisibility(View.VISIBLE);
			popCloseLayout.setVisibility(View.VISIBLE);
		}
		// Every call, whatever its flag, also hides the more button.
		setMoreVisible(true);
	}

	public void setMoreVisible(boolean gone) {
		if (moreLayout == null) {
			moreLayout = findViewById(R.id.moreLayout);
		}
		if (gone) {
			moreLayout.setVisibility(View.GONE);
		} else {
			moreLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置维修单任务菜单
	 * 
	 * @param visibility
	 *            . 菜单隐藏标志
	 *            **/
	public void setMaintainTaskMenuVisibility(int visibility) {
		findViewById(R.id.maintainLayout).setVisibility(visibility);
		// Showing the task menu hides the four action entries together. Hiding it leaves them as
		// they were, and the preset methods below then set each one explicitly.
		if (visibility == View.VISIBLE) {
			setSampleRecordVisible(true);
			setRequestSatisfiedVisible(true);
			setCorrectiveVisible(true);
			setCloseVisible(true);
		}
	}

	/** 应用程序关闭状态的菜单设定 **/
	public void showCloseMenu() {
		// The order matters. The first call hides the task menu without touching the entries, then
		// each entry is set in turn. setCloseVisible(false) shows both close views but also hides
		// more, which the last line hides again.
		setMaintainTaskMenuVisibility(View.GONE);
		setSampleRecordVisible(true);
		setRequestSatisfiedVisible(true);
		setCorrectiveVisible(true);
		setCloseVisible(false);
		setMoreVisible(true);
	}

	/** 应用程序处理状态的菜单设定 **/
	public void showCorrectiveMenu() {
		// Same sequence as showCloseMenu but leaves only the corrective entry shown; here
		// setCloseVisible(true) hides both the bar and pop-up close views.
		setMaintainTaskMenuVisibility(View.GONE);
		setSampleRecordVisible(true);
		setRequestSatisfiedVisible(true);
		setCorrectiveVisible(false);
		setCloseVisible(true);
		setMoreVisible(true);
	}

	public void onMoreClicked(View v) {
		if (popMoreLayout == null) {
			popMoreLayout = findViewById(R.id.popMoreLayout);
		}
		// Works as a toggle: VISIBLE becomes GONE, while GONE or INVISIBLE becomes VISIBLE, so the
		// first tap on an unopened pop-up shows it unless the layout starts it visible.
		if (popMoreLayout.getVisibility() == View.VISIBLE) {
			popMoreLayout.setVisibility(View.GONE);
		} else {
			popMoreLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * textRes must be a string resource id, because it goes to TextView.setText(int) rather than
	 * being shown as a number.
	 */
	public void setRequestSatisfiedText(int textRes) {
		if (tvRequestSatisfied == null) {
			tvRequestSatisfied = (TextView) findViewById(R.id.tvRequestSatisfied);
		}
		tvRequestSatisfied.setText(textRes);
	}
}
