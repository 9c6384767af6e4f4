/*
 * Plants a stale cached token for a saved account, launches AuthenticateActivity, drains the main
 * looper and then requires the cache to hold no token for that account.
 */
package com.taltano.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Authorising the saved Google account: the token cached on the device is given up, so the one
 * asked for is a fresh one.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticateActivityTest {

    @Test
    public void theCachedTokenIsInvalidatedBeforeATokenIsRequested() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("me@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "ah", "stale-token");
        // The activity is expected to find the saved account by this name in the SETTINGS
        // preferences.
        app.getSharedPreferences("SETTINGS", 0).edit().putString("accountName", account.name).commit();

        Robolectric.buildActivity(AuthenticateActivity.class).setup();
        // Idling runs what the activity posted to the main looper, so the invalidation has
        // happened before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // The token type must match the one set above for null to prove the token was given up.
        assertNull(AccountManager.get(app).peekAuthToken(account, "ah"));
    }
}
