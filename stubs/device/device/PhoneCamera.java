package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's cameras (a Robolectric shadow of android.hardware.Camera), as a phone's camera answers: autofocus reports
 * focused, takePicture hands the JPEG callback a picture of what the lens sees, and while previewing, frames of it
 * (NV21, at the preview size) reach the preview callback ten times a second on the opening thread's looper, a one-shot
 * callback once. The lens sees a plain grey wall, unless the user holds something in front of it ({@link #showCode},
 * {@link #showFace}) until that camera is closed. No app logic.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

	/** What each camera (by facing) sees until it is closed; null is a plain wall. */
	private static final String[] SCENES = new String[2];
	private static final String FACE = "\u0000face";

	@RealObject
	private Camera camera;
	private final Handler looper = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	private boolean oneShot;
	private String framed;
	private byte[] frame;

	/** The phone's two cameras: the back one (id 0) and the front one (id 1). */
	public static void fit() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
	}

	/** Holds TEXT, printed as a QR code, in front of the back camera. */
	public static void showCode(String text) {
		SCENES[Camera.CameraInfo.CAMERA_FACING_BACK] = text;
	}

	/** Holds a face in front of the front camera. */
	public static void showFace() {
		SCENES[Camera.CameraInfo.CAMERA_FACING_FRONT] = FACE;
	}

	private int facing() {
		Map<Integer, Camera.CameraInfo> cameras = ReflectionHelpers.getStaticField(ShadowCamera.class, "cameras");
		Camera.CameraInfo info = cameras.get(ReflectionHelpers.<Integer>getField(this, "id"));
		return info != null ? info.facing : Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	/** What the lens sees, drawn at a size. */
	private Bitmap view(int width, int height) {
		String scene = SCENES[facing()];
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(128, 128, 128));
		if (FACE.equals(scene)) {
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(Color.rgb(224, 172, 150));
			canvas.drawOval(width * 0.3f, height * 0.15f, width * 0.7f, height * 0.85f, paint);
			paint.setColor(Color.rgb(60, 40, 30));
			canvas.drawCircle(width * 0.42f, height * 0.4f, width * 0.03f, paint);
			canvas.drawCircle(width * 0.58f, height * 0.4f, width * 0.03f, paint);
			canvas.drawRect(width * 0.44f, height * 0.65f, width * 0.56f, height * 0.68f, paint);
		} else if (scene != null) {
			int side = Math.min(width, height) - 20;
			try {
				BitMatrix qr = new QRCodeWriter().encode(scene, BarcodeFormat.QR_CODE, side, side);
				int left = (width - qr.getWidth()) / 2;
				int top = (height - qr.getHeight()) / 2;
				bitmap.eraseColor(Color.WHITE);
				for (int y = 0; y < qr.getHeight(); y++) {
					for (int x = 0; x < qr.getWidth(); x++) {
						if (qr.get(x, y)) {
							bitmap.setPixel(left + x, top + y, Color.BLACK);
						}
					}
				}
			} catch (WriterException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return bitmap;
	}

	/** One preview frame in NV21: the luminance plane of the view, then neutral colour. */
	private byte[] frame() {
		Camera.Size size = getParameters().getPreviewSize();
		String scene = SCENES[facing()];
		if (frame == null || frame.length != size.width * size.height * 3 / 2 || !java.util.Objects.equals(scene, framed)) {
			int[] pixels = new int[size.width * size.height];
			view(size.width, size.height).getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
			frame = new byte[size.width * size.height * 3 / 2];
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				frame[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
			}
			java.util.Arrays.fill(frame, pixels.length, frame.length, (byte) 128);
			framed = scene;
		}
		return frame.clone();
	}

	private final Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			if (!isPreviewing() || isReleased()) {
				return;
			}
			Camera.PreviewCallback callback = ReflectionHelpers.getField(PhoneCamera.this, "previewCallback");
			if (callback != null) {
				if (oneShot) {
					PhoneCamera.super.setPreviewCallback(null);
				}
				callback.onPreviewFrame(frame(), camera);
			}
			looper.postDelayed(this, 100);
		}
	};

	@Implementation
	@Override
	protected void startPreview() {
		if (!isPreviewing()) {
			super.startPreview();
			looper.postDelayed(nextFrame, 100);
		}
	}

	@Implementation
	@Override
	protected void stopPreview() {
		super.stopPreview();
		looper.removeCallbacks(nextFrame);
	}

	@Implementation
	@Override
	protected void release() {
		stopPreview();
		SCENES[facing()] = null;
		super.release();
	}

	@Implementation
	@Override
	protected void setPreviewCallback(Camera.PreviewCallback callback) {
		oneShot = false;
		super.setPreviewCallback(callback);
	}

	@Implementation
	@Override
	protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
		oneShot = true;
		super.setOneShotPreviewCallback(callback);
	}

	@Implementation
	@Override
	protected void autoFocus(final Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		looper.postDelayed(() -> {
			if (isAutoFocusing()) {
				invokeAutoFocusCallback(true, camera);
			}
		}, 300);
	}

	private boolean isAutoFocusing() {
		return ReflectionHelpers.getField(this, "autoFocusCallback") != null && !isReleased();
	}

	@Implementation
	@Override
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		view(size.width, size.height).compress(Bitmap.CompressFormat.JPEG, 90, out);
		final byte[] picture = out.toByteArray();
		stopPreview();
		looper.post(() -> {
			if (shutter != null) {
				shutter.onShutter();
			}
			if (raw != null) {
				raw.onPictureTaken(null, camera);
			}
			if (jpeg != null) {
				jpeg.onPictureTaken(picture, camera);
			}
		});
	}
}
