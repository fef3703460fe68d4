/*
 * Review menu that opens web pages or a QR scan. onCreate reads the "index" extra to hide entries:
 * Team_VerifyReview hides the two problem entries, and Team_ProblemTrace hides records, track and
 * scan. The four web entries open WebViewAutoActivity on one list page, each with the stored
 * userId and its own flag, 0 to 3. The scan entry starts CaptureActivity with request code 12. Its
 * result is cut at the last '@', looked up through LocationLoadTask, and opens the rectification
 * page for that location.
 */
package com.talvifen.verification.review.activitys;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.model.LocationInfo2;
import com.talvifen.model.Module.ModuleIndex;
import com.talvifen.pn.R;
import com.talvifen.ui.WebViewAutoActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.util.checkpoint.LocationLoadTask;
import com.talvifen.view.ioc.ViewInjection;

public class QPIReviewMainActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Each annotation pairs a field with its layout view id and names onClick as the handler, so
	 * every entry below goes to the switch in onClick.
	 */
	@ViewInjection(viewId = R.id.ll_problems_processing, clickMethod = "onClick")
	private LinearLayout ll_problems_processing;
	@ViewInjection(viewId = R.id.ll_problems_closed, clickMethod = "onClick")
	private LinearLayout ll_problems_closed;
	@ViewInjection(viewId = R.id.ll_verification_records, clickMethod = "onClick")
	private LinearLayout ll_verification_records;
	@ViewInjection(viewId = R.id.ll_work_track, clickMethod = "onClick")
	private LinearLayout ll_work_track;
	@ViewInjection(viewId = R.id.ll_scan_qrcode, clickMethod = "onClick")
	private LinearLayout ll_scan_qrcode;

	@ViewInjection(viewId = R.id.tvTitle)
	private TextView tvTitle;

	private Context mContext;

	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_review_main);
		mContext = this;
		// With no stored id the default is "", so the page URLs then carry an empty "userId=".
		userId = QPIApplication.getPreference("userId", "");

		tvTitle.setText(R.string.review);
		Intent intent = getIntent();
		if (intent != null) {
			ModuleIndex index = (ModuleIndex) intent.getSerializableExtra("index");
			// If the extra is missing or matches neither value, all five entries stay visible.
			if (ModuleIndex.Team_VerifyReview == index) {
				ll_problems_processing.setVisibility(View.GONE);
				ll_problems_closed.setVisibility(View.GONE);
			} else if (ModuleIndex.Team_ProblemTrace == index) {
				ll_verification_records.setVisibility(View.GONE);
				ll_work_track.setVisibility(View.GONE);
				ll_scan_qrcode.setVisibility(View.GONE);
			}
		}
	}

	public void onBtnBackClicked(View v) {

		finish();
	}

	@Override
	public void onClick(View v) {

		Intent intent;

		// The four web cases differ only in title and flag: processing 0, closed 1, records 2,
		// track 3.
		switch (v.getId()) {
		case R.id.ll_problems_processing:
			intent = new Intent(mContext, WebViewAutoActivity.class);
			intent.putExtra("WEB_VIEW_TITLE", AppUtils
					.getResString(mContext, R.string.review_problem_processing));
			intent.putExtra(
					"WEB_VIEW_URL",
					"http://203.0.113.10:5902"
						+ "/qpi/page/ebei/mobile/verification/verificationAreaList.html?userId="
						+ userId + "&flag=0");
			startActivity(intent);
			break;
		case R.id.ll_problems_closed:
			intent = new Intent(mContext, WebViewAutoActivity.class);
			intent.putExtra("WEB_VIEW_TITLE", AppUtils
					.getResString(mContext, R.string.review_problems_closed));
			intent.putExtra(
					"WEB_VIEW_URL",
					"http://203.0.113.10:5902"
						+ "/qpi/page/ebei/mobile/verification/verificationAreaList.html?userId="
						+ userId + "&flag=1");
			startActivity(intent);
			break;
		case R.id.ll_verification_records:
			intent = new Intent(mContext, WebViewAutoActivity.class);
			intent.putExtra("WEB_VIEW_TITLE", AppUtils
					.getResString(mContext, R.string.review_verification_records));
			intent.putExtra(
					"WEB_VIEW_URL",
					"http://203.0.113.10:5902"
						+ "/qpi/page/ebei/mobile/verification/verificationAreaList.html?userId="
						+ userId + "&flag=2");
			startActivity(intent);
			break;
		case R.id.ll_work_track:
			intent = new Intent(mContext, WebViewAutoActivity.class);
			intent.putExtra("WEB_VIEW_TITLE", AppUtils
					.getResString(mContext, R.string.review_work_track));
			intent.putExtra(
					"WEB_VIEW_URL",
					"http://203.0.113.10:5902"
						+ "/qpi/page/ebei/mobile/verification/verificationAreaList.html?userId="
						+ userId + "&flag=3");
			startActivity(intent);
			break;
		case R.id.ll_scan_qrcode:
			intent = new Intent(mContext, CaptureActivity.class);
			// Request code 12 must match the check in onActivityResult, or the scan result is
			// ignored.
			startActivityForResult(intent, 12);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed scan does nothing; only RESULT_OK with code 12 is handled.
		if (resultCode == RESULT_OK) {
			if (requestCode == 12) {
				Bundle bundle = data.getExtras();
				String scanCode = bundle.getString("barcoderesult");
				// A code with no '@' is rejected with a toast before any lookup is made.
				if (AppUtils.isEmpty(scanCode) || !scanCode.contains("@")) {
					Toast.makeText(this, R.string.qr_code_parse_failure, Toast.LENGTH_SHORT).show();
				} else {
					// the location code is the part before the last '@'
					int index = scanCode.lastIndexOf("@");
					if (index != -1) {
						// For example, "LOC1@P@X" becomes "LOC1@P", and that is the value sent to
						// LocationLoadTask.
						scanCode = scanCode.substring(0, index);
					}
					// The lookup runs through execute(), so the page opens later from the
					// listener, not in this method.
					new LocationLoadTask(mContext, scanCode, new LocationLoadTask.LoadListener() {
						@Override
						public void onLoadSucceeded(LocationInfo2 info) {
							// A null result opens nothing and shows no message.
							if (info != null) {
								Intent intent = new Intent(mContext, WebViewAutoActivity.class);
								intent.putExtra("WEB_VIEW_TITLE", AppUtils
										.getResString(mContext, R.string.review_scan_qrcode));
								// Only the location name goes through Uri.encode, so spaces or '&'
								// in it can't split the query; the ids are appended as they are.
								intent.putExtra("WEB_VIEW_URL", "http://203.0.113.10:5902"
										+ "/qpi/page/ebei/mobile/verification/LocationRectificationList.html?userId="
										+ userId + "&projectId=" + info.getProjectId() + "&devicePartrolId="
												+ info.getLocationId() + "&devicePartrolName=" + Uri.encode(info.getLocationName()));
								startActivity(intent);
							}
						}
						@Override
						public void onLoadFailed() {
						}
					}).execute();
				}
			}
		}
	}
}
