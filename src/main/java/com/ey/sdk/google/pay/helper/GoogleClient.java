package com.ey.sdk.google.pay.helper;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ey.sdk.base.common.log.Log;

import java.util.List;

/**
 * Singleton holding the BillingClient that GooglePayApi uses; its purchase updates go to
 * GooglePayApi.doPurchasesUpdated.
 */
public class GoogleClient {

    public static GoogleClient instance;

    public BillingClient billingClient;

    public static GoogleClient getInstance() {
        if (instance == null) {
            instance = new GoogleClient();
        }
        return instance;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public boolean isClientConnected() {
        // Also false before the first connect, since billingClient is still null then.
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Builds the BillingClient on the first call, then connects it unless it is ready.
     */
    public void connect(Context context, final GoogleClientListener listener) {
        // The client is built once and kept. Later calls reuse it, so the PurchasesUpdatedListener
        // set here is the only one, and every purchase update goes to GooglePayApi.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                            GooglePayApi.getInstance().doPurchasesUpdated(billingResult, purchases);
                        }
                    })
                    .enablePendingPurchases()
                    .build();
        }
        // A client that is already ready answers at once on the caller's thread and skips
        // startConnection.
        if (billingClient.isReady()) {
            listener.onConnectSuccess(billingClient);
            return;
        }
        // onBillingServiceDisconnected can come after a successful setup, so one listener may get
        // onConnectFailed after onConnectSuccess.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("GoogleClient connected");
                    listener.onConnectSuccess(billingClient);
                } else {
                    Log.e("GoogleClient connect failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    listener.onConnectFailed();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("GoogleClient disconnected");
                listener.onConnectFailed();
            }
        });
    }

    public interface GoogleClientListener {
        void onConnectSuccess(BillingClient client);

        void onConnectFailed();
    }
}
