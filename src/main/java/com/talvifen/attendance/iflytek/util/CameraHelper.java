package com.talvifen.attendance.iflytek.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

/**
 * 拍到的人脸照片：按摄像头方向转正、缩小并压成 JPEG，供人脸注册/验证上传和保存。
 */
public class CameraHelper {

	private static final int MAX_SIDE = 640;

	private static CameraHelper instance;

	private Bitmap bitmap;
	private byte[] pictureData;

	private CameraHelper() {
	}

	public static synchronized CameraHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CameraHelper();
		}
		return instance;
	}

	public void compressPicture(byte[] data, int cameraId, Context context) {
		release();
		if (data == null) {
			return;
		}
		Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (source == null) {
			// 解不出图像时原样上传
			pictureData = data;
			return;
		}
		Matrix matrix = new Matrix();
		// 摄像头出来的照片是横向的；前置摄像头还需镜像回来
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			matrix.postRotate(270);
			matrix.postScale(-1, 1);
		} else {
			matrix.postRotate(90);
		}
		float scale = Math.min(1f, (float) MAX_SIDE / Math.max(source.getWidth(), source.getHeight()));
		matrix.postScale(scale, scale);
		bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		pictureData = out.toByteArray();
	}

	public byte[] getPictureData() {
		return pictureData;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void release() {
		bitmap = null;
		pictureData = null;
	}
}
