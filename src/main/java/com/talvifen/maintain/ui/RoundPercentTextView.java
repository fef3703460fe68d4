/*
 * Draws a circular progress gauge from a fixed drawable: an orange arc sweeps clockwise from the
 * top in proportion to a rate from 0 to 100, with a title just above the centre and the rate with
 * a percent sign just below. The constructors read the border thickness from styled attributes
 * before init sizes the view from the bitmap plus that thickness. setRate and setTitle store a
 * value and invalidate, so onDraw repaints with it through drawProgress.
 */
package com.talvifen.maintain.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.resource.ResourceIds;
import com.talvifen.util.AppUtils;

public class RoundPercentTextView extends TextView {

	/**
	 * Stroke width of the arc in pixels; it stays 0 with the one-argument constructor, otherwise
	 * it falls back to 8 px when the attribute is absent.
	 */
	private int mBorderThickness = 0;
	private Context mContext;
	private int defaultColor = Color.RED;
	private int mBorderColor = 0;
	/**
	 * Extra inset of the arc inside the bitmap edge; it always starts at 0, so init sets it to 2
	 * dp.
	 */
	private int mOutsideRadiusDelta = 0;
	/**
	 * Bitmap size plus border thickness; the bitmap, arc and text are all centred in this box.
	 */
	private int defaultWidth = 0;
	private int defaultHeight = 0;
	private int radius;
	/**
	 * Progress in percent; the arc is drawn only for 0 to 100, and the number only for values
	 * above -1 and below 101.
	 */
	private Float mRate = 0F;
	private String mTitle;
	private Bitmap bitmap;

	public RoundPercentTextView(Context context) {
		super(context);
		mContext = context;
		init(mContext);
	}

	public RoundPercentTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Attributes must be read before init, because init adds the border thickness to the
		// default size.
		setCustomAttributes(attrs);
		init(mContext);
	}

	public RoundPercentTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setCustomAttributes(attrs);
		init(mContext);
	}

	private void setCustomAttributes(AttributeSet attrs) {
		// Index 0 is the border thickness and index 1 the border colour, falling back to 8 px and
		// red.
		TypedArray a = mContext.obtainStyledAttributes(attrs, ResourceIds.Styleable.RoundPercentImage);
		mBorderThickness = a.getDimensionPixelSize(0, 8);
		mBorderColor = a.getColor(1, defaultColor);
		a.recycle();
	}

	private void init(Context context) {
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_round_percent);
		if (mOutsideRadiusDelta == 0) {
			mOutsideRadiusDelta = AppUtils.dp2px(mContext, 2.0F);
		}
		this.defaultWidth = bitmap.getWidth() + mBorderThickness;
		this.defaultHeight = bitmap.getHeight() + mBorderThickness;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Offsets the bitmap by half the border, e.g. thickness 8 gives (8)/2 = 4 px from the left
		// and top; only the bitmap and the drawProgress output are painted.
		canvas.drawBitmap(bitmap, (defaultWidth - bitmap.getWidth()) / 2, (defaultHeight - bitmap.getHeight()) / 2, null);
		drawProgress(canvas);
	}

	/**
	 * Builds a new anti-aliased orange stroke paint on each call, with a width equal to the border
	 * thickness; drawProgress later reuses it for text.
	 */
	public Paint getCroppedRoundPaint() {
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.orange));
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setPathEffect(null);
		paint.setStrokeWidth(mBorderThickness);
		return paint;
	}

	// 画进度条和文字
	private void drawProgress(Canvas canvas) {
		Paint paint = getCroppedRoundPaint();
		// Leaves room for the stroke and the inset, e.g. width 200, thickness 8 and inset 4 give
		// 100 - 8 - 4 = 88.
		radius = bitmap.getWidth() / 2 - mBorderThickness - mOutsideRadiusDelta;
		if (mRate >= 0 && mRate <= 100) {
			// Starts at 270 degrees, the top, and sweeps clockwise by rate*360/100 truncated, so
			// rate 25 sweeps 90 degrees to the right-hand side.
			canvas.drawArc(new RectF(defaultWidth / 2 - radius, defaultHeight / 2 - radius, defaultWidth / 2 + radius, defaultHeight / 2 + radius), 270, (int) (mRate * 360 / 100), false, paint);
		}
		paint.setTextSize(getResources().getDimension(R.dimen.pending_task_common_text_view_text_size));
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.homepage_text_color));
		// Both text boxes are 10 dp narrower than the radius and centred horizontally.
		int tvWidth = radius - AppUtils.dp2px(mContext, 10.0F);
		int tvHeight = (int) AppUtils.getTextHeight(paint) + 10;
		// The title box ends at the centre line and is the text height plus 10 px tall.
		RectF rectF = new RectF((defaultWidth - tvWidth) / 2, defaultHeight / 2 - tvHeight, (defaultWidth + tvWidth) / 2, defaultHeight / 2);
		// A null title falls back to the default string resource at draw time, so setTitle(null)
		// restores it.
		if (mTitle == null) {
			mTitle = getResources().getString(R.string.maintain_current_month_timeliness_rate);
		}
		Point mPoint = AppUtils.centerTextPoint(rectF, paint, mTitle);
		canvas.drawText(mTitle, mPoint.x, mPoint.y, paint);
		if (mRate > -1 && mRate < 101) {
			int offset = AppUtils.dp2px(mContext, 5.0F);
			paint.setColor(getResources().getColor(R.color.orange));
			paint.setTextSize(getResources().getDimension(R.dimen.homepage_title_textsize));
			tvHeight = (int) AppUtils.getTextHeight(paint) + offset;
			// The rate box starts 5 dp below the centre; the text is the Float's string form, so
			// 45 shows as 45.0%.
			rectF = new RectF((defaultWidth - tvWidth) / 2, defaultHeight / 2 + offset, (defaultWidth + tvWidth) / 2, defaultHeight / 2 + offset + tvHeight);
			mPoint = AppUtils.centerTextPoint(rectF, paint, mRate + "%");
			canvas.drawText(mRate + "%", mPoint.x, mPoint.y, paint);
		}
	}

	/**
	 * Rate must not be null, since the next draw unboxes it in the range checks.
	 */
	public void setRate(Float rate) {
		mRate = rate;
		invalidate();
	}

	public void setTitle(String title) {
		mTitle = title;
		invalidate();
	}
}
