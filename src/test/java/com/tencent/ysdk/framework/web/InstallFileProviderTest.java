/*
 * Checks that a file written to the app's cache directory gets a content URI from the install file
 * provider under the authority com.lanvelor.fnsdk.yybinstall. It also checks that the resolver's
 * query on that URI reports the file's name and size.
 */
package com.tencent.ysdk.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallFileProviderTest {

    @Test
    public void fileUnderThePathsGetsAContentUriAnInstallerCanOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Two bytes are written, so the SIZE column below must report 2.
            out.write("PK".getBytes());
        }
        Uri uri = FileProvider.getUriForFile(app, "com.lanvelor.fnsdk.yybinstall", apk);
        // The expected URI shows the cache directory mapped to the "cache" path segment after the
        // authority.
        assertEquals("content://com.lanvelor.fnsdk.yybinstall/cache/update.apk", uri.toString());
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(2, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
