package com.ey.sdk.google.pay.helper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.google.pay.service.itf.GoogleProductDetailsQueryListener;
import com.ey.sdk.google.pay.service.itf.GoogleQuerySkuDetailListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription side of GooglePayApi: the store's details of subscriptions, and the owned
 * subscription of a product.
 */
public class SubPayments {

    public static SubPayments instance;

    public static SubPayments getInstance() {
        if (instance == null) {
            instance = new SubPayments();
        }
        return instance;
    }

    /**
     * Gives the details of the ids that are subscriptions; when none is, no answer is given (the
     * in-app query answers for those ids).
     */
    public void querySUBSDetails(BillingClient billingClient, List<String> skuIDs, final GoogleQuerySkuDetailListener skuDetailListener) {
        // A null or empty list answers onFailed at once, and no store query is made.
        if (skuIDs == null || skuIDs.isEmpty()) {
            skuDetailListener.onFailed();
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : skuIDs) {
            // Every id is asked for as SUBS, so the answer may hold fewer entries than skuIDs, or
            // none.
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e("querySUBSDetails failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    skuDetailListener.onFailed();
                } else if (productDetails == null || productDetails.isEmpty()) {
                    Log.d("querySUBSDetails: no subscription among " + skuIDs);
                } else {
                    // Reached only with a non-empty list, so onSuccess never gets null or an empty
                    // list from here.
                    skuDetailListener.onSuccess(productDetails);
                }
            }
        });
    }

    /**
     * Gives the owned (purchased or pending) subscription of productId, or null when there is none.
     */
    public void querySUBSUnConsumedPurchase(BillingClient billingClient, final String productId, final GoogleProductDetailsQueryListener listener) {
        // This asks for all of the account's subscriptions. The productId filter is applied to the
        // answer below.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e("querySUBSUnConsumedPurchase failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    listener.onFailed();
                    return;
                }
                List<Purchase> owned = new ArrayList<>();
                // A purchase is kept when it is PURCHASED or PENDING and any of its products
                // equals productId. Its acknowledgement state is not checked, and other states are
                // dropped.
                for (Purchase purchase : purchases) {
                    if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            || purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                            && purchase.getProducts().contains(productId)) {
                        owned.add(purchase);
                    }
                }
                // An empty match is sent as null, never as an empty list, so a listener tests for
                // null to find "none".
                listener.onSuccess(owned.isEmpty() ? null : owned);
            }
        });
    }
}
