/*
 * Previews a list of photo file paths: one large image in an ImageSwitcher and an EcoGallery
 * thumbnail strip, both kept on the same index. A horizontal swipe over 100 pixels on the large
 * image moves the index and selects the gallery item, and the gallery's selection listener reloads
 * the large image. Both views load through ImageLoadTask, which checks a static soft-reference
 * cache keyed by path, and on a miss decrypts non-".jpg" files to a temporary copy, decodes a
 * sampled bitmap and deletes the copy. loadImage calls the task's decode and show steps directly
 * on the calling thread instead of executing it.
 */
package com.talvifen.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.pn.R;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import us.feras.ecogallery.EcoGallery;
import us.feras.ecogallery.EcoGalleryAdapterView;

public class PhotoGalleryActivity extends BaseActivity implements ViewSwitcher.ViewFactory {
	private ImageSwitcher imgvPhoto;
	private ArrayList<String> photoList;

	/**
	 * X positions of the last press and release, compared to tell a swipe from a tap.
	 */
	private float touchDownX, touchUpX;
	private EcoGallery gallery;
	private LayoutInflater mInflater;
	BitmapFactory.Options options = new BitmapFactory.Options();
	private int screenWidth;
	private int ivWidth;
	/**
	 * Position shared by the swipe handler, the gallery listener and both loadImage calls.
	 */
	private int index = 0;
	/**
	 * Static, so decoded bitmaps are reused across activity instances; soft references let the
	 * garbage collector reclaim them under memory pressure.
	 */
	private static HashMap<String, SoftReference<Bitmap>> imageCaches = new HashMap<String, SoftReference<Bitmap>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_gallery);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.picture_preview);
		mInflater = getLayoutInflater();
		imgvPhoto = (ImageSwitcher) findViewById(R.id.imgv_photo);
		Intent aIntent = getIntent();
		if (aIntent != null) {
			photoList = (ArrayList<String>) aIntent.getSerializableExtra("photoList");
			// Starting photo defaults to the first one.
			index = aIntent.getIntExtra("photoIndex", 0);
		}
		screenWidth = AppUtils.getScreenSize(this).width;
		ivWidth = screenWidth / 4;
		// The switcher asks makeView for its two child views, which it swaps while fading.
		imgvPhoto.setFactory(this);
		imgvPhoto.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		imgvPhoto.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		imgvPhoto.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean b = true;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownX = event.getX();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touchUpX = event.getX();
					// E.g. press at 500 and release at 350 gives 150 > 100, a left swipe to the
					// next photo; the index is clamped at both ends.
					if (touchDownX - touchUpX > 100) {
						if (index < photoList.size() - 1) {
							index++;
						}
					}
					if (touchUpX - touchDownX > 100) {
						if (index > 0) {
							index--;
						}
					}

					// Runs on every release, even a tap that keeps the index; the gallery's
					// selection listener loads the large image.
					gallery.setSelection(index, true);

				} else {
					// Moves and other actions are not consumed.
					b = false;
				}
				return b;
			}
		});

		// gallery is assigned only below, but the touch listener reads it only on later touch
		// events.
		loadImage(index, imgvPhoto);
		gallery = (EcoGallery) findViewById(R.id.gallery);
		gallery.setAdapter(new GalleryAdapter(this));
		gallery.setSelection(index, true);
		gallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
				index = position;
				loadImage(index, imgvPhoto);
			}

			@Override
			public void onNothingSelected(EcoGalleryAdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Each instance targets exactly one view: one constructor sets image, the other sets switcher
	 * and leaves image null.
	 */
	class ImageLoadTask extends AsyncTask<Void, Void, Boolean> {

		private String unlockFilePath;
		private String file;
		private ImageView image;
		private ImageSwitcher switcher;
		private int width;
		private int height;
		private Bitmap bitmap;
		private SoftReference<Bitmap> softReference;

		public ImageLoadTask(String file, ImageView image, int width, int height) {
			this.file = file;
			this.image = image;
			this.switcher = null;
			this.width = width;
			this.height = height;
		}

		public ImageLoadTask(String file, ImageSwitcher imageSwitcher, int width, int height) {
			this.file = file;
			this.switcher = imageSwitcher;
			this.image = null;
			this.width = width;
			this.height = height;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return decodeImage(params);
		}

		protected Boolean decodeImage(Void... arg0) {
			// A cache hit whose bitmap is still alive skips the file work.
			softReference = imageCaches.get(file);
			if (softReference != null) {
				bitmap = softReference.get();
			}

			if (bitmap == null) {
				String fileNameWithoutSuffix = null;
				// Local index hides the activity's field inside this method.
				int index = file.lastIndexOf('.');
				if (file.endsWith(".jpg")) {
					unlockFilePath = file;
				} else {
					// E.g. "p.png_lock" gives ".png_lock" and then ".png"; a path without a dot
					// gives ".".
					String suffix = index >= 0 ? file.substring(index) : "";
					if (!suffix.contains(".")) {
						suffix = "." + suffix;
					}
					suffix = suffix.replace("_lock", "");
					SimpleDateFormat dateFormate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
					fileNameWithoutSuffix = dateFormate.format(new Date());
					// Temporary name comes from the current time to the second, followed by
					// "_unlock" and the original suffix.
					unlockFilePath = AppConstants.FILE_DIR + "/" + fileNameWithoutSuffix + "_unlock" + suffix;
					AppUtils.decryptCopy(file, unlockFilePath, AppUtils.MEDIA_LOCK_KEY);
				}
				bitmap = AppUtils.decodeSampledBitmap(unlockFilePath, width, height);
				// 只删除解密出来的临时文件，不删除原图
				if (!unlockFilePath.equals(file)) {
					AppUtils.deleteRecursively(new File(unlockFilePath));
				}
				// The entry is stored even when decoding gave null; get() then returns null and
				// the next load decodes again.
				softReference = new SoftReference<Bitmap>(bitmap);
				imageCaches.put(file, softReference);
			}
			// Always reports success; showImage ignores the value.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showImage(result);
		}

		protected void showImage(Boolean aValue) {
			if (image != null) {
				image.setBackgroundResource(R.drawable.gridview_picture_file_bg);
				image.setImageBitmap(bitmap);
			} else if (switcher != null) {
				// Wraps the bitmap so the switcher can fade it in.
				switcher.setImageDrawable(new BitmapDrawable(bitmap));
			}
		}

	}

	public void loadImage(int position, ImageView imageView) {
		// Thumbnails are decoded with the same screen-width bounds as the large image.
		ImageLoadTask task = new ImageLoadTask(photoList.get(position), imageView, screenWidth, screenWidth);
		// Decoding and showing run right away on the caller's thread, here the UI thread.
		task.showImage(task.decodeImage());
	}

	public void loadImage(int position, ImageSwitcher imageSwitcher) {
		ImageLoadTask task = new ImageLoadTask(photoList.get(position), imageSwitcher, screenWidth, screenWidth);
		task.showImage(task.decodeImage());
	}

	public void onBtnBackClicked(View aView) {
		finish();
	}

	public void onBtnRightClicked(View aView) {
	}

	@Override
	public View makeView() {
		// Black background with FIT_CENTER letterboxes photos whose aspect differs from the
		// screen.
		ImageView iv = new ImageView(this);
		iv.setBackgroundColor(0xff000000);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		return iv;
	}

	private class GalleryAdapter extends BaseAdapter {

		private Context context;

		GalleryAdapter(Context aContext) {
			super();
			context = aContext;
		}

		@Override
		public int getCount() {
			// No "photoList" extra means an empty gallery.
			return (photoList == null) ? 0 : photoList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is replaced by the tag of a recycled view.
			GalleryHolder holder = new GalleryHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.attachment_file_gridview_item, null);
				holder.ibMediaFile = (ImageView) convertView.findViewById(R.id.iv_attachment_file);
				holder.ibMediaFile.setAdjustViewBounds(true);
				convertView.setTag(holder);
			} else {
				holder = (GalleryHolder) convertView.getTag();
			}
			// Every bind reloads the thumbnail; the shared cache makes repeated paths cheap.
			loadImage(position, holder.ibMediaFile);
			return convertView;
		}
	}

	public class GalleryHolder {
		public ImageView ibMediaFile;
	}
}
