/*
 * Runs TuringDIDService against a local DeviceIdServer. setUp points HttpSender at it, clears the
 * SdkState flags and installs a fresh TuringIdManager, and tearDown quits the manager's handler
 * looper. Results are read through getTuringDID and its error code. A fresh manager over the same
 * preferences stands for a new process, and idling the handler's looper lets queued work run. The
 * tests cover the stored result, refresh of an expired one, timeout, and the codes of failed
 * fetches.
 */
package com.tencent.turingfd.sdk.ams.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.DeviceIdServer;

@RunWith(RobolectricTestRunner.class)
public class TuringDIDServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceIdServer server;

    @Before
    public void setUp() throws Exception {
        server = new DeviceIdServer();
        HttpSender.serverUrl = server.url();
        SdkState.libraryLoaded = false;
        SdkState.initialized = false;
        TuringIdManager.instance = new TuringIdManager();
    }

    @After
    public void tearDown() {
        quitHandler();
        server.stop();
    }

    /**
     * Quits the looper so its thread ends before the manager is replaced or the test ends.
     */
    private void quitHandler() {
        if (TuringIdManager.getInstance().handler != null) {
            TuringIdManager.getInstance().handler.getLooper().quit();
        }
    }

    private int code() {
        return TuringDIDService.getTuringDID(context).getErrorCode();
    }

    @Test
    public void freshIdFromTheServerThenTheStoredOne() {
        TuringDIDService.init(new TuringDIDConfig(context, "app-key").setRequestType(1));
        ITuringDID first = TuringDIDService.getTuringDID(context);
        assertEquals(0, first.getErrorCode());
        assertEquals(40, first.getDeviceId().length());
        assertFalse(first.getToken().isEmpty());
        // Expiry is in seconds and lies more than 3500 s ahead.
        assertTrue(first.getExpireTime() > System.currentTimeMillis() / 1000 + 3500);
        assertEquals(1, server.requests.get());

        // As in a new process: the saved result answers, with no request.
        quitHandler();
        TuringIdManager.instance = new TuringIdManager();
        TuringDIDService.init(new TuringDIDConfig(context, "app-key"));
        ITuringDID again = TuringDIDService.getTuringDID(context);
        assertEquals(first.getDeviceId(), again.getDeviceId());
        assertEquals(first.getToken(), again.getToken());
        assertEquals(1, server.requests.get());

        // With nothing saved, another app key on the same device gets its own id and token.
        quitHandler();
        context.getSharedPreferences(DataStore.PREFS, Context.MODE_PRIVATE).edit().remove("code").commit();
        TuringIdManager.instance = new TuringIdManager();
        TuringDIDService.init(new TuringDIDConfig(context, "other-key"));
        ITuringDID other = TuringDIDService.getTuringDID(context);
        assertEquals(2, server.requests.get());
        assertNotEquals(first.getDeviceId(), other.getDeviceId());
        assertNotEquals(first.getToken(), other.getToken());
    }

    @Test
    public void expiredResultIsAnsweredWhileRefreshedInTheBackground() {
        TuringDIDService.init(new TuringDIDConfig(context, "app-key"));
        ITuringDID fresh = TuringDIDService.getTuringDID(context);
        TuringIdManager manager = TuringIdManager.getInstance();
        // One second in the past makes the cached result expired.
        manager.cachedResult.expireTime = System.currentTimeMillis() / 1000 - 1;

        // The expired token is still answered at once, while a refresh waits on the handler.
        assertEquals(fresh.getToken(), TuringDIDService.getTuringDID(context).getToken());
        // Idling runs the refresh: a second request gives the same device id, a new token and a
        // future expiry, and requesting turns back to false.
        shadowOf(manager.handler.getLooper()).idle();
        assertEquals(2, server.requests.get());
        assertEquals(fresh.getDeviceId(), manager.cachedResult.deviceId);
        assertNotEquals(fresh.getToken(), manager.cachedResult.token);
        assertTrue(manager.cachedResult.getExpireTime() > System.currentTimeMillis() / 1000);
        assertFalse(manager.requesting.get());
    }

    @Test
    public void codesBeforeTheLibraryAndBeforeInit() {
        assertEquals(-10001, code());
        SdkState.libraryLoaded = true;
        assertEquals(-10002, code());
    }

    @Test
    public void timeoutAnswersTheCodeAndTheLateResultFillsTheCache() {
        TuringDIDService.init(new TuringDIDConfig(context, "app-key").setTimeout(50));
        TuringIdManager manager = TuringIdManager.getInstance();
        // Holds the handler for a second, so the 50 ms timeout passes before the request can run.
        manager.handler.post(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        });
        assertEquals(-10004, code());
        // Once the looper runs, the late result fills the cache, and the next call answers 0 with
        // no second request.
        shadowOf(manager.handler.getLooper()).idle();
        assertEquals(0, code());
        assertEquals(1, server.requests.get());
    }

    @Test
    public void failedFetchesBecomeTheirCodes() throws Exception {
        // The server refuses a request without app key with status -1.
        TuringDIDService.init(new TuringDIDConfig(context, ""));
        assertEquals(-30001, code());

        TuringDIDService.init(new TuringDIDConfig(context, "app-key"));
        // Same server, other path: the fetch fails with -22404.
        HttpSender.serverUrl = server.url().replace("/?", "/other?");
        assertEquals(-22404, code());
        int port;
        // Port 0 picks a free port; once closed, nothing listens there, and the fetch fails with
        // -22056.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        HttpSender.serverUrl = "http://127.0.0.1:" + port + "/?mc=2";
        assertEquals(-22056, code());
        // A URL with no scheme gives -21053, and no active network gives -21052.
        HttpSender.serverUrl = "device-id?mc=2";
        assertEquals(-21053, code());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(-21052, code());

        // Ten native calls that did not return stop further requests: nine are counted, and the
        // tenth dies (as in a crash) where its raised count is stored.
        ParamUtils.setInt(context, "301", 9);
        TuringDIDService.init(new TuringDIDConfig(context, "app-key").setRequestType(2));
        // Throws on any preference change, so the call dies at the moment it stores a value.
        SharedPreferences.OnSharedPreferenceChangeListener crash = (prefs, key) -> {
            throw new IllegalStateException(key);
        };
        context.getSharedPreferences(DataStore.PREFS, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(crash);
        try {
            code();
        } catch (IllegalStateException died) {
        }
        // With the count raised past nine, the next call answers -10005.
        assertEquals(-10005, code());
    }
}
