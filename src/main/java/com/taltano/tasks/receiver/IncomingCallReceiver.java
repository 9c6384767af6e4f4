/*
 * Follows the phone's call state across separate broadcasts and passes a summary of each state
 * change to IncomingCallService. Two static flags carry state from one broadcast to the next
 * within the same process: whether the phone rang and whether the call was then answered. Nothing
 * happens unless at least one of the follow-up, logging or missed-call-inbox settings is on.
 */
package com.taltano.tasks.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.taltano.tasks.service.IncomingCallService;

import java.util.Iterator;
import java.util.Set;

public class IncomingCallReceiver extends BroadcastReceiver {

    /**
     * Static so that it outlives each onReceive call, because a ringing broadcast and the later
     * idle broadcast arrive as separate events.
     */
    private static boolean ringing = false;

    private static boolean callReceived = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        boolean followupCalls = preferences.getBoolean("FOLLOWUP_CALLS", false);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // LOG_CALLS defaults to on only when the device has a telephony radio.
        boolean hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        boolean logCalls = preferences.getBoolean("LOG_CALLS", hasTelephony);
        boolean inboxMissingCalls = preferences.getBoolean("INBOX_MISSING_CALLS", true);
        if (followupCalls || logCalls || inboxMissingCalls) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (state != null) {
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    ringing = true;
                }
                // Off-hook counts as an answered call only after a ring. An off-hook state with no
                // ring before it leaves callReceived false.
                if (ringing && state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    callReceived = true;
                }
                Log.v("TASKARY", "Phone Rang: " +ringing);
                Log.v("TASKARY", "Call Received: " + callReceived);

                String phoneNumber = "";
                boolean callEnded = false;
                // Scans every extra. An idle state marks the end of the call, and the
                // incoming-number extra supplies the number, which stays "" when that extra is
                // absent.
                Set<String> keys = extras.keySet();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try  {
                        Log.i("TASKARY", "Call data: " + key +"=" + extras.getString(key));
                    } catch(ClassCastException e) {
                        Log.e("TASKARY", "Error printing data", e);
                    }
                    if (key.equalsIgnoreCase(TelephonyManager.EXTRA_STATE)
                            && extras.getString(key).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        callEnded = true;
                    }
                    if (key.equalsIgnoreCase(TelephonyManager.EXTRA_INCOMING_NUMBER)) {
                        phoneNumber = extras.getString(key);
                    }
                }
                // A service is started for every state broadcast, not only the final one. The
                // service itself ignores the events that are not the end of a call.
                Intent intentService = new Intent(context, IncomingCallService.class);
                intentService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentService.putExtra("PHONE_NUMBER", phoneNumber);
                intentService.putExtra("RINGING", ringing);
                intentService.putExtra("CALL_RECEIVED", callReceived);
                intentService.putExtra("CALL_ENDED", callEnded);
                context.startService(intentService);
                // Reset state after call attempt is completed
                if (callEnded && !phoneNumber.equals("")) {
                    ringing = false;
                    callReceived = false;
                }
            }
        }
    }
}
