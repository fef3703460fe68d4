/*
 * Launches the barcode scanner as soon as the screen is created and turns its result into a device
 * web page. onActivityResult reads the decoded text and requires a non-empty code before an "@09"
 * or "@08" marker. It then opens DeviceWebViewActivity with the per-device page for "@09" or the
 * device-list page for "@08", passing the code as deviceNumber. Every outcome, including a
 * cancelled scan or a rejected code, ends by finishing this activity, so it never stays on screen
 * on its own.
 */
package com.talvifen.equipment.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

public class DeviceViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_and_gridview);
		// Scanning starts straight away, so this layout is only a backdrop while CaptureActivity
		// is on top.
		startScan();
	}
	
	private void startScan() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(getString(R.string.device_view));
		}
		Intent intent = new Intent(this,CaptureActivity.class);
		// Request code 1 is what onActivityResult checks to recognise the scanner's reply.
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == RESULT_OK) && (requestCode == 1)) {
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("barcoderesult");
			if (AppUtils.isEmpty(scanResult)) {
				Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
				finish();
				return;
			} else if ((scanResult.indexOf("@09") < 0
					|| AppUtils.isEmpty(scanResult.substring(0, scanResult.indexOf("@09"))))
					&& (scanResult.indexOf("@08") < 0
					|| AppUtils.isEmpty(scanResult.substring(0, scanResult.indexOf("@08"))))
					) {
				// Reached when neither marker has text before it. For example, "ABC@09" passes
				// with code "ABC", while "@09" alone, or "ABC" with no marker, lands here.
				Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
				finish();
				return;
			} else if(scanResult.contains("@09")){     //设备二维码
				// The code is the text before the first "@09", so "ABC@09xyz" gives deviceNumber
				// "ABC".
				String url = "http://203.0.113.10:5902/portal/page/app/mobile/maintainDevice/deviceIndex.html?deviceNumber="
						+  scanResult.substring(0,scanResult.indexOf("@09"));
				Intent deviceIntent = new Intent();
				deviceIntent.setClass(this, DeviceWebViewActivity.class);
				deviceIntent.putExtra(DeviceWebViewActivity.WEB_VIEW_URL,url);
				deviceIntent.putExtra(DeviceWebViewActivity.WEB_VIEW_TITLE,getString(R.string.device_view));
				deviceIntent.putExtra(DeviceWebViewActivity.IS_REFRESH_ENABLED,true);
				startActivityForResult(deviceIntent,2);
				// Finishing right after the launch drops this screen from the back stack, so
				// leaving the web page does not return to an empty scanner host.
				finish();
			}else if(scanResult.contains("@08")){     //空间二维码
				String url = "http://203.0.113.10:5902/portal/page/app/mobile/maintainDevice/deviceListIndex.html?deviceNumber="
						+  scanResult.substring(0,scanResult.indexOf("@08"));
				Intent deviceIntent = new Intent();
				deviceIntent.setClass(this, DeviceWebViewActivity.class);
				deviceIntent.putExtra(DeviceWebViewActivity.WEB_VIEW_URL,url);
				deviceIntent.putExtra(DeviceWebViewActivity.WEB_VIEW_TITLE,getString(R.string.device_view));
				deviceIntent.putExtra(DeviceWebViewActivity.IS_REFRESH_ENABLED,true);
				startActivityForResult(deviceIntent,2);
				finish();
			}
		}
		 // 扫描被取消时关闭页面
	    if(requestCode == 1 && resultCode == 0) {
	        finish();
	        return;
	    }
	}
}
