/*
 * Lets an Activity get a bitmap from the gallery or the camera, chosen by a dialog click, and
 * optionally crop it to a 70 by 70 square before handing it to OnImageSelectedListener. onClick
 * launches the picker with request code 273 or 274, and startCrop launches the crop screen with
 * 275. onActivityResult routes each of these codes back, so the host Activity must pass its own
 * results to this method. The stored context is cast to Activity so that it can start these
 * screens.
 */
package com.selnedor.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;


import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImagePicker implements android.content.DialogInterface.OnClickListener
{
	private boolean		shouldEdit;
	private Context		context;

	public int REQUEST_GET_IMAGE_FROM_ALBUM;
	public int REQUEST_GET_IMAGE_FROM_CAMERA;
	public int REQUEST_GET_IMAGE_CROP;

	private String[]	options;
	private OnImageSelectedListener onImageSelecteListener;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Intent intent = null;
		// Stays -1 only for a dialog position other than 0 or 1, in which case no intent is built
		// and nothing is started.
		int requestCode = -1;

		if (which == 0)
		{
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			requestCode = 273;
		}
		else if (which == 1)
		{
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			requestCode = 274;
		}

		if (intent != null)
		{
			((Activity) context).startActivityForResult(intent, requestCode);
		}
	}
	
	/**
	 * 头像发生变化后的回调函数
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled results and results without data are dropped without calling the listener.
		if (resultCode != Activity.RESULT_CANCELED && data != null)
		{
			switch (requestCode)
			{
			case 273:// 选取相册
				if (shouldEdit)
				{
					cropFromIntent(data);
				}
				else if (onImageSelecteListener != null)
				{
					// Without cropping, the full picked image is decoded; if reading fails, the
					// error is only printed and the listener is not called.
					ContentResolver cr = context.getContentResolver();
					Uri bitmapUri = data.getData();
					try
					{
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, bitmapUri);
						if (bitmap != null)
						{
							onImageSelecteListener.onImageSelected(bitmap);
						}
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				break;
			case 274:// 使用相机
				// With no output Uri supplied, the camera returns a small bitmap in the "data"
				// extra.
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					Bitmap bitmap = (Bitmap) extras.getParcelable("data");
					if (bitmap != null)
					{
						if (shouldEdit) {
							// The bitmap is saved to a file first so the crop screen receives a
							// file Uri; passing true skips the path lookup that gallery Uris need.
							String imagePath = AppUtils.saveOwnAvatar(bitmap);
							startCrop(Uri.fromFile(new File(imagePath)), true);
						} else if (onImageSelecteListener != null) {
							onImageSelecteListener.onImageSelected(bitmap);
						}
					}
				}
				break;
			case 275:// 修剪图片
				extras = data.getExtras();
				if (extras != null)
				{
					Bitmap bitmap = (Bitmap) extras.getParcelable("data");
					if (bitmap != null && onImageSelecteListener != null)
					{
						onImageSelecteListener.onImageSelected(bitmap);
					}
				}
				break;
			}
		}
	}

	private void cropFromIntent(Intent data)
	{
		Uri uri = data.getData();
		startCrop(uri, false);
	}

	private void startCrop(Uri uri, boolean isLocalFile)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		if (isLocalFile) {
			intent.setDataAndType(uri, "image/*");
		} else {
			String originFilePath = com.talvifen.util.AppUtils.getPathFromUri(context, uri);
			intent.setDataAndType(Uri.fromFile(new File(originFilePath)), "image/*");
		}
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 设置要裁剪的宽高
		intent.putExtra("outputX", 70);
		intent.putExtra("outputY", 70);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		((Activity) context).startActivityForResult(intent, 275);
	}

	public interface OnImageSelectedListener
	{
		public void onImageSelected(Bitmap bitmap);
	}
}
