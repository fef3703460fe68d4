/*
 * Loads a bitmap for a plain ImageView or an attachment grid cell on a background thread and
 * applies it on the main thread. Decoded bitmaps are cached across all tasks by file path behind
 * soft references. A file not ending in .jpg is first copied through AppUtils.decryptCopy to a
 * timestamped temporary file, decoded at the requested size, and the temporary file deleted. With
 * the attachment constructor only type 272 items are loaded; other types get a fixed icon when
 * applied.
 */
package com.talvifen.ui.customviews;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvifen.model.MediaAttachment;
import com.talvifen.pn.R;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 此类基于SoftReference实现，防止Out of Memory错误
 */

public class ImageLoadTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Static, so every task shares it; entries are never removed, but the garbage collector may
	 * clear their bitmaps, which then counts as a miss.
	 */
	private static HashMap<String, SoftReference<Bitmap>> imageCaches = new HashMap<String, SoftReference<Bitmap>>();

	private SoftReference<Bitmap> softReference;
	private Bitmap bitmap;
	private MediaAttachment data = null;
	private String unlockFilePath = null;
	private String filepath = null;
	private ImageView imageView = null;
	private String fromType = null;

	public ImageLoadTask(MediaAttachment data, AttachmentFileAdapter.ItemHolder holder,
			int ivWidth, int ivHeight) {
		this.data = data;
		this.holder = holder;
		this.width = ivWidth;
		this.height = ivHeight;
	}

	public ImageLoadTask(String filepath, ImageView imageView,
			int ivWidth, int ivHeight) {
		this.filepath = filepath;
		this.imageView = imageView;
		this.width = ivWidth;
		this.height = ivHeight;
	}

	/**
	 * Square target; a fromType of substandard later sets only the bitmap.
	 */
	public ImageLoadTask(String filepath, ImageView imageView,
			int ivWidth, String fromType) {
		this.filepath = filepath;
		this.imageView = imageView;
		this.width = ivWidth;
		this.height = ivWidth;
		this.fromType = fromType;
	}

	private AttachmentFileAdapter.ItemHolder holder;
	private int width;
	private int height;

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean ret = false;
		if (null == data) {
			softReference = imageCaches.get(filepath);
			if (softReference != null) {
				bitmap = softReference.get();
			}
			// A cleared or failed entry gives null here and triggers a fresh load.
			if (null == bitmap) {
				int dotPos = filepath.lastIndexOf('.');
				if (filepath.endsWith(".jpg")) {
					// not lock
					unlockFilePath = filepath;
				} else {
					// Example: photo.png_lock gives .png_lock, then .png, so the temporary file is
					// FILE_DIR/<timestamp>_unlock.png; a path with no dot gives just a dot.
					String extension = dotPos >= 0 ? filepath.substring(dotPos) : "";
					if (!extension.contains(".")) {
						extension = "." + extension;
					}
					extension = extension.replace("_lock", "");
					// this file is expire and locked, unlock it
					String pattern = "yyyyMMdd_HHmmss";
					SimpleDateFormat sdf = new SimpleDateFormat(pattern);
					String date = sdf.format(new Date());
					unlockFilePath = AppConstants.FILE_DIR + "/"
							+ date + "_unlock" + extension;
					AppUtils.decryptCopy(filepath, unlockFilePath,
							AppUtils.MEDIA_LOCK_KEY);
				}
				bitmap = AppUtils.decodeSampledBitmap(unlockFilePath,
						width, height);
				// The temporary copy is deleted right after decoding; a .jpg source is never
				// deleted.
				if (!unlockFilePath.equals(filepath)) {
					new File(unlockFilePath).delete();
				}
				// Cached even when decoding returned null; that reference then reads null and the
				// next request retries.
				softReference = new SoftReference<Bitmap>(bitmap);
				imageCaches.put(filepath, softReference);
			}
			// True once a load was attempted, whether or not a bitmap resulted.
			ret = true;
		} else {
			// 272: picture
			if (filepath == null && data.mediaFile != null
					&& data.type == 272) {
				// Same steps as the path branch, keyed by the attachment's file path.
				String filePath = data.mediaFile.getPath();
				softReference = imageCaches.get(filePath);
				if (softReference != null) {
					bitmap = softReference.get();
				}
				if (null == bitmap) {
					// load it
					int dotPos = filePath.lastIndexOf('.');
					if (filePath.endsWith(".jpg")) {
						// not lock
						unlockFilePath = filePath;
					} else {
						String extension = dotPos >= 0 ? filePath.substring(dotPos) : "";
						if (!extension.contains(".")) {
							extension = "." + extension;
						}
						extension = extension.replace("_lock", "");
						// this file is expire and locked, unlock it
						String pattern = "yyyyMMdd_HHmmss";
						SimpleDateFormat sdf = new SimpleDateFormat(pattern);
						String date = sdf.format(new Date());
						unlockFilePath = AppConstants.FILE_DIR + "/"
								+ date + "_unlock" + extension;
						AppUtils.decryptCopy(filePath, unlockFilePath,
								AppUtils.MEDIA_LOCK_KEY);
					}
					bitmap = AppUtils.decodeSampledBitmap(unlockFilePath,
							width, height);
					if (!unlockFilePath.equals(filePath)) {
						new File(unlockFilePath).delete();
					}
					softReference = new SoftReference<Bitmap>(bitmap);
					imageCaches.put(filePath, softReference);
				}
				ret = true;
			}
		}
		return ret;
	}

	@Override
	protected void onPostExecute(Boolean isLoaded) {
		applyToView(isLoaded);
	}

	protected void applyToView(Boolean isLoaded) {
		if (null == data) {
			// Without a bitmap nothing is applied and the view keeps its current content.
			if (null != bitmap) {
				if ("substandard".equals(fromType)) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setBackgroundResource(R.drawable.gridview_picture_file_bg);
					imageView.setImageBitmap(bitmap);
					// A ClassCastException here is ignored, leaving the view's current layout
					// params.
					try {
						imageView.setLayoutParams(new RelativeLayout.LayoutParams(width,
								height));
					}catch (ClassCastException e) {
					}
				}
			}
		} else if (filepath == null) {
			// from holder and data
			int type = Integer.valueOf(holder.ibMediaFile.getTag().toString());
			// The cell's tag holds the type it was last bound to; a picture is applied only when
			// that still matches, so a cell rebound to a 273 item keeps that item's icon. Other
			// types set their icon without this check.
			switch (data.type) {
			case 272: // picture
				if (type == data.type) {
					holder.ibMediaFile.setBackgroundResource(R.drawable.gridview_picture_file_bg);
					holder.ibMediaFile.setImageBitmap(bitmap);
				}
				break;
			case 273: // video
				holder.ibMediaFile.setBackgroundResource(R.color.transparent);
				holder.ibMediaFile.setImageResource(R.drawable.gridview_video_file_bg);
				break;
			case 274: // voice
				holder.ibMediaFile.setBackgroundResource(R.color.transparent);
				holder.ibMediaFile.setImageResource(R.drawable.gridview_voice_file_bg);
				break;
			case 288: // add button
				holder.ibMediaFile.setBackgroundResource(R.color.transparent);
				holder.ibMediaFile.setImageResource(R.drawable.btn_add_attachement);
				break;
			default:
				break;
			}
		}
	}
}
