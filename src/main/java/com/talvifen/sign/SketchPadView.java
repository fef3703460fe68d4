package com.talvifen.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad to sign on with a finger, in {@link SignActivity#color}. The strokes are drawn into a
 * white bitmap the size of the view (saved as JPEG), which {@link #getCanvasSnapshot()} returns.
 */
public class SketchPadView extends View {

	private static final float STROKE_WIDTH_DP = 3;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private SketchPadListener mCallback;

	public SketchPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
	}

	public void setCallback(SketchPadListener callback) {
		mCallback = callback;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		cleanCache();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPath.reset();
			mPath.moveTo(x, y);
			if (mCallback != null) {
				mCallback.onStrokeStart(this, event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mPath.lineTo(x, y);
			if (mCanvas != null) {
				mPaint.setColor(SignActivity.color);
				mCanvas.drawPath(mPath, mPaint);
			}
			mPath.reset();
			if (mCallback != null) {
				mCallback.onStrokeEnd(this, event);
			}
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		mPaint.setColor(SignActivity.color);
		canvas.drawPath(mPath, mPaint);
	}

	/** Wipes the strokes drawn so far. */
	public void clearAllStrokes() {
		mPath.reset();
		if (mBitmap != null) {
			mBitmap.eraseColor(Color.WHITE);
		}
		invalidate();
	}

	/** Starts a new, empty drawing bitmap the size of the view, so snapshots taken before stay intact. */
	public void cleanCache() {
		if (getWidth() > 0 && getHeight() > 0) {
			mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			mBitmap.eraseColor(Color.WHITE);
			mCanvas = new Canvas(mBitmap);
		} else {
			mBitmap = null;
			mCanvas = null;
		}
		invalidate();
	}

	/** The drawing so far, or null before the pad has a size. */
	public Bitmap getCanvasSnapshot() {
		return mBitmap;
	}
}
