/*
 * Gets a Google account auth token of type "ah" from AccountManager and remembers the chosen
 * account name in the "SETTINGS" preferences under "accountName". onCreate calls
 * authenticate(true), which finds the saved name among the device's "com.google" accounts,
 * invalidates its cached token and requests a fresh one; when no saved name matches, dialog 0 lets
 * the user pick an account. The callback either launches the intent the account manager returns,
 * with request code 9, or stores the token and finishes. On an approved result, onActivityResult
 * requests again without invalidating; a refusal or any caught error closes the activity.
 */
package com.taltano.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;

public class AuthenticateActivity extends Activity {
    /**
     * Holds the token peeked from the cache when refreshing, then the granted token once
     * onAuthResult runs.
     */
    private String authToken;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Authorising");
        // true asks authenticate to invalidate the cached token before a new one is requested.
        authenticate(true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 0) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a Google account");
        final AccountManager manager = AccountManager.get(this);
        final Account[] accounts = manager.getAccountsByType("com.google");
        final int size = accounts.length;
        if (size > 0) {
            String[] names = new String[size];
            for (int i = 0; i < size; i++) {
                names[i] = accounts[i].name;
            }
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestAuthToken(manager, accounts[which]);

                }
            });
            return builder.create();
        }
        finish();
        return null;
    }

    /**
     * Falls back to the account picker when no name is saved or the saved name no longer matches
     * an account on the device.
     */
    private void authenticate(boolean refresh) {
        SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        String account = settings.getString("accountName", null);

        if (account != null) {
            AccountManager manager = AccountManager.get(AuthenticateActivity.this);
            Account[] accounts = manager.getAccountsByType("com.google");
            for (Account acc : accounts) {
                if (account.equals(acc.name)) {
                    if (refresh) {
                        // A new activity holds no token yet, so the cached one is looked up.
                        authToken = manager.peekAuthToken(acc, "ah");
                        // Clearing the cached token makes the following getAuthToken fetch a new
                        // one instead of returning the same value.
                        manager.invalidateAuthToken("com.google", authToken);
                    }
                    requestAuthToken(manager, acc);
                    return;
                }
            }
        }
        showDialog(0);
    }

    private void requestAuthToken(AccountManager manager, Account account) {
        // Saving the name first lets later calls to authenticate skip the picker; commit writes
        // synchronously.
        SharedPreferences.Editor editor = getSharedPreferences("SETTINGS", MODE_PRIVATE).edit();
        editor.putString("accountName", account.name);
        editor.commit();
        // With notifyAuthFailure false, a needed user approval comes back as KEY_INTENT in the
        // result rather than as a notification; the null handler runs the callback on the main
        // thread.
        manager.getAuthToken(account, "ah", false, new AuthTokenCallback(), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 9 matches the launch in AuthTokenCallback; after approval the token is requested
        // again, keeping the cache since it holds nothing stale.
        if (requestCode == 9) {
            if (resultCode == RESULT_OK) {
                authenticate(false);
            } else {
                finish();
            }
        }

    }

    protected void onAuthResult(Bundle bundle) {
        authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        finish();
    }

    private class AuthTokenCallback implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            Bundle bundle;
            try {
                // The callback runs only once the request is done, so getResult returns without
                // blocking.
                bundle = future.getResult();
                // KEY_INTENT is present when the user must act before a token is granted.
                Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);

                if (intent != null) {
                    startActivityForResult(intent, 9);
                } else {
                    onAuthResult(bundle);

                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
                finish();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
                finish();
            } catch (IOException e) {
                e.printStackTrace();
                finish();
            }
        }
    }
}
