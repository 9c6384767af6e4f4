package billing;

import app.listeners.OnReadyListener;
import app.listeners.PurchaseListener;

import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;

import java.util.List;

import o2.v_2;

import u0.f_2;
import u0.g_2;
import u0.h_2;
import u0.i_2;

public class BillingManager implements h_2 {

    private Activity activity;
    private PurchaseListener listener;
    private com.android.billingclient.api.a_2 billingClient;
    private boolean connected;
    private OnReadyListener callback;
    private String price;
    public BillingManager(Activity activity, OnReadyListener callback, PurchaseListener listener){
        this.activity = activity;
        this.listener = listener;
        this.callback = callback;
        connect();
    }

    @Override
    public void a(d_2 billingResult, List purchaseList) {

                // Response code 0 means OK
                if (billingResult.c() == 0){
                    for (Purchase p : (List<Purchase>) purchaseList) {
                        // Purchase state 1 means purchased
                        if (p.c() == 1) {
                            for (String sku: (List<String>) p.b()) {
                                if (sku.equals("premium_upgrade")) {
                                    // Acknowledge the purchase if it hasn't already been acknowledged.
                                    if (!p.g()) {
                                        acknowledgePurchase(p.e());
                                    }
                                    // Grant the item to the user.
                                    SharedPreferences pres = TaskUtils.getSettingsPreferences(activity);
                                    boolean SKU_SO = pres.getBoolean("IN_APP_PURCHASED", false);
                                    SharedPreferences.Editor editor2 = pres.edit();
                                    editor2.putBoolean("IN_APP_PURCHASED", true);
                                    editor2.commit();
                                    TaskUtils.logDebug("BILLING (): onPurchasesUpdated()" + "premium_upgrade" + " Sku has been purchased before: " + TaskUtils.formatDateMonthDay(p.d()));
                                    if (!SKU_SO) {
                                        Toast.makeText(activity, activity.getString(2131755082), Toast.LENGTH_SHORT).show();
                                        WidgetRefresher.update(activity);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Handle anything other than OK; response code 1 means the user canceled.
                    if (listener != null && billingResult.c() != 1) {
                        listener.onPurchaseFailed();
                    }
                }

    }

        /**
         * Checks Google Play Billing for a previous purchase of the premium upgrade
         * and stores the result in the settings preferences.
         */
        public void checkPurchases(final Context context) {
            if (connected) {
                billingClient.e(i_2.a().b("inapp").a(), new g_2() {
                    @Override
                    public void a(d_2 billingResult, List purchases) {
                        if(billingResult.c() == 0){

                            boolean SKU_SO = false;
                            // Verify the purchase:
                            // check purchase state and SKU
                            for (Purchase p : (List<Purchase>) purchases) {
                                int purchaseState = p.c();
                                TaskUtils.logDebug("BILLING checkForPurchases() Purchase State: " + purchaseState);
                                if (purchaseState == 1) {
                                    for (String sku : (List<String>) p.b()) {
                                        if (sku.equals("premium_upgrade")) {
                                            // The user has purchased this SKU before
                                            TaskUtils.logDebug("BILLING checkForPurchases(): " + "premium_upgrade" + " Sku has been purchased before: " + TaskUtils.formatDateSmart(p.d()));
                                            SKU_SO = true;
                                        }
                                    }
                                }
                            }

                            // Save the purchase status in SharePreference
                            SharedPreferences pres = TaskUtils.getSettingsPreferences(context);
                            boolean SKU_SO_Temp = pres.getBoolean("IN_APP_PURCHASED", false);
                            SharedPreferences.Editor editor2 = pres.edit();
                            editor2.putBoolean("IN_APP_PURCHASED", SKU_SO);
                            editor2.commit();
                            if (!SKU_SO_Temp && SKU_SO) {
                                TaskUtils.logDebug("Previous purchase registered from Google Play Billing");
                                Toast.makeText(context, context.getString(2131755082), Toast.LENGTH_SHORT).show();
                                WidgetRefresher.update(context);
                            }
                            if (SKU_SO_Temp && !SKU_SO) {
                                // No longer purchased
                                WidgetRefresher.update(context);
                            }
                        }
                    }
                });

            }
        }


    public void acknowledgePurchase(String p){

            u0.b_2 listener = new u0.b_2() {
                @Override
                public void a(d_2 billingResult) {
                    if(billingResult.c() == 0){
                        BillingManager.this.listener.onPurchaseAcknowledged();
                    } else {
                        BillingManager.this.listener.onPurchaseFailed();
                    }

                }
            };

            u0.a_2 acknowledge = u0.a_2.b().b(p).a();
            billingClient.a(acknowledge, listener);

    }

    public void loadPrice(){
        if (connected) {
            f_2 t = new f_2(){

                @Override
                public void a(d_2 billingResult, com.android.billingclient.api.h_2 productDetailss) {
                    if (billingResult.c() == 0) {
                        List list = productDetailss.a();
                        if (list.size() > 0) {
                            com.android.billingclient.api.f_2 product = (com.android.billingclient.api.f_2) list.get(0);
                            price = product.a().a();

                            if (listener != null)
                                listener.onPriceLoaded(product.a().a());
                        }
                    }
                }
           };

            com.android.billingclient.api.g_2 productDetailsRequest = com.android.billingclient.api.g_2
                                .a()
                                .b(v_2.A(com.android.billingclient.api.g_2.b_2
                                        .a()
                                        .b("premium_upgrade")
                                        .c("inapp")
                                        .a()
                                ))
                                .a();
            billingClient.d(productDetailsRequest, t);
        }
    }


    public String getPrice(){
        return price;
    }


    public void connect(){
        billingClient = com.android.billingclient.api.a_2.c(activity)
                    .c(this)
                    .b(e_2.c().b().a())
                    .a();

        billingClient.f(new u0.d_2() {
            @Override
            public void a(d_2 result) {
                if (result.c() == 0) {
                    connected = true;
                    if (callback != null)
                        callback.onBillingReady();
                }
            }

            @Override
            public void b() {
                connected = false;
            }
        });
    }

    public boolean isConnected(){
        return connected;
    }

    public void purchase(){
        if (connected) {
            f_2 t = new f_2() {

                @Override
                public void a(d_2 billingResult, com.android.billingclient.api.h_2 productDetailss) {
                    if (billingResult.c() == 0) {
                        List list = productDetailss.a();
                        if (list.size() > 0) {
                            com.android.billingclient.api.f_2 productDetails = (com.android.billingclient.api.f_2) list.get(0);

                            c_2 purchaseParams = c_2.a()
                                    .b(v_2.A(c_2.b_2
                                            .a()
                                            .b(productDetails)
                                            .a()))
                                    .a();
                            billingClient.b(activity, purchaseParams);

                        }
                    }
                }
            };

            com.android.billingclient.api.g_2 productDetailsRequest = com.android.billingclient.api.g_2
                    .a()
                    .b(v_2.A(com.android.billingclient.api.g_2.b_2
                            .a()
                            .b("premium_upgrade")
                            .c("inapp")
                            .a()
                    ))
                    .a();
            billingClient.d(productDetailsRequest, t);
        }
    }

}
