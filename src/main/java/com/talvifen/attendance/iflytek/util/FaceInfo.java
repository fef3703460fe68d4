package com.talvifen.attendance.iflytek.util;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * 一张人脸的检测结果：人脸框和特征点（特征点可能为 null）。
 */
public class FaceInfo {
	public Rect bound;
	public Point[] point;
}
