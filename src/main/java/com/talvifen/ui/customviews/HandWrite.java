/*
 * Shows a picture loaded from a file path, lets the user draw straight-line segments over it with
 * a finger, and writes the drawn-on picture plus an info watermark to a JPEG. setBitmapPath starts
 * a background decode into originalBitmap. When the decode finishes, the layout size is fitted to
 * the screen, and the first onDraw rebuilds newBitmap at that view size so touch coordinates map
 * one to one onto its pixels. onTouchEvent records points and invalidates, and each onDraw first
 * joins the previous point to the current one on newBitmap. saveWithWatermark decodes the picture
 * again, stretches newBitmap over it, adds the overlay built by drawWatermark, writes the file and
 * releases both bitmaps.
 */
package com.talvifen.ui.customviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.BitmapUtils;
import com.talvifen.util.ImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Must be created with an Activity context, because the constructor, showResult, onDraw and
 * saveWithWatermark all cast the context to Activity.
 */
public class HandWrite extends View {

    private Context mContext;

    /**
     * Unmodified decoded picture, used as the source when newBitmap is rebuilt on resize or clear;
     * its size also drives the watermark layout. Null before a load and after a successful save.
     */
    private Bitmap originalBitmap = null;
    /**
     * Mutable ARGB_8888 working copy that strokes are painted into; after the first draw it has
     * the view's size, not the picture's.
     */
    private Bitmap newBitmap = null;
    /**
     * viewRect is the destination in view coordinates, set to the fitted layout size; imageRect is
     * the source rectangle covering all of newBitmap and stays null until a load succeeds, which
     * keeps onDraw idle.
     */
    private Rect viewRect, imageRect;
    /**
     * Filtering and dithering smooth the scaling when the original is redrawn into newBitmap or
     * into the save bitmap.
     */
    Paint photoPaint;

    /**
     * clickX/clickY hold the latest touch point and startX/startY the end of the last drawn
     * segment; -1 in startX or startY means there is no previous point, so no line is drawn.
     */
    private float clickX = 0, clickY = 0, startX = -1, startY = -1;
    /**
     * True only between a move event and the next down or up, and a segment is drawn only while it
     * is true.
     */
    private boolean isMove = false;

    private OnModifyListener mModifyListener;

    private String picPath = null;

    /**
     * Filled by the constructor and used only by showResult to fit the view to the screen.
     */
    private int screenWidth, screenHeight;

    /**
     * doModified is set by the first drawn segment and cleared by clearDrawing; it decides whether
     * a clear does anything and whether a save writes a new file. isClear marks an onClear notice
     * that the next onDraw delivers.
     */
    private boolean doModified = false, isClear;
    /**
     * Shared between onPreExecute, which shows it, and showResult, which dismisses it.
     */
    private ProgressDialog progressDialog = null;


    public interface OnModifyListener {

        /**
         * Called from drawPendingStroke for every segment drawn, not only the first one.
         */
        void onModify();

        /**
         * Called from onDraw after a clearDrawing call, once the picture has been redrawn.
         */
        void onClear();

    }

    public void setOnModifyListener(OnModifyListener onModifyListener) {
        this.mModifyListener = onModifyListener;
    }

    @SuppressWarnings("deprecation")
    public HandWrite(Context context, AttributeSet att) {
        super(context, att);
        viewRect = new Rect();
        photoPaint = new Paint();
        photoPaint.setDither(true);
        photoPaint.setFilterBitmap(true);
        mContext = context;
        screenWidth = AppUtils.getScreenSize((Activity) context).width;
        screenHeight = AppUtils.getScreenSize((Activity) context).height;
    }

    /**
     * Both need a loaded originalBitmap, which is null before the load finishes and after
     * saveWithWatermark.
     */
    public int getPictureWidth() {
        return originalBitmap.getWidth();
    }

    public int getPictureHeight() {
        return originalBitmap.getHeight();
    }

    /**
     * The load is asynchronous, so the bitmaps are not ready when this returns; results arrive in
     * showResult on the UI thread.
     */
    public void setBitmapPath(String path) {
        this.picPath = path;
        new BitmapLoadTask().execute();
    }

    /**
     * Erases strokes by replacing newBitmap with a fresh full-size copy of the original; onDraw
     * then finds its size differs from viewRect and rebuilds it at view size, as on the first
     * draw. When nothing was drawn, the bitmap is kept, but isClear still makes the next onDraw
     * call onClear.
     */
    public void clearDrawing() {
        isClear = true;
        if (doModified) {
            if (null != newBitmap && !newBitmap.isRecycled()) {
                newBitmap.recycle();
                newBitmap = null;
            }
            System.gc();
            newBitmap = Bitmap.createBitmap(originalBitmap).copy(Bitmap.Config.ARGB_8888, true);
            int newWidth = newBitmap.getWidth();
            int newHeight = newBitmap.getHeight();
            imageRect = new Rect(0, 0, newWidth, newHeight);
            invalidate();
            doModified = false;
        }
    }

    /**
     * Decodes picPath off the UI thread; the Integer result is 1 when decoding ran out of memory
     * and 0 otherwise.
     */
    private class BitmapLoadTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppUtils.showProgressDialogById(getContext(), -1, R.string.please_wait_for_a_sec, false, false, progressDialog);
            System.gc();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // An empty path skips decoding and leaves originalBitmap null, which showResult
            // reports with the not-found message.
            if (!AppUtils.isNullOrEmpty(picPath)) {
                try {
                    originalBitmap = BitmapFactory.decodeFile(picPath);
                    if (null != originalBitmap) {
                        newBitmap = Bitmap.createBitmap(originalBitmap).copy(Bitmap.Config.ARGB_8888, true);
                    }
                } catch (OutOfMemoryError e) {
                    UserActionLog.log("ATTH", "Storage", "handWrite OutOfMemoryError");
                    return 1;
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        protected void showResult(Integer result) {
            AppUtils.dismissDialog(progressDialog);
            // A null original (empty path, undecodable file or out of memory) shows a message and
            // finishes the Activity, since there is nothing to edit.
            if (null == originalBitmap) {
                Activity activity = (Activity) getContext();
                if (1 == result) {
                    Toast.makeText(getContext(), "内存溢出,请清理内存!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), "未找到图片!", Toast.LENGTH_LONG).show();
                }
                activity.finish();
            } else {
                int newWidth, newHeight;
                // If the copy is null, imageRect stays null and onDraw draws nothing.
                if (null != newBitmap) {
                    newWidth = newBitmap.getWidth();
                    newHeight = newBitmap.getHeight();
                    imageRect = new Rect(0, 0, newWidth, newHeight);
                }
                int width = originalBitmap.getWidth();
                int height = originalBitmap.getHeight();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                // Compares aspect ratios without division to choose the limiting side. Example
                // with a 1080x1920 screen: a 3000x4000 picture gives 4320000 against 5760000, so
                // it is width-bound at 1080x1440; a 1000x4000 picture gives 4320000 against
                // 1920000, so it is height-bound at 480x1920.
                if (screenWidth * height > screenHeight * width) {
                    lp.width = width * screenHeight / height;
                    lp.height = screenHeight;
                } else {
                    lp.width = screenWidth;
                    lp.height = height * screenWidth / width;
                }
                // Matching viewRect to the layout makes it differ from the full-size imageRect,
                // which forces onDraw to rebuild newBitmap at view size.
                viewRect.left = 0;
                viewRect.top = 0;
                viewRect.right = lp.width;
                viewRect.bottom = lp.height;
                setLayoutParams(lp);
                invalidate();
            }
        }

    }

    /**
     * Same effect as setStrokeWidth; only segments drawn after the call use the new width.
     */
    public void setstyle(float w) {
        strokeWidth = w;
    }

    /**
     * Replaced on every drawPendingStroke call.
     */
    Paint paint = null;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null != imageRect) {
            // The pending segment is painted before the size check, so a rebuild in the same pass,
            // which redraws newBitmap from the original, discards it.
            drawPendingStroke();
            if (null != originalBitmap) {
                int width = viewRect.width(), height = viewRect.height();
                int originalWidth = originalBitmap.getWidth(), originalHeight = originalBitmap.getHeight();
                // Rebuilds when there is no working bitmap or its size differs from the view, as
                // after a load or clearDrawing, when newBitmap has the picture's full size.
                // Example: a 3000x4000 picture in a 1080x1440 view gets a 1080x1440 newBitmap, so
                // a touch at (540,720) lands on pixel (540,720).
                if (null == newBitmap || viewRect.height() != imageRect.height() || viewRect.width() != imageRect.width()) {
                    if (null != newBitmap && !newBitmap.isRecycled()) {
                        newBitmap.recycle();
                        newBitmap = null;
                        System.gc();
                    }
                    try {
                        newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.error_hanppen, Toast.LENGTH_SHORT).show();
                        ((Activity) getContext()).finish();
                        return;
                    }
                    Canvas newCanvas = new Canvas(newBitmap);
                    Rect oldRect = new Rect(0, 0, originalWidth, originalHeight);
                    Rect newRect = new Rect(0, 0, width, height);
                    newCanvas.drawBitmap(originalBitmap, oldRect, newRect, photoPaint);
                    imageRect.top = 0;
                    imageRect.bottom = imageRect.top + newBitmap.getHeight();
                    imageRect.left = 0;
                    imageRect.right = imageRect.left + newBitmap.getWidth();
                }
                // After a rebuild, imageRect and viewRect have the same size, so this copies
                // pixels one to one.
                canvas.drawBitmap(newBitmap, imageRect, viewRect, null);
                // Fires only once per clear, after the erased picture has been drawn.
                if (isClear && null != mModifyListener) {
                    mModifyListener.onClear();
                    isClear = false;
                }
            }
        }
    }

    /**
     * Connects the previous point to the latest one on newBitmap; called from onDraw and, for the
     * final segment, from onTouchEvent on up.
     */
    public void drawPendingStroke() {
        if (null != newBitmap) {
            Canvas imageCanvas = new Canvas(newBitmap);
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            // After drawing, the current point becomes the next start so segments join. Several
            // move events between two draws collapse into one straight segment ending at the
            // latest point.
            if (isMove && -1 != startX && -1 != startY) {
                imageCanvas.drawLine(startX, startY, clickX, clickY, paint);
                if (!doModified) {
                    doModified = true;
                }
                if (doModified && null != mModifyListener) {
                    mModifyListener.onModify();
                }
            }
            startX = clickX;
            startY = clickY;
        }
    }

    /**
     * Returning true for down and move keeps later events of the gesture coming to this view; the
     * drawing itself happens in onDraw after each invalidate.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        clickX = event.getX();
        clickY = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // With the start at the finger and isMove false, the draw triggered here paints
            // nothing and only anchors the stroke.
            startX = clickX;
            startY = clickY;
            isMove = false;
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            isMove = true;
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The last segment is drawn before the reset, so the stroke end is kept.
            drawPendingStroke();
            invalidate();
            isMove = false;
            // The -1 values mean there is no previous point until the next down event sets one.
            startX = -1;
            startY = -1;
            clickX = -1;
            clickY = -1;
            result = super.onTouchEvent(event);
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Returns the written file path, or null when storage is unavailable, picPath is empty, or
     * writing throws. After a successful write, newBitmap and originalBitmap are recycled and
     * null, so the view draws nothing until setBitmapPath loads a picture again.
     */
    public String saveWithWatermark(String jobName, String address) {
        String lastPicPath = null;
        String path = null;
        boolean flag = true;
        if (!AppUtils.isSdCardAvailable()) {
            flag = false;
            Toast.makeText(getContext(), R.string.sdcard_error, Toast.LENGTH_LONG).show();
        } else if (AppUtils.isNullOrEmpty(picPath)) {
            flag = false;
            Toast.makeText(getContext(), R.string.error_hanppen, Toast.LENGTH_LONG).show();
        }
        if (flag) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            // Decodes the picture again through the sampled decoder and scales it with bounds of
            // screen size divided by 1.2; for example, 1080x1920 gives bounds 900 and 1600.
            originalBitmap = ImageUtil.scaleBitmap(BitmapUtils.decodeSampled(picPath), screenWidth/1.2, screenHeight/1.2);
            // newBitmap is null here after an earlier save, and then the picture is saved without
            // strokes.
            if (null == newBitmap) {
                newBitmap = Bitmap.createBitmap(originalBitmap).copy(Bitmap.Config.ARGB_8888, true);
            }
            try {
                int width = originalBitmap.getWidth();
                int height = originalBitmap.getHeight();
                // The output has the size of the newly decoded picture, and the view-sized
                // newBitmap is stretched to fill it; for example, a 1080x1440 drawing over a
                // 900x1200 picture is scaled by 900/1080.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Rect oldRect = new Rect(0, 0, width, height);
                canvas.drawBitmap(newBitmap, null, oldRect, photoPaint);

                drawWatermark(canvas, jobName, address);

                canvas.save(Canvas.ALL_SAVE_FLAG);
                canvas.restore();
                if (null != newBitmap && !newBitmap.isRecycled()) {
                    newBitmap.recycle();
                    newBitmap = null;
                }
                // A modified picture goes to a new timestamp-named file, and the old path is kept
                // so it can be deleted; an unmodified one overwrites picPath in place.
                if (doModified) {
                    lastPicPath = picPath;
                    picPath = AppConstants.FILE_DIR + "/" + "self_modified_" + new Date().getTime() + ".jpeg";
                }
                File file = new File(picPath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // JPEG quality 70; the finally block closes the stream even if compress or
                    // flush throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
                // The old file is deleted only after the new one has been written and closed,
                // because an IOException jumps past this step.
                if (!AppUtils.isNullOrEmpty(lastPicPath)) {
                    file = new File(lastPicPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (null != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (null != originalBitmap && !originalBitmap.isRecycled()) {
                    originalBitmap.recycle();
                    originalBitmap = null;
                }
                System.gc();
                path = picPath;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    @SuppressLint("NewApi")
    private void drawWatermark(Canvas canvas, String jobName, String address) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        // Three cases are distinguished below: 260, 259, and any other value including the default
        // 258.
        int pictureSize = QPIApplication.sharedPreferences.getInt("PICTURE_SIZE_SETTING", 258);
        Matrix matrix = new Matrix();
        View infoView = LayoutInflater.from(getContext()).inflate(R.layout.view_watermark, null);
        if (height > width) {
            infoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            infoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        View timeView = LayoutInflater.from(getContext()).inflate(R.layout.view_watermark_time, null);

        TextView tvName = (TextView) infoView.findViewById(R.id.tvName);
        LinearLayout lllocationLayout = (LinearLayout) infoView.findViewById(R.id.lllocationLayout);
        // Example for a 900x1600 portrait picture: the location row is 810 px wide with setting
        // 258 and 800 px otherwise; a landscape picture uses half its width.
        if (height > width) {
            if (pictureSize == 258) {
                lllocationLayout.setLayoutParams(new RelativeLayout.LayoutParams(height / 2 + 10, RelativeLayout.LayoutParams.WRAP_CONTENT));
            } else {
                lllocationLayout.setLayoutParams(new RelativeLayout.LayoutParams(height / 2, RelativeLayout.LayoutParams.WRAP_CONTENT));
            }
        } else {
            lllocationLayout.setLayoutParams(new RelativeLayout.LayoutParams(width / 2, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        TextView tvDate = (TextView) infoView.findViewById(R.id.tvDate);
        TextView tvPro = (TextView) infoView.findViewById(R.id.tvProject);
        TextView tvLocation = (TextView) infoView.findViewById(R.id.tvLocation);
        TextView tvGPS = (TextView) infoView.findViewById(R.id.tvGPS);
        TextView tvJobOrder = (TextView) infoView.findViewById(R.id.tvOrder);
        TextView tvTime = (TextView) timeView.findViewById(R.id.tvTime);

        ImageView ivTime = (ImageView) timeView.findViewById(R.id.ivTime);
        // Chooses the time background, the text sizes converted through AppUtils.px2dp, and the
        // icon set for each row.
        if (pictureSize == 260) {
            ivTime.setImageResource(R.drawable.watermark_time_bg_m);
            tvName.setTextSize(AppUtils.px2dp(getContext(), 28f));
            tvDate.setTextSize(AppUtils.px2dp(getContext(), 24f));
            tvPro.setTextSize(AppUtils.px2dp(getContext(), 20f));
            tvPro.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.watermark_project_icon_h), null, null, null);
            tvLocation.setTextSize(AppUtils.px2dp(getContext(), 20f));
            tvLocation.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.watermark_location_icon_h), null, null, null);
            tvGPS.setTextSize(AppUtils.px2dp(getContext(), 20f));
            tvGPS.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.watermark_gps_icon_h), null, null, null);
            tvJobOrder.setTextSize(AppUtils.px2dp(getContext(), 20f));
            tvJobOrder.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.watermark_order_icon_h), null, null, null);
            tvTime.setTextSize(AppUtils.px2dp(getContext(), 28f));
        } else if (pictureSize == 259) {
            ivTime.setImageResource(R.drawable.watermark_time_bg_m);
            tvName.setTextSize(AppUtils.px2dp(getContext(), 28f));
            tvDate.setTextSize(AppUtils.px2dp(getContext(), 24f));
            tvPro.setTextSize(AppUtils.px2dp(getContext(), 20f));
            tvPro.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.watermark_project_icon_m), null, null, null);
            tvLocation.setTextSize(AppUtils.px2dp(getContext(), 20f));
            tvLocation.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.watermark_location_icon_m), null, null, null);
            tvGPS.setTextSize(AppUtils.px2dp(getContext(), 20f));
            tvGPS.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.watermark_gps_icon_m), null, null, null);
            tvJobOrder.setTextSize(AppUtils.px2dp(getContext(), 20f));
            tvJobOrder.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.watermark_order_icon_m), null, null, null);
            tvTime.setTextSize(AppUtils.px2dp(getContext(), 28f));
        } else {
            ivTime.setImageResource(R.drawable.watermark_time_bg_l);
            tvName.setTextSize(AppUtils.px2dp(getContext(), 24f));
            tvDate.setTextSize(AppUtils.px2dp(getContext(), 16f));
            tvPro.setTextSize(AppUtils.px2dp(getContext(), 16f));
            tvPro.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.watermark_project_icon_l), null, null, null);
            tvLocation.setTextSize(AppUtils.px2dp(getContext(), 16f));
            tvLocation.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.watermark_location_icon_l), null, null, null);
            tvGPS.setTextSize(AppUtils.px2dp(getContext(), 16f));
            tvGPS.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.watermark_gps_icon_l), null, null, null);
            tvJobOrder.setTextSize(AppUtils.px2dp(getContext(), 16f));
            tvJobOrder.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.watermark_order_icon_l), null, null, null);
            tvTime.setTextSize(AppUtils.px2dp(getContext(), 28f));
        }

        tvName.setText(QPIApplication.getPreference("userName", ""));
        tvDate.setText(AppUtils.formatCurrentTime("yyyy/MM/dd"));

        String project = "";
        String selection = "userAccount = ?";
        String[] selectionArgs = new String[] { QPIApplication.getPreference("userAccount", "") };
        // The project name comes from the first signing row whose userAccount equals the stored
        // account; with no row or no cursor, it stays empty.
        Cursor cursor = getContext().getContentResolver().query(QPIPhoneProvider.SIGN_URI, null, selection, selectionArgs, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                project = cursor.getString(cursor.getColumnIndex("signProjectName"));
            }
            cursor.close();
        }
        // Optional rows become visible only with non-empty text; otherwise they keep the
        // visibility set in the layout.
        if (!AppUtils.isNullOrEmpty(project)) {
            tvPro.setVisibility(View.VISIBLE);
            tvPro.setText(project);
        }

        String longitude = QPIApplication.getInstance().getLongitude();
        String latitude = QPIApplication.getInstance().getLatitude();
        if (!AppUtils.isNullOrEmpty(longitude) && !AppUtils.isNullOrEmpty(latitude)) {
            // Both coordinates must be non-empty; each is converted with AppUtils.toDms behind a
            // north-latitude or east-longitude prefix.
            tvGPS.setText("北纬N" + AppUtils.toDms(latitude) + " 东经E" + AppUtils.toDms(longitude));
            tvGPS.setVisibility(View.VISIBLE);
        }

        if (!AppUtils.isNullOrEmpty(address)) {
            tvLocation.setVisibility(View.VISIBLE);
            tvLocation.setText(address);
        }
        if (!AppUtils.isNullOrEmpty(jobName)) {
            tvJobOrder.setVisibility(View.VISIBLE);
            tvJobOrder.setText(jobName);
        }
        tvTime.setText(AppUtils.formatCurrentTime("HH:mm:ss"));
        tvTime.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/DS-DIGIB.TTF"));
        Bitmap infoBitmap = null, timeBitmap = null;
        try {
            int left = 0, top = 0;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Both views are laid out and captured at their natural size, then scaled: the info
            // block by 0.6, and the time block by 0.3 for settings 259 and 260 or by 0.5
            // otherwise.
            infoBitmap = viewToBitmap(infoView);
            timeBitmap = viewToBitmap(timeView);
            matrix.setScale(0.6f, 0.6f);
            infoBitmap = Bitmap.createBitmap(infoBitmap, 0, 0, infoBitmap.getWidth(), infoBitmap.getHeight(), matrix, true);
            if (pictureSize == 260) {
                matrix.setScale(0.3f, 0.3f);
                timeBitmap = Bitmap.createBitmap(timeBitmap, 0, 0, timeBitmap.getWidth(), timeBitmap.getHeight(), matrix, true);
            } else if (pictureSize == 259) {
                matrix.setScale(0.3f, 0.3f);
                timeBitmap = Bitmap.createBitmap(timeBitmap, 0, 0, timeBitmap.getWidth(), timeBitmap.getHeight(), matrix, true);
            } else {
                matrix.setScale(0.5f, 0.5f);
                timeBitmap = Bitmap.createBitmap(timeBitmap, 0, 0, timeBitmap.getWidth(), timeBitmap.getHeight(), matrix, true);
            }

            int tvGPSMargin = 40;

            // info block at the bottom-right corner, time block on the same row further right
            left = Math.abs(width - infoBitmap.getWidth());
            // Example: a 900x1600 picture with a 600x200 info block gives left 300 and top 1400.
            // Math.abs turns a block larger than the picture into a positive offset instead of a
            // negative one.
            top = Math.abs(height - infoBitmap.getHeight());

            canvas.drawBitmap(infoBitmap, left, top, paint);
            // Placed 40 px from the right edge on the info block's top line; for example, a 150 px
            // wide time block starts at x 710 in a 900 px picture.
            canvas.drawBitmap(timeBitmap, width - timeBitmap.getWidth() - tvGPSMargin, top, paint);

            left = timeBitmap.getWidth() + tvGPSMargin;
            top = 0;
            if (null != timeBitmap && !timeBitmap.isRecycled()) {
                timeBitmap.recycle();
            }
            if (null != infoBitmap && !infoBitmap.isRecycled()) {
                infoBitmap.recycle();
            }
            System.gc();
        } catch (OutOfMemoryError e) {
            // Running out of memory is only logged, so the save continues with whatever part of
            // the watermark was already drawn.
            UserActionLog.log("ATTH", "Storage", "drawWatermark OutOfMemoryError");
        }
    }

    /**
     * Measuring with UNSPECIFIED lets the view take its natural size, and layout must run before
     * the drawing cache can be built; the returned bitmap is the view's own cache.
     */
    public Bitmap viewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();

        return bitmap;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Read by drawPendingStroke for each new segment, so a change affects only later segments, not
     * the pixels already on newBitmap.
     */
    private int color = Color.RED;

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    private float strokeWidth = 4;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Redraws after a bounds change; viewRect itself is updated only in showResult.
        if (changed) {
            invalidate();
        }
    }
}
