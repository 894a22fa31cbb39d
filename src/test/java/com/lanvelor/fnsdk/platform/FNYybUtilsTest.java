/*
 * Robolectric tests of FNYybUtils and SharePrefUtils on the application context. They cover
 * lost-order lists saved to private storage and to the SD card, text files, an IMEI lookup gated
 * by a permission, and preferences with an empty file or key name. Each check writes through one
 * helper and reads back through its partner, so it tests the round trip, not the stored format.
 */
package com.lanvelor.fnsdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Lost orders, text files and device helpers (FNYybUtils), and the preference helper.
 */
@RunWith(RobolectricTestRunner.class)
public class FNYybUtilsTest {
    /**
     * Robolectric provides the application, and with it the private and external storage the
     * helpers write to.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void lostOrdersComeBackFromPrivateStorageAndTheSdCard() throws Exception {
        LostOrder order = new LostOrder();
        order.orderId = FNYybUtils.getUniqueId();
        // An id is 13 digits and then 6 letters or digits; the id is the failure message, so a
        // mismatch shows it.
        assertTrue(order.orderId, order.orderId.matches("\\d{13}[A-Za-z0-9]{6}"));
        ArrayList<LostOrder> orders = new ArrayList<LostOrder>(Collections.singletonList(order));
        FNYybUtils.saveToData(app, orders, "orders");
        FNYybUtils.saveToSDcard(app, orders, "orders");
        assertEquals(order.orderId, FNYybUtils.loadFromData(app, "orders").get(0).orderId);
        assertEquals(order.orderId, FNYybUtils.loadFromSDcard(app, "orders").get(0).orderId);
        // A name that was never saved loads as an empty list, not null.
        assertTrue(FNYybUtils.loadFromData(app, "none").isEmpty());

        // only the allowed classes come back from the SD card
        File file = new File(Environment.getExternalStorageDirectory(), "fnsdk/orders");
        // Overwrites the SD-card file saved above with a serialized list holding a URI. It must
        // load as empty, so the loader returns nothing when the list holds a class outside its
        // allowed set.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new ArrayList<Object>(Collections.singletonList(new URI("http://x"))));
        }
        assertTrue(FNYybUtils.loadFromSDcard(app, "orders").isEmpty());
    }

    @Test
    public void textFilesInPrivateStorageAndOnTheSdCard() throws Exception {
        // Non-ASCII text checks that the write and read encodings match.
        FNYybUtils.writeToFile(app, "t.txt", "订单1");
        assertEquals("订单1", FNYybUtils.readFromFile(app, "t.txt"));
        FNYybUtils.clearFile(app, "t.txt");
        // A cleared file reads back as an empty string.
        assertEquals("", FNYybUtils.readFromFile(app, "t.txt"));
        FNYybUtils.writeFileSdcardFile("s.txt", "订单2");
        assertEquals("订单2", FNYybUtils.readFileSdcardFile("s.txt"));
    }

    @Test
    public void imeiNeedsThePhoneStatePermission() {
        Activity act = Robolectric.setupActivity(Activity.class);
        shadowOf((TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("86001");
        // Although the shadow telephony service has a device id, it stays hidden until
        // READ_PHONE_STATE is granted.
        assertNull(FNYybUtils.getIMEI(act));
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("86001", FNYybUtils.getIMEI(act));
    }

    @Test
    public void preferencesNeedAFileAndAKeyName() {
        SharePrefUtils.setStringParam(app, "fn", "s", "v");
        SharePrefUtils.setBooleanParam(app, "fn", "b", true);
        // An empty file name stores nothing: the get below returns its default of 3, and the ""
        // preferences file has no such key.
        SharePrefUtils.setLongParam(app, "", "l", 7L);
        assertEquals("v", SharePrefUtils.getStringParam(app, "fn", "s", "d"));
        assertEquals("d", SharePrefUtils.getStringParam(app, "fn", "x", "d"));
        // An empty key name returns null, not the default "d".
        assertNull(SharePrefUtils.getStringParam(app, "fn", "", "d"));
        assertTrue(SharePrefUtils.getBooleanParam(app, "fn", "b", false));
        assertEquals(3L, SharePrefUtils.getLongParam(app, "", "l", 3L));
        assertFalse(app.getSharedPreferences("", 0).contains("l"));
    }
}
