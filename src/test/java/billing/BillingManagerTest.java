package billing;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;

import app.schedule.TaskUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The premium upgrade: the overdue list is gated, the upgrade sheet shows what the store gives,
 * and a purchase the billing library reports opens the list. The store is not reachable here, so
 * only these tests report a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private DrawerActivity openOverdue() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class,
                new Intent(context, DrawerActivity.class).putExtra("LIST_ID", -14)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Purchase purchase(int jsonState) throws Exception {
        return new Purchase("{\"orderId\":\"1\",\"productId\":\"premium_upgrade\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":" + jsonState + ",\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
    }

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
        sheet.getDialog().findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.purchase_service_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(TaskUtils.isProUser(context));

        activity.getPurchaseManager().onPurchasesUpdated(result(0), Collections.singletonList(purchase(0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TaskUtils.isProUser(context));
        assertEquals(context.getString(R.string.purchase_success), ShadowToast.getTextOfLatestToast());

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
        assertFalse(billing.isConnected());
    }
}
