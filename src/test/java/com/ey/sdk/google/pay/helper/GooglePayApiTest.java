package com.ey.sdk.google.pay.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.os.Looper;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.dalrevex.sdk.unity.helper.AppTestBase;
import com.dalrevex.sdk.unity.helper.UnityActivity;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.google.pay.net.NetWorkUtils;
import com.ey.sdk.google.pay.service.itf.GoogleProductDetailsQueryListener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The GooglePayApi purchase flow, with the app started on settings whose channel is GooglePay1.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayApiTest {
    private final MockWebServer server = new MockWebServer();

    /** UnityActivity whose settings asset names the GooglePay1 channel; all else is as shipped. */
    public static class GooglePay1Activity extends UnityActivity {
        private AssetManager assets;

        @Override
        public AssetManager getAssets() {
            // Built once and cached, since each build writes a new temporary archive.
            if (assets == null) {
                try {
                    String settings = new String(super.getAssets().open("easy_params.json").readAllBytes(), "UTF-8")
                            .replace("com.ey.sdk.google.pay.GooglePay\"", "com.ey.sdk.google.pay.GooglePay1\"");
                    File apk = File.createTempFile("settings", ".zip");
                    apk.deleteOnExit();
                    // AssetManager reads archives laid out like an APK, so the file sits under
                    // "assets/".
                    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                        zip.putNextEntry(new ZipEntry("assets/easy_params.json"));
                        zip.write(settings.getBytes("UTF-8"));
                    }
                    assets = new AssetManager();
                    assets.addAssetPath(apk.getPath());
                } catch (Exception e) {
                    // A settings file that cannot be read or rewritten fails the launch outright.
                    throw new RuntimeException(e);
                }
            }
            return assets;
        }
    }

    UnityActivity launch() throws Exception {
        UnityActivity activity = Robolectric.buildActivity(GooglePay1Activity.class).setup().get();
        AppTestBase.idle();
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        server.start();
        NetWorkUtils.baseUrl = server.url("/").toString();
        return activity;
    }

    @After
    public void tearDown() throws Exception {
        // Server answers still on their way reach this test's app, not the next test's.
        for (int i = 0; i < 500 && NetWorkUtils.retrofit != null
                && ((OkHttpClient) NetWorkUtils.retrofit.callFactory()).dispatcher().runningCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
        server.shutdown();
    }

    /**
     * Waits until the channel logs the given text.
     */
    static void idleUntil(String logged) throws Exception {
        AppTestBase.until(() -> AppTestBase.logged(Log.TAG, logged));
    }

    /**
     * %s is acknowledgementState. An expiryTimeMillis of "1700000000999" becomes an expireTime of
     * 1700000000: milliseconds turn into whole seconds and the 999 is dropped.
     */
    static final String SUB = "{\"acknowledgementState\":%s,\"autoRenewing\":true,\"countryCode\":\"US\","
            + "\"expiryTimeMillis\":\"1700000000999\",\"orderId\":\"GPA.1\",\"paymentState\":1,\"priceCurrencyCode\":\"USD\","
            + "\"purchaseType\":0,\"startTimeMillis\":\"1690000000000\"}";

    /** A purchase in the given state, of the given products (the stand-in makes only paid ones of one product). */
    static Purchase purchase(int state, String... products) throws Exception {
        // Purchase's constructor is reached by reflection. Every purchase made here has token
        // "token" and order "GPA.1".
        Constructor<Purchase> constructor = Purchase.class.getDeclaredConstructor(String.class, List.class,
                String.class, String.class, int.class, AccountIdentifiers.class);
        constructor.setAccessible(true);
        return constructor.newInstance("inapp", Arrays.asList(products), "token", "GPA.1", state, null);
    }

    @Test
    public void payIsUnpaidByDefault() throws Exception {
        AppTestBase.reset();
        BillingClient.addInappProduct("coins_100", "$0.99", "USD");
        UnityActivity activity = launch();

        activity.pay("{\"productId\":\"coins_100\",\"price\":99}");
        AppTestBase.idle();

        // GooglePay1 reports unset ids as the text "null", not as an empty string.
        assertEquals("{\"productId\":\"null\",\"cpOrderId\":\"null\",\"state\":false}", AppTestBase.lastMessage("OnPaySuc"));
    }

    @Test
    public void paidInappProductConsumesTheEarlierPurchaseFirstAndIsCheckedByTheServer() throws Exception {
        AppTestBase.reset();
        BillingClient.addInappProduct("coins_100", "$0.99", "USD");
        // This purchase is already owned, and the paid flow succeeds only once it is consumed.
        Purchase earlier = BillingClient.addOwnedPurchase(BillingClient.ProductType.INAPP, "coins_100");
        UnityActivity activity = launch();
        // Answers are served in order: "{}" to the first getSubscription, "ok" to
        // acknowledgeSubscription, and the acknowledged record to the second getSubscription.
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{\"result\":\"ok\"}"));
        server.enqueue(new MockResponse().setBody("{\"data\":" + String.format(SUB, 1) + "}"));
        BillingClient.payNextFlow();

        activity.pay("{\"productId\":\"coins_100\",\"price\":99}");
        idleUntil("getSubscription productId:coins_100");

        // Had the earlier purchase not been consumed first, the store would answer "already owned".
        List<Purchase> owned = BillingClient.getOwnedPurchases();
        assertEquals(1, owned.size());
        Purchase paid = owned.get(0);
        assertNotEquals(earlier.getPurchaseToken(), paid.getPurchaseToken());
        assertEquals("{\"productId\":\"coins_100\",\"cpOrderId\":\"" + paid.getOrderId() + "\",\"state\":true}",
                AppTestBase.lastMessage("OnPaySuc"));
        RecordedRequest check = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/getSubscription", check.getPath());
        Map<String, String> sent = new HashMap<>();
        for (String field : check.getBody().readUtf8().split("&")) {
            sent.put(field.split("=")[0], field.split("=")[1]);
        }
        // The signature covers the other fields only, so it is removed before recomputing.
        String signature = sent.remove("signature");
        assertEquals(activity.getPackageName(), sent.get("packageName"));
        assertEquals(paid.getPurchaseToken(), sent.get("token"));
        assertEquals(NetWorkUtils.signature(sent, "YOUR_SIGNATURE_SECRET"), signature);
        assertEquals("/acknowledgeSubscription", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals("/getSubscription", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // The record from the last answer is kept even though the product is in-app.
        assertEquals(1, GooglePayApi.getInstance().getSubscriptions().size());
        assertEquals("coins_100", GooglePayApi.getInstance().getSubscriptions().get(0).productId);
    }

    @Test
    public void heldSubscriptionIsReplacedByAFreeTrialOffer() throws Exception {
        AppTestBase.reset();
        // The offer's price is 0 micros, making it a free trial.
        BillingClient.addSubsProduct("vip_weekly", "trial-offer", "Free", "USD", 0);
        Purchase old = BillingClient.addOwnedPurchase(BillingClient.ProductType.SUBS, "vip_weekly");
        UnityActivity activity = launch();
        BillingClient.payNextFlow();

        activity.pay("{\"productId\":\"vip_weekly\",\"price\":199}");
        AppTestBase.idle();

        // The store drops the old subscription only for a flow that replaces its token.
        List<Purchase> owned = BillingClient.getOwnedPurchases();
        assertEquals(1, owned.size());
        assertNotEquals(old.getPurchaseToken(), owned.get(0).getPurchaseToken());
        assertTrue(AppTestBase.lastMessage("OnPaySuc").contains("\"productId\":\"vip_weekly\""));
        assertTrue(AppTestBase.lastMessage("OnPaySuc").contains("\"state\":true"));
    }

    @Test
    public void serverFailureIsRetriedAfterTwoSecondsAtMostFiveTimes() throws Exception {
        AppTestBase.reset();
        BillingClient.addInappProduct("coins_100", "$0.99", "USD");
        UnityActivity activity = launch();
        // Seven failures are queued, but only six requests may come: the first call and five
        // retries.
        for (int i = 0; i < 7; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        BillingClient.payNextFlow();

        activity.pay("{\"productId\":\"coins_100\",\"price\":99}");
        idleUntil("Retry attempt #1");
        // This is one millisecond short of the 2 s delay. The real sleep gives the network thread
        // time to send anything early, and nothing may come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        Thread.sleep(300);
        assertEquals(1, server.getRequestCount());
        for (int attempt = 2; attempt <= 5; attempt++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            idleUntil("Retry attempt #" + attempt);
        }
        // The fifth retry fails here. Twenty more seconds without a request show that the retries
        // have stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleUntil("Retry failed after 6 attempts");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(6, server.getRequestCount());
    }

    @Test
    public void productIdJoinsEveryProductOfThePurchase() throws Exception {
        // Products are joined with ", " in purchase order.
        assertEquals("coins_100, remove_ads", GooglePayApi.getProDuctId(purchase(1, "coins_100", "remove_ads")));
    }

    @Test
    public void acknowledgedSubscriptionIsValidAndExpiresInSeconds() throws Exception {
        GooglePayApi api = new GooglePayApi();
        api.processSubscription(new Gson().fromJson(String.format(SUB, 1), Map.class), purchase(1, "vip_weekly"));
        // An acknowledgementState of 1 gives a valid entry and 0 an invalid one. Entries keep the
        // order in which they were processed.
        api.processSubscription(new Gson().fromJson(String.format(SUB, 0), Map.class), purchase(1, "vip_weekly"));

        assertTrue(api.getSubscriptions().get(0).expireVaild);
        assertEquals(1700000000L, api.getSubscriptions().get(0).expireTime);
        assertFalse(api.getSubscriptions().get(1).expireVaild);
    }

    @Test
    public void unconsumedPurchaseIsTheFirstPaidOrPendingOneOfTheProduct() throws Exception {
        final List<Object> answers = new ArrayList<>();
        GoogleProductDetailsQueryListener record = new GoogleProductDetailsQueryListener() {
            @Override
            public void onSuccess(List<Purchase> purchases) {
                answers.add(purchases);
            }

            @Override
            public void onFailed() {
                answers.add("failed");
            }
        };
        // There are three cases. The first paid or pending purchase of the product is passed on
        // alone, and here the pending one comes before the paid coins_100.
        Purchase pending = purchase(Purchase.PurchaseState.PENDING, "coins_100");

        // State 0 is neither paid nor pending.
        new GooglePayApi.UnConsumedPurchaseFilter(record, "coins_100").onSuccess(Arrays.asList(purchase(0, "coins_100"),
                purchase(1, "remove_ads"), pending, purchase(1, "coins_100")));
        // Purchases of other products only give onSuccess with null.
        new GooglePayApi.UnConsumedPurchaseFilter(record, "coins_100").onSuccess(Arrays.asList(purchase(1, "remove_ads")));
        // A purchase that names no product makes the filter fail.
        new GooglePayApi.UnConsumedPurchaseFilter(record, "coins_100").onSuccess(Arrays.asList(purchase(1)));

        assertEquals(Arrays.asList(Collections.singletonList(pending), null, "failed"), answers);
    }
}
