package com.ey.sdk.base.core.ad.admob;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adnetwork.stub.Ad;
import com.dalrevex.sdk.unity.helper.AdBridge;
import com.dalrevex.sdk.unity.helper.AppTestBase;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.model.AdType;
import com.ey.sdk.base.pub.EasyAdPlaform;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The low ids, which come before the lv1 id when the level falls to the first one.
     */
    static final String I1 = "inters-low1", I2 = "inters-low2";

    /** The OnAdResult events Unity received, as "eventType adType". */
    static List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (String message : AppTestBase.unityMessages()) {
            int at = message.indexOf("OnAdResult: ");
            if (at >= 0) {
                // 12 is the length of "OnAdResult: ", so only the JSON after it is parsed.
                JSONObject event = new JSONObject(message.substring(at + 12));
                events.add(event.getString("eventType") + " " + event.getString("adType"));
            }
        }
        return events;
    }

    static List<String> posIds(AdType adType) {
        return AdPosIdController.getInstance().getPosIds(adType);
    }

    /** Whether the stand-in's ad of the type is on screen (the platform keeps it private). */
    static boolean visible(AdType adType) throws Exception {
        // Reads the private slots map of EasyAdPlaform to find the ad object of the type.
        Field slots = EasyAdPlaform.class.getDeclaredField("slots");
        slots.setAccessible(true);
        Object slot = ((Map<?, ?>) slots.get(EasyAdPlaform.getInstance())).get(adType);
        Field ad = slot.getClass().getDeclaredField("ad");
        ad.setAccessible(true);
        return ((Ad) ad.get(slot)).isVisible();
    }

    @Test
    public void rewardAdSendsTheRewardOnCloseAndLoadsAgain() throws Exception {
        AppTestBase.start();
        AdBridge ads = AdBridge.getInstance();
        assertTrue(ads.isRewardFlag());
        ads.showRewardAd("menu");
        // Only the show event arrives before idle. The reward and the close come from tasks on the
        // main looper.
        assertEquals(asList("onAdShow video"), events());
        // The flag is false while the ad is on screen and true again once the next load finishes.
        assertFalse(ads.isRewardFlag());
        AppTestBase.idle();
        assertEquals(asList("onAdShow video", "onAdReward video", "onAdClose video"), events());
        assertTrue(ads.isRewardFlag());
    }

    @Test
    public void interstitialShowsClosesAndLoadsAgain() throws Exception {
        AppTestBase.start();
        AdBridge ads = AdBridge.getInstance();
        assertTrue(ads.isIntersFlag());
        ads.showInterstitialAd("level_end");
        AppTestBase.idle();
        assertEquals(asList("onAdShow inters", "onAdClose inters"), events());
        assertTrue(ads.isIntersFlag());
    }

    @Test
    public void bannerThatBecomesReadyIsShownOnlyAfterShowAndNotAfterHide() throws Exception {
        // Each pass starts fresh. Loads fail at launch so no banner exists, and Ad.reset lets the
        // load started by the show succeed.
        for (boolean hide : new boolean[] {true, false}) {
            AppTestBase.reset();
            Ad.failLoads("No fill");
            AppTestBase.launch();
            Ad.reset();
            AdBridge.getInstance().showBannerAd(); // no banner yet: the show starts a load
            // A hide that comes before the load completes keeps the late banner off screen, so no
            // onAdShow is sent.
            if (hide) AdBridge.getInstance().hideBannerAd();
            AppTestBase.idle();
            assertEquals(hide ? asList() : asList("onAdShow banner"), events());
        }
    }

    @Test
    public void nativeTemplateAndPatchShowAndHide() throws Exception {
        AppTestBase.start();
        AdBridge ads = AdBridge.getInstance();
        assertTrue(ads.isNativeFlag() && ads.isTemplateFlag() && ads.getPatchFlag());
        ads.showNativeAd("shop");
        ads.showTemplateAd("shop");
        ads.showPatchAd("{}");
        AppTestBase.idle();
        assertEquals(asList("onAdShow native", "onAdShow template", "onAdShow patch"), events());
        assertTrue(visible(AdType.Native) && visible(AdType.Template) && visible(AdType.Patch));
        ads.hideNativeAd();
        ads.hideTemplateAd();
        ads.hidePatchAd();
        // Checked without idle, so each hide takes effect at once.
        assertFalse(visible(AdType.Native) || visible(AdType.Template) || visible(AdType.Patch));
    }

    @Test
    public void showMsgShowsAToast() throws Exception {
        AppTestBase.start();
        AdBridge.getInstance().showMsg("Saved");
        AppTestBase.idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsWithNoAdCountTriesAndSkipsUnlessNetworkErrorsAndThreeFallBackToLowIds() throws Exception {
        AppTestBase.reset();
        // Every load at launch fails with a network error.
        Ad.failLoads("Network error");
        AppTestBase.launch();
        AdAutoManager auto = AdAutoManager.getInstance();
        AdBridge ads = AdBridge.getInstance();
        ads.showInterstitialAd("a");
        AppTestBase.idle();
        Ad.failLoads("No fill");
        ads.showInterstitialAd("a"); // still paused; its load's error is not network related
        AppTestBase.idle();
        // Neither paused show counted toward tryShowAll.
        assertEquals(0, auto.tryShowAll);
        ads.showInterstitialAd("a");
        ads.showNativeAd("a");
        AppTestBase.idle();
        // Two shows with no ad ready, one per type, each count as one try and one skip.
        assertEquals(2, auto.tryShowCount);
        assertEquals(2, auto.skipCount);
        // Two such tries do not yet move the pos ids.
        assertTrue(posIds(AdType.Inters).isEmpty());
        // The third try without an ad fills both types with the low ids and lv1, zeroes both
        // counters and brings tryShowAll to 3.
        ads.showInterstitialAd("a");
        AppTestBase.idle();
        assertTrue(events().isEmpty());
        assertEquals(asList(I1, I2, "inters-lv1"), posIds(AdType.Inters));
        assertEquals(asList("native-low1", "native-low2", "native-lv1"), posIds(AdType.Native));
        assertEquals(0, auto.tryShowCount);
        assertEquals(0, auto.skipCount);
        assertEquals(3, auto.tryShowAll);
        // With loads working again, the next load uses the first low id.
        Ad.reset();
        ads.showInterstitialAd("a");
        AppTestBase.idle();
        assertTrue(AppTestBase.logged(Log.TAG, "ad loaded inters id:" + I1));
    }

    @Test
    public void fiveTriesAreStoredAndMoveThePosIdsThatTheLoadsUseAtTheNextStart() throws Exception {
        AppTestBase.start();
        assertTrue(posIds(AdType.Inters).isEmpty()); // a new user's start only reports
        assertTrue(AppTestBase.logged(EventReporter.TAG, "admob_lt_event"));
        // Five tries, each with an ad ready. They are stored and read at the next start.
        for (int i = 0; i < 5; i++) {
            AdBridge.getInstance().showInterstitialAd("a");
            AppTestBase.idle();
        }
        AppTestBase.start();
        // rate = 100 × showCnt / tryShowCnt = 100 × 5 / 5 = 100.0.
        assertTrue(AppTestBase.logged(EventReporter.TAG, "showCnt:5,tryShowCnt:5,rate:100.0"));
        assertEquals(asList(I1, I2, "inters-lv1"), posIds(AdType.Inters));
        assertTrue(AppTestBase.logged(Log.TAG, "ad loaded inters id:" + I1));
        assertTrue(AppTestBase.logged(Log.TAG, "ad loaded native id:native-low1"));
        // The new start zeroes the window's try count but keeps the total of 5.
        assertEquals(0, AdAutoManager.getInstance().tryShowCount);
        assertEquals(5, AdAutoManager.getInstance().tryShowAll);
    }

    @Test
    public void storedRemoteDataAndTheShowRateOfFiveTriesPickThePosIdsAtTheNextStart() throws Exception {
        AppTestBase.start();
        // Three inter levels by ecpm range written as "low-high", and one native level covering
        // 0-99.
        String data = "{\"data_inter\":[{\"ecpm\":\"0-5\",\"posid\":\"i1\"},{\"ecpm\":\"5-10\",\"posid\":\"i2\"},"
                + "{\"ecpm\":\"10-99\",\"posid\":\"i3\"}],\"data_native\":[{\"ecpm\":\"0-99\",\"posid\":\"n1\"}]}";
        // downup "0;0" replaces the shipped "1;1" seen in buildPosIdsRules.
        AdAutoManager.getInstance().onRemoteConfig(
                new JSONObject().put("ad_auto_control_data", data).put("ad_auto_downup", "0;0"));
        // Shows out of five tries, each earning 0.012 (ecpm 12, the third range): 80% and 60% keep
        // it, 40% moves one down, 20% two.
        int[] shows = {4, 3, 2, 1};
        // The 20% case lands on the lowest level, which puts the low ids first, so its first id is
        // I1.
        String[] first = {"i3", "i3", "i2", I1};
        for (int k = 0; k < shows.length; k++) {
            AdAutoManager auto = AdAutoManager.getInstance();
            for (int t = 0; t < 5; t++) auto.onTryShow();
            for (int s = 0; s < shows[k]; s++) auto.onShow(0.012f);
            // Each start picks the ids from the window of tries and shows just stored.
            AppTestBase.start();
            assertEquals(first[k], posIds(AdType.Inters).get(0));
            // ecpm 12 lies in n1's 0-99, the only native range, so the native list stays the same
            // each round.
            assertEquals(asList("native-low1", "native-low2", "n1"), posIds(AdType.Native));
        }
        assertEquals(asList(I1, I2, "i1"), posIds(AdType.Inters));
        AppTestBase.start(); // no new window: the stored ecpm level and shift are used again
        assertEquals(asList(I1, I2, "i1"), posIds(AdType.Inters));
    }

    @Test
    public void buildPosIdsRules() throws Exception {
        AppTestBase.start(); // shipped data: lv1 0-5, lv2 5-10, lv3 10-1000; downup "1;1"
        AdAutoManager auto = AdAutoManager.getInstance();
        List<String> full = asList("inters-lv3", "inters-lv2", I1, I2, "inters-lv1");
        // An ecpm of 7, in lv2's 5-10, and one of 12, in lv3's 10-1000, give the same full list
        // from lv3 down.
        assertEquals(full, auto.buildPosIds(7f, 0).get(AdType.Inters));
        assertEquals("321------321", auto.posIdRecord); // stepping down reaches index 0
        assertEquals(full, auto.buildPosIds(12f, 0).get(AdType.Inters));
        assertEquals("32I------32N", auto.posIdRecord); // index 0 not reached: low ids then the first
        assertEquals(asList("inters-lv2", I1, I2, "inters-lv1"), auto.buildPosIds(7f, 5).get(AdType.Inters));
        assertEquals("2I1------2N1", auto.posIdRecord); // the shift stops at index 0
        // 2000 is beyond every range, which end at 1000, so no inter ids are built.
        assertTrue(auto.buildPosIds(2000f, 0).get(AdType.Inters).isEmpty());
        // 0 falls in lv1, giving only the low ids and lv1.
        assertEquals(asList(I1, I2, "inters-lv1"), auto.buildPosIds(0f, 0).get(AdType.Inters));
        assertEquals("1-1", auto.posIdRecord);
        // A downup with one part instead of "a;b" yields an empty map, not a map of empty lists.
        auto.downUpData = "1";
        assertTrue(auto.buildPosIds(7f, 0).isEmpty());
    }
}
