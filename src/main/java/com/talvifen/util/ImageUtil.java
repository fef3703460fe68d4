/*
 * Produces a watermarked JPEG copy of a photo. writeWatermarkedPhoto checks storage and the path,
 * decodes the image, scales it to fit the screen, and copies it onto a new ARGB_8888 canvas.
 * drawWatermark then stamps an info block (user, date, project, GPS, name, compound) and a clock
 * block near the lower right. The result is written to a new file under AppConstants.FILE_DIR and
 * its path is returned. The context is cast to Activity throughout, so callers must pass an
 * Activity. renderViewToBitmap and scaleBitmap are the public helpers this flow relies on.
 */
package com.talvifen.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.useraction.UserActionLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ImageUtil {

    private static final String TAG = "ImageUtil";


    public static final int IMAGE_WIDTH_MAX = 480;
    public static final int IMAGE_HEIGHT_MAX = 800;

    private static final int IMAGE_COMPRESS_NORMAL = 150;

    private static final int IMAGE_COMPRESS_SMALL = 100;

    private static final int IMAGE_COMPRESS_LARGE = 200;

    /**
     * Delegates with an empty name, so the watermark's location line is never made visible on this
     * path.
     */
    public static String saveWatermarkedPhoto(final Context context, String imagePath, String compoundName,
                                              String locationName) {
        return writeWatermarkedPhoto(context, imagePath, compoundName, "");
    }

    /**
     * compoundName fills the watermark's order line and name its location line. Returns the new
     * file's path, or null on any failure.
     */
    public static String writeWatermarkedPhoto(final Context context, String imagePath, String compoundName,
                                               String name) {
        String path = "";
        // Toasts are posted through runOnUiThread so the method can run on a worker thread. Each
        // of these pre-checks returns null before any bitmap is allocated.
        if (!AppUtils.isExternalStorageMounted()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.sdcard_error, Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }

        if (AppUtils.isEmpty(imagePath)) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.error_hanppen, Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }


        // The display size in pixels is the bounding box the decoded photo is scaled into.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int displayWidth = dm.widthPixels;//得到内容宽度
        int displayHeight = dm.heightPixels;//得到内容高度
        Bitmap photo;
        Bitmap scaleSize;
        try {
            // 图片加载并缩放
            Bitmap decoded = BitmapUtils.decodeSampled(imagePath);
            // Example: a 4000x3000 photo on a 1080x1920 screen gives min(0.27, 0.64) = 0.27, so
            // the photo becomes 1080x810; an undecodable file yields null and a toast.
            photo = decoded == null ? null : scaleBitmap(decoded, displayWidth, displayHeight);

            if (photo == null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.error_hanppen, Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }

            // Makes a mutable ARGB_8888 copy of the scaled photo; it is the source drawn onto the
            // overlay.
            scaleSize = Bitmap.createBitmap(photo).copy(Bitmap.Config.ARGB_8888,
                    true);
        } catch (OutOfMemoryError e) {
            // Running out of memory while decoding or copying is logged and returns null without a
            // toast.
            UserActionLog.log("ATTH", "Storage", "handWrite OutOfMemoryError");
            return null;
        }
        int width = photo.getWidth();
        int height = photo.getHeight();

        Bitmap bmOverlay;
        Canvas cv;
        try {
            // The overlay matches the scaled photo's size and src equals dst, so the photo is
            // drawn 1:1; dithering and filtering smooth the copy.
            bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cv = new Canvas(bmOverlay);
            Rect src = new Rect(0, 0, width, height);
            Rect dst = src;
            Paint mPaint = new Paint();
            mPaint.setDither(true);
            mPaint.setFilterBitmap(true);
            cv.drawBitmap(scaleSize, src, dst, mPaint);

            // 加水印
            drawWatermark(context, photo, cv, compoundName, name);
        } catch (OutOfMemoryError e) {
            // Also catches an OutOfMemoryError thrown from drawWatermark, since that call sits
            // inside this try.
            UserActionLog.log("ATTH", "Storage", "handWrite OutOfMemoryError");
            return null;
        }

        cv.save(Canvas.ALL_SAVE_FLAG);

        cv.restore();
        // The mutable copy is no longer needed once drawn; photo is kept until after saving
        // because it is recycled below.
        if (scaleSize != null && !scaleSize.isRecycled()) {
            scaleSize.recycle();
            scaleSize = null;
        }

        // The name is built from the current time in milliseconds; createNewFile runs only when
        // the file is missing, and FileOutputStream truncates an existing one.
        path = AppConstants.FILE_DIR + "/self_modified_"
                + new Date().getTime() + ".jpg";

        File f = new File(path);
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(f);
            try {
                // Quality 70 JPEG; the finally block closes the stream even when compress or flush
                // throws.
                bmOverlay.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }

            if (!AppUtils.isEmpty(imagePath)) {
                new File(imagePath);
            }

            // Both bitmaps are recycled once the file is written, so neither may be used after
            // this point.
            if (bmOverlay != null && !bmOverlay.isRecycled()) {
                bmOverlay.recycle();
                bmOverlay = null;
            }

            if (photo != null && !photo.isRecycled()) {
                photo.recycle();
                photo = null;
            }
            System.gc();

            return path;
        } catch (FileNotFoundException e) {
            // Write failures print the trace and fall through to return null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inflates two layouts, fills them from preferences, the provider and the current location,
     * renders each to a bitmap and draws it at 0.6 scale onto cv near originBitmap's lower right
     * corner.
     */
    @SuppressLint("NewApi")
    private static void drawWatermark(Context context, Bitmap originBitmap, Canvas cv,
                                      String compoundName, String name) {

        // Bounds used when measuring the inflated layouts.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int displayWidth = dm.widthPixels;//得到内容宽度
        int displayHeight = dm.heightPixels;//得到内容高度

        Matrix matrix = new Matrix();// 缩放比列
        // The photo's size decides where the watermark blocks are placed.
        int bitmapWidth = originBitmap.getWidth();
        int bitMapHeight = originBitmap.getHeight();
        QPIApplication.sharedPreferences.getInt("PICTURE_SIZE_SETTING", 258);

        LayoutInflater inflater = LayoutInflater.from(context);
        //layout转换成view
        View view = inflater.inflate(R.layout.view_watermark, null);
        View viewTime = inflater.inflate(R.layout.view_watermark_time, null);

        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        LinearLayout lllocationLayout = (LinearLayout) view.findViewById(R.id.lllocationLayout);
        TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
        TextView tvProject = (TextView) view.findViewById(R.id.tvProject);
        TextView tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        TextView tvGPS = (TextView) view.findViewById(R.id.tvGPS);
        TextView tvOrder = (TextView) view.findViewById(R.id.tvOrder);

        TextView tvTime = (TextView) viewTime.findViewById(R.id.tvTime);
        ImageView ivTime = (ImageView) viewTime.findViewById(R.id.ivTime);


        // User name from preferences and today's date as yyyy/MM/dd.
        tvName.setText(QPIApplication.getPreference("userName", ""));
        tvDate.setText(AppUtils.formatCurrentTime("yyyy/MM/dd"));

        // The project comes from the first sign row of the stored account; the project line is
        // shown only when that name is non-empty.
        String where = "userAccount = ?";
        String[] whereArgs = new String[]{QPIApplication.getPreference("userAccount", "")};
        Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.SIGN_URI, null,
                where, whereArgs, null);
        String projectName = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                projectName = cursor
                        .getString(cursor
                                .getColumnIndex("signProjectName"));
            }
            cursor.close();
        }

        if (!AppUtils.isEmpty(projectName)) {
            tvProject.setVisibility(View.VISIBLE);
            tvProject.setText(projectName);
        }

        String longitude = QPIApplication.getInstance().getLongitude();
        String latitude = QPIApplication.getInstance().getLatitude();
        // The GPS line needs both coordinates; each is converted with AppUtils.toDms and labelled
        // N and E.
        if (!AppUtils.isEmpty(longitude) && !AppUtils.isEmpty(latitude)) {
            tvGPS.setText("北纬N" + AppUtils.toDms(latitude) + " 东经E"
                    + AppUtils.toDms(longitude));
            tvGPS.setVisibility(View.VISIBLE);
        }


        // name and compoundName each turn on their line only when non-empty.
        if (!AppUtils.isEmpty(name)) {
            tvLocation.setVisibility(View.VISIBLE);
            tvLocation.setText(name);
        }


        if (!AppUtils.isEmpty(compoundName)) {
            tvOrder.setVisibility(View.VISIBLE);
            tvOrder.setText(compoundName);
        }

        // The clock shows HH:mm:ss and uses a font loaded from the app's assets.
        tvTime.setText(AppUtils.formatCurrentTime("HH:mm:ss"));
        // 设置你的字体样式
        tvTime.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/DS-DIGIB.TTF"));

        try {
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Both views are laid out within the display size before being captured.
            Bitmap bitmap = renderViewToBitmap(view, displayWidth, displayHeight);
            Bitmap bitmapTime = renderViewToBitmap(viewTime, displayWidth, displayHeight);

            // A view captured at 600x300 becomes 360x180.
            float sceleRatio = 0.6f;
            matrix.setScale(sceleRatio, sceleRatio);

            Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            Bitmap resizeBitmap1 = Bitmap.createBitmap(bitmapTime, 0, 0,
                    bitmapTime.getWidth(), bitmapTime.getHeight(), matrix, true);

            // With a 1080x810 photo and a 360x180 block this gives left 720, top 630, putting the
            // block's corner on the photo's corner; abs keeps the offsets non-negative.
            float left = Math.abs(bitmapWidth - resizeBitmap.getWidth());

            float top = Math.abs(bitMapHeight - resizeBitmap.getHeight());
            cv.drawBitmap(resizeBitmap, left, top, mPaint);

            // The clock's right edge sits 40 px inside the photo's right edge, on the same top
            // line as the info block.
            cv.drawBitmap(resizeBitmap1, bitmapWidth - resizeBitmap1.getWidth() - 40, top, mPaint);
            resizeBitmap1.getWidth();
            // Only the scaled copies are recycled here; the unscaled bitmaps are the views'
            // drawing caches.
            if (resizeBitmap1 != null && !resizeBitmap1.isRecycled()) {
                resizeBitmap1.recycle();
                resizeBitmap1 = null;
            }


            if (resizeBitmap != null && !resizeBitmap.isRecycled()) {
                resizeBitmap.recycle();
                resizeBitmap = null;
            }
            System.gc();
        } catch (Exception e) {
            // An Exception here is logged and the canvas keeps the photo with whatever was drawn
            // so far; an OutOfMemoryError is not an Exception and reaches the caller's catch.
            UserActionLog.log("ATTH", "Storage", "drawWatermark OutOfMemoryError");
        }
    }

    /**
     * Measures the view with AT_MOST specs so it can be at most the display size, lays it out at
     * the origin and returns its drawing cache. That bitmap belongs to the view.
     */
    public static Bitmap renderViewToBitmap(View view, int displayWidth, int displayHeight) {
        int specW = View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.AT_MOST);
        int specH = View.MeasureSpec.makeMeasureSpec(displayHeight, View.MeasureSpec.AT_MOST);
        view.measure(specW, specH);

        view.layout(0, 0, view.getMeasuredWidth(),
                view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * Uses the smaller of the two ratios so the whole bitmap fits inside the box with its aspect
     * kept. Example: 800x600 into 1080x1920 gives min(1.35, 3.2) = 1.35, so images smaller than
     * the box are enlarged.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, double screenWidth, double screenHeight) {
        float scale = (float) Math.min(screenWidth / bitmap.getWidth(), screenHeight / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

}
