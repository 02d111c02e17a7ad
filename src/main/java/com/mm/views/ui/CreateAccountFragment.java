/*
 * Screen for creating a new email account. setupViews prefills and wires the fields. Both the
 * button and the confirm field's editor action run attemptCreateAccount, which checks the input in
 * a fixed order and stops at the first problem by showing an alert through showDialog. When every
 * check passes, createEmailAccount shows a progress dialog and queues the service call, recording
 * it in the inherited pendingCalls list. onPause and cancelling the progress dialog both call
 * cancelPendingCalls. The callback dismisses the progress dialog and resets the account service.
 * It then either stores the returned session data and finishes the activity with RESULT_OK, or
 * shows an error toast.
 */
package com.mm.views.ui;

import android.app.Activity;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mm.views.R;
import app.core.AppLog;
import app.core.AppPreferences;
import app.api.ApiError;
import app.api.RequestManager;
import app.api.ErrorParser;
import com.mm.views.model.UserLoginResponse;
import com.mm.views.ui.phone.CustomWebViewActivity;
import app.helper.ProgressDialogHelper;
import app.helper.UIUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateAccountFragment extends AuthBaseFragment {

	/**
	 * Handler used by the progress bar.
	 */
    private Handler handler;
	
	/**
	 * Root view
	 */
	private ViewGroup rootView;
	
	/**
	 * User email id.
	 */
	private EditText emailField;

	/**
	 * User password.
	 */
	private EditText passwordField;
	
	/**
	 * User confirm password.
	 */
	private EditText confirmPasswordField;
	
	/**
	 * Dialog.
	 */
	private AlertDialog dialog;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.debug("CreateAccountFragment", "onActivityCreated()");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.debug("CreateAccountFragment", "onActivityResult()");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initHelper(false, "CreateAccountFragment");
		AppLog.debug("CreateAccountFragment", "onCreate()");
		// This same instance is passed to ProgressDialogHelper to show and later dismiss the progress
		// bar, so both calls must use it.
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.debug("CreateAccountFragment", "onCreateView()");
		// inflate create account layout
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_create_account, null);
		// Inflating with a null parent leaves the root without layout params, so they are set here
		// to fill the container in both directions.
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// rootView must be assigned before this call, because setupViews returns without wiring
		// anything when it is null.
		setupViews();
		return rootView;
	}

	@Override
	public void onDestroy() {
		AppLog.debug("CreateAccountFragment", "onDestroy()");
		// If dialog is visible, close it
		if (null != dialog) {
			// Closes whichever alert the dialog field still holds, so its window does not outlive
			// the fragment.
			dialog.dismiss();
		}
		// unbind drawables in root view group
		if (null != rootView) {
			// The unbinding starts at the screen's root container found inside rootView. rootView
			// is null only if onCreateView never ran. System.gc() below only asks the VM to
			// collect; it does not force it.
			UIUtils.unbindViews(rootView.findViewById(R.id.root_view_create_account_screen));
			System.gc();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		AppLog.debug("CreateAccountFragment", "onPause()");
		// cancel web service calls
		cancelPendingCalls();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.debug("CreateAccountFragment", "onResume()");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Method to show a alert dialog.
	 * @param dialogId The dialog ID.
	 * @param bundle The {@link Bundle} object.
	 */
	private void showDialog(int dialogId, Bundle bundle) {
		if (null == bundle) {
			AppLog.debug("CreateAccountFragment", "showDialog(): bundle is null");
			return;
		}
		// Both keys must be present or no alert appears, although only the message is put on the
		// builder below. Every caller in attemptCreateAccount puts both.
		if (!(bundle.containsKey("CreateAccountFragment#DIALOG_TITLE") && bundle.containsKey("CreateAccountFragment#DIALOG_MESSAGE"))) {
			AppLog.debug("CreateAccountFragment", "showDialog(): bundle is null");
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Returning true marks the first search key press as handled while the alert is open.
		// Repeated search events and every other key return false and get default handling.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					if (event.getRepeatCount() == 0) {
						return true;
					}
				}
				return false;
			}
		});
		// set the message to display
		builder.setMessage(bundle.getString("CreateAccountFragment#DIALOG_MESSAGE"));

		// The id decides what OK does. 76, 77, 74 and 78 dismiss the alert, clear their field and
		// focus it so the user can retype. 75 keeps the typed email and focuses it. 1 only
		// dismisses. Any other id adds no button at all.
		switch (dialogId) {
		case 76: // email id nil
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The click goes through the fragment's dialog field, which holds this alert
					// by then, because the field is assigned before show().
					CreateAccountFragment.this.dialog.dismiss();
					emailField.setText(null);
					emailField.requestFocus();
				}
			});
			break;

		case 75: // Invalid email id
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CreateAccountFragment.this.dialog.dismiss();
					emailField.setText(emailField.getText().toString());
					emailField.requestFocus();
				}
			});
			break;

		case 77: // password nil
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CreateAccountFragment.this.dialog.dismiss();
					passwordField.setText(null);
					passwordField.requestFocus();
				}
			});
			break;

		case 74: // Invalid confirm password - password not matched
				 // case
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CreateAccountFragment.this.dialog.dismiss();
					confirmPasswordField.setText(null);
					confirmPasswordField.requestFocus();
				}
			});
			break;

		case 78: // confirm password nil
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CreateAccountFragment.this.dialog.dismiss();
					confirmPasswordField.setText(null);
					confirmPasswordField.requestFocus();
				}
			});
			break;

		case 1: // password Less than 6 limit
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CreateAccountFragment.this.dialog.dismiss();
				}
			});
			break;

		default:
			// NA
			break;
		}
		// Dismiss existing alert dialog
		if (null != dialog) {
			dialog.dismiss();
		}
		
		dialog = builder.create();
		// show new alert dialog
		dialog.show();
	}

	/**
	 * setup all views
	 */
	private void setupViews() {
		if (null == rootView) {
			return;
		}

		// initActionBar casts the host activity to AppCompatActivity and expects it to have a
		// support action bar.
		initActionBar();

		emailField = rootView.findViewById(R.id.EditText_email);
		// Email prefill order is primary linked account, then secondary, then last email used. The
		// linked ones count only when isLinkedEmailAllowed is true.
		if(AppPreferences.hasPrimaryAccount() && AppPreferences.isLinkedEmailAllowed()){
			emailField.setText(AppPreferences.getPrimaryAccountEmail());
		}else if(AppPreferences.hasSecondaryAccount() && AppPreferences.isLinkedEmailAllowed()){
			emailField.setText(AppPreferences.getSecondaryAccountEmail());
		}else if(AppPreferences.hasStoredEmail()){
			emailField.setText(AppPreferences.getLoginId());
		}
		passwordField = rootView.findViewById(R.id.EditText_password);
		confirmPasswordField = rootView.findViewById(R.id.EditText_confirm_password);
		confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// An editor action arrives either with no KeyEvent (from a soft keyboard action)
				// or with a hardware key event. A non-null event whose action is not 0 (key down)
				// is ignored, so one Enter press submits once, not on both down and up.
				if (event != null && event.getAction() != 0) {
					return false;
				} else if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == 0 || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// create account with the entered fields
					attemptCreateAccount();
					return true;
				}
				return false;
			}
		});
		
		// create account button
		Button button = rootView.findViewById(R.id.Button_create_account);
		// PorterDuff SRC mode replaces the background's drawn pixels with the given color, so the
		// button's background is recolored.
		button.getBackground().setColorFilter(Color.parseColor("#4399cf"), PorterDuff.Mode.SRC);
		button.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				attemptCreateAccount();
			}
		});
		
		// show "Privacy Policy" text as html
		TextView textView_privacy_policy = rootView.findViewById(R.id.TextView_privacy_policy);
		// Html.fromHtml turns the markup in the string resource into styled text. The click
		// listener below is on the whole view, not on a link inside the text.
		textView_privacy_policy.setText(Html.fromHtml(getString(R.string.read_privacy_policy)));
		textView_privacy_policy.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// Opens the privacy page inside the app's own web view activity, passing the page
				// address as an extra under the CustomWebviewFragment#web_url key.
				Intent intentPrivacyPolicy = new Intent(getActivity(), CustomWebViewActivity.class);
	            intentPrivacyPolicy.putExtra("CustomWebviewFragment#web_url", "http://docs.example/resources/html/privacy_policy.html");
	            startActivity(intentPrivacyPolicy);
			}
		});
	}
	/**
     * create account
     */
    private void attemptCreateAccount() {
        // The email and both passwords are trimmed, so leading and trailing spaces are neither
        // counted in the checks nor sent. For example, "  abc  " becomes "abc".
        String email = emailField.getText().toString().trim();
        // Check for a email.
        if (TextUtils.isEmpty(email)) {
            Bundle bundle = new Bundle(2);
            bundle.putString("CreateAccountFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("CreateAccountFragment#DIALOG_MESSAGE", getResources().getString(R.string.enter_email_id));
            showDialog(76, bundle);
            return;
        } else if (!UIUtils.isValidEmail(email)) {
            Bundle bundle = new Bundle(2);
            bundle.putString("CreateAccountFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("CreateAccountFragment#DIALOG_MESSAGE", getResources().getString(R.string.invalid_email_id));
            showDialog(75, bundle);
            return;
        }
        String password = passwordField.getText().toString().trim();
        // Check for a password.
        if (TextUtils.isEmpty(password)) {
            Bundle bundle = new Bundle(2);
            bundle.putString("CreateAccountFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("CreateAccountFragment#DIALOG_MESSAGE", getResources().getString(R.string.enter_password));
            showDialog(77, bundle);
            return;
        }
        String confirmPassword = confirmPasswordField.getText().toString().trim();
        // Check for a confirm password.
        if (TextUtils.isEmpty(confirmPassword)) {
            Bundle bundle = new Bundle(2);
            bundle.putString("CreateAccountFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("CreateAccountFragment#DIALOG_MESSAGE", getResources().getString(R.string.enter_confirm_password));
            showDialog(78, bundle);
            return;
        }
        // Check at least 6 char limit.
        if (password.length() < 6) {
            Bundle bundle = new Bundle(2);
            bundle.putString("CreateAccountFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("CreateAccountFragment#DIALOG_MESSAGE", getResources().getString(R.string.password_6_char_limit));
            showDialog(1, bundle);
            return;
        }
        // Check both password are not same.
        if (!password.equals(confirmPassword)) {
            Bundle bundle = new Bundle(2);
            bundle.putString("CreateAccountFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("CreateAccountFragment#DIALOG_MESSAGE", getResources().getString(R.string.password_not_equal));
            showDialog(74, bundle);
            return;
        }
        
        // all fields entered properly, call create email account web service
        UIUtils.hideKeyboard(getActivity(), passwordField);
        // Only the trimmed email and password are sent. The confirmation is used only for the
        // comparison above.
        createEmailAccount(email, password);
    }
	
	/**
	 * Method to initialize action bar items.
	 */
	private void initActionBar() {
		AppLog.debug("CreateAccountFragment", "initActionbarItems()");
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Call web service to create account.
	 * 
	 * @param email
	 * @param password
	 */
	private void createEmailAccount(String email, String password) {
		AppLog.debug("CreateAccountFragment", "callCreateEmailAccountWS()");
		// show progress bar
		ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait, getActivity(), handler, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AppLog.debug("CreateAccountFragment", "ProgressBar : onCancel()");
				// cancel web service calls
				CreateAccountFragment.this.cancelPendingCalls();
			}
		}, null);
		// The call is recorded in pendingCalls before it is queued, and each callback removes it
		// once it has handled the result.
		Call<UserLoginResponse> call = RequestManager.getInstance().getUserAccountService(getActivity()).userCreateEmailAccount(email, password);
		pendingCalls.add(call);
		call.enqueue(new Callback<UserLoginResponse>(){
			
			@Override
			public void onFailure(Call<UserLoginResponse> call, Throwable error) {
				// responsible activity is closed, then do nothing
				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				
				AppLog.info("CreateAccountFragment", "callCreateEmailAccountWS: onFailure");
				pendingCalls.remove(call);
				// cancel progress bar
				ProgressDialogHelper.dismissProgressOnHandler(handler);
				// The account service is reset after every handled result, on failure here and on
				// any response below.
				RequestManager.getInstance().resetUserAccountService();
				// A cancelled call also ends in onFailure. isCanceled tells that case apart from a
				// network problem, so the user sees the request-cancel message instead of the
				// connection error.
				if (call.isCanceled()) {
				    showErrorToast(getResources().getString(R.string.request_cancel), getActivity());
				} else {
				    showErrorToast(getResources().getString(R.string.network_connection_error), getActivity());
				}
			}

			@Override
			public void onResponse(Call<UserLoginResponse> call, Response<UserLoginResponse> response) {
				AppLog.info("CreateAccountFragment", "callCreateEmailAccountWS: onResponse");
				// responsible activity is closed, then do nothing
				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				
				pendingCalls.remove(call);
                // cancel progress bar
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                RequestManager.getInstance().resetUserAccountService();
                // There are two levels of status. isSuccessful covers the HTTP code (200 to 299),
                // while status and error are fields of the response body.
                if (response.isSuccessful()) {
                    AppLog.info("CreateAccountFragment", "callCreateEmailAccountWS: onResponse: response success");
                    UserLoginResponse mLoginResponse = response.body();
                    // Even with body status 200, the body may carry an error object. That error is
                    // then shown, and nothing is stored.
                    if (mLoginResponse.status == 200) {
                        AppLog.info("CreateAccountFragment", "callCreateEmailAccountWS: onResponse: response success : status OK");
                        if (mLoginResponse.error != null) {
                            AppLog.info("CreateAccountFragment", "callCreateEmailAccountWS: onResponse: response success : status OK: failure");
                            showErrorToast(mLoginResponse.error.msg, getActivity());
                        } else {
                            AppLog.info("CreateAccountFragment", "callCreateEmailAccountWS: onResponse: response success : status OK: success");
                            // The profile id, session and token from the body, plus the trimmed
                            // email typed here, are all stored before the activity finishes. So
                            // they are saved by the time the activity that asked for a result
                            // receives RESULT_OK.
                            AppPreferences.setUserProfileId(mLoginResponse.profileId);
                            AppPreferences.setUserSession(mLoginResponse.session);
                            AppPreferences.setUserToken(mLoginResponse.token);
                            AppPreferences.setUserEmail(email);
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        AppLog.info("CreateAccountFragment", "callCreateEmailAccountWS: onResponse: response success : status Error");
                        // A body status other than 200 shows the body's error message, or the
                        // generic connection error text when the body has no error object.
                        showErrorToast(mLoginResponse.error != null ? mLoginResponse.error.msg
                                : getResources().getString(R.string.network_connection_error), getActivity());
                    }
                } else {
                    // For an HTTP code outside 200 to 299, ErrorParser turns the response into an
                    // ApiError, and its message is shown as the toast.
                    ApiError mError = ErrorParser.parse(response, getActivity());
                    AppLog.info("CreateAccountFragment", "callCreateEmailAccountWS: onResponse: response failure");
                    showErrorToast(mError.getMessage(), getActivity());
                }
			}
		});
	}
}
