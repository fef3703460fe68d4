/*
 * Generates a random UUID, prints it to standard output and stores its string form under the
 * "UUID" preference key.
 */
package com.selnedor.application;

import com.talvifen.application.QPIApplication;
import com.selnedor.util.AppUtils;

import java.util.UUID;

public class UuidHelper {

	public static void saveUuid() {
		String myUuid = generateUuid(); // 要保存的内容
		AppUtils.putStringPref(QPIApplication.context, "UUID", myUuid);
	}

	private static String generateUuid() {
		UUID uuid = UUID.randomUUID();
		System.out.println("MyUUID = " + uuid.toString());
		return uuid.toString();
	}
}
