package com.talvifen.attendance.iflytek.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * 在预览上方画人脸框；检测结果按预览尺寸给出，画布再由缩放矩阵放到视图大小。
 */
public class FaceDrawUtil {

	/** 检测结果的坐标落在预览之外时收回到预览内。 */
	public static Rect convertRect(Rect rect, int width, int height) {
		if (rect == null) {
			return null;
		}
		return new Rect(clamp(rect.left, width), clamp(rect.top, height),
				clamp(rect.right, width), clamp(rect.bottom, height));
	}

	public static Point convertPoint(Point point, int width, int height) {
		if (point == null) {
			return null;
		}
		return new Point(clamp(point.x, width), clamp(point.y, height));
	}

	public static void drawFace(Canvas canvas, FaceInfo face, int width, int height,
			boolean frontCamera, boolean drawPoint) {
		if (canvas == null || face == null || face.bound == null) {
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3f);
		Rect bound = face.bound;
		if (frontCamera) {
			// 前置摄像头预览是镜像的
			bound = new Rect(width - bound.right, bound.top, width - bound.left, bound.bottom);
		}
		canvas.drawRect(bound, paint);
		if (drawPoint && face.point != null) {
			for (Point p : face.point) {
				if (p != null) {
					canvas.drawPoint(frontCamera ? width - p.x : p.x, p.y, paint);
				}
			}
		}
	}

	private static int clamp(int value, int max) {
		return Math.max(0, Math.min(value, max));
	}
}
