/*
 * Obtains a Google ID token for an on-device account and uses it to log into the application's
 * Cognito credentials provider. refreshIdentity calls refreshToken, which first clears the old
 * cached token and then calls getToken for a fresh one scoped to the server client ID. The new
 * token becomes the accounts.google.com login, the provider is refreshed, and the resulting
 * identity ID is saved under COGNITO_IDENTITY in the SETTINGS preferences. Callers get the new
 * token back, or null when none could be obtained, and store it themselves.
 */
package com.taltano.tasks.aws;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.taltano.tasks.TasksApplication;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IdentityUtils {
    /**
     * Client ID placed in the token scope built in getToken, so the returned ID token names this
     * server client as its audience.
     */
    private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    /**
     * On a null token it returns null at once and leaves the credentials provider and the stored
     * identity unchanged.
     */
    public static String refreshIdentity(Context context, TasksApplication application, String accountName, String oldGoogleToken) {
        String googleToken = refreshToken(context, accountName, oldGoogleToken);
        if (googleToken == null) {
            Log.e("TASKARY", "No ID token, identity not refreshed");
            return null;
        }
        Map<String, String> logins = new HashMap<>();
        logins.put("accounts.google.com", googleToken);
        // The logins map is set before refresh so that the refreshed credentials are tied to the
        // Google identity.
        application.getCredentialsProvider().withLogins(logins);
        application.getCredentialsProvider().refresh();
        String cognitoIdentity = application.getCredentialsProvider().getIdentityId();
        Log.v("TASKARY", "Cognito Identity: "+cognitoIdentity);
        SharedPreferences.Editor editor = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
        editor.putString("COGNITO_IDENTITY", cognitoIdentity);
        // commit writes synchronously, so the identity is on disk before the token is returned.
        editor.commit();
        return googleToken;
    }

    public static String refreshToken(Context context, String accountName, String oldGoogleToken) {
        // clear cached token for renewal
        try {
            // Clearing is best-effort: either exception is only logged, and control falls through
            // to getToken regardless.
            GoogleAuthUtil.clearToken(context, oldGoogleToken);
        } catch (GoogleAuthException e) {
            Log.e("TASKARY", "GoogleAuthException",e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("TASKARY", "IOException",e);
            e.printStackTrace();
        }
        return getToken(context, accountName);
    }

    public static String getToken(Context context, String mEmail) {
        String token = null;

        // The audience:server:client_id: scope asks GoogleAuthUtil for an ID token rather than an
        // OAuth access token.
        final String SCOPE = "audience:server:client_id:"+SERVER_CLIENT_ID;
        // The account type com.google selects the device's Google account with this email address.
        Account account = new Account(mEmail, "com.google");
        try {
            // Every exception path leaves token null. UserRecoverableAuthException, which signals
            // that user consent is needed, is only logged here, and it has to be caught before its
            // superclass GoogleAuthException.
            token = GoogleAuthUtil.getToken(context, account, SCOPE);

        } catch (IOException e) {
            Log.e("TASKARY", "Error retrieving ID token.", e);
        } catch (UserRecoverableAuthException e){
            Log.e("TASKARY", "UserRecoverableAuthException",e);
        } catch (GoogleAuthException e) {
            Log.e("TASKARY", "Error retrieving ID token.", e);
        }
        return token;
    }
}
