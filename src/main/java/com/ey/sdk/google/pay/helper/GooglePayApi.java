/*
 * Runs Google Play Billing purchases for the SDK. pay looks up one product id as both an in-app
 * product and a subscription. checkBeforePay then either consumes an earlier in-app purchase or
 * records the current subscription token, and launchBillingFlow opens Play's purchase sheet on the
 * UI thread. Play's answer arrives in doPurchasesUpdated, which reports success to the
 * IChannelListener and, for each purchased item, calls a backend through ApiServices to check,
 * acknowledge and fetch subscription data; processSubscription stores that data in the
 * subscriptions list. Failed backend calls are re-sent through retry, and the singleton holds the
 * listener, oldPurchaseToken, the lists and the retry counter.
 */
package com.ey.sdk.google.pay.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.pub.EasyPlatform;
import com.ey.sdk.google.pay.GooglePay1;
import com.ey.sdk.google.pay.net.NetWorkUtils;
import com.ey.sdk.google.pay.service.itf.ApiServices;
import com.ey.sdk.google.pay.service.itf.GoogleConsumeListener;
import com.ey.sdk.google.pay.service.itf.GoogleProductDetailsQueryListener;
import com.ey.sdk.google.pay.service.itf.GoogleQuerySkuDetailListener;

import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GooglePayApi {

    /**
     * Filled by getInstance. launchBillingFlow reads oldPurchaseToken from this instance, so a
     * token written through ReplaceSubscriptionListener's owner only takes effect when that owner
     * is the singleton.
     */
    public static GooglePayApi instance;

    /**
     * Receives pay results and query notices. Every callback in this class checks it for null, so
     * results are dropped while it is unset.
     */
    public IChannelListener listener;

    /**
     * Purchase token of the user's existing subscription, written by ReplaceSubscriptionListener
     * before a subscription launch. launchBillingFlow uses it only when the new offer's first
     * pricing phase costs zero. Nothing in this class clears it, so it carries over to later
     * launches.
     */
    public String oldPurchaseToken;

    public final ArrayList<ProductInfo> productInfos = new ArrayList<>();

    /**
     * Filled by processSubscription with one entry per successful subscription fetch.
     */
    public final ArrayList<SubScription> subscriptions = new ArrayList<>();

    /**
     * One counter serves every request retried through retry, and this class only ever increases
     * it. That allows five retries in total across all requests of this instance, not five per
     * request.
     */
    public int retryCount = 0;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static GooglePayApi getInstance() {
        if (instance == null) {
            instance = new GooglePayApi();
        }
        return instance;
    }

    public void setChannelListener(final IChannelListener channelListener) {
        listener = channelListener;
    }

    /**
     * Starts both lookups for the same product id at once: the in-app query and the subscription
     * query. An in-app product proceeds from the first callback and a subscription from the
     * second. Both answers arrive asynchronously, and a failure from either one reports
     * onPayFailed to the listener.
     */
    public void pay(Activity activity, EasyOrder easyOrder) {
        Log.d("pay start");
        List<String> productList = new ArrayList<>();
        productList.add(easyOrder.getProductID());
        Log.d("productList:" + productList);
        querySKUDetails(GoogleClient.getInstance().getBillingClient(), productList, new GoogleQuerySkuDetailListener() {
            @Override
            public void onSuccess(List<ProductDetails> skuDetailsList) {
                Log.d("querySKUDetails details:" + skuDetailsList);
                if (skuDetailsList.isEmpty()) {
                    return; // not an in-app product: the subscription query answers
                }
                // Only the first detail is used, since the query was built from the single
                // requested id.
                checkBeforePay(GooglePayApi.this, activity, skuDetailsList.get(0));
            }

            @Override
            public void onFailed() {
                onPayFailed();
            }
        });
        SubPayments.getInstance().querySUBSDetails(GoogleClient.getInstance().getBillingClient(), productList, new GoogleQuerySkuDetailListener() {
            @Override
            public void onSuccess(List<ProductDetails> skuDetailsList) {
                Log.d("querySUBSDetails details:" + skuDetailsList);
                // Subscription details go through the same checkBeforePay, which branches on the
                // product type.
                checkBeforePay(GooglePayApi.this, activity, skuDetailsList.get(0));

            }

            @Override
            public void onFailed() {
                BillingResult billingResult = new BillingResult();
                int responseCode = billingResult.getResponseCode();
                String msg = billingResult.getDebugMessage();
                onPayFailed();
                Log.e("launchBillingFlow: SUBPayment failed. Response code: " + responseCode+"msg:"+msg);
            }
        });
    }

    /**
     * 付款前检查是否购买历史库存账单
     */
    public static void checkBeforePay(GooglePayApi api, Activity activity, ProductDetails productDetails) {
        // Without a connected client the method returns after the log and reports nothing to the
        // listener.
        if (!GoogleClient.getInstance().isClientConnected()) {
            Log.d("checkBeforePay failed: BillingClient is not ready.");
            return;
        }
        Log.d("checkBeforePay: begin");
        // An in-app product first has any earlier unconsumed purchase of the same id consumed,
        // because Play will not sell an in-app item the user still owns. ConsumeBeforePayListener
        // launches the flow afterwards.
        if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
            api.queryUnConsumedPurchase(GoogleClient.getInstance().getBillingClient(), productDetails.getProductId(), new ConsumeBeforePayListener(api, activity, productDetails));
        }
        // For a subscription, the lookup result goes to ReplaceSubscriptionListener, which stores
        // the first returned purchase token in oldPurchaseToken before launching.
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            SubPayments.getInstance().querySUBSUnConsumedPurchase(GoogleClient.getInstance().getBillingClient(), productDetails.getProductId(), new ReplaceSubscriptionListener(api, activity, productDetails));
        }
    }

    /**
     * Queues the launch on the UI thread through EasyPlatform. The Runnable only logs whether Play
     * accepted the launch; the purchase outcome comes later through doPurchasesUpdated.
     */
    void launchBillingFlowInMainThread(Activity activity, ProductDetails productDetails) {
        EasyPlatform.getInstance().runOnUiThread(new LaunchBillingFlowRunnable(activity, productDetails));
    }

    /**
     * 进入Google支付弹窗界面
     */
    public static boolean launchBillingFlow(BillingClient client, Activity activity, ProductDetails productDetails) {
        // Returns true only when Play answers OK to the launch request. Whether the user actually
        // paid is reported later to doPurchasesUpdated.
        boolean ret = false;
        Log.d("launchBillingFlow called. product id: " + productDetails.getProductId());

        List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
        String offerToken = null;
        // Only the first subscription offer is used. For in-app products Play returns no offer
        // details, so offerToken stays null.
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
        if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
            offerToken = offerDetailsList.get(0).getOfferToken();
        }
        // A subscription without an offer token cannot be launched, so the method returns false
        // before calling Play.
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            if (offerToken == null) {
                Log.e("launchBillingFlow failed. offerToken is required for subscription product.");
                return ret;
            }
            productList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build()
            );
        } else if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
            productList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );
        }

        BillingResult billingResult = null;
        // The token is read from the singleton, not passed in, so it must be set on getInstance()
        // before this runs.
        String oldPurchaseToken = GooglePayApi.getInstance().oldPurchaseToken;
        Log.d("OldPurchaseToken: " + oldPurchaseToken);
        // 检查是否有旧的订阅并且升级或降级
        boolean isSubscriptionUpdate = oldPurchaseToken != null && offerToken != null;
        boolean isFreeTrial = false;
        if (isSubscriptionUpdate) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {

                ProductDetails.SubscriptionOfferDetails offerDetails = subscriptionOfferDetails.get(0);
                // The offer counts as a free trial when its first pricing phase costs 0 micros.
                // For example, a first phase of 0 micros sets isFreeTrial, while one of 4990000
                // micros leaves it false and the old token unused.
                ProductDetails.PricingPhase pricingPhase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                isFreeTrial = pricingPhase.getPriceAmountMicros() == 0;
            }
        }
        if (isFreeTrial) {
            //包含试用，替换旧的订阅
            int replaceMode = 1;
            // The old purchase token and replacement mode 1 tell Play which existing subscription
            // this purchase replaces.
            BillingFlowParams.SubscriptionUpdateParams.Builder builder = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken)
                    .setSubscriptionReplacementMode(replaceMode);

            billingResult = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productList)
                    .setIsOfferPersonalized(true)
                    .setSubscriptionUpdateParams(builder.build())
                    .build());

        } else {
            // Without a free-trial first phase the launch carries no SubscriptionUpdateParams, so
            // any oldPurchaseToken is ignored here.
            billingResult = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productList)
                    .setIsOfferPersonalized(true)
                    .build());
        }
        int responseCode = billingResult.getResponseCode();
        String msg = billingResult.getDebugMessage();
        Log.d("launchBillingFlow: BillingResponse " + responseCode + " " + msg);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            ret = true;
        }
        return ret;
    }

    /**
     * Reports success right after Play confirms the purchase, before any backend check. The
     * product id is the joined string from getProDuctId, and the Google order id goes into the CP
     * order id field.
     */
    public void onPaySuccess(Purchase purchase) {
        if (listener != null) {
            EasyOrder easyOrder = new EasyOrder();
            easyOrder.setState(true);
            easyOrder.setProductID(getProDuctId(purchase));
            easyOrder.setCpOrderID(purchase.getOrderId());
            listener.onPaySuccess(easyOrder);
        }
    }

    /**
     * Failure carries the literal text "null" for product and order id, so listener code receives
     * non-null strings.
     */
    public void onPayFailed() {
        if (listener != null) {
            EasyOrder easyOrder = new EasyOrder();
            easyOrder.setState(false);
            easyOrder.setProductID("null");
            easyOrder.setCpOrderID("null");
            listener.onPayFailed(easyOrder, "pay onFailed");
        }
    }


    /**
     * 查询订单SKU，联网拉取SKU指定信息，包含商品ID、类型、商品名称等
     */
    public static void querySKUDetails(BillingClient billingClient, List<String> skuIDs, GoogleQuerySkuDetailListener skuDetailListener) {
        // A null or empty id list fails synchronously, before any network call, so the listener is
        // called back on the caller's thread.
        if (skuIDs == null || skuIDs.size() == 0) {
            skuDetailListener.onFailed();
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        // Every id is queried as an in-app product only.
        for (String productId : skuIDs) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        //发起查询请求
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        Log.d("querySkuDetailsAsync for product count:" + skuIDs.size());
        // The query goes through GoogleClient's shared client, and the answer arrives
        // asynchronously in the listener below.
        GoogleClient.getInstance().getBillingClient().queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
                Log.d("querySkuDetails onSkuDetailsResponse called");

                // A null result is handled like any failed response.
                if (billingResult == null) {
                    Log.e("querySkuDetails: null BillingResult");
                    if (skuDetailListener != null) {
                        skuDetailListener.onFailed();
                    }
                    return;
                }
                int responseCode = billingResult.getResponseCode();
                String msg = billingResult.getDebugMessage();
                // Any code other than OK ends in onFailed. Only OK passes the detail list on, and
                // that list may be empty when no id matched, which pay checks for.
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        Log.e("不支持此功能,请升级Google Play商店为最新版本");
                        // falls through to the failure handling
                    default:
                        Log.e("onSkuDetailsResponse failed result.: " + responseCode + " " + msg);
                        if (skuDetailListener != null) {
                            skuDetailListener.onFailed();
                        }
                        break;
                    case BillingClient.BillingResponseCode.OK:
                        Log.i("onSkuDetailsResponse: count " + productDetails.size());
                        if (skuDetailListener != null) {
                            skuDetailListener.onSuccess(productDetails);
                        }
                        break;
                }
            }
        });
    }

    /**
     * 消耗商品
     */
    public void consumePurchase(BillingClient billingClient, final Purchase purchase, GoogleConsumeListener googleConsumeListener) {
        // Consumes by purchase token. The outcome goes to ConsumeResultListener, which calls back
        // only on an OK result.
        Log.d("consumePurchase called");
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResultListener(googleConsumeListener, purchase));
    }

    /**
     * google支付回调
     */
    public void doPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null result is dropped after the log, and the listener hears nothing.
        if (billingResult == null) {
            Log.e("onPurchasesUpdated  is: null BillingResult");
            return;
        }
        // One Retrofit service is built per update and shared by the requests for every purchased
        // item in it.
        ApiServices apiServices = NetWorkUtils.createApiService();
        int responseCode = billingResult.getResponseCode();
        Log.d("onPurchasesUpdated: responseCode:" + responseCode + "; msg:" + billingResult.getDebugMessage());

        switch (responseCode) {
            // Each purchased item is reported as paid first and then checked with the backend. A
            // successful check runs processPurchases on the whole update list, so it runs once for
            // every purchased item in the update. Pending purchases get neither step.
            case BillingClient.BillingResponseCode.OK:
                Log.d("BillingClient.BillingResponseCode.OK");
                if (purchases == null) {
                    Log.d("onPurchasesUpdated: null purchase list");
                } else {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            onPaySuccess(purchase);
                            // 准备订阅参数
                            Map<String, String> params = new HashMap<>();
                            // The request map holds the same keys that CreateSubSignature signs:
                            // packageName, subscriptionId, token and timestamp.
                            params.put("packageName", GooglePay1.o);
                            params.put("subscriptionId", getProDuctId(purchase));
                            params.put("token", purchase.getPurchaseToken());
                            // Timestamp in whole seconds; for example, 1700000000123 ms becomes
                            // "1700000000".
                            params.put("timestamp", "" + System.currentTimeMillis() / 1000);
                            params.put("signature", CreateSubSignature(purchase));
                            Log.d("getSubscription signature :" + CreateSubSignature(purchase));

                            apiServices.getSubscription(params).enqueue(new Callback<Map<String, Object>>() {
                                @Override
                                public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {

                                    // A reply that is not 2xx, or has no body, is retried after
                                    // two seconds through retry. The same callback is reused, so
                                    // the retried answer lands here again.
                                    if (!response.isSuccessful() || response.body() == null) {
                                        Log.e("getSubscription onResponse is not successful: " + response.message());
                                        retry(call, this);
                                        return;
                                    }
                                    processPurchases(purchases);
                                }

                                @Override
                                public void onFailure(Call<Map<String, Object>> call, Throwable t) {

                                    if (t != null) {
                                        Log.e("失败：" + t.getMessage());

                                    }
                                    // The failed call is cloned before retry because a Retrofit
                                    // Call can run only once. RetryRunnable clones again when it
                                    // fires.
                                    retry(call.clone(), this);


                                }
                            });

                        }
                    }
                }
                break;
            // A user cancel, an already-owned item and a configuration error all report
            // onPayFailed. Any other code only logs and reports nothing to the listener.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i("onPurchasesUpdated: User canceled the purchase");
                onPayFailed();
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i("onPurchasesUpdated: The user already owns this item");
                onPayFailed();
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e("onPurchasesUpdated: Developer error means that Google Play " + "does not recognize the configuration. If you are just getting started, " + "make sure you have configured the application correctly in the " + "Google Play Console. The SKU product ID must match and the APK you " + "are using must be signed with release keys.");
                onPayFailed();
                break;
            default:
                Log.e("onPurchasesUpdated unknown type error.");
                break;

        }
    }

    public List<ProductInfo> getProductInfos() {
        return productInfos;
    }

    /**
     * For each purchased item, asks the backend to acknowledge the subscription and, once that
     * succeeds, fetches its data through getSubscription. Pending purchases are only logged, and
     * purchases in other states are skipped. Exceptions thrown while building or enqueuing the
     * requests are caught and printed.
     */
    public void processPurchases(List<Purchase> purchases) {
        try {
            if (purchases == null) {
                Log.e("processPurchases", "Null purchase list");
                return;
            }

            for (Purchase purchase : purchases) {

                List<String> skuS = purchase.getProducts();

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    ApiServices apiServices = NetWorkUtils.createApiService();
                    Map<String, String> params = new HashMap<>();
                    // This request adds developerPayload, so it is signed with
                    // CreateSubDeveloperPayloadSignature, whose keys match this map.
                    params.put("developerPayload", purchase.getDeveloperPayload());
                    params.put("packageName", GooglePay1.o);
                    params.put("subscriptionId", getProDuctId(purchase));
                    params.put("token", purchase.getPurchaseToken());
                    params.put("timestamp", "" + System.currentTimeMillis() / 1000);
                    params.put("signature", CreateSubDeveloperPayloadSignature(purchase));

                    apiServices.acknowledgeSubscription(params).enqueue(new Callback<Map<String, String>>() {
                        @Override
                        public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                            // Only a successful acknowledgement leads to the subscription fetch.
                            // Otherwise the same request is retried under the shared retry
                            // counter.
                            if (response.isSuccessful() && response.body() != null) {
                                GooglePayApi.this.getSubscription(purchase);
                            } else {
                                Log.e("Failed to acknowledge subscription Response is not successful: " + response.message());
                                retry(call, this);
                            }
                        }

                        @Override
                        public void onFailure(Call<Map<String, String>> call, Throwable t) {
                            Log.e("processPurchases", "Failed to acknowledge subscription: " + t.getMessage());
                            retry(call.clone(), this);

                        }
                    });
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    Log.d("processPurchases", "You have a pending order. Google order id: " + purchase.getOrderId());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches subscription data using the field set that includes developerPayload.
     * SubscriptionCallback passes the reply's data entry to processSubscription together with this
     * purchase.
     */
    private void getSubscription(Purchase purchase1) {
        ApiServices apiServices = NetWorkUtils.createApiService();
        Map<String, String> param = new HashMap<>();
        param.put("developerPayload", purchase1.getDeveloperPayload());
        param.put("packageName", GooglePay1.o);
        param.put("subscriptionId", getProDuctId(purchase1));
        param.put("token", purchase1.getPurchaseToken());
        param.put("timestamp", "" + System.currentTimeMillis() / 1000);
        param.put("signature", CreateSubDeveloperPayloadSignature(purchase1));
        apiServices.getSubscription(param).enqueue(new SubscriptionCallback(this, purchase1));
    }

    /**
     * Converts a backend subscription map into a SubScription and appends it to subscriptions.
     * Every key read here must be present, since a missing one throws NullPointerException from
     * toString. Numbers are parsed from their string forms.
     */
    void processSubscription(Object data, Purchase purchase1) {
        Map<String, Object> map = (Map<String, Object>) data;
        SubScription subScription = new SubScription();
        subScription.setAcknowledgementState(Double.parseDouble(map.get("acknowledgementState").toString()));
        subScription.setAutoRenewing(Boolean.parseBoolean(map.get("autoRenewing").toString()));
        subScription.setCountryCode(map.get("countryCode").toString());
        String expiryTimeMillis = map.get("expiryTimeMillis").toString();
        // BigDecimal accepts both plain digits and exponent forms such as 1.7E12, which
        // Long.parseLong would reject. The expiry is then cut to seconds, so "1700000000000" gives
        // 1700000000, while the start time below stays in milliseconds.
        subScription.setExpireTime(new BigDecimal(expiryTimeMillis).longValue() / 1000);
        subScription.setProductId(getProDuctId(purchase1));
        Log.d("getSubscription productId:" + getProDuctId(purchase1));
        subScription.setOrderId(map.get("orderId").toString());
        subScription.setPaymentState(Double.parseDouble(map.get("paymentState").toString()));
        subScription.setPriceCurrencyCode(map.get("priceCurrencyCode").toString());
        subScription.setPurchaseType(Double.parseDouble(map.get("purchaseType").toString()));
        String startTimeMillis = map.get("startTimeMillis").toString();
        subScription.setStartTimeMillis(new BigDecimal(startTimeMillis).longValue());
        // Only an acknowledgementState of exactly 1 marks the entry valid; for any other value the
        // setter is not called.
        if (subScription.getAcknowledgementState()==1) {
            subScription.setExpireVaild(true);
        }

        // Entries are appended, not replaced, so fetching the same purchase twice yields two
        // entries.
        subscriptions.add(subScription);
        Log.d("processPurchases", "Subscriptions: " + subscriptions);
    }

    /**
     * 查询历史库存账单
     *
     * @param billingClient                GG-IAP客户端
     * @param googleProductDetailsListener 回调
     */
    public void queryPurchases(BillingClient billingClient, final GoogleProductDetailsQueryListener googleProductDetailsListener) {
        // Asks Play for the user's in-app purchases and passes on those that are purchased or
        // pending. Only exceptions thrown while starting the query reach onFailed.
        try {
            Log.d("queryPurchases called: begin");
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    // An OK answer with no purchases and any non-OK answer both end in
                    // onSuccess(null), so callers must treat null as an empty result.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
                        List<Purchase> validPurchaseList = new ArrayList<>();
                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED || purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                validPurchaseList.add(purchase);
                            }
                        }
                        // The listener is told the in-app query finished, with true, in both
                        // branches, whether or not purchases were found.
                        if (listener != null) {
                            listener.onQueryResult(BillingClient.ProductType.INAPP, true);
                        }
                        googleProductDetailsListener.onSuccess(validPurchaseList);
                    } else {
                        if (listener != null) {
                            listener.onQueryResult(BillingClient.ProductType.INAPP, true);
                        }
                        googleProductDetailsListener.onSuccess(null);
                    }
                }
            };

            GoogleClient.getInstance().getBillingClient().queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);

        } catch (Exception e) {
            googleProductDetailsListener.onFailed();
            Log.e("queryPurchases failed with exception", e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * 查询某个产品未消耗的历史账单
     *
     * @param billingClient                GG-IAP客户端
     * @param productId                    产品id
     * @param googleProductDetailsListener 回调
     */
    public void queryUnConsumedPurchase(BillingClient billingClient, final String productId, final GoogleProductDetailsQueryListener googleProductDetailsListener) {
        // Wraps the caller's listener in UnConsumedPurchaseFilter, which narrows the purchase list
        // to at most one purchase whose products include productId.
        queryPurchases(billingClient, new UnConsumedPurchaseFilter(googleProductDetailsListener, productId));
    }


    /**
     * Signs a map keyed by productId that includes developerPayload; the subscription variants
     * below use subscriptionId instead. A missing digest algorithm is rethrown as an unchecked
     * RuntimeException.
     */
    public static String CreateDeveloperPayloadSignature(Purchase purchase) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("developerPayload", purchase.getDeveloperPayload());
            params.put("packageName", GooglePay1.o);
            params.put("productId", getProDuctId(purchase));
            params.put("token", purchase.getPurchaseToken());
            params.put("timestamp", "" + System.currentTimeMillis() / 1000);
            String signature = NetWorkUtils.signature(params, "YOUR_SIGNATURE_SECRET");
            Log.d("signature: " + signature);
            return signature;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as CreateDeveloperPayloadSignature but without the developerPayload key.
     */
    public static String CreategetInAppSignature(Purchase purchase) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("packageName", GooglePay1.o);
            params.put("productId", getProDuctId(purchase));
            params.put("token", purchase.getPurchaseToken());
            params.put("timestamp", "" + System.currentTimeMillis() / 1000);
            String signature = NetWorkUtils.signature(params, "YOUR_SIGNATURE_SECRET");
            Log.d("signature: " + signature);
            return signature;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Signs the five-key map used by processPurchases and getSubscription: developerPayload,
     * packageName, subscriptionId, token and timestamp.
     */
    public static String CreateSubDeveloperPayloadSignature(Purchase purchase) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("developerPayload", purchase.getDeveloperPayload());
            params.put("packageName", GooglePay1.o);
            params.put("subscriptionId", getProDuctId(purchase));
            params.put("token", purchase.getPurchaseToken());
            params.put("timestamp", "" + System.currentTimeMillis() / 1000);
            String signature = NetWorkUtils.signature(params, "YOUR_SIGNATURE_SECRET");
            Log.d("signature: " + signature);
            return signature;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Signs the four-key map sent from doPurchasesUpdated, which has no developerPayload.
     */
    public static String CreateSubSignature(Purchase purchase) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("packageName", GooglePay1.o);
            params.put("subscriptionId", getProDuctId(purchase));
            params.put("token", purchase.getPurchaseToken());
            params.put("timestamp", "" + System.currentTimeMillis() / 1000);
            String signature = NetWorkUtils.signature(params, "YOUR_SIGNATURE_SECRET");
            Log.d("signature: " + signature);
            return signature;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins a purchase's product ids with ", " into one string. For ["a", "b"] the loop builds "a,
     * b, " and the trim leaves "a, b"; a single "gold" gives "gold"; an empty list gives "".
     */
    public static String getProDuctId(Purchase purchase) {
        List<String> productIds = purchase.getProducts();

        // 将 productIds 转换为格式化的字符串
        StringBuilder productIdString = new StringBuilder();
        for (String skuId : productIds) {
            productIdString.append(skuId).append(", ");
        }
        if (productIdString.length() > 2) {
            productIdString.setLength(productIdString.length() - 2); // 删除最后的 ", "
        }
        return productIdString.toString();
    }

    /**
     * Returns the live list, not a copy, so callers see later appends and can change it.
     */
    public List<SubScription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Schedules a resend after 2000 ms and passes the same callback, so the retried reply is
     * handled like the first. The first failure sees retryCount 0, which passes the check, becomes
     * 1 and logs attempt #1. The sixth failure sees 5, fails the check, still increments the
     * counter to 6, and only logs.
     */
    public   <T> void retry(Call<T> call, Callback<T> callback) {
        int maxRetries = 5;

        if (retryCount++ < maxRetries) {
            Log.d("Retry attempt #" + retryCount);
            // A main-looper Handler lets retry be called from any thread. The delayed task only
            // enqueues, so the request itself still runs on Retrofit's threads.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new RetryRunnable(call, callback), 2000); // 等待2秒后重试
        } else {
            Log.e("Retry failed after " + retryCount + " attempts");
        }
    }

    /**
     * Runs launchBillingFlow on the UI thread and logs the outcome. The boolean only says whether
     * Play accepted the launch, not whether the user paid.
     */
    static class LaunchBillingFlowRunnable implements Runnable {
        public final Activity activity;

        public final ProductDetails productDetails;

        public LaunchBillingFlowRunnable(Activity activity, ProductDetails productDetails) {
            this.activity = activity;
            this.productDetails = productDetails;
        }

        @Override
        public void run() {
            if (GooglePayApi.launchBillingFlow(GoogleClient.getInstance().getBillingClient(), this.activity, this.productDetails)) {
                Log.d("google pay launchBillingFlow success.");
            } else {
                Log.e("google pay launchBillingFlow failed.");
            }
        }
    }

    /**
     * Forwards Play's consume response to GoogleConsumeListener with the stored purchase's token.
     * Non-OK responses reach neither onSuccess nor onFailed.
     */
    static class ConsumeResultListener implements ConsumeResponseListener {
        public final GoogleConsumeListener listener;

        public final Purchase purchase;

        public ConsumeResultListener(GoogleConsumeListener googleConsumeListener, Purchase purchase) {
            this.listener = googleConsumeListener;
            this.purchase = purchase;
        }

        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (this.listener != null) {
                    this.listener.onSuccess(this.purchase.getPurchaseToken());
                }
            }
        }
    }

    /**
     * Handles the unconsumed-purchase lookup for an in-app product. It consumes what was found and
     * launches the billing flow once consumption succeeds, or launches directly when nothing was
     * found or the lookup failed.
     */
    static class ConsumeBeforePayListener implements GoogleProductDetailsQueryListener {
        public final GooglePayApi owner;

        public final Activity activity;

        public final ProductDetails details;

        public ConsumeBeforePayListener(GooglePayApi googlePayApi, Activity activity, ProductDetails productDetails) {
            this.owner = googlePayApi;
            this.activity = activity;
            this.details = productDetails;
        }

        @Override
        public void onSuccess(final List<Purchase> purchases) {
            EasyPlatform.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("checkBeforePay: queryUnConsumedPurchase success size:" + (purchases == null ? 0 : purchases.size()));
                    // Each purchase is consumed, and each successful consume launches the flow.
                    // UnConsumedPurchaseFilter passes at most one purchase, so the flow starts
                    // once. A failed consume only logs, and no flow starts.
                    if (purchases != null) {
                        if (purchases.size() > 0) {
                            for (Purchase purchase : purchases) {
                                ConsumeBeforePayListener.this.owner.consumePurchase(GoogleClient.getInstance().getBillingClient(), purchase, new GoogleConsumeListener() {
                                    @Override
                                    public void onSuccess(String purchaseToken) {
                                        Log.d("consumePurchase success. purchaseToken:" + purchaseToken);
                                        GooglePayApi.getInstance().launchBillingFlowInMainThread(ConsumeBeforePayListener.this.activity, ConsumeBeforePayListener.this.details);
                                    }

                                    @Override
                                    public void onFailed() {
                                        Log.e("consumePurchase failed.");
                                    }
                                });
                            }
                        }
                    }
                    // With nothing to consume, the flow starts at once.
                    if (purchases == null || purchases.size() == 0) {
                        Log.d("checkBeforePay: no history unconsumed purchase order");
                        GooglePayApi.getInstance().launchBillingFlowInMainThread(ConsumeBeforePayListener.this.activity, ConsumeBeforePayListener.this.details);
                    }
                }
            });
        }

        @Override
        public void onFailed() {
            Log.w("checkBeforePay failed. direct to call launchBillingFlow");
            // A failed lookup still launches the flow. If the item is still owned, Play answers
            // with ITEM_ALREADY_OWNED, which doPurchasesUpdated reports as a failure.
            GooglePayApi.getInstance().launchBillingFlowInMainThread(this.activity, this.details);
        }
    }

    /**
     * Handles the existing-subscription lookup: it stores the first returned token as
     * oldPurchaseToken, then launches the flow. An empty result or a failed lookup launches
     * without touching the token.
     */
    static class ReplaceSubscriptionListener implements GoogleProductDetailsQueryListener {
        public final GooglePayApi owner;

        public final Activity activity;

        public final ProductDetails details;

        public ReplaceSubscriptionListener(GooglePayApi googlePayApi, Activity activity, ProductDetails productDetails) {
            this.owner = googlePayApi;
            this.activity = activity;
            this.details = productDetails;
        }

        @Override
        public void onSuccess(final List<Purchase> purchases) {
            EasyPlatform.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (purchases != null && purchases.size() > 0) {
                        // Only the first purchase's token is kept. It is written to owner, and
                        // launchBillingFlow reads it back through getInstance.
                        ReplaceSubscriptionListener.this.owner.oldPurchaseToken = purchases.get(0).getPurchaseToken();

                    }
                    GooglePayApi.getInstance().launchBillingFlowInMainThread(ReplaceSubscriptionListener.this.activity, ReplaceSubscriptionListener.this.details);
                }
            });
        }

        @Override
        public void onFailed() {
            Log.w("checkBeforePay failed. direct to call launchBillingFlow");
            GooglePayApi.getInstance().launchBillingFlowInMainThread(this.activity, this.details);
        }
    }

    /**
     * Narrows a purchase list to the first purchase in state 1 or 2 whose products include
     * productId, and passes it on as a one-element list. With no match it passes null.
     */
    static class UnConsumedPurchaseFilter implements GoogleProductDetailsQueryListener {
        public final GoogleProductDetailsQueryListener listener;

        public final String productId;

        public UnConsumedPurchaseFilter(GoogleProductDetailsQueryListener googleProductDetailsQueryListener, String productId) {
            this.listener = googleProductDetailsQueryListener;
            this.productId = productId;
        }

        @Override
        public void onSuccess(List<Purchase> purchases) {
            // Null or empty input is passed on as null, the same as no match.
            if (purchases == null || purchases.size() == 0) {
                this.listener.onSuccess(null);
                return;
            }
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == 1 || purchase.getPurchaseState() == 2) {
                    List<String> iapProductList = purchase.getProducts();
                    // A candidate with no products fails the whole lookup at once, even if a later
                    // purchase would have matched.
                    if (iapProductList == null || iapProductList.size() == 0) {

                        Log.e("queryUnConsumedPurchase failed. no products in purchase");
                        this.listener.onFailed();
                        return;
                    }
                    boolean contain = false;
                    // The loop stops at the first product equal to productId; the comparison is
                    // exact and case-sensitive.
                    Iterator<String> it = iapProductList.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            if (it.next().equals(this.productId)) {
                                contain = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (contain) {
                        this.listener.onSuccess(Collections.singletonList(purchase));
                        return;
                    }
                }
            }
            this.listener.onSuccess(null);
        }

        @Override
        public void onFailed() {
            this.listener.onFailed();
        }
    }

    /**
     * Logs an in-app acknowledgement reply that is not 2xx or has no body; nothing else is done
     * with the reply.
     */
    static class AcknowledgeInAppCallback implements Callback<Map<String, String>> {
        public AcknowledgeInAppCallback() {
        }

        @Override
        public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
            if (!response.isSuccessful() || response.body() == null) {

                Log.e("Failed to acknowledge in-app purchase Response is not successful: " + response.message());
            }
        }

        @Override
        public void onFailure(Call<Map<String, String>> call, Throwable t) {

            Log.e("processPurchases", "Failed to acknowledge in-app purchase: " + t.getMessage());

            call.clone();

        }
    }

    /**
     * Logs a fetch reply and reads its data entry. A reply that is not 2xx or has no body ends
     * after the log.
     */
    static class FetchInAppPurchasesCallback implements Callback<Map<String, Object>> {
        FetchInAppPurchasesCallback() {
        }

        @Override
        public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
            if (!response.isSuccessful() || response.body() == null) {

                Log.e("fetchInAppPurchases onResponse is not successful: " + response.message());
                return;
            }
            Map<String, Object> responseBody = response.body();
            Log.d("fetchInAppPurchases onResponse: " + responseBody);
            Object data = responseBody.get("data");

        }

        @Override
        public void onFailure(Call<Map<String, Object>> call, Throwable t) {

            Log.e("fetchInAppPurchases onFailure: " + t.getMessage());

            call.clone();

        }
    }

    /**
     * Handles the getSubscription reply. A 2xx reply with a body hands its data entry to
     * processSubscription for the stored purchase; anything else is retried with this same
     * callback under the shared counter.
     */
    static class SubscriptionCallback implements Callback<Map<String, Object>> {
        public final GooglePayApi owner;

        public final Purchase purchase;

        public SubscriptionCallback(GooglePayApi googlePayApi, Purchase purchase) {
            this.owner = googlePayApi;
            this.purchase = purchase;
        }

        @Override
        public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
            if (response.isSuccessful() && response.body() != null) {
                Map<String, Object> subscription = response.body();
                Log.d("processPurchases", "Subscription response: " + subscription.get("data"));
                Object data = subscription.get("data");
                GooglePayApi googlePayApi = owner;
                Purchase purchase2 = purchase;
                // processSubscription casts data to a map and reads each field, so a reply without
                // a data map throws inside this callback.
                googlePayApi.processSubscription(data, purchase2);
            } else {
                Log.e("fetchSubscription onResponse is not successful: " + response.message());
                owner.retry(call, this);
            }
        }

        @Override
        public void onFailure(Call<Map<String, Object>> call, Throwable t) {
            Log.e("processPurchases", "Failed to fetch subscription: " + t.getMessage());
            owner.retry(call.clone(), this);
        }
    }

    /**
     * Reads the data map of an in-app purchase reply into a ProductInfo. It casts
     * acknowledgementState and purchaseType to Double and the text fields to String, so a reply
     * holding other value types throws ClassCastException.
     */
    static class InAppPurchasesCallback implements Callback<Map<String, Object>> {
        public InAppPurchasesCallback() {
        }

        @Override
        public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
            if (!response.isSuccessful() || response.body() == null) {

                Log.e("getInAppPurchases onResponse is not successful: " + response.message());
                return;
            }
            Map<String, Object> responseBody = response.body();
            if (response.code() == 200) {
                return;
            }
            if (!responseBody.containsKey("data")) {
                return;
            }
            Map<String, Object> data = (Map) responseBody.get("data");
            ProductInfo productInfo = new ProductInfo();
            productInfo.setAcknowledgementState((Double) data.get("acknowledgementState"));
            productInfo.setOrderId((String) data.get("orderId"));
            productInfo.setPurchaseType((Double) data.get("purchaseType"));
            productInfo.setPrice((String) data.get("price"));
            productInfo.setName((String) data.get("name"));
            productInfo.setDesc((String) data.get("desc"));

        }

        @Override
        public void onFailure(Call<Map<String, Object>> call, Throwable t) {
            if (t != null) {
                Log.e("失败：" + t.getMessage());

            }

            call.clone();

        }
    }

    /**
     * Delayed task posted by retry. It enqueues a fresh clone each time because a Retrofit Call
     * that has already run cannot be enqueued again, so passing an already-used call is fine.
     */
    static class RetryRunnable implements Runnable {
        public final Call call;

        public final Callback callback;

        public RetryRunnable(Call call, Callback callback) {
            this.call = call;
            this.callback = callback;
        }

        @Override
        public void run() {
            this.call.clone().enqueue(this.callback);
        }
    }
}
