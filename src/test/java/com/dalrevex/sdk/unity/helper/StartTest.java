package com.dalrevex.sdk.unity.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.ey.sdk.google.pay.net.NetWorkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rm.aa.adremover.RMApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsWithTheChannelOfTheSettingsConnectedToBilling() throws Exception {
        // The order is reset, then products, then launch. launch connects and fetches at start,
        // and start() would clear these products.
        AppTestBase.reset();
        BillingClient.addInappProduct("coins_100", "$0.99", "USD");
        // 1990000 matches $1.99 at a million units per currency unit: 1.99 × 1,000,000.
        BillingClient.addSubsProduct("vip_weekly", "offer-1", "$1.99", "USD", 1990000);

        UnityActivity activity = AppTestBase.launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof RMApplication);
        assertSame(activity, UnityActivity.getCurrConext());
        // GooglePay read base_url from the settings, connected and fetched both product types.
        assertEquals("http://localhost:8080/", NetWorkUtils.baseUrl);
        assertEquals("true", AppTestBase.lastMessage(UnityActivity.CALLBACK_PRODUCT));
        assertTrue(activity.getProductInfo().contains("\"id\":\"vip_weekly\""));
    }
}
