/*
 * Handles an outgoing-call broadcast and, when call logging is enabled, hands the dialed number to
 * OutgoingCallService to be recorded.
 */
package com.taltano.tasks.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.taltano.tasks.service.OutgoingCallService;

public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        // As in the incoming path, logging defaults to on only when the device has a telephony
        // radio.
        boolean logCalls = preferences.getBoolean("LOG_CALLS", hasTelephony);
        if (!logCalls) {
            return;
        }
        String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        Log.v("TASKARY", "Outgoing call to: " + phoneNumber);
        // With no number extra, nothing is started.
        if (phoneNumber != null) {
            Intent intentService = new Intent(context, OutgoingCallService.class);
            intentService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentService.putExtra("PHONE_NUMBER", phoneNumber);
            context.startService(intentService);
        }
    }
}
