/*
 * Checks DeviceInfo and MiuiUtils under Robolectric. Storage type and free space are chosen by
 * path, with StatFs and the external storage state set through Robolectric shadows. The screen
 * size is stored with the width as the shorter side. The fallback device facts apply when no ROM
 * properties can be read.
 */
package com.tencent.yybsdk.apkpatch.util.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void storageTypeAndAvailableBytesByPath() {
        // With 4096-byte blocks, 10 available blocks are 40960 bytes, yet 6 blocks (24576) are
        // expected, so four blocks are held back. With 2 available blocks the figure is clamped to
        // 0, not negative.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        assertEquals(StorageType.PHONE, DeviceInfo.getStorageType("/data/data/com.game/files/a.apk"));
        assertEquals(6 * 4096L, DeviceInfo.getAvailableBytes("/data/data/com.game/files/a.apk"));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 2, 2);
        assertEquals(0, DeviceInfo.getInternalAvailableBytes());

        // While external storage is mounted, an /sdcard path counts as SDCARD. Once it is removed,
        // that path's free space is -1 and the external figure is 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(StorageType.SDCARD, DeviceInfo.getStorageType("/sdcard/a.apk"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(StorageType.UNKNOWN, DeviceInfo.getStorageType(null));
        assertEquals(-1, DeviceInfo.getAvailableBytes("/sdcard/a.apk"));
        assertEquals(0, DeviceInfo.getExternalAvailableBytes());
    }

    @Test
    public void screenSizeIsStoredPortrait() {
        // A null context is refused with false.
        assertFalse(DeviceInfo.initScreenSize(null));
        // Landscape qualifiers make the display wider than tall.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        Context context = RuntimeEnvironment.getApplication();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        assertTrue(metrics.widthPixels > metrics.heightPixels);
        assertTrue(DeviceInfo.initScreenSize(context));
        // The shorter side (the metrics' height here) becomes the width, so the stored size is
        // portrait in either orientation.
        assertEquals(metrics.heightPixels, DeviceInfo.screenWidth);
        assertEquals(metrics.widthPixels, DeviceInfo.screenHeight);
    }

    @Test
    public void deviceFactsFallBack() {
        // This machine has no /system/build.prop: no MIUI or vendor ROM is named.
        assertFalse(MiuiUtils.isMiui());
        // Even without MIUI, getMiuiInfo returns the name "MIUI" with version "0".
        assertArrayEquals(new String[] {"MIUI", "0"}, MiuiUtils.getMiuiInfo());
        // Hardware falls back to two empty strings, the ROM to UNKNOWN and the font scale to 1.0.
        // The core count and total memory must still be positive.
        assertArrayEquals(new String[] {"", ""}, DeviceInfo.hardware);
        assertEquals(RomType.UNKNOWN, DeviceInfo.romType);
        assertEquals(1.0f, DeviceInfo.fontScale, 0f);
        assertTrue(DeviceInfo.cpuCoreCount >= 1);
        assertTrue(DeviceInfo.totalMemory > 0);
    }
}
