package com.talvifen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** AppUtils needs no app start-up, so a plain Application hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hasPermissionReadsTheCommaListThatLoginStores() {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("permission", "xiangmu,gongsi,weixiu").commit();
        assertTrue(AppUtils.hasPermission("gongsi"));
        assertTrue(AppUtils.hasPermission("weixiu"));
        assertFalse(AppUtils.hasPermission("xiang"));
        assertFalse(AppUtils.hasPermission("cangku"));
    }

    @Test
    public void lockedMediaUnlocksToTheOriginalBytes() throws Exception {
        File photo = tmp.newFile("photo.jpg");
        byte[] original = "not really a jpeg, but bytes all the same".getBytes("UTF-8");
        Files.write(photo.toPath(), original);

        File locked = AppUtils.lockMediaFile(photo.getPath());

        assertEquals(photo.getPath() + "_lock", locked.getPath());
        assertFalse(photo.exists());
        assertFalse(new String(Files.readAllBytes(locked.toPath()), "UTF-8").contains("jpeg"));
        File plain = new File(tmp.getRoot(), "plain.jpg");
        assertTrue(AppUtils.decryptCopy(locked.getPath(), plain.getPath(), AppUtils.MEDIA_LOCK_KEY));
        assertArrayEquals(original, Files.readAllBytes(plain.toPath()));
    }

    @Test
    public void minutesBetweenCountsWholeMinutesEitherWay() {
        long now = System.currentTimeMillis();
        assertEquals(90, AppUtils.minutesBetween(now, now - 90 * 60000L - 59000L));
        assertEquals(5, AppUtils.minutesBetween(now - 5 * 60000L, now));
    }
}
