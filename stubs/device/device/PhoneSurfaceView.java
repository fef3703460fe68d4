package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The phone's surfaces (a Robolectric shadow of android.view.SurfaceView): as on a phone, a surface view's surface is
 * created (surfaceCreated, then surfaceChanged with its size) once the view is shown in its window, and destroyed when it
 * leaves the window; the app can lock a canvas and draw on it (about sixty frames a second). A VideoView's surface too
 * ({@link Video}), into which the platform's own VideoView plays through the phone's media player ({@link PhonePlayer}).
 * No app logic.
 */
@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;
	private boolean created;
	private Bitmap surface;

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			synchronized (this) {
				if (surface == null) {
					surface = Bitmap.createBitmap(Math.max(view.getWidth(), 48), Math.max(view.getHeight(), 64), Bitmap.Config.ARGB_8888);
				}
				return new Canvas(surface);
			}
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		new Handler(Looper.getMainLooper()).post(() -> update(view.isAttachedToWindow() && view.isShown()));
	}

	@Implementation
	protected void onWindowVisibilityChanged(int visibility) {
		reflector(SurfaceViewReflector.class, view).onWindowVisibilityChanged(visibility);
		new Handler(Looper.getMainLooper()).post(() -> update(view.isAttachedToWindow() && view.isShown()));
	}

	@Implementation
	protected void onDetachedFromWindow() {
		update(false);
		reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
	}

	private void update(boolean shown) {
		if (shown && !created) {
			created = true;
			for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
		} else if (!shown && created) {
			created = false;
			for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	/** A VideoView is a surface view: its surface works as the others', and the platform's VideoView plays into it. */
	@Implements(VideoView.class)
	public static class Video extends PhoneSurfaceView {
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void onWindowVisibilityChanged(int visibility);

		@Direct
		void onDetachedFromWindow();
	}
}
