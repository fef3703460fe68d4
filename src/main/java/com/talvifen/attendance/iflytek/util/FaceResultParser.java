package com.talvifen.attendance.iflytek.util;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 解析离线人脸检测的 JSON 结果：{"ret":0,"face":[{"position":{left,top,right,bottom},"landmark":{name:{x,y}}}]}。
 */
public class FaceResultParser {

	public static FaceInfo[] parseResult(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(json);
			if (object.optInt("ret", -1) != 0) {
				return null;
			}
			JSONArray array = object.optJSONArray("face");
			if (array == null) {
				return null;
			}
			FaceInfo[] faces = new FaceInfo[array.length()];
			for (int i = 0; i < array.length(); i++) {
				JSONObject face = array.getJSONObject(i);
				FaceInfo info = new FaceInfo();
				JSONObject position = face.getJSONObject("position");
				info.bound = new Rect(position.getInt("left"), position.getInt("top"),
						position.getInt("right"), position.getInt("bottom"));
				JSONObject landmark = face.optJSONObject("landmark");
				if (landmark != null) {
					info.point = new Point[landmark.length()];
					int n = 0;
					for (Iterator<String> keys = landmark.keys(); keys.hasNext(); ) {
						JSONObject p = landmark.getJSONObject(keys.next());
						info.point[n++] = new Point(p.getInt("x"), p.getInt("y"));
					}
				}
				faces[i] = info;
			}
			return faces;
		} catch (JSONException e) {
			return null;
		}
	}
}
