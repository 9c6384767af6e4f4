/*
 * Answers whether premium is unlocked by reading the IN_APP_PURCHASED preference that
 * BillingManager maintains; it defaults to false and does not contact the billing service.
 */
package billing;

import app.schedule.TaskUtils;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class BillingUtils {

    public static boolean isPremiumPurchased(Context context){
        SharedPreferences editor = TaskUtils.getSettingsPreferences(context);
        return editor.getBoolean("IN_APP_PURCHASED", false);
    }

}
