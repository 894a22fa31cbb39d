/*
 * Runs Robolectric tests of the small utilities. SharedPrefsUtil must keep each saved value type,
 * and BundleUtil turns bundles into pairs and parses integers with a fallback. RandomUtil must
 * stay within its inclusive bounds, and UrlUtil appends query parameters and encodes text. The
 * shared-preferences test calls YsdkContext.init first, because the store reads its context from
 * there.
 */
package com.tencent.ysdk.libware.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;


import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.framework.common.KVPair;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibwareUtilTest {

    @Test
    public void sharedPrefsKeepEveryType() {
        YsdkContext.getInstance().init(RuntimeEnvironment.getApplication());
        SharedPrefsUtil.save("s", "text");
        SharedPrefsUtil.save("i", 7);
        SharedPrefsUtil.save("b", true);
        SharedPrefsUtil.save("f", 1.5f);
        SharedPrefsUtil.save("l", 9L);
        // A value of no primitive type is expected to come back as the text "other" when read with
        // a string default.
        SharedPrefsUtil.save("o", new StringBuilder("other"));
        assertEquals("text", SharedPrefsUtil.get("s", ""));
        assertEquals(7, SharedPrefsUtil.get("i", 0));
        assertEquals(true, SharedPrefsUtil.get("b", false));
        assertEquals(1.5f, SharedPrefsUtil.get("f", 0f));
        assertEquals(9L, SharedPrefsUtil.get("l", 0L));
        assertEquals("other", SharedPrefsUtil.get("o", ""));
        // A null default is expected to give null even though "s" holds "text".
        assertNull(SharedPrefsUtil.get("s", null));
        // The values land in the preferences file named "sp_data".
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences("sp_data", 0).contains("l"));
    }

    @Test
    public void bundlesTextAndUrls() {
        Bundle b = new Bundle();
        b.putString("a", "1");
        b.putInt("n", 2);
        // The null string is dropped, so only "a" and the int "n" become pairs, giving 2.
        b.putString("gone", null);
        Vector<KVPair> pairs = BundleUtil.bundleToPairs(b);
        assertEquals(2, pairs.size());
        assertEquals(0, BundleUtil.bundleToPairs(null).size());
        assertEquals(12, BundleUtil.parseIntOrDefault("12", 3));
        // "12a" and "" are not whole numbers, so the default 3 comes back.
        assertEquals(3, BundleUtil.parseIntOrDefault("12a", 3));
        assertEquals(3, BundleUtil.parseIntOrDefault("", 3));

        int[] seen = new int[4];
        // Over 30000 draws from 1..3, each value should appear about 10000 times; the band 9000 to
        // 11000 allows for chance. An empty seen[0] shows 1 is the lowest result, and a result of
        // 4 would overflow the array.
        for (int i = 0; i < 30000; i++) {
            seen[RandomUtil.randomInt(1, 3)]++;
        }
        assertEquals(0, seen[0]);
        for (int v = 1; v <= 3; v++) {
            assertTrue(seen[v] + "", seen[v] > 9000 && seen[v] < 11000);
        }

        // A URL that already has "?" gets "&" before the new parameter. A URL without one gets
        // "?", even when the parameter is empty; an empty URL stays empty.
        assertEquals("a?b=1&c", UrlUtil.appendParam("a?b=1", "c"));
        assertEquals("a?", UrlUtil.appendParam("a", ""));
        assertEquals("", UrlUtil.appendParam("", "c"));
        // RFC 3986 encoding: the space becomes %20 and "*" becomes %2A, while "~" stays as it is
        // because it is unreserved.
        assertEquals("a%20b%2A~", UrlUtil.encodeRfc3986("a b*~"));
        assertEquals("", UrlUtil.encodeNullable(null));
    }
}
