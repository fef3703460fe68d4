/*
 * Writes text, typed or scanned from a barcode, onto an NFC tag, and reads back the first record
 * of a tag to check it. NFC foreground dispatch is registered while the activity is resumed, so
 * tags detected then are delivered to onNewIntent. Pressing write or test sets ifWrite or ifRead,
 * shows a progress dialog and posts progressRunnable ten seconds later. The next tag intent
 * consumes the set flag, cancels the timeout and performs the write or read; if no tag arrives,
 * the timeout clears the flag and dismisses the dialog.
 */
package com.selnedor.ui.homepage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

@SuppressLint("NewApi") 
public class Write2NfcActivity extends BaseActivity implements View.OnClickListener {
	
	private Context context;
	/** NFC 设备*/
	private NfcAdapter nfcAdapter;
	/** 写入数据的过滤器 */
	private IntentFilter[] mWriteTagFilters;
	private LinearLayout scanLayout, writeLayout;
	private LinearLayout testLayout;
	private EditText etContent;
	private TextView tvTestContent;
	/**
	 * The last scanned barcode text; a write whose content differs from it asks the user for
	 * confirmation first.
	 */
	private String banCode = null;
	/**
	 * Captured from the input when write is pressed; onNewIntent writes this value, not the
	 * input's contents at the moment the tag arrives.
	 */
	private String data = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Boxed flags, set in initViews before any click, tag or timeout can unbox them.
	 */
	private Boolean ifWrite, ifRead;
	Handler handler = new Handler();
	/**
	 * Timeout shared by both modes: it clears whichever flag is still set and dismisses the
	 * dialog, so a tag presented after ten seconds is ignored.
	 */
	Runnable progressRunnable = new Runnable() {

		@SuppressLint("NewApi") 
		@Override
		public void run() {
			if (progressDialog != null) {
				if (ifWrite) {
					Toast.makeText(context, "检测超时，请重新写入！", Toast.LENGTH_SHORT).show();
					ifWrite = false;
				}
				if (ifRead) {
					Toast.makeText(getApplicationContext(), "检测超时，请重新检测！", Toast.LENGTH_SHORT).show();
					ifRead = false;
				}
				progressDialog.dismiss();
			}
		}
		
		
		
	};
	
	PendingIntent pendingIntent;
	String[][] mTechLists;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_2_nfc);
		context = this;
		initViews();
	}
	
	/**
	 * 判断NFC设备是否可用
	 */
	private Boolean checkNfcAvailable() {
		// Only warns the user; setup continues either way, and the other methods guard on
		// nfcAdapter being null themselves.
		Boolean ifAvailable = true;
		if (nfcAdapter == null) {
			Toast.makeText(context, "设备不支持NFC！", Toast.LENGTH_SHORT).show();
			ifAvailable = false;
		} else if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
			Toast.makeText(context, "请在系统设置中先启用NFC功能！", Toast.LENGTH_SHORT).show();
			ifAvailable = false;
		}
		
		return ifAvailable;
	}

	private void initViews() {
		findViewById(R.id.btnRight).setVisibility(View.GONE);
		scanLayout = (LinearLayout) findViewById(R.id.scanLayout);
		scanLayout.setOnClickListener(this);
		writeLayout = (LinearLayout) findViewById(R.id.writeLayout);
		writeLayout.setOnClickListener(this);
		etContent = (EditText) findViewById(R.id.etContent);
		testLayout = (LinearLayout) findViewById(R.id.testLayout);
		testLayout.setOnClickListener(this);
		tvTestContent = (TextView) findViewById(R.id.tvTestContent);
		
		ifWrite = false;
		ifRead = false;
		// 步骤1：获取NFC设备对象
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		checkNfcAvailable();
		// 步骤2：创建一个PendingIntent对象，这样，当一个Tag被检测到时，系统就会将这个Tag信息封装到一个Intent对象，
		// 然后我们通过这个PendingInent对象就能获得这个Intent;
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

		// 步骤3：创建一个用于写入数据的IntentFilter
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		ndef.addCategory("*/*");
		try {
			ndef.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
		}

		mWriteTagFilters = new IntentFilter[] { ndef, };
		
		// Each inner array is a separate alternative, so a tag supporting any one of these four
		// technologies matches and arrives as ACTION_TECH_DISCOVERED.
		mTechLists = new String[][] {
				{ NfcA.class.getName() },
				{ NfcF.class.getName() },
				{ NfcB.class.getName() },
				{ NfcV.class.getName() },
		};
		
	}
	
	/**
	 * Dispatch is enabled on each resume and disabled in onPause, because foreground dispatch is
	 * allowed only while the activity is in front. The PendingIntent targets this same class with
	 * FLAG_ACTIVITY_SINGLE_TOP, so tags reach onNewIntent of this instance.
	 */
	protected void onResume() {
		super.onResume();
		NoticeLogger.infoWithTag("", "1111");
		// 步骤4：在Activity的onResume()方法中调用如下方法：
		if (nfcAdapter != null && pendingIntent != null) {
			// 启动前台调度系统
			nfcAdapter.enableForegroundDispatch(this, pendingIntent,
					mWriteTagFilters, mTechLists);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {  
        super.onNewIntent(intent);  
        NoticeLogger.infoWithTag("", "2222");
        // Each tag intent serves at most one pending request: the flag is cleared and the timeout
        // cancelled before the tag is handled, so a failed write needs another press of the write
        // button.
        if (ifWrite) {
        	if (progressDialog != null) {
        		progressDialog.dismiss();
        	}
			handler.removeCallbacks(progressRunnable);
			ifWrite = false;
			if (AppUtils.isEmpty(data)) {
				Toast.makeText(getApplicationContext(), "数据不能为空!", Toast.LENGTH_SHORT).show();
			} else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent
					.getAction())
					|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent
							.getAction())) {

				// 步骤5：从Intent中获取已经检测到的Tag对象
				Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				// 步骤6：通过NDEF对象加载这个Tag对象
				Ndef ndef = Ndef.get(tagFromIntent);
				// Ndef.get returns null for a tag without NDEF support, so such a tag is reported
				// as a failed write.
				if (ndef == null) {
					Toast.makeText(getApplicationContext(), "数据写入失败!", Toast.LENGTH_SHORT).show();
					return;
				}
				try {

					// 步骤7：连接Tag
					ndef.connect();

					// 步骤8：创建一个NDEF消息
					NdefRecord txtRecord = new NdefRecord(
							NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(),
							new byte[] {}, data.getBytes());
					
					// The message holds one MIME record of type text/plain with an empty id, and
					// its payload is the text's bytes in the platform default charset.
					NdefRecord[] recordsToAttach = {txtRecord};
					NdefMessage txtMessage = new NdefMessage(recordsToAttach);
					// 步骤9：写入数据
					ndef.writeNdefMessage(txtMessage);
					Toast.makeText(context, "数据写入成功!", Toast.LENGTH_SHORT)
							.show();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "数据写入失败!", Toast.LENGTH_SHORT).show();
				} catch (FormatException e) {
					Toast.makeText(getApplicationContext(), "数据写入失败!", Toast.LENGTH_SHORT).show();
				} finally {
					try {
						ndef.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (ifRead) {
			if (progressDialog != null) {
        		progressDialog.dismiss();
        	}
			handler.removeCallbacks(progressRunnable);
			ifRead = false;
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent
					.getAction())
					|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent
							.getAction())) {
				
				String ndefRecord_0 = "";
				
				Parcelable[] rawArray = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				// Only the first record of the first NDEF message is read; a tag with no NDEF
				// messages leaves the displayed text empty.
				if (rawArray != null) {
					NdefMessage ndefMsg = (NdefMessage) rawArray[0];
					NdefRecord ndefRecord0 = ndefMsg.getRecords()[0];
					if (ndefRecord0 != null) {
						try {
							// Android's default charset is UTF-8, so text written by the write
							// path decodes back unchanged here.
							ndefRecord_0 = new String(ndefRecord0.getPayload(), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}

				NoticeLogger.infoWithTag("onNewIntent", "nfc code:" + ndefRecord_0);
				tvTestContent.setText(ndefRecord_0);
			}
		}
	}
	 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scanLayout:
			Intent intent = new Intent(Write2NfcActivity.this,
					CaptureActivity.class);
			// Request code 18 marks the barcode scan in onActivityResult.
			startActivityForResult(intent, 18);
			break;
		case R.id.writeLayout:
			data = etContent.getText().toString();
			// The content must be non-empty and contain an @; for example, an input without an @
			// is rejected before any dialog appears.
			if (AppUtils.isEmpty(data) || !data.contains("@")) {
				Toast.makeText(getApplicationContext(), "数据格式有误，请确认！", Toast.LENGTH_SHORT).show();
			} else {
				// Unchanged scanned text starts waiting for a tag at once; edited or typed text
				// first needs confirmation, and cancelling leaves both flags unchanged.
				if (data.equals(banCode)) {  
					progressDialog = ProgressDialog.show(this, "请将NFC标签置于手机背面", "检测中...");
					ifWrite = true;
					handler.postDelayed(progressRunnable, 10 * 1000);	
				} else {
					AlertDialog.Builder builder=new AlertDialog.Builder(this);
					builder.setMessage("二维码内容被修改,写入NFC标签后内容将与二维码不一致,是否继续写入");
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							progressDialog = ProgressDialog.show(Write2NfcActivity.this, "请将NFC标签置于手机背面", "检测中...");
							ifWrite = true;
							handler.postDelayed(progressRunnable, 10 * 1000);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = builder.create();
		            // Not cancelable, so the user has to choose one of the two buttons.
		            alertDialog.setCancelable(false);
		            alertDialog.show();
					
				}
				
			}
			break;
		case R.id.testLayout:
			// Read mode needs no input; the tag's first record is shown in tvTestContent.
			ifRead = true;
			progressDialog = ProgressDialog.show(this, "请将NFC标签置于手机背面", "检测中...");
			handler.postDelayed(progressRunnable, 10 * 1000);
			break;

		default:
			break;
		}
		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful scans are handled; the "barcoderesult" extra fills the input and also
		// becomes banCode, which later writes are compared against.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 18:
				Bundle bundle = data.getExtras();
				banCode = bundle.getString("barcoderesult");
				etContent.setText(banCode);
				break;

			default:
				break;
			}
		}
		
	}

	public void onBtnBackClicked(View view) {
		finish();
	}
	
	
}
