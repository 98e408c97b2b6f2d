package com.ey.sdk.google.pay;

import static com.dalrevex.sdk.unity.helper.AppTestBase.idle;
import static com.dalrevex.sdk.unity.helper.AppTestBase.lastMessage;
import static com.dalrevex.sdk.unity.helper.AppTestBase.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.dalrevex.sdk.unity.helper.AppTestBase;
import com.dalrevex.sdk.unity.helper.UnityActivity;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.pub.EasyPlatform;
import com.ey.sdk.google.pay.net.NetWorkUtils;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    static final String PAY = UnityActivity.CALLBACK_PAY, PRODUCT = UnityActivity.CALLBACK_PRODUCT;
    static final String COINS = "{\"productId\":\"coins_100\",\"price\":99}";
    /**
     * A server answer with code "200". Each verified in-app purchase takes one of these.
     */
    static final String INAPP_OK = "{\"code\":\"200\",\"data\":{\"purchaseState\":0,\"acknowledgementState\":0}}";
    final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Starts the app with both product types in the store and the verification server served here. */
    UnityActivity startServed() throws Exception {
        // Products go into the store before launch so the startup query finds them.
        AppTestBase.reset();
        BillingClient.addInappProduct("coins_100", "$0.99", "USD");
        BillingClient.addInappProduct("remove_ads", "$2.99", "USD");
        BillingClient.addSubsProduct("vip_weekly", "offer-1", "$1.99", "USD", 1990000);
        UnityActivity activity = AppTestBase.launch();
        // The base address is set after launch and the cached client is cleared, so the next
        // request builds a client for this server.
        NetWorkUtils.baseUrl = server.url("/").toString();
        NetWorkUtils.retrofit = null;
        return activity;
    }

    /**
     * Reads the platform's channel field by reflection.
     */
    static GooglePay channel() throws Exception {
        return (GooglePay) AppTestBase.channelField().get(EasyPlatform.getInstance());
    }

    static int count(String method) {
        return AppTestBase.messages(method).size();
    }

    static boolean logged(String text) {
        return AppTestBase.logged(Log.TAG, text);
    }

    /**
     * Queues the same answer the given number of times. Each server request takes one answer from
     * the front.
     */
    void answer(String body, int times) {
        for (int i = 0; i < times; i++) {
            server.enqueue(new MockResponse().setBody(body));
        }
    }

    @Test
    public void payIsUnpaidUntilTheStorePaysThenVerifiedByTheServer() throws Exception {
        UnityActivity activity = startServed();
        // Without payNextFlow the store cancels the flow, and the report carries empty ids and
        // state false.
        activity.pay(COINS);
        idle();
        assertEquals("{\"productId\":\"\",\"cpOrderId\":\"\",\"state\":false}", lastMessage(PAY));
        assertTrue(logged("pay failed: Cancel payment"));

        // payNextFlow arms one successful flow. The call without productId does not use it and
        // sends no report, so the count stays 1 and the next pay(COINS) takes the flow.
        BillingClient.payNextFlow();
        activity.pay("{\"price\":99}"); // no productId: no purchase starts
        idle();
        assertEquals(1, count(PAY));
        answer(INAPP_OK, 1);
        activity.pay(COINS);
        // Verification goes over the network off the main thread, so this waits instead of idling.
        until(() -> count(PAY) == 2);
        assertTrue(lastMessage(PAY).matches(".*\"productId\":\"coins_100\".*\"state\":true.*"));
        String request = server.takeRequest().getBody().readUtf8();
        assertTrue(request.contains("productId=coins_100") && request.contains("signature="));
        // A verified in-app purchase is consumed, leaving nothing owned.
        assertTrue(BillingClient.getOwnedPurchases().isEmpty()); // consumed
    }

    @Test
    public void purchaseErrorsAndServerRefusalFailAndSkipPayCheckAsksNoServer() throws Exception {
        UnityActivity activity = startServed();
        BillingClient.addOwnedPurchase(BillingClient.ProductType.INAPP, "remove_ads");
        activity.pay("{\"productId\":\"remove_ads\",\"price\":299}");
        idle();
        assertTrue(lastMessage(PAY).contains("\"state\":false"));
        assertTrue(logged("pay failed: Item is already owned"));

        // With skipPayCheck the purchase is reported paid without any server request.
        channel().skipPayCheck = true;
        BillingClient.payNextFlow();
        activity.pay(COINS);
        idle();
        assertTrue(lastMessage(PAY).matches(".*\"coins_100\".*\"state\":true.*"));
        assertEquals(0, server.getRequestCount());

        channel().skipPayCheck = false;
        BillingClient.payNextFlow();
        // A "500" code from the server fails the payment even though the store paid.
        answer("{\"code\":\"500\",\"data\":{\"purchaseState\":0}}", 1);
        activity.pay(COINS);
        until(() -> count(PAY) == 3);
        assertTrue(lastMessage(PAY).contains("\"state\":false"));
    }

    @Test
    public void entitlementsDeliverAnUndeliveredPurchaseOnce() throws Exception {
        UnityActivity activity = startServed();
        String token = BillingClient.addOwnedPurchase(BillingClient.ProductType.INAPP, "coins_100").getPurchaseToken();
        answer(INAPP_OK, 1);
        activity.reqEntitledStatus();
        activity.reqEntitledStatus(); // the same token comes back twice
        until(() -> channel().isPurchasedToken(token)); // one delivered; the other waits for its answer
        // The second answer is queued only after the first token is recorded. The duplicate is
        // therefore checked against it and dropped instead of being reported a second time.
        answer(INAPP_OK, 1);
        until(() -> logged("existPurchasedToken is true"));
        assertEquals(1, count(PAY));
        assertTrue(lastMessage(PAY).matches(".*\"coins_100\".*\"state\":true.*"));
    }

    @Test
    public void subscriptionIsVerifiedListedWithItsExpiryAndReported() throws Exception {
        UnityActivity activity = startServed();
        assertEquals("false", lastMessage(UnityActivity.CALLBACK_SUB));
        assertEquals("", activity.getAllSubInfo());
        // There are two answers: one for the purchase and one for the re-check after reqSubStatus.
        // An expiryTimeMillis of 4102444800000 is reported as an expireTime of 4102444800, in
        // seconds.
        answer("{\"code\":\"200\",\"data\":{\"paymentState\":1,\"acknowledgementState\":0,"
                + "\"expiryTimeMillis\":4102444800000}}", 2);
        BillingClient.payNextFlow();
        activity.pay("{\"productId\":\"vip_weekly\",\"price\":199}");
        until(() -> count(PAY) == 1);
        assertTrue(lastMessage(PAY).matches(".*\"vip_weekly\".*\"state\":true.*"));
        assertEquals("/getSubscription", server.takeRequest().getPath());
        // "expireVaild" is the field name the app sends.
        assertEquals("{\"vip_weekly\":{\"productId\":\"vip_weekly\",\"expireTime\":4102444800,\"expireVaild\":true}}",
                activity.getAllSubInfo());

        activity.reqSubStatus();
        idle();
        // Advancing the main looper 6 seconds lets work posted with a delay run before the status
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("true", lastMessage(UnityActivity.CALLBACK_SUB));
        until(() -> count(PAY) == 2); // the re-check verified it again
        activity.SkipSub();
        assertEquals("https://play.google.com/store/account/subscriptions",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void productInfoListsWhatTheStoreHas() throws Exception {
        AppTestBase.reset();
        BillingClient.addInappProduct("coins_100", "$0.99", "USD");
        UnityActivity activity = AppTestBase.launch();
        // Startup reports false when a listed product is missing from the store, yet
        // getProductInfo still lists what was found. Type 1 is in-app and type 2 is subscription.
        assertEquals("false", lastMessage(PRODUCT)); // the subscription is missing
        String coins = "{\"id\":\"coins_100\",\"price\":\"$0.99\",\"des\":\"\",\"name\":\"coins_100\",\"type\":1,"
                + "\"priceCurrencyCode\":\"USD\"}";
        assertEquals("[" + coins + "]", activity.getProductInfo());

        BillingClient.addSubsProduct("vip_weekly", "offer-1", "$1.99", "EUR", 1990000);
        activity.reqProductInfo();
        idle();
        assertEquals("true", lastMessage(PRODUCT));
        assertEquals("[" + coins + ",{\"id\":\"vip_weekly\",\"price\":\"$1.99\",\"des\":\"\",\"name\":\"vip_weekly\","
                + "\"type\":2,\"priceCurrencyCode\":\"EUR\"}]", activity.getProductInfo());
    }

    @Test
    public void queryProductsAsksNoSubscriptionsWhenInappFailsAndReportsOnceForOneType() throws Exception {
        AppTestBase.reset();
        // Only the subscription is in the store, so the in-app query fails. The list stays "[]",
        // showing that no subscription query followed.
        BillingClient.addSubsProduct("vip_weekly", "offer-1", "$1.99", "USD", 1990000);
        UnityActivity activity = AppTestBase.launch();
        assertEquals("false", lastMessage(PRODUCT));
        assertEquals("[]", activity.getProductInfo());

        // With no subscription products named, one successful in-app query must give exactly one
        // report.
        channel().subsProductInfos.clear(); // settings naming in-app products only
        BillingClient.addInappProduct("coins_100", "$0.99", "USD");
        int before = count(PRODUCT);
        activity.reqProductInfo();
        idle();
        assertEquals(before + 1, count(PRODUCT));
        assertEquals("true", lastMessage(PRODUCT));
    }

    @Test
    public void billingRetriesOnceThenRebuildsTellingWaitingCalls() throws Exception {
        UnityActivity activity = startServed();
        GooglePay channel = channel();
        channel.skipPayCheck = true;
        // With the client dropped, pay has to connect first. Two failures use up the first attempt
        // and its single retry.
        channel.billingClient = null; // no connection to the store
        BillingClient.failNextConnections(2);
        BillingClient.payNextFlow();
        activity.pay(COINS); // waits for a new connection
        // This is the client connecting now, kept to compare once it has been rebuilt.
        BillingClient failed = channel.billingClient;
        idle();
        assertTrue(lastMessage(PAY).contains("\"state\":false"));
        assertTrue(BillingClient.getOwnedPurchases().isEmpty()); // no flow ran
        // The waiting pay was told false, and a new client replaced the failed one.
        assertNotSame(failed, channel.billingClient);

        activity.pay(COINS); // the rebuilt client connects
        idle();
        assertTrue(lastMessage(PAY).matches(".*\"coins_100\".*\"state\":true.*"));
    }

    @Test
    public void signatureHashesSortedNonEmptyValuesAndTheKey() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        // Empty and null values are left out, and "B" sorts before "a" because keys are compared
        // by character code.
        params.put("c", "");
        params.put("d", null);
        params.put("B", "3");
        // MD5 of "B=3&a=1&b=2&K"
        assertEquals("892117071A2AC73777CB1341A4107F4E", NetWorkUtils.signature(params, "K"));
    }

    @Test
    public void storeCallsOpenTheStoreShareAndReview() throws Exception {
        UnityActivity activity = AppTestBase.start();
        String details = "https://play.google.com/store/apps/details?id=";
        activity.startAppStore("com.other.game");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(details + "com.other.game", store.getDataString());
        // Store links go to the Play Store app by package.
        assertEquals("com.android.vending", store.getPackage());
        // An empty package name opens this app's own page.
        activity.startAppStore("");
        assertEquals(details + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        activity.shareText("my best lap");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share is wrapped in a chooser. The actual intent is its EXTRA_INTENT, whose text
        // ends with this app's store link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(details + activity.getPackageName()));

        activity.showReviewAlert();
        idle();
        // The review request is logged under PlayReview, with this app's package name last.
        assertTrue(ShadowLog.getLogsForTag("PlayReview").get(0).msg.endsWith(activity.getPackageName()));
    }
}
