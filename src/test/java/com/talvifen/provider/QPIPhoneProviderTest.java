package com.talvifen.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QPIPhoneProviderTest {

    @Test
    public void insertQueryUpdateDeleteAndBatchThroughProviderUris() throws Exception {
        Robolectric.buildContentProvider(QPIPhoneProvider.class).create(QPIPhoneProvider.PROVIDER_NAME);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        ContentValues values = new ContentValues();
        values.put("positionId", "p1");
        values.put("positionTitle", "Guard");
        Uri row = resolver.insert(QPIPhoneProvider.POSITION_URI, values);
        assertNotNull(row);

        ContentValues update = new ContentValues();
        update.put("positionTitle", "Chief");
        assertEquals(1, resolver.update(QPIPhoneProvider.POSITION_URI, update, "positionId=?", new String[]{"p1"}));

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(QPIPhoneProvider.POSITION_URI).withValue("positionId", "p2").build());
        ops.add(ContentProviderOperation.newInsert(QPIPhoneProvider.POSITION_URI).withValue("positionId", "p3").build());
        assertEquals(2, resolver.applyBatch(QPIPhoneProvider.PROVIDER_NAME, ops).length);

        try (Cursor c = resolver.query(QPIPhoneProvider.POSITION_URI, null, "positionId=?", new String[]{"p1"}, null)) {
            c.moveToFirst();
            assertEquals("Chief", c.getString(c.getColumnIndexOrThrow("positionTitle")));
        }
        assertEquals(3, resolver.delete(QPIPhoneProvider.POSITION_URI, null, null));
    }
}
