/*
 * Shows the details of one QPI inside a company task, and lets the user open a record screen for
 * it in one of four record types. onCreate reads the project, company task id and QPI id from the
 * launching intent, starts LoadQpiDetailTask and then lays out the rows. The task queries the QPI
 * row and its linked projects in the background, then on the UI thread fills the text views and
 * builds qpiInfo. Each button handler passes companyTaskId, project and qpiInfo to
 * CompanyTaskRecordActivity, and a RESULT_OK from any of them is handed back to this screen's
 * caller before it closes.
 */
package com.talvifen.companytask.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.QpiDetail;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.OprationBottomBar;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

public class CompanyTaskQPIDetailActivity extends BaseFlingActivity {

	/**
	 * Request codes for the four record screens; each handler uses its own, while onActivityResult
	 * treats all four the same way.
	 */
	private static final int REQUEST_QPI_RECORD_ACTIVITY = 0x111;

	private static final int REQUEST_QPI_SATISFIED_ACTIVITY = 0x112;

	private static final int REQUEST_QPI_CORRECTIVE_ACTIVITY = 0x113;

	private static final int REQUEST_QPI_PUNISHMENT_ACTIVITY = 0x114;

	/**
	 * TextView
	 */
	private TextView tvQpiCode = null;
	/**
	 * TextView
	 */
	private TextView tvQpiMajor = null;
	/**
	 * TextView
	 */
	private TextView tvCategoryDescription = null;
	/**
	 * TextView
	 */
	private TextView tvContentDescription = null;

	private TextView tvQpiValue = null;

	private TextView tvQpiProperty = null;

	private TextView tvQpiRange = null;

	private TextView tvQpiMethod = null;

	private TextView tvQpiAnFang = null;

	private TextView tvQpiBiCha = null;

	private TextView tvQpiZhuGuang = null;

	private TextView tvDepartmentManagerRate = null;

	private TextView tvProjectManagerRate = null;

	/**
	 * Raw score text from column 6 of the QPI row, set in showQpiDetail.
	 */
	private String score = null;

	private ProgressDialog mProgressDialog = null;

	private ProjectInfo project = null;

	private String companyTaskId = null;

	private String qpiId = null;

	private OprationBottomBar BottomBar;

	/**
	 * Distinct project ids linked to this QPI in the company task, built on the background thread
	 * in loadQpiDetail and read in showQpiDetail, which runs after it; it stays null if the
	 * project query finds no rows.
	 */
	private ArrayList<String> projectList = null;

	private View projectLayoutParent = null;
	private TextView tvProject = null;

	/**
	 * Built in showQpiDetail from the loaded row; it is null until the load finishes, and the
	 * record handlers pass it as it is at that moment.
	 */
	private QpiDetail qpiInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qpi_detail);
		Intent intent = getIntent();

		if (intent != null) {
			// The same three extra keys are reused when this screen starts
			// CompanyTaskRecordActivity.
			project = (ProjectInfo) intent.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
			companyTaskId = intent.getStringExtra("COMPANY TASK ID EXTRA NAME");
			qpiId = intent.getStringExtra("COMPANY TASK QPI ID EXTRA NAME");
			// execute() runs onPreExecute at once on this thread, but onPostExecute is only posted
			// to run after onCreate returns, so initViews below has assigned the text views before
			// showQpiDetail uses them; with no intent nothing is loaded.
			new LoadQpiDetailTask().execute();
		}
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.qpi_detail);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);

		tvQpiCode = (TextView) findViewById(R.id.tvQpiCode);
		tvQpiMajor = (TextView) findViewById(R.id.tvMajor);
		tvCategoryDescription = (TextView) findViewById(R.id.tvCategoryDescription);
		tvContentDescription = (TextView) findViewById(R.id.tvContentDescription);
		tvQpiValue = (TextView) findViewById(R.id.tvQpiValue);
		tvQpiProperty = (TextView) findViewById(R.id.tvQpiProperty);
		tvQpiRange = (TextView) findViewById(R.id.tvQpiRangeOfUsage);
		tvQpiMethod = (TextView) findViewById(R.id.tvQpiMethod);
		tvQpiAnFang = (TextView) findViewById(R.id.tvQpiAnFang);
		tvQpiBiCha = (TextView) findViewById(R.id.tvBiCha);
		tvQpiZhuGuang = (TextView) findViewById(R.id.tvQpiZhuGuan);
		tvDepartmentManagerRate = (TextView) findViewById(R.id.tvQpiDepartmentMangerRate);
		tvProjectManagerRate = (TextView) findViewById(R.id.tvQpiProjectManagerRate);

		projectLayoutParent = findViewById(R.id.project_layout);
		projectLayoutParent.setVisibility(View.VISIBLE);

		tvProject = (TextView) findViewById(R.id.tvProject);
		findViewById(R.id.punishLayout).setVisibility(View.GONE);

		/*
		 * 可见的行交替设置背景色，并将每行标签的最小宽度设为屏幕宽度的2/7
		 */
		int sceenw = AppUtils.getScreenSize(this).width;
		// Only visible LinearLayout children count toward the alternation, so hidden rows don't
		// break it: the first visible row gets bg_color, the second white, and so on; the last
		// child of view_content is left out by count - 1.
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.view_content);
		int translayout = 0;
		int count = linearLayout.getChildCount();

		// For example, a 1080-pixel-wide screen gives 2160 / 7 = 308 with integer division, used
		// as the minimum label width so the labels line up.
		int minWidth = (sceenw * 2) / 7;

		for (int i = 0; i < count - 1; i++) {

			if (linearLayout.getChildAt(i) instanceof LinearLayout) {
				LinearLayout temp = (LinearLayout) linearLayout.getChildAt(i);
				if (temp.getVisibility() == View.VISIBLE) {
					translayout++;
					if (translayout % 2 == 0) {
						temp.setBackgroundColor(getResources().getColor(R.color.white));
					} else {
						temp.setBackgroundColor(getResources().getColor(R.color.bg_color));
					}
					// The label is the first TextView inside the row's first nested LinearLayout;
					// rows of any other shape keep their colour but get no minimum width.
					if (temp.getChildAt(0) instanceof LinearLayout) {
						LinearLayout temps = (LinearLayout) temp.getChildAt(0);
						if (temps.getChildAt(0) instanceof TextView) {
							((TextView) temps.getChildAt(0)).setMinWidth(minWidth);
						}
					}
				}
			}
		}
		BottomBar = (OprationBottomBar) findViewById(R.id.bottom_bar);
		BottomBar.setPunishVisible(false);
		BottomBar.setCloseVisible(true);
	}

	@Override
	public void onReady() {
		super.onReady();
		// Closes the screen after the base class's onReady has run; the back button goes through
		// this same path.
		super.finish();
	}

	public void onBtnBackClicked(View view) {
		onReady();
	}

	public void onBtnRightClicked(View view) {

	}

	public void onQpiCodeClicked(View view) {

	}

	/**
	 * Record type 0 with REQUEST_QPI_RECORD_ACTIVITY; the next three handlers differ only in type
	 * (1, 2, 3) and request code.
	 */
	public void onQpiRecordClicked(View view) {
		Intent intent = new Intent(this, CompanyTaskRecordActivity.class);
		intent.putExtra("COMPANY TASK ID EXTRA NAME", companyTaskId);
		intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
		intent.putExtra("COMPANY TASK QPI INFO EXTRA NAME", qpiInfo);
		intent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 0);
		startActivityForResult(intent, REQUEST_QPI_RECORD_ACTIVITY);
	}

	public void onDoneClicked(View view) {

		Intent intent = new Intent(this, CompanyTaskRecordActivity.class);
		intent.putExtra("COMPANY TASK ID EXTRA NAME", companyTaskId);
		intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
		intent.putExtra("COMPANY TASK QPI INFO EXTRA NAME", qpiInfo);
		intent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 1);
		startActivityForResult(intent, REQUEST_QPI_SATISFIED_ACTIVITY);
	}

	public void onCorrectiveClicked(View view) {
		Intent intent = new Intent(this, CompanyTaskRecordActivity.class);
		intent.putExtra("COMPANY TASK ID EXTRA NAME", companyTaskId);
		intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
		intent.putExtra("COMPANY TASK QPI INFO EXTRA NAME", qpiInfo);
		intent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 2);
		startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
	}

	public void onPunishmentClicked(View view) {
		Intent intent = new Intent(this, CompanyTaskRecordActivity.class);
		intent.putExtra("COMPANY TASK ID EXTRA NAME", companyTaskId);
		intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
		intent.putExtra("COMPANY TASK QPI INFO EXTRA NAME", qpiInfo);
		intent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 3);
		startActivityForResult(intent, REQUEST_QPI_PUNISHMENT_ACTIVITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK from one of the four record screens counts; a cancelled record screen
		// leaves this one open.
		if ((REQUEST_QPI_RECORD_ACTIVITY == requestCode || REQUEST_QPI_SATISFIED_ACTIVITY == requestCode || REQUEST_QPI_CORRECTIVE_ACTIVITY == requestCode || REQUEST_QPI_PUNISHMENT_ACTIVITY == requestCode)
				&& resultCode == RESULT_OK) {
			// 更新待领取工作数量
			setResult(RESULT_OK, data);
			// The record screen's data is passed back unchanged, and the refresh broadcast goes
			// out before this screen finishes.
			sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
			finish();
		}
	}

	/**
	 * The cursor returned by loadQpiDetail is owned by showQpiDetail, which closes it and
	 * dismisses the progress dialog on both of its exit paths.
	 */
	private class LoadQpiDetailTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is kept in mProgressDialog so both exits of showQpiDetail can dismiss it.
			mProgressDialog = AppUtils.showProgressDialogById(CompanyTaskQPIDetailActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return loadQpiDetail(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			showQpiDetail(result);
		}

		protected Cursor loadQpiDetail(Void... params) {

			String selection = "qpiId" + "=?";
			// String.valueOf turns a null qpiId into the text "null" rather than a null argument.
			String[] selectionArgs = new String[] { String.valueOf(qpiId) };

			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(QPIPhoneProvider.QPI_LIST_URI, AppConstants.QPI_PROJECTION_DETAIL, selection, selectionArgs, null);

			// The project lookup runs only when the QPI row exists, because it takes qpiId from
			// that row.
			if (cursor != null && cursor.getCount() > 0 && !cursor.isClosed()) {
				cursor.moveToFirst();
				/*
				 * 查询该QPI在此公司任务下关联的项目
				 */
				StringBuilder whereBuilder = new StringBuilder();
				// Matches task rows with taskFrom 2 and status 3 that belong to this QPI and this
				// company task; only the project column is read.
				whereBuilder.append("taskFrom").append("='").append("2").append("' AND ");
				whereBuilder.append("qpiId").append("=? AND ");
				whereBuilder.append("status").append("='").append("3").append("' AND ");
				whereBuilder.append("taskCompanyTaskId").append("=?");
				String[] projectArgs = new String[] { String.valueOf(cursor.getString(cursor.getColumnIndex("qpiId"))), String.valueOf(companyTaskId) };
				Cursor cursor_project = resolver.query(QPIPhoneProvider.TASK_URI, new String[] { "project" }, whereBuilder.toString(), projectArgs, null);
				if (cursor_project != null && cursor_project.getCount() > 0 && !cursor_project.isClosed()) {
					cursor_project.moveToFirst();
					projectList = null;
					// A fresh list replaces any earlier one only when the project query returns
					// rows.
					projectList = new ArrayList<String>();
					while (!cursor_project.isAfterLast()) {
						String project_id = cursor_project.getString(cursor_project.getColumnIndex("project"));
						// A null project id becomes "", and contains skips duplicates, so rows A,
						// null, A, B give [A, "", B].
						if (project_id == null) {
							project_id = "";
						}
						if (!projectList.contains(project_id)) {
							projectList.add(project_id);
						}
						cursor_project.moveToNext();
					}
				}
				if (cursor_project != null) {
					cursor_project.close();
				}
			}
			// After moveToFirst the cursor sits at row 0, and this steps it back before the first
			// row; an empty cursor stays before the first row, and Android's standard cursors
			// report isAfterLast as true when the count is 0, so showQpiDetail takes its early
			// return.
			cursor.moveToPrevious();
			return cursor;
		}

		protected void showQpiDetail(Cursor cursor) {

			super.onPostExecute(cursor);

			// On this path the views stay empty and qpiInfo stays null.
			if (cursor == null || cursor.isClosed() || cursor.isAfterLast()) {
				if (cursor != null) {
					cursor.close();
				}
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				return;
			}

			String yesString = AppUtils.getResString(CompanyTaskQPIDetailActivity.this, R.string.yes);
			String noString = AppUtils.getResString(CompanyTaskQPIDetailActivity.this, R.string.no);

			// Needed because loadQpiDetail left the cursor before the first row.
			cursor.moveToFirst();

			qpiInfo = new QpiDetail();
			qpiInfo.setQpiId(qpiId);
			qpiInfo.setEvalScore(cursor.getString(cursor.getColumnIndex("companyScore")));

			// Positional indexes follow the column order of AppConstants.QPI_PROJECTION_DETAIL, so
			// reordering that projection shifts every value below; the named columns are found by
			// getColumnIndex instead.
			String codeString = cursor.getString(2);
			tvQpiCode.setText(codeString);
			qpiInfo.setQpiCode(codeString);

			String domainString = cursor.getString(3);
			tvQpiMajor.setText(domainString);
			qpiInfo.setDomain(domainString);

			String categoryString = cursor.getString(4);
			tvCategoryDescription.setText(categoryString);
			qpiInfo.setCategory(categoryString);

			// Column 5 text replaces the column 4 text in tvCategoryDescription, while qpiInfo
			// keeps both as category and subdivision.
			categoryString = cursor.getString(5);
			tvCategoryDescription.setText(categoryString);
			qpiInfo.setCategorySubdivesion(categoryString);

			String contentString = cursor.getString(12);
			tvContentDescription.setText(contentString);
			qpiInfo.setContentDesc(contentString);

			String scoreString = cursor.getString(6);
			score = scoreString;
			tvQpiValue.setText(scoreString);
			qpiInfo.setScore(scoreString);

			String rangeString = cursor.getString(7);
			tvQpiRange.setText(rangeString);
			qpiInfo.setRange(rangeString);

			String checkMethodString = cursor.getString(13);
			tvQpiMethod.setText(checkMethodString);
			qpiInfo.setCheckMethod(checkMethodString);

			String isTrueString = cursor.getString(14);
			// An empty flag counts as "0" and shows no; any other integer, such as "1", shows yes;
			// text that is not an integer makes Integer.valueOf throw NumberFormatException.
			isTrueString = AppUtils.isEmpty(isTrueString) ? "0" : isTrueString;
			tvQpiAnFang.setText(Integer.valueOf(isTrueString).intValue() == 0 ? noString : yesString);

			String biChaString = cursor.getString(15);
			biChaString = AppUtils.isEmpty(biChaString) ? "0" : biChaString;
			// Column 15 follows the same rule as column 14.
			boolean vele = Integer.valueOf(biChaString).intValue() == 0 ? false : true;
			tvQpiBiCha.setText(vele ? yesString : noString);

			// Columns 8 to 11 are only displayed and are not stored in qpiInfo.
			String ylgString = cursor.getString(8);
			tvQpiZhuGuang.setText(ylgString);

			String bmgString = cursor.getString(9);
			tvDepartmentManagerRate.setText(bmgString);

			String fzgString = cursor.getString(10);
			tvProjectManagerRate.setText(fzgString);

			String zysxString = cursor.getString(11);
			tvQpiProperty.setText(zysxString);

			// Each id is followed by a space, so [A, B] shows "A B " and an empty list shows an
			// empty string; only a null list shows the nothing text.
			if (projectList != null && projectList.size() >= 0) {
				String str = "";
				for (String string : projectList) {
					str += string + " ";
				}
				tvProject.setText(str);
			} else {
				tvProject.setText(R.string.nothing);
			}
			// 单点体系
			String pointString = cursor.getString(cursor.getColumnIndex("pointSystems"));
			qpiInfo.setPointSys(pointString);

			String companycheckMethodString = cursor.getString(cursor.getColumnIndex("companyCheckMethod"));
			qpiInfo.setCompanyCheckMethod(companycheckMethodString);

			// This reads the same companyScore column that set the eval score at the start, so the
			// value does not change.
			String companyScoreString = cursor.getString(cursor.getColumnIndex("companyScore"));
			qpiInfo.setEvalScore(companyScoreString);

			String weightString = cursor.getString(cursor.getColumnIndex("weight"));
			qpiInfo.setWeight(weightString);

			String companyScoreStandardString = cursor.getString(cursor.getColumnIndex("companyScoreStandard"));
			qpiInfo.setEvalStandard(companyScoreStandardString);

			// The success path closes the cursor, then dismisses the dialog.
			cursor.close();
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
}
