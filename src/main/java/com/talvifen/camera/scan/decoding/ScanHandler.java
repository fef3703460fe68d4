package com.talvifen.camera.scan.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.camera.scan.CameraManager;
import com.talvifen.pn.R;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫描流程：取帧 → 在解码线程里用 zxing 解码 → 成功交给 CaptureActivity.handleDecode，失败再取一帧。
 */
public final class ScanHandler extends Handler {

	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private final CaptureActivity activity;
	private final MultiFormatReader reader = new MultiFormatReader();
	private final HandlerThread decodeThread = new HandlerThread("scan-decode");
	private final Handler decodeHandler;
	private boolean autoFocusEnabled = true;
	private boolean running = true;

	public ScanHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		super(Looper.getMainLooper());
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			}
		};
		CameraManager.getInstance().startPreview();
		restartPreviewAndDecode();
	}

	private void decode(byte[] data, int width, int height) {
		Result result = null;
		try {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
					CameraManager.getInstance().buildLuminanceSource(data, width, height)));
			result = reader.decodeWithState(bitmap);
		} catch (ReaderException e) {
			// 这一帧没有可识别的码
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			reader.reset();
		}
		if (result != null) {
			obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
		} else {
			sendEmptyMessage(DECODE_FAILED);
		}
	}

	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		if (message.what == R.id.auto_focus) {
			if (autoFocusEnabled) {
				CameraManager.getInstance().requestAutoFocus(this, R.id.auto_focus);
			}
		} else if (message.what == DECODE_SUCCEEDED) {
			running = false;
			activity.handleDecode((Result) message.obj, null);
		} else if (message.what == DECODE_FAILED) {
			CameraManager.getInstance().requestPreviewFrame(decodeHandler, DECODE);
		}
	}

	private void restartPreviewAndDecode() {
		CameraManager.getInstance().requestPreviewFrame(decodeHandler, DECODE);
		if (autoFocusEnabled) {
			CameraManager.getInstance().requestAutoFocus(this, R.id.auto_focus);
		}
		activity.drawViewfinder();
	}

	public void setAutoFocusEnabled(boolean enabled) {
		autoFocusEnabled = enabled;
	}

	public void quitSynchronously() {
		running = false;
		CameraManager.getInstance().stopPreview();
		decodeThread.quit();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		removeCallbacksAndMessages(null);
	}
}
