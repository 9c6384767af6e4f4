/*
 * Checks BillingManager through DrawerActivity. One test walks the gate from the upgrade sheet to
 * a purchase handed straight to onPurchasesUpdated. One feeds the manager a pending purchase and a
 * store error. One swaps the manager's private billing client for Store, an in-process
 * BillingClient whose list of owned purchases the test edits between calls to onBillingReady.
 * purchase builds purchases from JSON and result builds results. The outcome checked throughout is
 * TaskUtils.isProUser, together with the toast text and the visibility of upgrade_layout on a
 * freshly opened activity.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;

import app.schedule.TaskUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The premium upgrade: the overdue list is gated, the upgrade sheet shows what the store gives,
 * and a purchase the billing library reports opens the list. The store is not reachable here, so
 * only these tests report a purchase. The restore path runs against a store this test class plays.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens DrawerActivity with LIST_ID -14 and idles so views such as upgrade_layout reflect the
     * gate.
     */
    private DrawerActivity openOverdue() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class,
                new Intent(context, DrawerActivity.class).putExtra("LIST_ID", -14)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Builds a premium_upgrade Purchase from its JSON form, with only purchaseState varying. In
     * these tests state 0 grants the upgrade and state 4 does not.
     */
    private static Purchase purchase(int jsonState) throws Exception {
        return new Purchase("{\"orderId\":\"1\",\"productId\":\"premium_upgrade\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":" + jsonState + ",\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
    }

    /**
     * Result with only a response code; in the billing library 0 is OK, 3 is BILLING_UNAVAILABLE
     * and 4 is ITEM_UNAVAILABLE.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void unpaidOverdueListPromptsAndAReportedPurchaseOpensIt() throws Exception {
        DrawerActivity activity = openOverdue();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgrade_layout).getVisibility());

        activity.findViewById(R.id.upgrade_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("purchaseUpgrade");
        assertNotNull(sheet);
        // The store never answered, so the sheet has no price and buying is not possible yet.
        assertEquals("One Time Purchase", ((TextView) sheet.getDialog().findViewById(R.id.terms_text)).getText().toString());
        // Tapping buy with no price loaded shows the unavailable toast and grants nothing.
        sheet.getDialog().findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.purchase_service_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(TaskUtils.isProUser(context));

        // Delivered the way the billing library reports a finished flow: response OK, with one
        // purchase in JSON state 0.
        activity.getPurchaseManager().onPurchasesUpdated(result(0), Collections.singletonList(purchase(0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TaskUtils.isProUser(context));
        assertEquals(context.getString(R.string.purchase_success), ShadowToast.getTextOfLatestToast());

        // A new activity reads the stored upgrade, so the gate is hidden there.
        DrawerActivity again = openOverdue();
        assertEquals(View.GONE, again.findViewById(R.id.upgrade_layout).getVisibility());
    }

    @Test
    public void pendingOrFailedPurchasesGrantNothing() throws Exception {
        DrawerActivity activity = openOverdue();
        BillingManager billing = activity.getPurchaseManager();
        // A pending purchase (state 4 in the store's data) is not yet paid.
        billing.onPurchasesUpdated(result(0), Collections.singletonList(purchase(4)));
        // An error from the store (here: item unavailable) grants nothing either.
        billing.onPurchasesUpdated(result(4), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TaskUtils.isProUser(context));
        // The real client never connected here, and neither update changes that.
        assertFalse(billing.isConnected());
    }

    @Test
    public void restoreFindsAnEarlierPurchaseAndDropsOneNoLongerOwned() throws Exception {
        DrawerActivity activity = openOverdue();
        List<Purchase> owned = new ArrayList<>();
        owned.add(purchase(4));
        // The two reflective writes below replace the private client with Store and mark the
        // manager connected, so onBillingReady queries Store instead of the unreachable store.
        BillingManager billing = activity.getPurchaseManager();
        set(billing, "billingClient", new Store(owned));
        set(billing, "connected", true);

        // A pending purchase restores nothing.
        activity.onBillingReady();
        // Store answers on the calling thread, so the outcome can be checked without idling.
        assertFalse(TaskUtils.isProUser(context));

        // With a state-0 purchase added, the next query returns one owned, paid purchase.
        owned.add(purchase(0));
        activity.onBillingReady();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TaskUtils.isProUser(context));
        assertEquals(context.getString(R.string.purchase_success), ShadowToast.getTextOfLatestToast());

        // Once the list is empty, the store no longer reports the purchase, and the next ready
        // callback takes the upgrade away.
        owned.clear();
        activity.onBillingReady();
        assertFalse(TaskUtils.isProUser(context));
        // Billing being ready also asks the store for the upgrade's price.
        assertEquals("$1.99", billing.getPrice());
    }

    /**
     * Writes a private field by name. getDeclaredField looks only at the object's own class, so
     * the field must be declared in BillingManager itself and not in a superclass.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The store as this test has it: connected, and owning the purchases the test lists. */
    private static class Store extends BillingClient {
        /**
         * Held by reference, so the test's later add and clear change what the next query returns.
         */
        private final List<Purchase> owned;

        Store(List<Purchase> owned) {
            this.owned = owned;
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            // Hands the listener a copy, so the list one query reported stays fixed when the test
            // edits owned afterwards.
            listener.onQueryPurchasesResponse(result(0), new ArrayList<>(owned));
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public int getConnectionState() {
            return ConnectionState.CONNECTED;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Reports setup OK at once, on the caller's thread.
            listener.onBillingSetupFinished(result(0));
        }

        @Override
        public void endConnection() {
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            return result(0);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Purchase flows and the information and message dialogs all answer 3
            // (BILLING_UNAVAILABLE), so nothing can be bought through Store.
            return result(3);
        }

        @Override
        public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener listener) {
            return result(3);
        }

        @Override
        public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener listener) {
            return result(3);
        }

        @Override
        public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
            return result(3);
        }

        /**
         * These asynchronous calls never call their listener back.
         */
        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        }

        @Override
        public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) {
        }

        @Override
        public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener listener) {
        }

        @Override
        public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        }

        @Override
        public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener listener) {
        }

        @Override
        public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener listener) {
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            try {
                // The one-String constructor, which takes the product's JSON, is reached by
                // reflection and made accessible.
                Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
                details.setAccessible(true);
                // Answers with one product whose formatted price is $1.99, the value the restore
                // test expects from getPrice after onBillingReady.
                listener.onProductDetailsResponse(result(0), QueryProductDetailsResult.create(Collections.singletonList(
                        details.newInstance("{\"productId\":\"premium_upgrade\",\"type\":\"inapp\",\"title\":\"Premium\","
                                + "\"name\":\"Premium\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,"
                                + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\"}}")), new ArrayList<>()));
            } catch (ReflectiveOperationException e) {
                // A reflection failure becomes a test failure instead of leaving the listener
                // unanswered.
                throw new AssertionError(e);
            }
        }
    }
}
