/*
 * Login screen: it validates the typed email and password, sends them to the account service, and
 * on a clean reply stores the profile id, session, token and email in AppPreferences and finishes
 * with RESULT_OK. Validation messages and the password-recovery form both go through
 * showAlertDialog, which keeps one AlertDialog at a time and picks its content from a numeric id
 * and a bundle holding the title and message keys. Both requests show a progress dialog on the
 * shared progressHandler and add their Call to pendingCalls, so that onPause or cancelling the
 * progress dialog can reach them. Each callback that runs while the screen is not finishing
 * removes its call, dismisses the progress dialog and resets the account service. A sign-up screen
 * started with request code 18 that returns RESULT_OK also ends this screen with RESULT_OK.
 */
package com.mm.views.ui.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mm.views.R;
import app.core.AppLog;
import app.core.AppPreferences;
import app.api.ApiError;
import app.api.RequestManager;
import app.api.ErrorParser;
import com.mm.views.model.CommonResponse;
import com.mm.views.model.UserLoginResponse;
import com.mm.views.ui.BaseActivity;
import app.helper.ProgressDialogHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * <b>This Activity shows the login screen for the application.</b>
 */

public class LoginActivity extends BaseActivity
{
	private static final String TAG = "LoginActivity";

	/**
	 * Prefix for the two dialog bundle keys below.
	 */
	private static final String REQUST_KEY = "LoginActivity";

	/**
	 * showAlertDialog shows nothing unless the bundle holds both of these keys.
	 */
	private static final String DIALOG_TITLE = REQUST_KEY + "#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = REQUST_KEY + "#DIALOG_MESSAGE";

	/**
	 * Set to this instance in onCreate, onNewIntent and onActivityResult; loginDone finishes
	 * through it, and the recovery form and its success message use it.
	 */
	private LoginActivity currentActivity;

	/**
	 * The single dialog that showAlertDialog manages: a new dialog dismisses the previous one, the
	 * OK button of id 1 dismisses through this field, and onPause dismisses it.
	 */
	private AlertDialog dialog;

	/**
	 * Static, so all instances share it; each onCreate replaces it. The request callbacks and
	 * onActivityResult pass it to ProgressDialogHelper.
	 */
	private static Handler progressHandler;

	private EditText emailField;

	private EditText passwordField;

	/**
	* Initializes the view componentes;
	*/
	private void initViews()
	{
		initActionbarItems();

		emailField = (EditText) findViewById(R.id.EditText_email);

		// Prefill order: the primary account email, then the secondary one (both only when linked
		// email is allowed), then the stored login id; if none applies, the field keeps the
		// layout's text. The recovery form uses the same chain.
		if (AppPreferences.hasPrimaryAccount() && AppPreferences.isLinkedEmailAllowed())
		{
			emailField.setText(AppPreferences.getPrimaryAccountEmail());
		}
		else
		if (AppPreferences.hasSecondaryAccount() && AppPreferences.isLinkedEmailAllowed())
		{
			emailField.setText(AppPreferences.getSecondaryAccountEmail());
		}
		else
		if (AppPreferences.hasStoredEmail())
		{
			emailField.setText(AppPreferences.getLoginId());
		}

		passwordField = (EditText) findViewById(R.id.EditText_password);

		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// A hardware key sends a down event and then an up event; only the down event (or
				// a null event from the IME) gets past this check, so one Enter press makes one
				// login attempt.
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
					return false;

				// The last clause is true whenever the event is null, so any IME action delivered
				// without a key event also starts a login; a key event qualifies through its
				// action id or the Enter key code.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL) || (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					attemptLogin();

					// Returning true consumes the action, so the IME does not handle it as well.
					return true;
				}

				return false;
			}
		});

		findViewById(R.id.Button_login).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				attemptLogin();
			}
		});

		// With SRC mode the filter draws the solid color in place of the background's own pixels,
		// which gives the button a flat tint.
		findViewById(R.id.Button_login).getBackground().setColorFilter(Color.parseColor("#4399cf"), PorterDuff.Mode.SRC);

		findViewById(R.id.Button_sign_up).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(LoginActivity.this, CreateUserAccountActivity.class);

				// onActivityResult checks request code 18 and treats a RESULT_OK sign-up as a
				// finished login.
				startActivityForResult(intent, 18);
			}
		});

		findViewById(R.id.Button_sign_up).getBackground().setColorFilter(Color.parseColor("#4399cf"), PorterDuff.Mode.SRC);

		TextView forgotPasswordView = (TextView) findViewById(R.id.TextView_forgot_password);

		// Html.fromHtml turns the markup in the string resource into styled text.
		forgotPasswordView.setText(Html.fromHtml(getString(R.string.forgot_password)));
		forgotPasswordView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle dialogArguments = new Bundle(2);

				dialogArguments.putString(DIALOG_TITLE, getResources().getString(R.string.recover_password));
				// Both keys must be present or showAlertDialog returns early; case 79 ignores
				// these values and takes its title from the inflated layout.
				dialogArguments.putString(DIALOG_MESSAGE, getResources().getString(R.string.recover_password));

				// Id 79 selects the password-recovery form in showAlertDialog.
				showAlertDialog(79, dialogArguments);

				UIUtils.hideKeyboard(LoginActivity.this, emailField);
			}
		});

		UIUtils.hideKeyboard(LoginActivity.this, emailField);
	}

	/**
	* Checks for the email and password validations and calls 'doLogin()'
	* method. If password and email entries are not as per validation then error
	* alerts are shown as per the error.
	*/
	private void attemptLogin()
	{
		// The trimmed email is both sent and later stored in AppPreferences.
		String email = emailField.getText().toString().trim();

		if (TextUtils.isEmpty(email))
		{
			Bundle dialogArguments = new Bundle(2);

			dialogArguments.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			dialogArguments.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_email_id));

			showAlertDialog(1, dialogArguments);

			emailField.requestFocus();

			return;
		}

		if (!UIUtils.isValidEmail(email))
		{
			Bundle dialogArguments = new Bundle(2);

			dialogArguments.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			dialogArguments.putString(DIALOG_MESSAGE, getResources().getString(R.string.invalid_email_id));

			showAlertDialog(1, dialogArguments);

			emailField.requestFocus();

			return;
		}

		// The password is trimmed too, so "  abc123  " is sent as "abc123", and surrounding spaces
		// do not count toward the six characters.
		String password = passwordField.getText().toString().trim();

		if (TextUtils.isEmpty(password))
		{
			Bundle dialogArguments = new Bundle(2);

			dialogArguments.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			dialogArguments.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_password));

			showAlertDialog(1, dialogArguments);

			passwordField.requestFocus();

			return;
		}

		if (password.length() < 6)
		{
			Bundle dialogArguments = new Bundle(2);

			dialogArguments.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			dialogArguments.putString(DIALOG_MESSAGE, getResources().getString(R.string.password_6_char_limit));

			showAlertDialog(1, dialogArguments);

			passwordField.requestFocus();

			return;
		}

		// The keyboard is hidden before doLogin puts up the progress dialog.
		UIUtils.hideKeyboard(LoginActivity.this, passwordField);

		doLogin(email, password);
	}

	/**
	* This method is to initialize and manage items in ActionBar for the
	* Activity
	*/
	private void initActionbarItems()
	{
		AppLog.info(TAG, "initActionbarItems()");

		// Enables the Up arrow, which onOptionsItemSelected turns into RESULT_CANCELED.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	* This method is to do necessary things when a login is done
	*/
	private void loginDone()
	{
		AppLog.info(TAG, "loginDoneTakeNextActionAndCloseScreen()");

		// The result is set before finish, so the caller receives RESULT_OK.
		currentActivity.setResult(RESULT_OK);

		currentActivity.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		AppLog.debug(TAG, "onActivityResult(): requestCode = " + requestCode + ", resultCode = " + resultCode);

		// Reassigned before use, since loginDone finishes through this field.
		currentActivity = LoginActivity.this;

		if (currentActivity == null)
			return;

		// Code 18 is the sign-up screen; any other request code only dismisses a progress dialog
		// that may still be showing on the shared handler.
		if (requestCode == 18)
		{
			if (resultCode == RESULT_OK)
				loginDone();
		}
		else
		{
			if (progressHandler != null)
				ProgressDialogHelper.dismissProgressOnHandler(progressHandler);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppLog.info(TAG, "onCreate()");

		setContentView(R.layout.activity_login);

		currentActivity = LoginActivity.this;

		// Created on the main thread, so it posts to the main looper; it replaces the static
		// handler that any earlier instance left behind.
		progressHandler = new Handler();

		initViews();
	}

	@Override
	public void onDestroy()
	{
		AppLog.info(TAG, "onDestroy()");
		// Passing null removes every queued callback and message, so nothing posted to this
		// handler runs after the screen is gone.
		progressHandler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The search key is swallowed on its first press and a long press on menu is swallowed;
		// every other key falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		{
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent newIntent)
	{
		super.onNewIntent(newIntent);

		// Keeps currentActivity pointing at this instance when an existing instance receives the
		// intent.
		currentActivity = LoginActivity.this;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// The Up arrow reports a cancelled login; super still runs and its return value is
			// passed back.
			setResult(RESULT_CANCELED);

			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		AppLog.info(TAG, "onPause()");

		// Leaving the screen closes any open dialog and hands pending requests to
		// cancelPendingCalls.
		if (dialog != null)
			dialog.dismiss();
		cancelPendingCalls();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		AppLog.info(TAG, "onResume()");
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	private void showAlertDialog(int dialogId, Bundle args)
	{
		// Returns without showing anything if either key is missing; for example, a bundle holding
		// only the title just logs and returns.
		if (args == null || !args.containsKey(DIALOG_TITLE) || !args.containsKey(DIALOG_MESSAGE))
		{
			AppLog.info(TAG, "showDialog(): bundle is null");

			return;
		}

		// Create out AlterDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

		// Swallows the search key while the dialog is open; every other key gets the dialog's
		// default handling.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				{
					return true;
				}

				return false;
			}
		});

		switch (dialogId)
		{
			case 1:
			{
				// Id 1 shows only the message with an OK button; the title in the bundle is not
				// set on the builder.
				builder.setMessage(args.getString(DIALOG_MESSAGE));

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Dismisses through the field, which holds this dialog because it is
						// assigned right after create.
						LoginActivity.this.dialog.dismiss();
					}
				});

				break;
			}
			case 79:
			{
				// The recovery form carries its own title and button views, so the builder's title
				// and button setters are not used here.
				LayoutInflater inflater = LayoutInflater.from(currentActivity);

				final View dialogView = inflater.inflate(R.layout.dialog_password_recovery, null);

				// Set title for the dialog
				UIUtils.setDialogTitleFromResource(R.string.recover_password, dialogView.findViewById(R.id.RelativeLayout_title_container_ref));

				builder.setView(dialogView);

				final EditText emailEdit = (EditText) dialogView.findViewById(R.id.EditText_email_id);

				// Same prefill chain as the login email field in initViews.
				if (AppPreferences.hasPrimaryAccount() && AppPreferences.isLinkedEmailAllowed())
				{
					emailEdit.setText(AppPreferences.getPrimaryAccountEmail());
				}
				else
				if (AppPreferences.hasSecondaryAccount() && AppPreferences.isLinkedEmailAllowed())
				{
					emailEdit.setText(AppPreferences.getSecondaryAccountEmail());
				}
				else
				if (AppPreferences.hasStoredEmail())
				{
					emailEdit.setText(AppPreferences.getLoginId());
				}

				final View buttonsViewContainer = dialogView.findViewById(R.id.LinearLayout_buttons_container_ref);

				// Set recover button for recover password screen
				UIUtils.setPositiveButtonFromResource(R.string.recover, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// An empty or malformed email shows a toast and leaves the form open. A
						// valid email starts recovery without dismissing the form; if recovery
						// succeeds, the callback's showAlertDialog(1, ...) replaces it.
						String email = emailEdit.getText().toString().trim();

						if (TextUtils.isEmpty(email))
						{
							ToastHelper.showCenteredToast(R.string.enter_email_id, v.getContext());

							return;
						}

						if (!UIUtils.isValidEmail(email))
						{
							ToastHelper.showCenteredToast(R.string.invalid_email_id, v.getContext());

							return;
						}

						recoverPassword(email);

						UIUtils.hideSoftKeyboard(currentActivity, dialogView);
					}
				}, buttonsViewContainer);

				break;
			}
			default:
			break;
		}

		// Only one dialog at a time: the previous one is dismissed before the field is
		// overwritten, or it would stay on screen with no reference left to it.
		if (dialog != null)
			dialog.dismiss();

		dialog = builder.create();

		dialog.show();
	}

	/**
	* This method is to login by calling the DoLogin Web serice with entered
	* Email and Password.
	*/
	private void doLogin(final String email, final String password)
	{
		AppLog.info(TAG, "callDoLoginWS()");

		// The progress dialog is shown through the shared handler; cancelling it calls
		// cancelPendingCalls, and a cancelled call then ends in onFailure.
		ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait, LoginActivity.this, progressHandler, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				AppLog.info(TAG, "ProgressBar : onCancel()");
				cancelPendingCalls();
			}
		}, null);

		Call<UserLoginResponse> call = RequestManager.getInstance().getUserAccountService(LoginActivity.this).userEmailLogin(email, password);

		// Kept so cancelPendingCalls can reach it; each callback removes it again.
		pendingCalls.add(call);

		call.enqueue(new Callback<UserLoginResponse>()
		{
			@Override
			public void onFailure(Call<UserLoginResponse> call, Throwable t)
			{
				AppLog.debug(TAG, "callDoLoginWS: onFailure");

				// Once the screen is finishing, the callback returns at once: it shows no notice,
				// skips the reset and leaves the call in pendingCalls.
				if (isFinishing()) return;

				pendingCalls.remove(call);

				ProgressDialogHelper.dismissProgressOnHandler(progressHandler);

				// Each outcome resets the account service once: here, and for any
				// response, HTTP errors included.
				RequestManager.getInstance().resetUserAccountService();

				// A call cancelled through cancelPendingCalls arrives here with isCanceled true
				// and shows the request-cancelled notice; other failures, such as no connection,
				// show the network error.
				if (call.isCanceled())
				{
					showNotice(getResources().getString(R.string.request_cancel), LoginActivity.this);
				}
				else
				{
					showNotice(getResources().getString(R.string.network_connection_error), LoginActivity.this);
				}
			}

			@Override
			public void onResponse(Call<UserLoginResponse> call, Response<UserLoginResponse> response)
			{
				AppLog.debug(TAG, "callDoLoginWS: onResponse");

				if (isFinishing()) return;

				pendingCalls.remove(call);

				ProgressDialogHelper.dismissProgressOnHandler(progressHandler);

				RequestManager.getInstance().resetUserAccountService();

				// Three checks in turn: HTTP success, then a body status of 200, then a null error
				// field. HTTP 200 with status 200 and no error logs the user in. HTTP 200 with
				// status 401 shows error.msg, or the network error text when there is no error
				// object. HTTP 500 goes to ErrorParser.
				if (response.isSuccessful())
				{
					AppLog.debug(TAG, "callDoLoginWS: onResponse: response success");

					UserLoginResponse loginResponse = response.body();

					if (loginResponse.status == 200)
					{
						AppLog.debug(TAG, "callDoLoginWS: onResponse: response success : status OK");

						if (loginResponse.error != null)
						{
							AppLog.debug(TAG, "callDoLoginWS: onResponse: response success : status OK: failure");

							showNotice(loginResponse.error.msg, LoginActivity.this);
						}
						else
						{
							AppLog.debug(TAG, "callDoLoginWS: onResponse: response success : status OK: success");

							// AppPreferences is filled before finishing, so it already holds these
							// values, and the trimmed email, when RESULT_OK reaches the caller.
							AppPreferences.setUserProfileId(loginResponse.profileId);
							AppPreferences.setUserSession(loginResponse.session);
							AppPreferences.setUserToken(loginResponse.token);
							AppPreferences.setUserEmail(email);

							loginDone();
						}
					}
					else
					{
						AppLog.debug(TAG, "callDoLoginWS: onResponse: response success : status Error");

						showNotice(loginResponse.error != null ? loginResponse.error.msg
								: getResources().getString(R.string.network_connection_error), LoginActivity.this);
					}
				}
				else
				{
					// For a non-2xx response, ErrorParser builds the message from the response.
					ApiError apiError = ErrorParser.parse(response, LoginActivity.this);

					AppLog.debug(TAG, "callDoLoginWS: onResponse: response failure");

					showNotice(apiError.getMessage(), LoginActivity.this);
				}
			}
		});
	}

	/**
	* This method is to send password recovering details by calling Recover
	* Password WS
	*/
	private void recoverPassword(String emailId)
	{
		AppLog.info(TAG, "callRecoverPasswordWS()");

		// Same progress dialog and cancel path as doLogin.
		ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait, LoginActivity.this, progressHandler, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				AppLog.info(TAG, "ProgressBar : onCancel()");
				cancelPendingCalls();
			}
		}, null);

		Call<CommonResponse> call = RequestManager.getInstance().getUserAccountService(LoginActivity.this).recoverPassword(emailId);

		pendingCalls.add(call);

		call.enqueue(new Callback<CommonResponse>()
		{
			@Override
			public void onFailure(Call<CommonResponse> call, Throwable t)
			{
				// Unlike the other callbacks, this one checks isFinishing before logging.
				if (isFinishing()) return;

				AppLog.debug(TAG, "callRecoverPasswordWS: onFailure");

				pendingCalls.remove(call);

				ProgressDialogHelper.dismissProgressOnHandler(progressHandler);

				RequestManager.getInstance().resetUserAccountService();

				if (call.isCanceled())
				{
					ToastHelper.showCenteredToast(R.string.request_cancel, LoginActivity.this);
				}
				else
				{
					ToastHelper.showCenteredToast(R.string.network_connection_error, LoginActivity.this);
				}
			}

			@Override
			public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
			{
				AppLog.debug(TAG, "callRecoverPasswordWS: onResponse");

				if (isFinishing()) return;

				pendingCalls.remove(call);

				ProgressDialogHelper.dismissProgressOnHandler(progressHandler);

				RequestManager.getInstance().resetUserAccountService();

				if (response.isSuccessful())
				{
					AppLog.debug(TAG, "callRecoverPasswordWS: onResponse: response success");

					// Same three checks as the login response: HTTP success, status 200, then the
					// error field.
					CommonResponse recoverResponse = response.body();

					if (recoverResponse.status == 200)
					{
						AppLog.debug(TAG, "callRecoverPasswordWS: onResponse: response success : status OK");

						if (recoverResponse.error != null)
						{
							AppLog.debug(TAG, "callRecoverPasswordWS: onResponse: response success : status OK: failure");

							showNotice(recoverResponse.error.msg, LoginActivity.this);
						}
						else
						{
							AppLog.debug(TAG, "callRecoverPasswordWS: onResponse: response success : status OK: success");

							Bundle dialogArguments = new Bundle(2);

							dialogArguments.putString(DIALOG_TITLE, currentActivity.getResources().getString(R.string.dialog_successfully_title));
							dialogArguments.putString(DIALOG_MESSAGE, currentActivity.getResources().getString(R.string.recovery_email_sent));

							// On success the recovery form gives way to a message dialog, because
							// showAlertDialog dismisses the current dialog first.
							currentActivity.showAlertDialog(1, dialogArguments);
						}
					}
					else
					{
						AppLog.debug(TAG, "callRecoverPasswordWS: onResponse: response success : status Error");

						showNotice(recoverResponse.error != null ? recoverResponse.error.msg
								: getResources().getString(R.string.network_connection_error), LoginActivity.this);
					}
				}
				else
				{
					ApiError apiError = ErrorParser.parse(response, LoginActivity.this);

					AppLog.debug(TAG, "callRecoverPasswordWS: onResponse: response failure");

					showNotice(apiError.getMessage(), LoginActivity.this);
				}
			}
		});
	}
}
