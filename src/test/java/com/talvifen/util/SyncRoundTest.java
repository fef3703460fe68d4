package com.talvifen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.talvifen.application.QPIApplication;
import com.talvifen.attachment.AttachmentUploader;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.sync.BasicDataSyncer;
import com.talvifen.verification.data.sync.TaskDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** One sync round against stubs/server: tasks and their records down into the provider, a new attachment row up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncRoundTest {
    private Application app;

    @Before
    public void startServerAsDemo() throws Exception {
        System.setProperty("qpi.server.host", "127.0.0.1");
        qpistub.Main.start();
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(QPIPhoneProvider.class).create(QPIPhoneProvider.PROVIDER_NAME);
        QPIApplication.sharedPreferences = app.getSharedPreferences("user_info", 0);
        QPIApplication.sharedPreferences.edit().putString("userId", "1001").putString("userAccount", "demo").commit();
    }

    @Test
    public void downloadsTasksThenUploadsNewAttachment() throws Exception {
        ContentResolver resolver = app.getContentResolver();

        assertTrue(new TaskDownloadManager(app, null).downloadTasks("1,2"));
        assertEquals(1, count(resolver, QPIPhoneProvider.TASK_URI, "serverTaskId=?", "T1"));
        assertEquals(1, count(resolver, QPIPhoneProvider.TASK_DETAIL_URI, "serverTaskDetailId=?", "TD1"));

        new File(AppConstants.FILE_DIR).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(AppConstants.FILE_DIR, "photo-test.jpg"))) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        ContentValues row = new ContentValues();
        row.put("serverTaskDetailId", "TD1");
        row.put("attachmentType", "ATTACHMENT_TYPE_QPI_RECORD");
        row.put("userAccount", "demo");
        row.put("localPath", "photo-test.jpg");
        row.put("fileId", "F-test-1");
        row.put("type", "272");
        row.put("status", "1");
        resolver.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, row);
        new AttachmentUploader(app, null, new FileUploader(app, null))
                .uploadAttachments(new String[] {"TD1"}, "ATTACHMENT_TYPE_QPI_RECORD");
        assertEquals(1, count(resolver, QPIPhoneProvider.TASK_ATTACHMENTS_URI, "fileId=? AND unloadFlag='1'", "F-test-1"));
    }

    /** An unreadable (malformed) building list adds no buildings and ends without failing the sync. */
    @Test
    public void unreadableBuildingListAddsNoBuildings() throws Exception {
        qpistub.Server server = qpistub.Main.start();
        server.qpi("sync_SyncBasicData_getBuildingListTI.do", r -> r.xml("<list><buildinglist></list>"));
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        try {
            new BasicDataSyncer(app, null).collectBuildingOps("P1", "1", ops);
        } finally {
            qpistub.CorePaths.register(server);
        }
        assertEquals(0, ops.size());
    }

    private static int count(ContentResolver resolver, Uri uri, String where, String arg) {
        try (Cursor c = resolver.query(uri, null, where, new String[] {arg}, null)) {
            return c.getCount();
        }
    }

    /** A locked attachment whose path has no dot (a file without extension) is unlocked and uploaded. */
    @Test
    public void uploadsLockedAttachmentWithoutDotInPath() throws Exception {
        new File(AppConstants.FILE_DIR).mkdirs();
        File plain = new File(AppConstants.FILE_DIR, "sign-test");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            out.write(new byte[] {5, 6, 7, 8});
        }
        ContentValues row = new ContentValues();
        row.put("serverTaskDetailId", "FB1");
        row.put("attachmentType", "ATTACHMENT_FEEDBACK");
        row.put("userAccount", "demo");
        row.put("localPath", AppUtils.lockMediaFile(plain.getPath()).getPath());
        row.put("fileId", "F-test-2");
        row.put("type", "272");
        row.put("status", "1");
        ContentResolver resolver = app.getContentResolver();
        resolver.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, row);
        new AttachmentUploader(app, null, new FileUploader(app, null)).uploadAttachments(null, "ATTACHMENT_FEEDBACK");
        assertEquals(1, count(resolver, QPIPhoneProvider.TASK_ATTACHMENTS_URI,
                "fileId=? AND unloadFlag='1' AND fileStatus='200'", "F-test-2"));
    }
}
