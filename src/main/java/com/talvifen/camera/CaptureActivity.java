/*
 * Shows a camera preview that decodes barcodes through a ScanHandler and returns the decoded text,
 * or a code typed by hand, to the calling activity under the extra "barcoderesult". onResume opens
 * the camera at once if the preview surface already exists; otherwise it waits for surfaceCreated.
 * Both paths go through initCamera, which also creates the handler. onPause stops the handler and
 * closes the camera driver, so each resume starts fresh. handleDecode receives a result, beeps and
 * vibrates, then finishes with RESULT_OK. A flash button switches between "off" and "torch" and
 * keeps the choice in shared preferences.
 */
package com.talvifen.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.scan.CameraManager;
import com.talvifen.camera.scan.decoding.InactivityTimer;
import com.talvifen.camera.scan.decoding.ScanHandler;
import com.talvifen.camera.scan.view.ViewfinderView;
import com.talvifen.pn.R;
import com.selnedor.ui.PNBaseActivity;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * 扫描二维码界面
 *
 */
public class CaptureActivity extends PNBaseActivity implements SurfaceHolder.Callback,
		View.OnClickListener {

	/**
	 * Notified on each decode and cancelled in onDestroy.
	 */
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Recomputed on every onResume from the ringer mode.
	 */
	private boolean playBeep;
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;
	private static final long VIBRATE_DURATION = 200L;
	
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether the
	 * camera can be opened right away.
	 */
	private boolean hasSurface;
	private String characterSet;

	private ViewfinderView viewfinderView;
	private TextView txtResult;
	/**
	 * Null while paused or when the camera failed to open; getHandler hands it out and onClick
	 * passes it to requestAutoFocus.
	 */
	private ScanHandler handler;
	/**
	 * Reset to null on each onResume and passed unchanged into a new ScanHandler.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	
	public static final String IS_NEED_PICTURE = "isNeedPicture";

	/**
	 * 切换界面：拍摄和输入
	 */
	private LinearLayout ll_express_choose, /**
											 * 搜索输入数据界面
											 */
			ll_search;
	private ImageView iv_scan, iv_input;
	private TextView tv_scan, tv_input;
	private EditText et_search;

	private Button btn_ok;
	public boolean isNeedPicture = false;
	
	/**
	 * Preference key; the value is "off" or "torch", as written by onFlashSettingLayoutClicked.
	 */
	private final String FLASH_LIGHT_SETTING = "FLASH_LIGHT_SETTING";
	private TextView tvFlashLightSetting = null;
	private ImageView ivFlashLightSetting = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_pn);

		// Must run before the CameraManager.getInstance() calls in onResume, onPause and the click
		// handlers.
		CameraManager.init(this);

		// 初始化各控件
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setOnClickListener(this);
		txtResult = (TextView) findViewById(R.id.txtResult);
		tvFlashLightSetting = (TextView)findViewById(R.id.tv_QrFlashSetting);
		ivFlashLightSetting = (ImageView)findViewById(R.id.iv_QrFlashSetting);
		ll_search = (LinearLayout) findViewById(R.id.ll_search);
		iv_scan = (ImageView) findViewById(R.id.iv_scan);
		iv_input = (ImageView) findViewById(R.id.iv_input);
		tv_scan = (TextView) findViewById(R.id.tv_scan);
		tv_input = (TextView) findViewById(R.id.tv_input);
		et_search = (EditText) findViewById(R.id.et_search);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		// An empty or whitespace-only entry is ignored and the screen stays open.
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 手工输入的编号和扫描结果一样交回调用者
				String code = et_search.getText().toString().trim();
				if (code.length() > 0) {
					// Uses the same extra key as handleDecode, so the caller reads a typed code
					// and a scanned code the same way.
					setResult(Activity.RESULT_OK, new Intent().putExtra("barcoderesult", code));
					finish();
				}
			}
		});

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		
		Intent intent = getIntent();
		if(intent != null){
			// Defaults to false when the extra is absent.
			isNeedPicture = intent.getBooleanExtra(IS_NEED_PICTURE, false);
		}
	}

	@Override
	public void onBackPressed() {
		// A cancel returns no data intent.
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	/**
	 * Switches to camera mode; the two icons are enabled in opposite states so they act as a pair
	 * of radio buttons.
	 */
	public void onExpressScanOnlick(View v) {
		// 将要显示的是拍摄界面
		viewfinderView.setVisibility(View.VISIBLE);

		// 隐藏输入页面
		ll_search.setVisibility(View.GONE);

		// 更新单选按钮状态
		iv_scan.setEnabled(true);
		iv_input.setEnabled(false);

		// 更新文字显示效果
		tv_scan.setTextColor(getResources().getColor(R.color.blue));
		tv_input.setTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * Mirror of onExpressScanOnlick: hides the viewfinder, shows the input panel and swaps the
	 * icon and colour states.
	 */
	public void onExpressInputOnlick(View v) {
		// 隐藏拍摄界面
		viewfinderView.setVisibility(View.GONE);

		// 将要显示的是输入页面
		ll_search.setVisibility(View.VISIBLE);

		// 更新单选按钮状态
		iv_scan.setEnabled(false);
		iv_input.setEnabled(true);

		// 更新文字显示效果
		tv_input.setTextColor(getResources().getColor(R.color.blue));
		tv_scan.setTextColor(getResources().getColor(R.color.white));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 预览照相机
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// surfaceCreated does not fire again for a surface that survived the pause, so the camera
		// is opened directly; otherwise the callback opens it once the surface exists.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// surfaceHolder 设置 callback，
			surfaceHolder.addCallback(this);
			// 设置SufaceHolder的类别
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes turn off only the beep; vibration stays on.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}

		// The player is built only once and kept across pauses until onDestroy.
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// The handler is stopped and dropped before the driver closes, so the next initCamera
			// builds a new one.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.getInstance().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.cancel();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * If openDriver throws an IOException or RuntimeException, this returns early and no handler
	 * is created, so nothing is decoded until the next resume.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// 打开照相机
			CameraManager.getInstance().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// 创建一个照相的handler
		if (handler == null) {
			// The null check stops a second handler from being created when both onResume and
			// surfaceCreated reach this point.
			handler = new ScanHandler(this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only the first creation opens the camera.
		if (!hasSurface) {
			hasSurface = true;
			// 传入SurfaceHolder，实现预览功能
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume will register for the callback again instead of opening the camera.
		hasSurface = false;
	}

	/**
	 * Returns the viewfinder view itself; it shows nothing.
	 */
	public ViewfinderView showLoading() {
		return this.viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * 接受二维码扫描结果
	 * 
	 * @param result
	 *            扫描结果
	 * @param barcode
	 *            生成的Bitmap
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		// 将扫描结果展现出来
		String str = result.getBarcodeFormat().toString() + ":" + result.getText();
		txtResult.setText(str);
		Intent data = new Intent();
		// Only the text is passed back; the format and the barcode bitmap are not.
		data.putExtra("barcoderesult", result.getText());
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	private void playBeepSoundAndVibrate() {
		// mediaPlayer is null when the beep was never allowed or preparation failed; the sound is
		// then skipped.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * 初始化声音
	 */
	private void initBeepSound() {
		// If the ringer was silent on the first resume, the player is created on a later resume in
		// normal mode.
		if (playBeep && mediaPlayer == null) {
			// While this screen is in front, the volume keys control the music stream the beep
			// uses.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// After a failure the player is dropped, so no beep is played.
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Rewinds after each play so the next start() replays the beep from the beginning.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	
	
	
	//闪关灯操作
	public void onFlashSettingLayoutClicked(View v){
		Camera camera = CameraManager.getInstance().getCamera();
		// The next mode comes from the stored preference, not from the camera: "off" becomes
		// "torch", "torch" becomes "off", and any other stored value is tried unchanged.
		String setting = QPIApplication.getPreference(FLASH_LIGHT_SETTING, "off");
		if("off".equals(setting)){
			setting = "torch";
		}else if("torch".equals(setting)){
			setting = "off";
		}
		// With no open camera nothing happens, and the preference is left as it was.
		if(camera != null){
			try {
				Camera.Parameters parameters = camera.getParameters();
				List<String> flashList = parameters.getSupportedFlashModes();
				// Only modes the camera reports as supported are applied; any other case shows a
				// toast.
				if (flashList != null
						&& flashList.contains(setting)) {
					try{
						parameters.setFlashMode(setting);
						camera.setParameters(parameters);
						// The preference is saved only after setParameters succeeds, so the stored
						// value matches the camera.
						QPIApplication.sharedPreferences.edit().putString(FLASH_LIGHT_SETTING, setting).commit();
						updateFlashLightUi();
					}catch(Exception e){
						e.printStackTrace();
						Toast.makeText(CaptureActivity.this, R.string.flashlight_unsurpported, Toast.LENGTH_SHORT).show();;
					}
				} else {
					Toast.makeText(CaptureActivity.this, R.string.flashlight_unsurpported, Toast.LENGTH_SHORT).show();;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(CaptureActivity.this, R.string.flashlight_unsurpported, Toast.LENGTH_SHORT).show();;
			}
		}
	}
	
	/**
	 * The label offers the opposite action: stored "off" shows the open text and the on icon, and
	 * "torch" shows the closed text. Any other value leaves the UI unchanged.
	 */
	private void updateFlashLightUi(){
		String flashLightSettingObj = QPIApplication
				.getPreference(FLASH_LIGHT_SETTING, "off");
		Resources res = getResources();
		int bgColor = res.getColor(R.color.flash_light_on);
		if("off".equals(flashLightSettingObj)){
			tvFlashLightSetting.setText(R.string.open);
			ivFlashLightSetting.setImageResource(R.drawable.flash_light_on);
			tvFlashLightSetting.setTextColor(bgColor);
			
		}else if("torch".equals(flashLightSettingObj)){
			bgColor = res.getColor(R.color.flash_light_off);
			tvFlashLightSetting.setText(R.string.closed);
			ivFlashLightSetting.setImageResource(R.drawable.flash_light_off);
			tvFlashLightSetting.setTextColor(bgColor);
		}
	}

	/**
	 * 界面点击效果（进行一次聚焦操作）
	 */
	@Override
	public void onClick(View v) {
		if (handler != null) {
			// Turns off the handler's automatic focusing before asking for one focus pass;
			// requestAutoFocus receives the handler even when it is null.
			handler.setAutoFocusEnabled(false);
		}
		CameraManager.getInstance().requestAutoFocus(handler, R.id.auto_focus);
	}
}
