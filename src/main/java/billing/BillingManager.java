/*
 * Sells and restores one in-app product, "premium_upgrade", through a BillingClient, and records
 * ownership as the boolean IN_APP_PURCHASED in the settings preferences. The constructor starts
 * the connection. The shared connected flag gates checkPurchases, loadPrice and purchase, so those
 * calls do nothing until setup succeeds and the OnReadyListener has been told. purchase fetches
 * product details and then launches the billing flow; the outcome comes back through
 * onPurchasesUpdated, which acknowledges the purchase, stores the flag and refreshes widgets.
 * checkPurchases re-reads owned purchases and can set or clear the flag.
 */
package billing;

import app.listeners.OnReadyListener;
import app.listeners.PurchaseListener;

import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * Registered as the client's purchase listener in connect, so results of launched billing flows
 * are delivered to onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private Activity activity;
    private PurchaseListener listener;
    private BillingClient billingClient;
    /**
     * Set only by the connection callbacks: true after a successful setup and false after a
     * service disconnect. It starts false, so calls made before setup finishes have no effect
     * rather than being queued.
     */
    private boolean connected;
    private OnReadyListener callback;
    /**
     * Formatted price cached by the last successful loadPrice response; null until one arrives.
     */
    private String price;
    public BillingManager(Activity activity, OnReadyListener callback, PurchaseListener listener){
        this.activity = activity;
        this.listener = listener;
        this.callback = callback;
        // The client exists once construction returns, but it is not usable until the asynchronous
        // setup callback sets connected.
        connect();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchaseList) {

                // Response code 0 means OK
                if (billingResult.getResponseCode() == 0){
                    for (Purchase p : (List<Purchase>) purchaseList) {
                        // Purchase state 1 means purchased
                        if (p.getPurchaseState() == 1) {
                            for (String sku: (List<String>) p.getProducts()) {
                                // Only premium_upgrade is granted; other product ids in the same
                                // purchase are ignored, and purchases in any state other than 1
                                // are skipped.
                                if (sku.equals("premium_upgrade")) {
                                    // Acknowledge the purchase if it hasn't already been acknowledged.
                                    if (!p.isAcknowledged()) {
                                        // Acknowledging is asynchronous and reports to the
                                        // PurchaseListener through acknowledgePurchase's callback,
                                        // while the grant below goes ahead without waiting for it.
                                        acknowledgePurchase(p.getPurchaseToken());
                                    }
                                    // Grant the item to the user.
                                    SharedPreferences pres = TaskUtils.getSettingsPreferences(activity);
                                    // The old value is read before writing, so the toast and the
                                    // widget refresh fire only on the first grant, not on repeated
                                    // updates for a purchase that is already owned.
                                    boolean SKU_SO = pres.getBoolean("IN_APP_PURCHASED", false);
                                    SharedPreferences.Editor editor2 = pres.edit();
                                    editor2.putBoolean("IN_APP_PURCHASED", true);
                                    // commit writes synchronously, so the flag is stored before
                                    // the refresh broadcast below is sent.
                                    editor2.commit();
                                    TaskUtils.logDebug("BILLING (): onPurchasesUpdated()" + "premium_upgrade" + " Sku has been purchased before: " + TaskUtils.formatDateMonthDay(p.getPurchaseTime()));
                                    if (!SKU_SO) {
                                        Toast.makeText(activity, activity.getString(2131755082), Toast.LENGTH_SHORT).show();
                                        WidgetRefresher.broadcastAllRefreshes(activity);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Handle anything other than OK; response code 1 means the user canceled.
                    if (listener != null && billingResult.getResponseCode() != 1) {
                        // Example: code 1 skips this call and any other non-zero code reports a
                        // failure. Success is never reported from this method; that comes only
                        // from the acknowledge callback.
                        listener.onPurchaseFailed();
                    }
                }

    }

        /**
         * Checks Google Play Billing for a previous purchase of the premium upgrade
         * and stores the result in the settings preferences.
         */
        public void checkPurchases(final Context context) {
            // When not connected the query is skipped, so a call made before onBillingReady has no
            // effect.
            if (connected) {
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                        // On a non-OK response the stored flag is left as it was.
                        if(billingResult.getResponseCode() == 0){

                            // Starts false, so an OK response that holds no purchased
                            // premium_upgrade clears a grant stored earlier.
                            boolean SKU_SO = false;
                            // Verify the purchase:
                            // check purchase state and SKU
                            for (Purchase p : (List<Purchase>) purchases) {
                                int purchaseState = p.getPurchaseState();
                                TaskUtils.logDebug("BILLING checkForPurchases() Purchase State: " + purchaseState);
                                if (purchaseState == 1) {
                                    for (String sku : (List<String>) p.getProducts()) {
                                        if (sku.equals("premium_upgrade")) {
                                            // The user has purchased this SKU before
                                            TaskUtils.logDebug("BILLING checkForPurchases(): " + "premium_upgrade" + " Sku has been purchased before: " + TaskUtils.formatDateSmart(p.getPurchaseTime()));
                                            SKU_SO = true;
                                        }
                                    }
                                }
                            }

                            // Save the purchase status in SharePreference
                            SharedPreferences pres = TaskUtils.getSettingsPreferences(context);
                            boolean SKU_SO_Temp = pres.getBoolean("IN_APP_PURCHASED", false);
                            SharedPreferences.Editor editor2 = pres.edit();
                            // Unlike onPurchasesUpdated, this overwrites the flag in both
                            // directions.
                            editor2.putBoolean("IN_APP_PURCHASED", SKU_SO);
                            editor2.commit();
                            // Trace: a stored false with a found true shows the toast and
                            // refreshes; a stored true with a found false only refreshes; an
                            // unchanged value does neither.
                            if (!SKU_SO_Temp && SKU_SO) {
                                TaskUtils.logDebug("Previous purchase registered from Google Play Billing");
                                Toast.makeText(context, context.getString(2131755082), Toast.LENGTH_SHORT).show();
                                WidgetRefresher.broadcastAllRefreshes(context);
                            }
                            if (SKU_SO_Temp && !SKU_SO) {
                                // No longer purchased
                                WidgetRefresher.broadcastAllRefreshes(context);
                            }
                        }
                    }
                });

            }
        }


    /**
     * Sends an acknowledge request for purchase token p without checking connected, and forwards
     * the result to the PurchaseListener field.
     */
    public void acknowledgePurchase(String p){

            // This local variable shadows the field of the same name, which is why the callback
            // reaches the field through BillingManager.this.
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if(billingResult.getResponseCode() == 0){
                        BillingManager.this.listener.onPurchaseAcknowledged();
                    } else {
                        BillingManager.this.listener.onPurchaseFailed();
                    }

                }
            };

            AcknowledgePurchaseParams acknowledge = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p).build();
            billingClient.acknowledgePurchase(acknowledge, listener);

    }

    /**
     * Queries details for premium_upgrade. Only an OK, non-empty response caches the formatted
     * one-time price and passes it to the PurchaseListener; otherwise, or when not connected,
     * nothing happens.
     */
    public void loadPrice(){
        if (connected) {
            ProductDetailsResponseListener t = new ProductDetailsResponseListener(){

                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailss) {
                    if (billingResult.getResponseCode() == 0) {
                        List list = productDetailss.getProductDetailsList();
                        if (list.size() > 0) {
                            // The first entry is taken because the request names a single product.
                            ProductDetails product = (ProductDetails) list.get(0);
                            price = product.getOneTimePurchaseOfferDetails().getFormattedPrice();

                            if (listener != null)
                                listener.onPriceLoaded(product.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        }
                    }
                }
           };

            QueryProductDetailsParams productDetailsRequest = QueryProductDetailsParams
                                .newBuilder()
                                .setProductList(ImmutableList.of(QueryProductDetailsParams.Product
                                        .newBuilder()
                                        .setProductId("premium_upgrade")
                                        .setProductType("inapp")
                                        .build()
                                ))
                                .build();
            billingClient.queryProductDetailsAsync(productDetailsRequest, t);
        }
    }


    /**
     * Returns null until a loadPrice response has been handled.
     */
    public String getPrice(){
        return price;
    }


    /**
     * Each call builds a new client that replaces the previous one, with this object as the
     * purchase listener and pending one-time purchases enabled.
     */
    public void connect(){
        billingClient = BillingClient.newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == 0) {
                    // The OnReadyListener is told only on success; a failed setup leaves connected
                    // false and gives no callback.
                    connected = true;
                    if (callback != null)
                        callback.onBillingReady();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is attempted here; calling connect again builds a new client.
                connected = false;
            }
        });
    }

    public boolean isConnected(){
        return connected;
    }

    /**
     * Runs two asynchronous steps: fetch product details, then launch the purchase screen from
     * their callback. The purchase result arrives later in onPurchasesUpdated. Nothing happens
     * when not connected or when the details query fails or comes back empty.
     */
    public void purchase(){
        if (connected) {
            ProductDetailsResponseListener t = new ProductDetailsResponseListener() {

                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailss) {
                    if (billingResult.getResponseCode() == 0) {
                        List list = productDetailss.getProductDetailsList();
                        if (list.size() > 0) {
                            ProductDetails productDetails = (ProductDetails) list.get(0);

                            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(ImmutableList.of(BillingFlowParams.ProductDetailsParams
                                            .newBuilder()
                                            .setProductDetails(productDetails)
                                            .build()))
                                    .build();
                            // The activity given to the constructor hosts the purchase screen.
                            billingClient.launchBillingFlow(activity, purchaseParams);

                        }
                    }
                }
            };

            QueryProductDetailsParams productDetailsRequest = QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(ImmutableList.of(QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId("premium_upgrade")
                            .setProductType("inapp")
                            .build()
                    ))
                    .build();
            billingClient.queryProductDetailsAsync(productDetailsRequest, t);
        }
    }

}
