/*
 * Signs the user in with the device's first Google account and turns the Google userinfo reply
 * into a stored UserProfile. onCreate sets up prefs, accountManager and handler, then onPostCreate
 * starts chooseAccount, which shows a progress dialog, drops any cached token and asks
 * AccountManager for a profile-scope token. TokenCallback either launches the consent screen
 * (request code 2013, which re-enters requestToken from onActivityResult) or saves the token under
 * GOOGLE_KEY_TOKEN and starts UserInfoTask. fetchUserInfo then calls the userinfo endpoint off the
 * main thread and parses the reply. The activity finishes with result 101 on success and 102 on
 * the failure paths, and authRetried and userInfoRetried each allow one extra attempt after an
 * IOException.
 */
package com.mm.views.ui.phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.mm.views.R;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import com.mm.views.model.UserProfile;
import com.mm.views.ui.BaseActivity;
import app.helper.ProgressDialogHelper;
import app.helper.ToastHelper;
import com.mm.views.util.UiApplication;
import app.helper.UIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GoogleAuthActivity extends BaseActivity {
	private SharedPreferences prefs;
	/**
	 * Last token delivered to TokenCallback; parseUserProfile copies it into the profile's mToken.
	 */
	private String authToken;
	private Handler handler;
	private AccountManager accountManager;
	/**
	 * Set on the first IOException from getAuthToken, so a second IOException ends the flow with
	 * result 102 instead of requesting again.
	 */
	private boolean authRetried = false;
	/**
	 * Same one-retry guard as authRetried, but for IOException in fetchUserInfo.
	 */
	private boolean userInfoRetried = false;
	/**
	 * First set by findGoogleEmail, then overwritten by requestToken with accounts[0].name, so the
	 * profile gets the name of the account whose token was requested.
	 */
	private String accountEmail;
	/**
	 * Pattern handed to UIUtils.calculateAge for the userinfo birthday string.
	 */
	private String birthdayFormat = "yyyy-MM-dd";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.debug("GoogleAuthActivity", "onActivityResult()");

		// Only request code 2013, the consent screen started from TokenCallback, is handled: on OK
		// the token is requested again now that the user has answered, and any other result
		// dismisses the dialog and finishes with 102.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 2013) {
				requestToken();
			}
		} else if (requestCode == 2013) {
			ProgressDialogHelper.dismissProgressOnHandler(handler);
			setResult(102);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.debug("GoogleAuthActivity", "onCreate()");

		prefs = AppPreferences.getPreferences();
		accountManager = AccountManager.get(this);
		handler = new Handler();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLog.debug("GoogleAuthActivity", "onPause()");

		// The dialog is dismissed whenever the activity leaves the foreground, including when the
		// consent screen from TokenCallback covers it.
		ProgressDialogHelper.dismissProgressOnHandler(handler);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		AppLog.debug("GoogleAuthActivity", "onPostCreate()");
		// Account selection starts here, after onCreate has set prefs, accountManager and handler,
		// all of which chooseAccount uses.
		chooseAccount();
	}

	/**
	 * Receives the getAuthToken result; requestToken passes a null handler, so AccountManager runs
	 * this callback on the main thread.
	 */
	private class TokenCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> result) {

			AppLog.debug("GoogleAuthActivity", "OnTokenAcquired: Run()");
			Bundle bundle;
			try {
				// getResult throws the exceptions caught below when the request was cancelled, the
				// authenticator failed or there was a network error.
				bundle = result.getResult();
				Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
				// A non-null KEY_INTENT means the user must still grant the scope; its result
				// returns to onActivityResult with code 2013.
				if (intent != null) {

					// User input required
					startActivityForResult(intent, 2013);
				} else {
					authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					// The token is committed before UserInfoTask starts because fetchUserInfo
					// reads it back from prefs, not from the field.
					prefs.edit()
							.putString("GOOGLE_KEY_TOKEN", authToken)
							.commit();
					new UserInfoTask().execute();
				}
			} catch (OperationCanceledException e) {
				AppLog.debug("GoogleAuthActivity",
						"OnTokenAcquired: OperationCanceledException: " + e);
				// Cancellation ends the flow with a server-error toast and result 102.
				handler.post(new Runnable() {
					@Override
					public void run() {
						ToastHelper.showCenteredToast(R.string.toast_server_error,
								GoogleAuthActivity.this);
						setResult(102);
						finish();
					}
				});
			} catch (AuthenticatorException e) {
				AppLog.debug("GoogleAuthActivity",
						"OnTokenAcquired: AuthenticatorException is: " + e);
				handler.post(new Runnable() {
					@Override
					public void run() {
						ToastHelper.showCenteredToast(R.string.toast_server_error,
								GoogleAuthActivity.this);
						setResult(102);
						finish();
					}
				});

			} catch (IOException e) {
				AppLog.debug("GoogleAuthActivity",
						"OnTokenAcquired: IOException is: " + e);
				// Example: the first IOException sets authRetried, drops the stored token and
				// calls requestToken again; a second IOException on that retry reaches the else
				// branch and finishes with 102.
				if (!authRetried) {
					authRetried = true;
					AppLog.debug("GoogleAuthActivity",
							"OnTokenAcquired: Auth retried one more time.");

					invalidateToken();
					requestToken();
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							ToastHelper.showCenteredToast(R.string.toast_server_error,
									GoogleAuthActivity.this);
							setResult(102);
							finish();
						}
					});
				}
			}
		}
	}

	/**
	 * Runs fetchUserInfo on a worker thread because it makes a blocking HTTP request.
	 */
	private class UserInfoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			fetchUserInfo();
			return null;
		}

	}

	private void chooseAccount() {
		AppLog.debug("GoogleAuthActivity", "chooseAccount()");
		// The dialog stays up until fetchUserInfo starts, a failure path dismisses it, or onPause
		// runs.
		ProgressDialogHelper.showCancelableProgressRes(R.string.progress_bar_message_please_wait, false,
				handler, this);
		accountEmail = findGoogleEmail();
		// Invalidating first makes AccountManager fetch a fresh token instead of returning one
		// cached from an earlier sign-in.
		invalidateToken();
		requestToken();
	}

	private void requestToken() {

		AppLog.debug("GoogleAuthActivity", "requestToken()");
		Account userAccount = null;
		// Only the first com.google account is used; with none, the flow ends at once with a toast
		// and 102.
		Account[] accounts = accountManager
				.getAccountsByType("com.google");
		if (accounts != null && accounts.length > 0) {
			userAccount = accounts[0];
			accountEmail = userAccount.name;
			AppLog.debug("GoogleAuthActivity",
					"requestToken(): user:accounts[0] = " + accounts[0]);
			accountManager.getAuthToken(userAccount,
					"oauth2:https://www.googleapis.com/auth/userinfo.profile", null, this,
					new TokenCallback(), null);

		} else {
			ProgressDialogHelper.dismissProgressOnHandler(handler);
			ToastHelper.showCenteredToast(R.string.toast_no_google_account_found, this);
			setResult(102);
			finish();
		}

	}

	private void invalidateToken() {
		AppLog.debug("GoogleAuthActivity", "invalidateToken()");
		// Passes the token stored by a previous run (null if none), then clears the stored copy so
		// it does not outlive the invalidated token.
		accountManager.invalidateAuthToken("com.google",
				prefs.getString("GOOGLE_KEY_TOKEN", null));
		prefs.edit().putString("GOOGLE_KEY_TOKEN", null).commit();
	}

	// Looks up the accounts through reflection and returns the name of the
	// last Google account found, or null on any failure.
	private String findGoogleEmail() {
		AppLog.debug("GoogleAuthActivity", "getMailId()");
		String lFeasiblePrimaryEmail = null;
		Class<?> classDefinition = null;
		boolean exceptionCaught = false;
		try {
			classDefinition = Class.forName("android.accounts.AccountManager");
		} catch (Exception e) {
			exceptionCaught = true;
		}
		// If the AccountManager class cannot be loaded, the method returns null without reading
		// any accounts.
		if (!exceptionCaught && classDefinition != null) {
			try {
				Object instance = classDefinition.getMethod("get",
						new Class[] { Context.class })
						.invoke(null, this);
				Object[] accounts = (Object[]) classDefinition.getMethod(
						"getAccounts").invoke(instance);
				Class<?> accountClassDef = Class
						.forName("android.accounts.Account");
				Field accountNameField = accountClassDef.getField("name");
				accountNameField.setAccessible(true);
				Field accountTypeField = accountClassDef.getField("type");
				accountTypeField.setAccessible(true);
				for (Object account : accounts) {
					String type = (String) accountTypeField.get(account);
					if (type.equalsIgnoreCase("com.google")) {
						lFeasiblePrimaryEmail = (String) accountNameField
								.get(account);
					}
				}
			} catch (Exception exception) {
				AppLog.error("GoogleAuthActivity",
						"getMailId(): Exception: " + exception);
				return null;
			}
		}
		return lFeasiblePrimaryEmail;
	}

	private void fetchUserInfo() {

		AppLog.debug("GoogleAuthActivity", "doSomethingAuthenticatedSuccessfully()");
		// The dialog is dismissed before the request, so the network call runs with no progress
		// shown.
		ProgressDialogHelper.dismissProgressOnHandler(handler);
		HttpURLConnection conn = null;
		try {
			final String TOKEN_INFO_ENDPOINT = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=";
			// The token read back from prefs is appended as the access_token query parameter, and
			// the full URL passes through AppConfig.resolveUrl before opening.
			URL url = new URL(AppConfig.resolveUrl(TOKEN_INFO_ENDPOINT
					+ prefs.getString("GOOGLE_KEY_TOKEN", null)));
			conn = (HttpURLConnection) url.openConnection();
			// getResponseCode sends the request and blocks; any code other than 200 falls through
			// to the shared failure post below.
			int serverCode = conn.getResponseCode();
			if (serverCode == 200) {
				InputStream in = conn.getInputStream();
				BufferedReader bReader = new BufferedReader(
						new InputStreamReader(in));
				String line = "";
				StringBuilder builder = new StringBuilder();
				// Each line is re-joined with a newline, so the JSON text keeps its line breaks.
				while ((line = bReader.readLine()) != null) {
					builder.append(line + "\n");
				}
				AppLog.debug("GoogleAuthActivity",
						"result is " + builder.toString());
				in.close();
				conn.disconnect();
				((UiApplication) getApplication())
						.setUserProfile(parseUserProfile(builder.toString()));
				setResult(101);
				finish();
				return;
			} else if (serverCode == 401) {
				// Unable to authenticate with stored creds.
				AppLog.error("GoogleAuthActivity", "Server auth error: 401");
			} else {
				// Any other error code
				AppLog.error("GoogleAuthActivity",
						"Server returned the following error code: "
								+ serverCode);
			}
			if (conn != null) {
				conn.disconnect();
			}

			// Failure toasts and finish are posted to handler, created on the main thread in
			// onCreate, since this method runs on UserInfoTask's worker thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					ToastHelper.showCenteredToast(R.string.toast_server_error,
							GoogleAuthActivity.this);
					setResult(102);
					finish();
				}
			});

		} catch (MalformedURLException e) {
			e.printStackTrace();
			AppLog.error("GoogleAuthActivity",
					" MalformedURLException " + e.getMessage());
			if (conn != null) {
				conn.disconnect();
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					ToastHelper.showCenteredToast(R.string.toast_server_error,
							GoogleAuthActivity.this);
					setResult(102);
					finish();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			AppLog.error("GoogleAuthActivity", " IOException " + e.getMessage());
			if (conn != null) {
				conn.disconnect();
			}
			// The retry is a recursive call on the same worker thread; if it throws IOException
			// again, userInfoRetried is already set and the flow finishes with 102.
			if (!userInfoRetried) {
				userInfoRetried = true;
				AppLog.debug("GoogleAuthActivity",
						"doSomethingAuthenticatedSuccessfully(): Get User Info retried one more time.");
				fetchUserInfo();
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						ToastHelper.showCenteredToast(R.string.toast_server_error,
								GoogleAuthActivity.this);
						setResult(102);
						finish();
					}
				});
			}

		} catch (JSONException e) {
			e.printStackTrace();
			AppLog.error("GoogleAuthActivity",
					" JSONExceptionException " + e.getMessage());
			if (conn != null) {
				conn.disconnect();
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					ToastHelper.showCenteredToast(R.string.toast_server_error,
							GoogleAuthActivity.this);
					setResult(102);
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.error("GoogleAuthActivity", " Exception " + e.getMessage());
			if (conn != null) {
				conn.disconnect();
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					ToastHelper.showCenteredToast(R.string.toast_server_error,
							GoogleAuthActivity.this);
					setResult(102);
					finish();
				}
			});
		}

	}

	/**
	 * Builds the profile from the userinfo JSON; any field that is absent stays unset. Null or
	 * empty input returns null with no side effects. Malformed JSON throws JSONException.
	 * Otherwise it also stores the profile in the application and AppPreferences and marks the
	 * session as logged in.
	 */
	public UserProfile parseUserProfile(String json) throws JSONException {
		if (TextUtils.isEmpty(json))
			return null;
		UserProfile userData = new UserProfile();
		JSONObject jObject = new JSONObject(new JSONTokener(json));
		if (jObject.has("given_name")) {
			userData.mFirstName = jObject
					.getString("given_name");
		}
		if (jObject.has("family_name")) {
			userData.mLastName = jObject
					.getString("family_name");
		}
		if (jObject.has("gender")) {
			userData.mGender = jObject.getString("gender");
		}
		if (jObject.has("id")) {
			userData.mProfileKey = jObject.getString("id");
		}
		if (jObject.has("birthday")) {
			String bDay = jObject.getString("birthday");
			if (!TextUtils.isEmpty(bDay)) {
				userData.mAge = UIUtils.calculateAge(bDay, birthdayFormat);
			}
		}
		// Provider, token and email are filled in whatever the JSON holds: the token from the last
		// TokenCallback and the email from the account requestToken used.
		userData.mProvider = getResources().getString(R.string.label_google);
		userData.mToken = authToken;
		userData.mEmail = accountEmail;
		((UiApplication) getApplication()).setUserProfile(userData);
		AppPreferences.setLoggedIn(true);
		AppPreferences.saveUserProfile(userData);
		return userData;
	}
}
