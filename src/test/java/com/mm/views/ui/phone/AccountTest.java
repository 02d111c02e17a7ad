/*
 * Tests the account screens. The first test signs up from the login screen, keeps the session it
 * gets, and then logs in again to check that the e-mail is prefilled and that a new session and a
 * profile id are stored. The second test creates an account directly through the request service,
 * then logs in with the wrong password and checks for the server's message and the absence of a
 * session. The third test adds Google accounts to the shadow AccountManager and checks that
 * GoogleAuthActivity stores the first account's profile and finishes with result code 101.
 */
package com.mm.views.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.mm.views.R;
import com.mm.views.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void anAccountCreatedFromTheLoginScreenThenLogsInAndKeepsTheSession() {
        TestSupport.setUp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.Button_sign_up).performClick();
        // Sign-up is started for a result, so the created account can be reported back to the
        // login screen.
        Intent toCreate = shadowOf(login).getNextStartedActivityForResult().intent;

        CreateUserAccountActivity create = Robolectric.buildActivity(CreateUserAccountActivity.class, toCreate).setup().get();
        ((EditText) create.findViewById(R.id.EditText_email)).setText("sam.shopper@example.com");
        ((EditText) create.findViewById(R.id.EditText_password)).setText("secret12");
        ((EditText) create.findViewById(R.id.EditText_confirm_password)).setText("secret12");
        create.findViewById(R.id.Button_create_account).performClick();
        // The account screen finishes only after the server has answered, so waiting for
        // isFinishing waits for that answer.
        TestSupport.waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The first session is kept so the login below can be shown to replace it with a different
        // one.
        String firstSession = AppPreferences.getUserSession();
        assertFalse(firstSession.isEmpty());

        // A later login with the same e-mail gets a new session and keeps the e-mail for next time.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A newly built login screen shows the e-mail used earlier, so it must be stored somewhere
        // that outlives the activity.
        assertEquals("sam.shopper@example.com", ((EditText) again.findViewById(R.id.EditText_email)).getText().toString());
        ((EditText) again.findViewById(R.id.EditText_password)).setText("secret12");
        again.findViewById(R.id.Button_login).performClick();
        TestSupport.waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertFalse(AppPreferences.getUserSession().isEmpty());
        assertFalse(firstSession.equals(AppPreferences.getUserSession()));
        assertFalse(AppPreferences.getUserProfileId().isEmpty());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStoresNoSession() throws Exception {
        TestSupport.setUp();
        // The account is created through the service and not through the screens, so only the
        // login screen is exercised; execute waits for the server's answer.
        app.api.RequestManager.getInstance().getUserAccountService(RuntimeEnvironment.getApplication())
                .userCreateEmailAccount("pat.known@example.com", "right123").execute();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.EditText_email)).setText("pat.known@example.com");
        ((EditText) login.findViewById(R.id.EditText_password)).setText("wrong123");
        login.findViewById(R.id.Button_login).performClick();

        // Waits for any toast, then compares its exact text to the message the server sent.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid email or password.", ShadowToast.getTextOfLatestToast());
        // A failed login keeps the screen open, and the session stays empty.
        assertFalse(login.isFinishing());
        assertTrue(AppPreferences.getUserSession().isEmpty());
    }

    @Test
    public void googleSignInReadsTheAccountsProfileAndReturns101() {
        TestSupport.setUp();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account jane = new Account("jane.doe@gmail.com", "com.google");
        shadowOf(accounts).addAccount(jane);
        // Only the first account gets a token for the profile scope.
        accounts.setAuthToken(jane, "oauth2:https://www.googleapis.com/auth/userinfo.profile", "ya29.stand-in-jane");
        // A second Google account on the device: the token and the email are both the first's.
        shadowOf(accounts).addAccount(new Account("jo.roe@gmail.com", "com.google"));

        GoogleAuthActivity google = Robolectric.buildActivity(GoogleAuthActivity.class).setup().get();
        TestSupport.waitFor(google::isFinishing);

        // 101 is the result code this activity is expected to return.
        assertEquals(101, shadowOf(google).getResultCode());
        assertEquals("Jane", AppPreferences.getPreferences().getString("PROFILE_FIRST_NAME", null));
        assertEquals("jane.doe@gmail.com", AppPreferences.getPreferences().getString("PROFILE_EMAIL", null));
        // The age is checked only as a lower bound, not as an exact value.
        assertTrue(AppPreferences.getPreferences().getInt("PROFILE_AGE", 0) >= 35);
    }
}
