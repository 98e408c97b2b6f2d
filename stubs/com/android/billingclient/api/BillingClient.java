// A stand-in for Google Play Billing (com.android.billingclient.api), written from the calls that this project makes.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The billing client over one local store: a catalogue of products and the purchases the user owns,
 * both empty at first and shared by every client. Answers come through the main looper. A billing
 * flow answers USER_CANCELED (unpaid) unless a test called {@link #payNextFlow()}. The static
 * methods after the client's own ones are for tests only.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
    }

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static boolean payNextFlow;
    private static int failingConnections;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Has no effect here; the Play Billing builder throws on build() unless pending purchases
         * were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void startConnection(final BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTING;
        post(new Runnable() {
            @Override
            public void run() {
                if (failingConnections > 0) {
                    failingConnections--;
                    connectionState = ConnectionState.DISCONNECTED;
                    listener.onBillingSetupFinished(result(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing service unavailable"));
                } else {
                    connectionState = ConnectionState.CONNECTED;
                    listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
                }
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        final BillingResult result = readyResult();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, found);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> found = new ArrayList<>();
        if (isReady()) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.productType.equals(params.productType)) {
                    found.add(purchase);
                }
            }
        }
        final BillingResult result = readyResult();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, found);
            }
        });
    }

    /**
     * Starts the purchase of the flow's products. The answer comes to the PurchasesUpdatedListener:
     * ITEM_ALREADY_OWNED for a one-time product the user owns, else USER_CANCELED, or OK with a new
     * owned purchase when a test made this flow pay (it then replaces the subscription named by the
     * flow's SubscriptionUpdateParams).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return readyResult();
        }
        if (params.productDetailsParamsList.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product in the billing flow");
        }
        boolean pays = payNextFlow;
        payNextFlow = false;
        ProductDetails first = params.productDetailsParamsList.get(0).productDetails;
        List<String> products = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams productParams : params.productDetailsParamsList) {
            products.add(productParams.productDetails.getProductId());
        }
        final BillingResult update;
        final List<Purchase> purchases;
        if (ProductType.INAPP.equals(first.getProductType()) && findOwnedProduct(first.getProductId()) != null) {
            update = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
            purchases = null;
        } else if (!pays) {
            update = result(BillingResponseCode.USER_CANCELED, "User canceled");
            purchases = null;
        } else {
            if (params.subscriptionUpdateParams != null) {
                ownedPurchases.remove(findOwnedToken(params.subscriptionUpdateParams.oldPurchaseToken));
            }
            AccountIdentifiers ids = null;
            if (params.obfuscatedAccountId != null || params.obfuscatedProfileId != null) {
                ids = new AccountIdentifiers(params.obfuscatedAccountId, params.obfuscatedProfileId);
            }
            Purchase purchase = newPurchase(first.getProductType(), products, ids);
            update = result(BillingResponseCode.OK, "");
            purchases = Collections.singletonList(purchase);
        }
        if (purchasesUpdatedListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(update, purchases);
                }
            });
        }
        // The activity is ignored and nothing is shown; Play Billing opens its purchase screen
        // over that activity.
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        Purchase owned = findOwnedToken(params.purchaseToken);
        final BillingResult result;
        if (!isReady()) {
            result = readyResult();
        } else if (owned == null) {
            result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
        } else {
            ownedPurchases.remove(owned);
            result = result(BillingResponseCode.OK, "");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        Purchase owned = findOwnedToken(params.purchaseToken);
        final BillingResult result;
        if (!isReady()) {
            result = readyResult();
        } else if (owned == null) {
            result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
        } else {
            owned.acknowledged = true;
            result = result(BillingResponseCode.OK, "");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private BillingResult readyResult() {
        return isReady() ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Purchase findOwnedToken(String purchaseToken) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static Purchase findOwnedProduct(String productId) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    private static Purchase newPurchase(String productType, List<String> products, AccountIdentifiers ids) {
        String token = UUID.randomUUID().toString();
        String orderId = "GPA." + token.substring(0, 18).toUpperCase();
        Purchase purchase = new Purchase(productType, products, token, orderId, Purchase.PurchaseState.PURCHASED, ids);
        ownedPurchases.add(purchase);
        return purchase;
    }

    // ---- For tests only ----

    /** Adds a one-time product to the catalogue; its name is its id. */
    public static void addInappProduct(String productId, String formattedPrice, String currencyCode) {
        catalogue.put(productId, new ProductDetails(productId, ProductType.INAPP, productId, "",
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, currencyCode), null));
    }

    /** Adds a subscription with one offer of one pricing phase (0 micros is a free trial). */
    public static void addSubsProduct(String productId, String offerToken, String formattedPrice,
                                      String currencyCode, long priceAmountMicros) {
        ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(formattedPrice, currencyCode, priceAmountMicros);
        ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(offerToken,
                new ProductDetails.PricingPhases(Collections.singletonList(phase)));
        catalogue.put(productId, new ProductDetails(productId, ProductType.SUBS, productId, "", null,
                Collections.singletonList(offer)));
    }

    /** Gives the user a purchased, not yet acknowledged product of the given type. */
    public static Purchase addOwnedPurchase(String productType, String productId) {
        return newPurchase(productType, Collections.singletonList(productId), null);
    }

    public static List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(ownedPurchases);
    }

    /** Makes the next billing flow pay instead of being canceled. */
    public static void payNextFlow() {
        payNextFlow = true;
    }

    /** Makes the next {@code count} connections fail with SERVICE_UNAVAILABLE. */
    public static void failNextConnections(int count) {
        failingConnections = count;
    }

    /** Empties the catalogue and the owned purchases; flows are unpaid and connections succeed again. */
    public static void reset() {
        catalogue.clear();
        ownedPurchases.clear();
        payNextFlow = false;
        failingConnections = 0;
    }
}
