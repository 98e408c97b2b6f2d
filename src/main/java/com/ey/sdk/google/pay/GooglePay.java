/*
 * Connects a game to Google Play Billing and Play Games save data through the IBChannel callbacks.
 * Configured product IDs are fetched into ProductDetails, purchases are launched, and each
 * completed purchase is verified, consumed or acknowledged, and then reported to channelListener.
 * Verification is done by a backend, or on the device alone when skipPayCheck is set. All billing
 * work goes through checkBillingClient, which queues callers in pendingConnectListeners until the
 * one shared BillingClient connects. Purchases arrive from onPurchasesUpdated and from re-queries
 * on init, resume and reqEntitledStatus, so in-app success is deduplicated by a purchase-token
 * table in SharedPreferences, while subscription state is cached in subscriptionMap.
 */
package com.ey.sdk.google.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.ResourceUtils;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;
import com.ey.sdk.base.model.UserInfo;
import com.ey.sdk.base.plugin.itf.base.IBChannel;
import com.ey.sdk.google.log.GoogleSign;
import com.ey.sdk.google.pay.helper.GoogleClient.GoogleClientListener;
import com.ey.sdk.google.pay.net.NetWorkUtils;
import com.ey.sdk.google.pay.service.itf.ApiServices;
import com.ey.sdk.google.pay.tools.GoogleSaveGame;
import com.ey.sdk.google.pay.universal.GoogleProductInfo;
import com.ey.sdk.google.pay.universal.GoogleSubscriptionInfo;
import com.ey.sdk.google.pay.universal.IFetchProductsInfoResultListener;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each BillingClient this class builds gets this instance as its PurchasesUpdatedListener, so the
 * outcome of every launchBillingFlow comes back through onPurchasesUpdated.
 */
public class GooglePay extends IBChannel implements PurchasesUpdatedListener {

    /**
     * Built lazily in checkInternalBillingClient and replaced with a new instance after two failed
     * connection attempts in a row; the client handed to onConnectSuccess is the one that actually
     * connected.
     */
    public BillingClient billingClient;
    public Activity activity;
    public IChannelListener channelListener;
    /**
     * Holds every configured product of both types; pay and handlePurchase search it to learn
     * whether a product ID is INAPP or SUBS, so a product missing from init's lists can be neither
     * bought nor delivered.
     */
    public final ArrayList<GoogleProductInfo> allProductInfos = new ArrayList<>();
    /**
     * Per-type request sets for fetchProductsInfo, filled only by init; subsProductInfos is also
     * the list getAllSubInfo checks before starting a query.
     */
    public final ArrayList<GoogleProductInfo> inappProductInfos = new ArrayList<>();
    public final ArrayList<GoogleProductInfo> subsProductInfos = new ArrayList<>();
    public GoogleSign googleSign;
    public boolean saveGameEnabled = false;
    public boolean autoDataEnabled = false;
    /**
     * When true, purchases are not sent to the backend: they are consumed or acknowledged and
     * reported on the device alone, and pay also accepts an empty base URL.
     */
    public boolean skipPayCheck = false;
    /**
     * Per-type caches of the last non-empty details response. Once one is set, fetchProductsInfo
     * reports success for that type without querying again.
     */
    public List<ProductDetails> inappDetails;
    public List<ProductDetails> subsDetails;
    /**
     * Gate for the onResume re-query. It is set by the delayed task in init or by the first
     * onPurchasesUpdated, whichever comes first.
     */
    public boolean purchaseQueryReady = false;
    /**
     * Set when a details query returns FEATURE_NOT_SUPPORTED and cleared by any OK response. pay
     * only shows an upgrade toast for it and then still continues.
     */
    public boolean playStoreOutdated;

    /**
     * Merged list of every ProductDetails received for both types. pay and startPurchaseFlow
     * search it by product ID, and getProductInfo serializes it.
     */
    public final ArrayList<ProductDetails> productDetailsList = new ArrayList<>();
    /**
     * Counts connection failures in a row; it is reset to zero only by a successful connection.
     */
    public int connectRetryCount = 0;
    /**
     * Keyed by product ID, so a later result for the same subscription replaces the earlier one.
     * Values are cast back to GoogleSubscriptionInfo when read.
     */
    public final HashMap subscriptionMap = new HashMap<String, GoogleSubscriptionInfo>();
    /**
     * Callers waiting for a connection, all answered in one pass on success or final failure.
     * Because it is a set, the same listener instance queued twice runs only once.
     */
    public final HashSet<GoogleClientListener> pendingConnectListeners = new HashSet<GoogleClientListener>();

    @Override
    public void init(Context context, EasyParams params) {
        // The context must be an Activity; any other Context throws ClassCastException here,
        // outside the try block, so init stops before any setup.
        activity = (Activity) context;
        logInfo("google pay start init... activity=" + activity);
        try {
            // The flag is read only when the key is present and non-empty; otherwise it stays
            // false and every purchase goes to the backend.
            if (params.contains("isSkipPayCheck") && !TextUtils.isEmpty(params.getString("isSkipPayCheck"))) {
                skipPayCheck = params.getBoolean("isSkipPayCheck");
            }
            // Stored statically, so this is the URL each NetWorkUtils.createApiService call uses.
            // pay refuses to start while it is empty unless skipPayCheck is true.
            NetWorkUtils.baseUrl = params.getString("base_url");
            logInfo("isSkipPayCheck=" + skipPayCheck + ", url domainName=" + NetWorkUtils.baseUrl);
            //内购列表
            if (params.contains("productInapp")
                    && !TextUtils.isEmpty(params.getString("productInapp"))) {
                // Only the whole string is trimmed before splitting, so "a, b" yields the IDs "a"
                // and " b" with the space kept. Each ID becomes one INAPP entry that is added to
                // both its type list and allProductInfos.
                String[] inappIdList = params.getString("productInapp").trim().split(",");
                for (String inappId : inappIdList) {
                    GoogleProductInfo productBean = new GoogleProductInfo();
                    productBean.setProductId(inappId);
                    productBean.setProductType(BillingClient.ProductType.INAPP);
                    inappProductInfos.add(productBean);
                    allProductInfos.add(productBean);
                }
                logInfo("init inappIdList=" + Arrays.toString(inappIdList));
            }
            //订阅列表
            if (params.contains("productSub") && !TextUtils.isEmpty(params.getString("productSub"))) {
                // Same parsing as the in-app list, with each entry tagged SUBS.
                String[] subsIdList = params.getString("productSub").trim().split(",");
                for (String subsId : subsIdList) {
                    GoogleProductInfo productBean = new GoogleProductInfo();
                    productBean.setProductId(subsId);
                    productBean.setProductType(BillingClient.ProductType.SUBS);
                    subsProductInfos.add(productBean);
                    allProductInfos.add(productBean);
                }

                logInfo("init subsIdList=" + Arrays.toString(subsIdList));
            }
            //是否启用存档服务
            if (params.contains("save_game")) {
                saveGameEnabled = params.getBoolean("save_game");
            }
            //是否自动拉取云存档
            if (params.contains("auto_data")) {
                autoDataEnabled = params.getBoolean("auto_data");
            }
            // Connects early so product details and current subscriptions are loaded before the
            // game asks for them. A failure here is only logged; later calls to checkBillingClient
            // try the connection again.
            checkBillingClient(new GoogleClientListener() {
                @Override
                public void onConnectSuccess(BillingClient client) {
                    logInfo("启动拉取商品信息和订阅信息 onConnectSuccess");
                    queryProducts();
                    queryPurchasesForSUBS();
                }

                @Override
                public void onConnectFailed() {
                    logInfo("启动拉取商品信息和订阅信息失败 onConnectFailed");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("Google Init except!!!");
        }
        // Runs even if parsing above threw. After 20000 ms it replays any owned in-app purchases
        // and opens the onResume gate. Resumes within those 20 seconds therefore trigger no query
        // unless a purchase update has already arrived.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                logInfo("start queryPurchasesForINAPP");
                queryPurchasesForINAPP();
                purchaseQueryReady = true;
                logInfo("开始查询购买情况");
            }
        },20000);
    }

    @Override
    public void setChannelListener(IChannelListener channelListener) {
        logInfo(this + " GooglePay setChannelListener " + channelListener);
        this.channelListener = channelListener;
    }

    @Override
    public String getProductInfo() {
        logInfo("start getProductInfo");
        Gson gson = new Gson();
        JsonArray jsonArray = new JsonArray();
        if (productDetailsList != null && !productDetailsList.isEmpty()) {
            logInfo("查询内购商品数量：" + productDetailsList.size());
            for (ProductDetails productDetails : productDetailsList) {
                String goodsId = productDetails.getProductId();
                String des = productDetails.getDescription();
                String title = productDetails.getName();
                String currencyCode = "";
                String priceFormat = "";
                int productType = 1;
                String type = productDetails.getProductType();
                if (type.equals(BillingClient.ProductType.INAPP)) {
                    productType = 1;
                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                    if (oneTimePurchaseOfferDetails != null) {
                        priceFormat = oneTimePurchaseOfferDetails.getFormattedPrice();
                        currencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                    }
                } else if (type.equals(BillingClient.ProductType.SUBS)) {
                    productType = 2;
                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                    if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                        ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail = subscriptionOfferDetails.get(0);
                        List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
                        if (!pricingPhaseList.isEmpty()) {
                            ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
                            priceFormat = pricingPhase.getFormattedPrice();
                            currencyCode = pricingPhase.getPriceCurrencyCode();
                        }
                    }
                }

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("id", goodsId);
                jsonObject.addProperty("price", priceFormat);
                jsonObject.addProperty("des", des);
                jsonObject.addProperty("name", title);
                jsonObject.addProperty("type", productType);
                jsonObject.addProperty("priceCurrencyCode", currencyCode);
                jsonArray.add(jsonObject);
            }
        }
        String productInfo = gson.toJson(jsonArray);
        logInfo("getProductInfo: " + productInfo);
        return productInfo;
    }

    @Override
    public void querySubStatus() {
        queryPurchasesForSUBS();// 查询订阅状态，这也将校正本地订阅产品状态

    }

    @Override
    public String getAllSubInfo() {
        logInfo("start getAllSubInfo");
        if (subscriptionMap.isEmpty()) {
            for (GoogleProductInfo subInfo : subsProductInfos) {
                // init adds only SUBS entries here, so each entry passes. While the map is empty,
                // the first entry starts the query and the loop stops; with no subscriptions
                // configured, nothing is queried.
                if (!subInfo.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    continue;
                }
                if (!subscriptionMap.containsKey(subInfo.getProductId())) {
                    queryPurchasesForSUBS(); // 查询订阅状态，这也将校正本地订阅产品状态
                    break;
                }
            }
        } else {
            Gson gson = new Gson();
            JsonObject jsonObject = new JsonObject();
            for (Object subInfo1 : subscriptionMap.values()) {
                GoogleSubscriptionInfo subscriptionInfo = (GoogleSubscriptionInfo) subInfo1;
                JsonObject productObj = new JsonObject();
                productObj.addProperty("productId", subscriptionInfo.getProductId());
                productObj.addProperty("expireTime", subscriptionInfo.getExpireTime());
                productObj.addProperty("expireVaild", subscriptionInfo.isExpireVaild());
                jsonObject.add(subscriptionInfo.getProductId(), productObj);
            }
            String gsonString = gson.toJson(jsonObject);
            logInfo("getAllSubInfo=" + gsonString);
            if (gsonString != null) {
                return gsonString;
            }
        }
        return "";
    }

    @Override
    public void login() {
        logInfo("login =========================== begin");
        try {//启动存档服务
            GoogleSaveGame.getInstance().init(activity, autoDataEnabled);
            GoogleSaveGame.getInstance().setGameDataListener(channelListener);
        //判断是否启用存档服务
            if (saveGameEnabled) {//是：先拉取登录界面，登录成功的回调方法onLoginResult会被调用
                // One GoogleSign is kept across logins, but it is given the current activity and
                // listener again on each call.
                if (googleSign == null) {
                    googleSign = new GoogleSign();
                }
                googleSign.init(activity, channelListener);
                googleSign.startSignInIntent();
            } else {//否：手动回调登录成功，并返回空的参数UserInfo
                if (channelListener != null) {
                    channelListener.onLoginResult(new UserInfo());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pay(final EasyOrder order) {
        try {
            logInfo(this + " 开始谷歌内购 " + order.toString());
            // 支付校验地址为空，支付失败
            if (!skipPayCheck && TextUtils.isEmpty(NetWorkUtils.baseUrl)) {
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null) {
                                    Toast.makeText(activity, "The payment verification address is empty", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                return;
            }
            // A warning only. There is no return here, so the purchase still goes ahead.
            if (playStoreOutdated) {
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null) {
                                    Toast.makeText(activity, "Please upgrade Google Play Store to the latest version.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }

            // Fast path: when details for this product are already cached, the purchase sheet can
            // be launched without another query.
            boolean hasProductDetails = false;
            for (ProductDetails productDetails : productDetailsList) {
                if (productDetails.getProductId().equals(order.getProductID())) {
                    hasProductDetails = true;
                    break;
                }
            }
            if (hasProductDetails) {
                startPurchaseFlow(order);

            } else {
                // Fetches only the type of the matched product. On success, startPurchaseFlow
                // searches productDetailsList again, which fetchProductsInfo has just added to.
                for (GoogleProductInfo info : allProductInfos) {
                    if (info.getProductId().equals(order.getProductID())) {
                        fetchProductsInfo(info.getProductType(), new IFetchProductsInfoResultListener() {
                            @Override
                            public void onFetchProductsInfoResult(boolean success) {
                                if (success) {
                                    startPurchaseFlow(order);
                                } else {
                                    notifyPayFailed("Failed to obtain product information");
                                }
                            }
                        });
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the Play purchase sheet for the order's product once connected. Only launch errors and
     * missing details are reported here; the purchase outcome arrives in onPurchasesUpdated.
     */
    void startPurchaseFlow(final EasyOrder order) {
        checkBillingClient(new GoogleClientListener() {

            @Override
            public void onConnectSuccess(BillingClient client) {
                try {
                    ProductDetails productDetails = null;
                    for (ProductDetails details : productDetailsList) {
                        if (details.getProductId().equals(order.getProductID())) {
                            productDetails = details;
                            break;
                        }
                    }
                    if (productDetails != null) {
                        String subPackageToken = null;
                        // In-app products have no subscription offers, so only subscriptions get
                        // an offer token, and the first offer in the list is always the one used.
                        if (productDetails.getSubscriptionOfferDetails() != null) {
                            if (!productDetails.getSubscriptionOfferDetails().isEmpty()) {
                                ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);
                                subPackageToken = subscriptionOfferDetails.getOfferToken();
                            }
                        }
                        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams
                                .newBuilder()
                                .setProductDetails(productDetails);
                        if (subPackageToken != null) {
                            builder.setOfferToken(subPackageToken);
                        }
                        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                        productDetailsParamsList.add(builder.build());
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setIsOfferPersonalized(true)
                                .setObfuscatedAccountId(order.getCpOrderID())
                                .setObfuscatedProfileId(order.getCpOrderID())
                                .build();
                        // launchBillingFlow needs the current activity. OK only means the sheet
                        // opened; any other code is reported as a failure with its debug message.
                        BillingResult result = client.launchBillingFlow(GooglePay.this.activity, billingFlowParams);
                        int responseCode = result.getResponseCode();
                        String debugMessage = result.getDebugMessage();
                        logInfo("launchBillingFlow: responseCode=" + responseCode + " ,debugMessage=" + debugMessage);
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            notifyPayFailed(debugMessage);
                        }
                    } else {
                        logInfo("Unable to obtain Google product details");
                        notifyPayFailed("Unable to obtain Google product details");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectFailed() {
                notifyPayFailed("Failed to link to Google Store");
            }
        });
    }

    /**
     * Reports failures with an empty product ID and order ID, because callers pass only a message.
     * Listeners can therefore tell failures apart only by msg.
     */
    public final void notifyPayFailed(String msg) {
        EasyOrder easyOrder = new EasyOrder();
        easyOrder.setProductID("");
        easyOrder.setCpOrderID("");
        logInfo(this + " onInternalPayFailed " + channelListener);
        if (channelListener != null) {
            channelListener.onPayFailed(easyOrder, msg);
        }
    }

    @Override
    public void loadSnapshot() {
        try {
            if (!GoogleSaveGame.getInstance().isSignedIn()) {
                if (googleSign != null) {
                    GoogleSaveGame.getInstance().showSigninMsg(googleSign);
                } else {
                    ResourceUtils.showTipStr(
                            activity,
                            ResourceUtils.getString(activity, "R.string.please_sign_in")
                    );
                }
            } else {
                GoogleSaveGame.getInstance().loadSnapshotData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveSnapshot(String dataString) {
        try {
            if (!GoogleSaveGame.getInstance().isSignedIn()) {
                if (googleSign != null) {
                    GoogleSaveGame.getInstance().showSigninMsg(googleSign);
                } else {
                    ResourceUtils.showTipStr(activity, ResourceUtils.getString(activity, "R.string.please_sign_in"));
                }
            } else {
                GoogleSaveGame.getInstance().saveSnapshotData(dataString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            GoogleSaveGame.getInstance().onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        if (googleSign != null) {
            googleSign.onResume();
        }
        if(purchaseQueryReady){
            logInfo("start queryPurchasesForINAPP");
            queryPurchasesForINAPP(); // 查询内购消费品进行再次补单
        }
    }

    @Override
    public void onStop() {
        GoogleSaveGame.getInstance().onStop();
    }

    @Override
    public void reqEntitledStatus() {
        queryPurchasesForINAPP();
    }

    @Override
    public void shareText(String string) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            if (TextUtils.isEmpty(string)) {
                return;
            }
            intent.putExtra(Intent.EXTRA_TEXT, string + "\nGoogle Play:\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName());
            activity.startActivityForResult(Intent.createChooser(intent, "Share to"), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showReviewAlert() {
        logInfo("showReviewAlert: try");
        try {
            final ReviewManager manager = ReviewManagerFactory.create(activity);
            manager.requestReviewFlow().addOnCompleteListener(requestTask -> {
                try {
                    if (requestTask.isSuccessful()) {
                        if (requestTask.getResult() != null) {
                            logInfo("showReviewAlertReady");
                            manager.launchReviewFlow(activity, requestTask.getResult())
                                    .addOnCompleteListener(launchTask -> logInfo("showReviewAlert success"));
                        }
                    } else {
                        logInfo("showReviewAlertFail");
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void skipSub() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        purchaseQueryReady = true;
        try {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            // An OK result with a null list falls through to the generic failure branch with its
            // debug message.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                logInfo("onPurchasesUpdated: 支付响应成功");
                for (Purchase purchase : list) {
                    handlePurchase(purchase); // 支付成功处理
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // 用户取消，上报支付失败
                logInfo("onPurchasesUpdated: 用户取消购买");
                notifyPayFailed("Cancel payment");
            } else {
                logInfo("onPurchasesUpdated: responseCode=" + responseCode + " ,debugMessage=" + debugMessage);
                notifyPayFailed(debugMessage);// 支付失败
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes purchases by state and configured type. Only PURCHASED purchases are handled; pending
     * ones are skipped here, and later re-queries hand them in again.
     */
    public final void handlePurchase(Purchase purchase) {

        try {
            logInfo("handlePurchase: PurchaseState=" + purchase.getPurchaseState() + " ,getProducts=" + purchase.getProducts());

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Each product ID in the purchase is matched against the configured products, and
                // IDs that are not configured are skipped without a callback. The product type
                // comes from configuration, not from the Purchase.
                for (String productId : purchase.getProducts()) {
                    for (GoogleProductInfo info : allProductInfos) {
                        if (productId.equals(info.getProductId())) {
                            if (BillingClient.ProductType.SUBS.equals(info.getProductType())) {
                                handleSUBSPurchase(productId, purchase); // 处理订阅
                            } else {
                                handleINAPPPurchase(productId, purchase); // 处理内购
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void queryProducts() {
        logInfo("start queryProducts");
        if (!inappProductInfos.isEmpty() && !subsProductInfos.isEmpty()) {
            fetchProductsInfo(BillingClient.ProductType.INAPP, new IFetchProductsInfoResultListener() {
                @Override
                public void onFetchProductsInfoResult(boolean success) {
                    if (success) {
                        fetchProductsInfo(BillingClient.ProductType.SUBS, new IFetchProductsInfoResultListener() {
                            @Override
                            public void onFetchProductsInfoResult(boolean success) {
                                if (channelListener != null) {
                                    channelListener.onQueryResult(BillingClient.ProductType.INAPP, success);
                                }
                            }
                        });
                    } else {
                        if (channelListener != null) {
                            channelListener.onQueryResult(BillingClient.ProductType.INAPP, false);
                        }
                    }
                }
            });
        } else {
            fetchProductsInfo(BillingClient.ProductType.INAPP, new IFetchProductsInfoResultListener() {
                @Override
                public void onFetchProductsInfoResult(boolean success) {
                    if (!inappProductInfos.isEmpty()) {
                        if (channelListener != null) {
                            channelListener.onQueryResult(BillingClient.ProductType.INAPP, success);
                        }
                    }
                }
            });

            fetchProductsInfo(BillingClient.ProductType.SUBS, new IFetchProductsInfoResultListener() {
                @Override
                public void onFetchProductsInfoResult(boolean success) {
                    if (!subsProductInfos.isEmpty()) {
                        if (channelListener != null) {
                            channelListener.onQueryResult(BillingClient.ProductType.INAPP, success);
                        }
                    }
                }
            });
        }
    }

    /**
     * Makes sure the details for one type are cached, then calls the listener with the outcome. It
     * answers at once when the type is unknown or already cached. It does not call the listener
     * when building or sending the query throws inside onConnectSuccess.
     */
    public final void fetchProductsInfo(String type, IFetchProductsInfoResultListener listener) {
        List<GoogleProductInfo> currentProductDetails = null;
        List<ProductDetails> cachedProductDetails = null;
        if (type.equals(BillingClient.ProductType.INAPP)) {
            currentProductDetails = inappProductInfos;
            cachedProductDetails = inappDetails;
        } else if (type.equals(BillingClient.ProductType.SUBS)) {
            currentProductDetails = subsProductInfos;
            cachedProductDetails = subsDetails;
        }
        // Null only for a type string other than INAPP or SUBS. The listener is called here
        // without the null check used further down.
        if (currentProductDetails == null) {
            logInfo("fetchProductsInfo 没有商品信息 " + type);
            listener.onFetchProductsInfoResult(false);
            return;
        }
        // Cache short-circuit: any earlier non-empty result counts as success, with no network
        // call.
        if (cachedProductDetails != null && !cachedProductDetails.isEmpty()) {
            logInfo("fetchProductsInfo 存在缓存的商品详情信息 " + type);
            listener.onFetchProductsInfoResult(true);
            return;
        }
        final List<GoogleProductInfo> finalCurrentProductDetails = currentProductDetails;
        checkBillingClient(new GoogleClientListener() {
            @Override
            public void onConnectSuccess(BillingClient client) {
                try {
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    for (GoogleProductInfo productInfo : finalCurrentProductDetails) {
                        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productInfo.getProductId())
                                .setProductType(productInfo.getProductType())
                                .build();
                        productList.add(product);
                    }
                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                    logInfo("请求谷歌商品详情~~");
                    client.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                logInfo("onProductDetailsResponse success");
                                playStoreOutdated = false;
                                // The query holds a single type's list, so the first element
                                // decides the type of the whole response. Results are added to the
                                // merged list; since later calls for that type hit the cache, each
                                // type is normally added once.
                                if (!productDetailsList.isEmpty()) {
                                    ProductDetails productDetails = productDetailsList.get(0);
                                    String type = productDetails.getProductType();
                                    if (type.equals(BillingClient.ProductType.INAPP)) {
                                        inappDetails = productDetailsList;
                                        GooglePay.this.productDetailsList.addAll(productDetailsList);
                                        
                                    } else if (type.equals(BillingClient.ProductType.SUBS)) {
                                        subsDetails = productDetailsList;
                                        GooglePay.this.productDetailsList.addAll(productDetailsList);
                                    }
                                    if (listener != null) {
                                        listener.onFetchProductsInfoResult(true);
                                    }
                                } else {
                                    // An OK response with no products, as happens when no
                                    // requested ID matches a published product, reports false and
                                    // leaves the cache unset, so the next call queries again.
                                    logInfo("获取商品详情成功，但商品不存在");
                                    if (listener != null) {
                                        listener.onFetchProductsInfoResult(false);
                                    }
                                }
                            } else {
                                // FEATURE_NOT_SUPPORTED marks the Play Store as outdated so that
                                // pay can show its upgrade warning.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                                    //今次google版本过低
                                    playStoreOutdated = true;
                                }
                                String msg = "onProductDetailsResponse failed" + " responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage();
                                logInfo(msg);
                                if (listener != null) {
                                    listener.onFetchProductsInfoResult(false);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectFailed() {
                logInfo("拉取商品信息失败，链接Google商店失败");
                if (listener != null) {
                    listener.onFetchProductsInfoResult(false);
                }
            }
        });

    }


    /**
     * Calls the listener at once when the client is ready. Otherwise it queues the listener and
     * starts a connection unless one is already under way; all queued listeners are answered
     * together by checkInternalBillingClient.
     */
    public void checkBillingClient(GoogleClientListener listener) {
        try {
            if (billingClient != null) {
                logInfo("billingClient isReady=" + billingClient.isReady());
                if (billingClient.isReady()) {
                    if (listener != null) {
                        listener.onConnectSuccess(billingClient);
                    }
                    return;
                }
            }
            if (listener != null) {
                pendingConnectListeners.add(listener);
            }
            if (billingClient != null) {
                // While CONNECTING, the connection already under way will answer the queue, so no
                // second connection is started.
                if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING) {
                    logInfo("正在链接Google商店中。");
                    return;
                }
            }
            checkInternalBillingClient();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the client if needed and connects it. The shared checkListener answers
     * pendingConnectListeners on success, and on failure it retries or fails the whole queue. The
     * Billing library requires enablePendingPurchases before build.
     */
    public void checkInternalBillingClient() {
        try {
            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(activity)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();
            }
            final GoogleClientListener checkListener = new GoogleClientListener() {
                @Override
                public void onConnectSuccess(BillingClient client) {
                    try {
                        // The counter restarts so that the next failure gets a retry again.
                        connectRetryCount = 0;
                        for (GoogleClientListener listener : pendingConnectListeners) {
                            listener.onConnectSuccess(client);
                        }
                        pendingConnectListeners.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConnectFailed() {
                    try {
                        // Trace: the first failure raises the count to 1, which is less than 2, so
                        // the connection is tried again. A second failure raises it to 2, which
                        // rebuilds the client and fails all pending callers. Since only a success
                        // resets the count, any later failure goes straight to the rebuild branch.
                        connectRetryCount++;
                        if (connectRetryCount < 2) {
                            checkInternalBillingClient();
                        } else {
                            // 连续失败2次，重建BillingClient，允许后面再次触发连接
                            billingClient = BillingClient.newBuilder(activity)
                                    .setListener(GooglePay.this)
                                    .enablePendingPurchases()
                                    .build();
                            for (GoogleClientListener listener : pendingConnectListeners) {
                                listener.onConnectFailed();
                            }
                            pendingConnectListeners.clear();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // A client that is already connected answers the queue at once without a new
            // connection.
            if (billingClient.isReady()) {
                checkListener.onConnectSuccess(billingClient);
            } else {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // Setup results are posted to the main looper, so the queue is answered
                        // and retries start on the main thread.
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int responseCode = billingResult.getResponseCode();
                                        String debugMessage = billingResult.getDebugMessage();
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            logInfo("checkBillingClient onBillingSetupFinished: responseCode=OK");
                                            checkListener.onConnectSuccess(billingClient);
                                        } else {
                                            logInfo("checkBillingClient onBillingSetupFinished: responseCode=" + responseCode + " ,debugMessage=" + debugMessage);
                                            checkListener.onConnectFailed();
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // After a disconnect, the same failure path runs: it may reconnect, or
                        // rebuild the client and fail anything still queued. With an empty queue,
                        // only the counter and the rebuild take effect.
                        logInfo("checkBillingClient onBillingServiceDisconnected");
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkListener.onConnectFailed();
                                    }
                                });
                    }


                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a token as delivered in private preferences (mode 0). isPurchasedToken checks only
     * whether the key exists, so the value "1" is never read. apply writes to disk in the
     * background but updates the in-memory preferences at once, so a check right after this sees
     * the token.
     */
    public static void markTokenPurchased(GooglePay pay, String purchaseToken) {
        pay.activity.getSharedPreferences("EasyGooglePurchasedTokenTable",
                0)
                .edit().putString(purchaseToken, "1")
                .apply();
    }

    @Override
    public void startAppStore(String packageName) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                packageName = activity.getPackageName();
            }
            logInfo("startAppStore:"+packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("startAppStore: false"+e);
        }

    }


    @Override
    public void showSnapshot() {
        try {
            if (!GoogleSaveGame.getInstance().isSignedIn()) {
                if (googleSign != null) {
                    GoogleSaveGame.getInstance().showSigninMsg(googleSign);
                } else {
                    ResourceUtils.showTipStr(
                            activity,
                            ResourceUtils.getString(activity, "R.string.please_sign_in")
                    );
                }
            } else {
                GoogleSaveGame.getInstance().showSnapshot();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a purchased in-app item in one of two modes. With skipPayCheck it consumes,
     * acknowledges and reports on the device. Otherwise the backend verifies the token first, and
     * the same steps run only when it returns purchaseState 0. In both modes onPaySuccess fires at
     * most once per token and does not wait for the consume to finish.
     */
    public final void handleINAPPPurchase(String productId, Purchase purchase) {
        if (skipPayCheck) {
            // 不进行服务校验
            try {
                logInfo("inapp 不服务端校验");
                checkBillingClient(new GoogleClientListener() {
                    @Override
                    public void onConnectFailed() {
                        logInfo("2 Failed to link to Google Store during consumption execution");
                        notifyPayFailed("2 Failed to link to Google Store during consumption execution");
                    }

                    @Override
                    public void onConnectSuccess(BillingClient client) {
                        try {
                            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                            String profileId = null;
                            if (accountIdentifiers != null) {
                                profileId = accountIdentifiers.getObfuscatedProfileId();
                            }
                            String finalProfileId = profileId;
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            // Consuming makes the in-app item buyable again. Retry trace: a
                            // failure at count 0 retries and the count becomes 1, then 2 and 3;
                            // the failure at count 3 stops, so there are at most four consume
                            // calls. The count lives in this listener instance, which is passed
                            // again for each retry. A retry whose connection fails is dropped
                            // without notice.
                            client.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                int attemptCount = 0;

                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        logInfo("2 handleINAPPPurchase onConsumeResponse: 消费成功 ,purchaseToken=" + purchaseToken);
                                    } else {
                                        logInfo("2 handleINAPPPurchase onConsumeResponse: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                        // 处理错误，例如网络问题、商品已被消费等
                                        if (attemptCount < 3) {
                                            final ConsumeResponseListener retryListener = this;
                                            checkBillingClient(new GoogleClientListener() {
                                                @Override
                                                public void onConnectFailed() {
                                                }

                                                @Override
                                                public void onConnectSuccess(BillingClient client) {
                                                    try {
                                                        client.consumeAsync(consumeParams, retryListener);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                        attemptCount++;
                                    }
                                }
                            });
                            // Acknowledging runs alongside the consume, and its result is only
                            // logged.
                            if (!purchase.isAcknowledged()) {
                                client.acknowledgePurchase(
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build(),
                                        new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    logInfo("22 handleINAPPPurchase onAcknowledgePurchaseResponse: 购买确认成功");
                                                } else {
                                                    logInfo("22 handleINAPPPurchase onAcknowledgePurchaseResponse: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                                }
                                            }
                                        });
                            }
                            // Deduplication: a token already recorded gets no second onPaySuccess.
                            // The token is recorded only after the listener is called, so with no
                            // listener set a later replay can still deliver it.
                            boolean existPurchasedToken = isPurchasedToken(purchase.getPurchaseToken());
                            if (existPurchasedToken) {
                                logInfo("2 handleINAPPPurchase existPurchasedToken is true");
                            } else {
                                logInfo(this + "2 handleINAPPPurchase Pay Success " + channelListener);
                                if (channelListener != null) {
                                    EasyOrder order = new EasyOrder();
                                    order.setState(true);
                                    order.setProductID(productId);
                                    order.setCpOrderID(finalProfileId);
                                    logInfo("2 handleINAPPPurchase onPaySuccess=" + order);
                                    channelListener.onPaySuccess(order);
                                    markTokenPurchased(GooglePay.this, purchase.getPurchaseToken());// 标记Token保存本地
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

            } catch(Exception e){
                e.printStackTrace();
            }
            return;
        }
        try {
            // Server path. The signature covers the four fields before "signature" is added. If
            // signing throws, the request is still sent, without a signature.
            final ApiServices services = NetWorkUtils.createApiService();
            HashMap<String, String> map = new HashMap<>();
            map.put("packageName", activity.getPackageName());
            map.put("productId", productId);
            map.put("token", purchase.getPurchaseToken());
            map.put("timestamp", System.currentTimeMillis() + "");
            try {
                String signature = NetWorkUtils.signature(map, "YOUR_SIGN_SECRET");
                map.put("signature", signature);
                logInfo("校验的数据: " + map);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The request is sent with a copy of the map, so the map above is not changed by
            // anything the API service does with it.
            services.getInAppPurchases(new HashMap<>(map)).enqueue(new Callback<Map<String, Object>>() {
                int attemptCount = 0;

                @Override
                public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                    try {
                        Map<String, Object> body = response.body();
                        logInfo("getInAppPurchases onResponse=" + body);
                        String code = null;
                        Map<String, Object> data = null;
                        // The body is parsed by Gson into a Map, so JSON numbers come back as
                        // Double, which explains the casts below. "code" is compared as the string
                        // "200", and "data" must be a JSON object.
                        if (body != null) {
                            code = (String) body.get("code");
                            data = (Map<String, Object>) body.get("data");
                        }
                        if (response.isSuccessful()
                                && code != null
                                && code.equals("200")
                                && data != null) {
                            String profileId = (String) data.get("obfuscatedExternalProfileId");
                            Double purchaseState = (Double) data.get("purchaseState");
                            // States missing from the response default to -1 and fail the checks
                            // below: without purchaseState the result is "No valid product found",
                            // and without acknowledgementState the acknowledge step is skipped.
                            double purchaseStateI = -1d;
                            if (purchaseState != null) {
                                purchaseStateI = purchaseState;
                            }
                            Double consumptionState = (Double) data.get("consumptionState");
                            Double acknowledgementState = (Double) data.get("acknowledgementState");
                            double acknowledgementStateI = -1d;
                            if (acknowledgementState != null) {
                                acknowledgementStateI = acknowledgementState;
                            }
                            String finalProfileId = profileId;
                            double finalPurchaseState = purchaseStateI;
                            double finalAcknowledgementState = acknowledgementStateI;
                            checkBillingClient(new GoogleClientListener() {
                                @Override
                                public void onConnectSuccess(BillingClient client) {
                                    try {
                                        // Only purchaseState 0 leads to consume, acknowledge and
                                        // success; any other value, including a missing one,
                                        // reports a failure.
                                        if (0d == finalPurchaseState) {
                                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                            client.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                                int attemptCount = 0;

                                                @Override
                                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                        logInfo("handleINAPPPurchase onConsumeResponse: 消费成功 ,purchaseToken=" + purchaseToken);
                                                    } else {
                                                        logInfo("handleINAPPPurchase onConsumeResponse: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                                        // 处理错误，例如网络问题、商品已被消费等
                                                        if (attemptCount < 3) {
                                                            final ConsumeResponseListener retryListener = this;
                                                            checkBillingClient(new GoogleClientListener() {
                                                                @Override
                                                                public void onConnectFailed() {
                                                                }

                                                                @Override
                                                                public void onConnectSuccess(BillingClient client) {
                                                                    try {
                                                                        client.consumeAsync(consumeParams, retryListener);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        attemptCount++;
                                                    }
                                                }
                                            });
                                            // Acknowledges only when the server reports
                                            // acknowledgementState 0; the result is only logged.
                                            if (0d == finalAcknowledgementState) {
                                                client.acknowledgePurchase(
                                                        AcknowledgePurchaseParams.newBuilder()
                                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                                .build(),
                                                        new AcknowledgePurchaseResponseListener() {
                                                            @Override
                                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                                    logInfo("handleINAPPPurchase onAcknowledgePurchaseResponse: 购买确认成功");
                                                                } else {
                                                                    logInfo("handleINAPPPurchase onAcknowledgePurchaseResponse: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                                                }
                                                            }
                                                        });
                                            }
                                            logInfo("handleINAPPPurchase confirmPurchase");
                                            boolean existPurchasedToken = isPurchasedToken(purchase.getPurchaseToken());
                                            if (existPurchasedToken) {
                                                logInfo("handleINAPPPurchase existPurchasedToken is true");
                                            } else {
                                                logInfo(this + "handleINAPPPurchase Pay Success " + channelListener);
                                                if (channelListener != null) {
                                                    EasyOrder order = new EasyOrder();
                                                    order.setState(true);
                                                    order.setProductID(productId);
                                                    order.setCpOrderID(finalProfileId);
                                                    logInfo("handleINAPPPurchase onPaySuccess=" + order);
                                                    channelListener.onPaySuccess(order);
                                                    markTokenPurchased(GooglePay.this, purchase.getPurchaseToken());// 标记Token保存本地
                                                }
                                            }
                                        } else {
                                            logInfo("No valid product found");
                                            notifyPayFailed("No valid product found");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onConnectFailed() {
                                    logInfo("Failed to link to Google Store during consumption execution");
                                    notifyPayFailed("Failed to link to Google Store during consumption execution");
                                }
                            });
                        } else {
                            // Covers an HTTP error, a missing body, a code other than "200" or
                            // missing data. The failure message is the HTTP status message from
                            // Retrofit, which may be empty.
                            String message = "handlePurchase getInAppPurchases onResponse is not successful: " + response.message();
                            logInfo(message);
                            notifyPayFailed(response.message());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                    try {
                        logInfo("handlePurchase getInAppPurchases onFailure=" + t);
                        t.printStackTrace();
                        if (attemptCount > 1) {
                            logInfo("handlePurchase getInAppPurchases onFailure 请求服务端校验失败，请检查网络");
                            notifyPayFailed("Request for server verification failed, please check the network");
                        } else {
                            call.clone().enqueue(this);
                        }
                        attemptCount++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks Play for owned in-app purchases and hands each one to handlePurchase. Purchases that
     * are already consumed are not returned, so only items still unconsumed are replayed. Failures
     * are only logged.
     */
    void queryPurchasesForINAPP() {
        try {
            checkBillingClient(new GoogleClientListener() {
                @Override
                public void onConnectFailed() {
                    logInfo("queryPurchasesForINAPP onConnectFailed");
                }

                @Override
                public void onConnectSuccess(BillingClient client) {
                    try {
                        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build();
                        client.queryPurchasesAsync(params, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    logInfo("queryPurchasesForINAPP onQueryPurchasesResponse: responseCode=OK list.size=" + list.size());
                                    for (Purchase purchase : list) {
                                        handlePurchase(purchase);
                                    }
                                } else {
                                    logInfo("queryPurchasesForINAPP onQueryPurchasesResponse: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a purchased subscription in one of two modes. Subscriptions are acknowledged, never
     * consumed, recorded in subscriptionMap and reported. Unlike in-app items, no token table is
     * checked, so each replay from init, querySubStatus or getAllSubInfo can deliver onPaySuccess
     * again for the same active subscription.
     */
    public final void handleSUBSPurchase(String productId, Purchase purchase) {
        if (skipPayCheck) {
            // 不进行服务校验
            try {
                logInfo("subs 不服务端校验");
                checkBillingClient(new GoogleClientListener() {
                    @Override
                    public void onConnectFailed() {
                        logInfo("2 Failed to link to Google Store during consumption execution");
                        notifyPayFailed("2 Failed to link to Google Store during consumption execution");
                    }

                    @Override
                    public void onConnectSuccess(BillingClient billingClient) {
                        try {
                            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                            String profileId = null;
                            if (accountIdentifiers != null) {
                                profileId = accountIdentifiers.getObfuscatedProfileId();
                            }
                            // Acknowledges only a purchase not yet acknowledged, with the same
                            // retry pattern as the in-app consume: at most four calls, counted in
                            // this listener instance.
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                    int attemptCount = 0;

                                    @Override
                                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            logInfo("2 handleSUBSPurchase onAcknowledgePurchaseResponse: 购买确认成功");
                                        } else {
                                            logInfo("2 handleSUBSPurchase onAcknowledgePurchaseResponse: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                            if (attemptCount < 3) {
                                                final AcknowledgePurchaseResponseListener retryListener = this;
                                                checkBillingClient(new GoogleClientListener() {
                                                    @Override
                                                    public void onConnectFailed() {
                                                    }

                                                    @Override
                                                    public void onConnectSuccess(BillingClient billingClient) {
                                                        try {
                                                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, retryListener);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                            attemptCount++;
                                        }
                                    }
                                });
                            }
                            // Without the server there is no expiry, so the time is 0 and validity
                            // is true, and the check below always passes.
                            GoogleSubscriptionInfo subscriptionInfo = new GoogleSubscriptionInfo();
                            subscriptionInfo.setProductId(productId);
                            subscriptionInfo.setExpireTime(0l);
                            subscriptionInfo.setExpireVaild(true);
                            subscriptionMap.put(subscriptionInfo.getProductId(), subscriptionInfo);
                            logInfo(subscriptionInfo.toString());
                            if (subscriptionInfo.isExpireVaild()) {// 校验数据
                                logInfo(this + "2 Subscription onPaySuccess " + channelListener);
                                if (channelListener != null) {
                                    // 支付成功数据封装
                                    EasyOrder order = new EasyOrder();
                                    order.setState(true);
                                    order.setProductID(productId);
                                    order.setCpOrderID(profileId);
                                    logInfo("2 handleSUBSPurchase onPaySuccess " + order);
                                    channelListener.onPaySuccess(order);
                                }
                            } else {
                                logInfo("2 Subscription invalid");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            final ApiServices services = NetWorkUtils.createApiService();
            // Same signed request as the in-app path, except the product ID goes under
            // "subscriptionId" and the subscription endpoint is called.
            final HashMap<String, String> map = new HashMap<>();
            map.put("packageName", activity.getPackageName());
            map.put("subscriptionId", productId);
            map.put("token", purchase.getPurchaseToken());
            map.put("timestamp", System.currentTimeMillis() + "");
            try {
                String signature = NetWorkUtils.signature(map, "YOUR_SIGN_SECRET");
                map.put("signature", signature);
                logInfo("订阅 校验数据: " + map);
            } catch (Exception e) {
                e.printStackTrace();
            }
            services.getSubscription(new HashMap<>(map)).enqueue(new Callback<Map<String, Object>>() {
                int attemptCount = 0;

                @Override
                public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                    try {
                        Map<String, Object> body = response.body();
                        logInfo("getSubscription onResponse=" + body);
                        String code = null;
                        Map<String, Object> data = null;
                        if (body != null) {
                            code = (String) body.get("code");
                            data = (Map<String, Object>) body.get("data");
                        }
                        if (response.isSuccessful()
                                && code != null
                                && code.equals("200")
                                && data != null) {
                            // paymentState 1 or 2 is accepted below. A missing value defaults to
                            // -1 and is rejected.
                            Double paymentState = (Double) data.get("paymentState");
                            double paymentStateI = -1d;
                            if (paymentState != null) {
                                paymentStateI = paymentState;
                            }
                            Double acknowledgementState = (Double) data.get("acknowledgementState");
                            double acknowledgementStateI = -1d;
                            if (acknowledgementState != null) {
                                acknowledgementStateI = acknowledgementState;
                            }
                            String profileId = (String) data.get("obfuscatedExternalProfileId");
                            // The expiry arrives as milliseconds parsed to Double. When it is
                            // missing it stays 0, which is never in the future, so the
                            // subscription is treated as expired.
                            Double expireTime = (Double) data.get("expiryTimeMillis");
                            long expireTimeL = 0l;
                            if (expireTime != null) {
                                expireTimeL = expireTime.longValue();
                            }
                            double finalPaymentState = paymentStateI;
                            double finalAcknowledgementState = acknowledgementStateI;
                            long finalExpireTimeL = expireTimeL;
                            String finalProfileId = profileId;
                            checkBillingClient(new GoogleClientListener() {
                                @Override
                                public void onConnectFailed() {
                                    logInfo("Failed to link to Google Store during consumption execution");
                                    notifyPayFailed("Failed to link to Google Store during consumption execution");
                                }

                                @Override
                                public void onConnectSuccess(BillingClient billingClient) {
                                    try {
                                        // Any other paymentState, including a missing one, reaches
                                        // the failure branch below.
                                        if (1d == finalPaymentState || 2d == finalPaymentState) {
                                            if (0d == finalAcknowledgementState) {
                                                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();
                                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                                    int attemptCount = 0;

                                                    @Override
                                                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                            logInfo("handleSUBSPurchase onAcknowledgePurchaseResponse: 购买确认成功");
                                                        } else {
                                                            logInfo("handleSUBSPurchase onAcknowledgePurchaseResponse: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                                            if (attemptCount < 3) {
                                                                final AcknowledgePurchaseResponseListener retryListener = this;
                                                                checkBillingClient(new GoogleClientListener() {
                                                                    @Override
                                                                    public void onConnectFailed() {
                                                                    }

                                                                    @Override
                                                                    public void onConnectSuccess(BillingClient billingClient) {
                                                                        try {
                                                                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, retryListener);
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                            attemptCount++;
                                                        }
                                                    }
                                                });
                                            }
                                            logInfo("handleSUBSPurchase confirmPurchase");
                                            GoogleSubscriptionInfo subscriptionInfo = new GoogleSubscriptionInfo();
                                            subscriptionInfo.setProductId(productId);
                                            // Stored in seconds by integer division: 5,000,500 ms
                                            // becomes 5,000. Validity compares the millisecond
                                            // value with the device clock. An expired entry is
                                            // still stored, but setExpireVaild(true) is not called
                                            // for it and no success is reported.
                                            subscriptionInfo.setExpireTime(finalExpireTimeL / 1000L);
                                            long lTimeNowMill = System.currentTimeMillis();
                                            if (finalExpireTimeL > lTimeNowMill) {
                                                subscriptionInfo.setExpireVaild(true);
                                            }
                                            subscriptionMap.put(subscriptionInfo.getProductId(), subscriptionInfo);
                                            logInfo(subscriptionInfo.toString());
                                            if (subscriptionInfo.isExpireVaild()) {// 校验数据
                                                logInfo(this + " Subscription onPaySuccess " + channelListener);
                                                if (channelListener != null) {
                                                    // 支付成功数据封装
                                                    EasyOrder order = new EasyOrder();
                                                    order.setState(true);
                                                    order.setProductID(productId);
                                                    order.setCpOrderID(finalProfileId);
                                                    logInfo("handleSUBSPurchase onPaySuccess " + order);
                                                    channelListener.onPaySuccess(order);
                                                }
                                            } else {
                                                logInfo("Subscription invalid");
                                            }
                                        } else {
                                            logInfo("The product has not been paid yet");
                                            notifyPayFailed("The product has not been paid yet");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            });
                        } else {
                            // Same failure handling as the in-app path: the game receives the HTTP
                            // status message.
                            String message = "handlePurchase getInAppPurchases onResponse is not successful: " + response.message();
                            logInfo(message);
                            notifyPayFailed(response.message());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                    logInfo("handlePurchase getSubscription onFailure=" + t.toString());
                    t.printStackTrace();
                    // Same retry trace as the in-app request: three requests at most, each retry
                    // using a cloned Call.
                    if (attemptCount > 1) {
                        logInfo("handlePurchase getInAppPurchases onFailure 请求服务端校验失败，请检查网络");
                        notifyPayFailed("Request for server verification failed, please check the network");
                    } else {
                        call.clone().enqueue(this);
                    }
                    attemptCount++;
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks Play for active subscriptions, hands each one to handlePurchase, and reports the
     * outcome as onQueryResult("sub", ...). An empty list or an error reports false at once.
     */
    void queryPurchasesForSUBS() {
        try {
            checkBillingClient(new GoogleClientListener() {
                @Override
                public void onConnectFailed() {
                    logInfo("queryPurchasesForSUBS onConnectFailed");
                }

                @Override
                public void onConnectSuccess(BillingClient client) {
                    try {
                        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
                                .build();
                        client.queryPurchasesAsync(params, new PurchasesResponseListener() {

                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    logInfo("queryPurchasesForSUBS onQueryPurchasesResponse: responseCode=OK");
                                    if (!list.isEmpty()) {
                                        for (Purchase purchase : list) {
                                            handlePurchase(purchase);
                                        }
                                        // The 6000 ms delay gives server verification time to fill
                                        // subscriptionMap before it is read; verification that
                                        // takes longer is not reflected in this result. The map is
                                        // not cleared first, so entries from earlier checks also
                                        // count.
                                        new Handler(Looper.getMainLooper())
                                                .postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if(channelListener!=null){
                                                            channelListener.onQueryResult("sub", !subscriptionMap.isEmpty());
                                                        }
                                                    }
                                                },6000);
                                    } else {
                                        if (channelListener != null) {
                                            channelListener.onQueryResult("sub", false);
                                        }
                                    }
                                } else {
                                    logInfo("queryPurchasesForSUBS onQueryPurchasesResponse: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                    if (channelListener != null) {
                                        channelListener.onQueryResult("sub", false);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Prefixes every message with "[GooglePay]" so this channel's lines can be told apart in the
     * shared log.
     */
    public static void logInfo(String s) {
        Log.i("[GooglePay] " + s);
    }


    /**
     * True when markTokenPurchased has recorded this token, on this device, in the same
     * preferences file.
     */
    boolean isPurchasedToken(String purchaseToken) {
        return activity.getSharedPreferences("EasyGooglePurchasedTokenTable", 0)
                .contains(purchaseToken);
    }


}
