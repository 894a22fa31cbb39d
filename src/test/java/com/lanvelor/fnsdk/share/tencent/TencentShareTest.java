/*
 * Tests FNShareImpl's QQ path. share() starts TCEntryActivity, which the test builds from the
 * started intent; that activity starts the QQ share intent for a result. answer() then replies
 * like the QQ app and idles the main looper, so the callback reaches RecordingShareListener. The
 * tests check the intent extras, which field chooses the share style, how text is cut to each
 * target's limit, and how errors and cancels are reported. They also check that unregister drops
 * an answer.
 */
package com.lanvelor.fnsdk.share.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.RecordingShareListener;
import com.tencent.connect.common.Constants;
import com.tencent.connect.share.QQShare;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * QQ shares from FNShareImpl to the QQ app and back; the test plays the QQ app by answering the
 * share intent the entry activity starts for a result.
 */
@RunWith(RobolectricTestRunner.class)
public class TencentShareTest {
    private Activity game;
    private final FNShareImpl impl = new FNShareImpl();
    private final RecordingShareListener listener = new RecordingShareListener();
    private final List<String> heard = listener.heard;

    @Before
    public void setUp() {
        game = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        // TencentShare is a singleton, so an unanswered share would otherwise carry its listener
        // into the next test.
        TencentShare.getInstance().unregister();
    }

    private static FNShareItem item(String title, String desc, String link) {
        FNShareItem item = new FNShareItem();
        item.title = title;
        item.desc = desc;
        item.link = link;
        return item;
    }

    /** The share's start: FNShareImpl opens the entry activity, which sends the share to the QQ app. */
    private TCEntryActivity share(FNShareItem item, String target) {
        // The app id is set before init on every share, and the intent check below expects it.
        FNShareConfig.qqAppId = "1101";
        impl.init(game);
        impl.share(game, target, item, listener);
        Intent entry = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(TCEntryActivity.class, entry).setup().get();
    }

    /** The QQ app's side: the share intent it got, then its answer ("result" plus extras). */
    private ShadowActivity.IntentForResult answer(TCEntryActivity entry, String result, String... extras) {
        ShadowActivity.IntentForResult sent = shadowOf(entry).getNextStartedActivityForResult();
        Intent reply = new Intent().putExtra("result", result);
        // Extras come in key and value pairs, so an odd count would throw an index error.
        for (int i = 0; i < extras.length; i += 2) {
            reply.putExtra(extras[i], extras[i + 1]);
        }
        shadowOf(entry).receiveResult(sent.intent, Activity.RESULT_OK, reply);
        // Runs the callbacks posted to the main looper before the caller inspects heard.
        shadowOf(Looper.getMainLooper()).idle();
        return sent;
    }

    @Test
    public void qqLinkShareIsAnsweredByTheApp() {
        TCEntryActivity entry = share(item("Game", "Come play", "https://game.test/x"), "qq_friends");
        ShadowActivity.IntentForResult sent = answer(entry, "complete", "response", "{\"ret\":0}");

        assertEquals("com.tencent.mobileqq", sent.intent.getPackage());
        assertEquals(Constants.REQUEST_QQ_SHARE, sent.requestCode);
        assertEquals("qq", sent.intent.getStringExtra("share_to"));
        assertEquals("1101", sent.intent.getStringExtra("app_id"));
        assertEquals("https://game.test/x", sent.intent.getStringExtra("targetUrl"));
        assertEquals("Come play", sent.intent.getStringExtra("summary"));
        assertTrue(entry.isFinishing());
        assertEquals("[succ Game]", heard.toString());
        // a later result is not passed on
        TencentShare.getInstance().finishShareOnFailed("late");
        assertEquals("[succ Game]", heard.toString());
    }

    @Test
    public void theFirstFilledFieldChoosesTheStyle() {
        // The link wins over the image path: the intent carries targetUrl and no local image.
        FNShareItem linkAndImage = item("A", "a", "https://game.test/a");
        linkAndImage.imagePath = "/sdcard/a.png";
        Intent link = answer(share(linkAndImage, "qq_friends"), "cancel").intent;
        assertEquals("https://game.test/a", link.getStringExtra("targetUrl"));
        assertNull(link.getStringExtra("imageLocalUrl"));

        // A blank link counts as empty, so the image URL becomes the target.
        FNShareItem urlAndImage = item("B", "b", "  ");
        urlAndImage.imageUrl = "https://game.test/b.png";
        urlAndImage.imagePath = "/sdcard/b.png";
        Intent url = answer(share(urlAndImage, "qq_friends"), "cancel").intent;
        assertEquals("https://game.test/b.png", url.getStringExtra("targetUrl"));

        // With no link and no image URL, the local image path gives an image-type share.
        FNShareItem image = item("C", "c", null);
        image.imagePath = "/sdcard/c.png";
        Intent local = answer(share(image, "qq_friends"), "cancel").intent;
        assertEquals(QQShare.SHARE_TO_QQ_TYPE_IMAGE, local.getIntExtra("req_type", 0));
        assertEquals("/sdcard/c.png", local.getStringExtra("imageLocalUrl"));

        // An unsupported target fails at once, without starting the entry activity.
        impl.share(game, "wechat_friends", item("D", "d", null), listener);
        impl.share(game, "qq_friends", item(" ", null, null), listener);
        // The three "cancel" entries come from the three answers above.
        assertEquals("[cancel, cancel, cancel, fail 不支持分享到 wechat_friends]", heard.subList(0, 4).toString());
        assertTrue(heard.get(4).startsWith("fail 参数值不完整"));
    }

    @Test
    public void longTextIsCutToEachTargetsLimit() {
        // 2 spaces plus 31 t's is 33 characters; the QQ friends limit leaves 30 t's and cuts the
        // 41 d's to 40. The item itself is changed too.
        String title = "  " + "t".repeat(31);
        FNShareItem qq = item(title, "d".repeat(41), "https://game.test/x");
        Intent toQQ = answer(share(qq, "qq_friends"), "cancel").intent;
        assertEquals("t".repeat(30), toQQ.getStringExtra("title"));
        assertEquals("d".repeat(40), toQQ.getStringExtra("summary"));
        assertEquals("t".repeat(30), qq.title);

        // The QQ zone limits are 200 for the title and 600 for the summary.
        FNShareItem zone = item("z".repeat(201), "y".repeat(601), "https://game.test/x");
        Intent toZone = answer(share(zone, "qq_zone"), "cancel").intent;
        assertEquals("qzone", toZone.getStringExtra("share_to"));
        assertEquals(200, toZone.getStringExtra("title").length());
        assertEquals(600, toZone.getStringExtra("summary").length());

        FNShareItem shortOne = item(" short ", "", "https://game.test/x");
        Intent kept = answer(share(shortOne, "qq_friends"), "cancel").intent;
        // A title within the limit keeps its spaces, so spaces are trimmed only from text that
        // needs cutting.
        assertEquals(" short ", kept.getStringExtra("title"));
    }

    @Test
    public void errorsAndCancelsReachTheCallerAndUnregisterDropsAnAnswer() {
        answer(share(item("A", "", "https://game.test/x"), "qq_friends"),
                "error", "error_msg", "denied", "error_detail", "no rights");
        answer(share(item("B", "", "https://game.test/x"), "qq_zone"), "cancel");
        // backing out of the QQ app gives no answer intent and RESULT_CANCELED
        TCEntryActivity backedOut = share(item("D", "", "https://game.test/x"), "qq_friends");
        // A null reply with RESULT_CANCELED counts as cancel, and the entry activity still
        // finishes.
        shadowOf(backedOut).receiveResult(shadowOf(backedOut).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backedOut.isFinishing());
        assertEquals("[fail denied, no rights, cancel, cancel]", heard.toString());

        TCEntryActivity entry = share(item("C", "", "https://game.test/x"), "qq_friends");
        // After unregister the answer is dropped: the entry stays open and heard keeps its three
        // entries.
        TencentShare.getInstance().unregister();
        answer(entry, "complete");
        assertFalse(entry.isFinishing());
        assertEquals(3, heard.size());
    }
}
