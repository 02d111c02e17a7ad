/*
 * Collects a name, email and optional phone number for a giveaway reward, sends them as a JSON
 * registration request, and on success opens the invitees screen. The reward title, id, draw time
 * and URL arrive as intent extras on first launch and survive recreation through the
 * instance-state bundle under the same keys. validateAndSubmit checks the fields in order, then
 * either shows one alert or calls callUserRegService, which shows a progress dialog and records
 * the request in pendingRequests. The RequestListener callbacks act only on requests still in that
 * list and remove each one, so a result is handled once. onPause detaches the listener, and
 * onResume reattaches it or drops requests that have already ended.
 */
package com.mm.views.ui.phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mm.networklib.requestmanager.Request;
import com.mm.networklib.requestmanager.RequestListener;
import com.mm.networklib.requestmanager.RequestManager;
import com.mm.views.R;
import app.core.AppLog;
import app.core.AppPreferences;
import app.core.AppConfig;
import com.mm.views.data.request.RequestFactory;
import com.mm.views.ui.BaseActivity;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.helper.AnalyticsHelper;
import app.helper.ProgressDialogHelper;
import app.helper.UIUtils;

public class GiveAwayUserRegActivity extends BaseActivity implements RequestListener {

	/**
	 * Tag passed to every AppLog.debug call in this activity.
	 */
	private final String logTag = "GiveAwayUserRegActivity";

	/**
	 * Filled from the intent extras or from restored state. Each one falls back to an empty string
	 * when its extra key is missing, but stays null when the intent carries no extras at all.
	 */
	private String title, rewardId, drawTime, rewardUrl;

	/**
	 * The one alert currently on screen. showAlertDialog dismisses it before replacing it, its OK
	 * button dismisses it, and onPause dismisses it.
	 */
	AlertDialog dialog;

	EditText nameEditText;

	private EditText emailEditText, phoneEditText;

	/**
	 * Static and reassigned in every onCreate, so it always refers to the handler of the most
	 * recently created instance; the progress-dialog helpers post through it.
	 */
	private static Handler uiHandler;

	/**
	 * validateAndSubmit reads these trimmed from the fields; they are reused for the request body
	 * and for the invitees-screen extras.
	 */
	private String userEmail, userPhone, userName;

	/**
	 * Parsed from a successful response; set to 0 when the value is missing or not a number.
	 */
	private int inviteesCount = 0;

	/**
	 * Requests started here whose result has not arrived yet. Callbacks ignore any request that is
	 * not in this list.
	 */
	private final ArrayList<Request> pendingRequests = new ArrayList<>();

	private final RequestManager requestManager = RequestManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHandler = new Handler();
		// A null bundle means first creation, so values come from the intent; otherwise the values
		// saveState wrote are read back.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Bundle extras = (intent == null || intent.getExtras() == null) ? null
					: intent.getExtras();
			if (extras != null) {

				// Each key is checked separately, so a missing extra yields "" for that field only
				// and never a null.
				if (extras.containsKey("GiveAwayUserRegActivity#TITLE")) {
					title = extras
							.getString("GiveAwayUserRegActivity#TITLE");
				} else {
					title = "";
				}

				if (extras.containsKey("GiveAwayUserRegActivity#REWARD_ID")) {
					rewardId = extras
							.getString("GiveAwayUserRegActivity#REWARD_ID");
				} else {
					rewardId = "";
				}

				if (extras.containsKey("GiveAwayUserRegActivity#DRAW_TIME")) {
					drawTime = extras
							.getString("GiveAwayUserRegActivity#DRAW_TIME");
				} else {
					drawTime = "";
				}

				if (extras.containsKey("GiveAwayUserRegActivity#RewardUrl")) {
					rewardUrl = extras
							.getString("GiveAwayUserRegActivity#RewardUrl");
				} else {
					rewardUrl = "";
				}
			}
		} else {
			restoreState(savedInstanceState);
		}

		// When PORTRAIT_ONLY is set, the orientation is locked before the layout is inflated.
		if (AppConfig.PORTRAIT_ONLY) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_give_away_user_reg);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must follow setContentView, because initViews looks up views by id in the inflated
		// layout.
		initViews();
		
		AnalyticsHelper.logEvent(
				getResources().getString(R.string.analytics_reward_registration_view),
				null);
	}

	/**
	 * Reads the same keys saveState writes; a key that was never saved leaves its field null.
	 */
	private void restoreState(Bundle savedInstanceState) {
		rewardId = savedInstanceState
				.getString("GiveAwayUserRegActivity#REWARD_ID");
		title = savedInstanceState.getString("GiveAwayUserRegActivity#TITLE");
		drawTime = savedInstanceState
				.getString("GiveAwayUserRegActivity#DRAW_TIME");
		rewardUrl = savedInstanceState
				.getString("GiveAwayUserRegActivity#RewardUrl");

	}

	/**
	 * Uses the intent extra key strings, so the intent path and the restore path share one set of
	 * keys.
	 */
	private void saveState(Bundle outState) {

		outState.putString("GiveAwayUserRegActivity#TITLE", title);
		outState.putString("GiveAwayUserRegActivity#REWARD_ID", rewardId);
		outState.putString("GiveAwayUserRegActivity#DRAW_TIME", drawTime);
		outState.putString("GiveAwayUserRegActivity#RewardUrl", rewardUrl);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		saveState(outState);
		super.onSaveInstanceState(outState);
	}

	private void initViews() {

		((Button) findViewById(R.id.button_subscribe))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						validateAndSubmit();
					}
				});

		nameEditText = (EditText) findViewById(R.id.EditText_name);
		emailEditText = (EditText) findViewById(R.id.EditText_email);
		// resolveUserEmail prefills the email field, which may still be empty.
		emailEditText.setText(resolveUserEmail());
		phoneEditText = (EditText) findViewById(R.id.EditText_phone_number);
		String mobNo = UIUtils.getPhoneNumber(this);
		// The phone field is prefilled only when UIUtils returns a number; otherwise it stays
		// blank.
		if (mobNo != null) {
			phoneEditText.setText(mobNo);
		}
		phoneEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId==EditorInfo.IME_ACTION_DONE){
					validateAndSubmit();
					
				}
				// Returning false leaves the action unconsumed, so the editor's default Done
				// handling still runs after submission starts.
				return false;
			}
		});

		findViewById(R.id.root_view_user_reg_screen).setOnTouchListener(
				new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Any touch on the root view hides the keyboard. Returning false lets the
						// touch continue to other handlers.
						UIUtils.hideKeyboard(GiveAwayUserRegActivity.this, phoneEditText);
						return false;
					}
				});

	}

	/**
	 * Checks run in this order: empty name, empty email, invalid email. Only the first failure
	 * shows an alert and moves focus to its field. The phone is never checked and may be sent
	 * empty. Example: a name of "  " trims to "" and produces the enter_name alert.
	 */
	final void validateAndSubmit() {
		userEmail = emailEditText.getText().toString().trim();    
		userPhone = phoneEditText.getText().toString().trim();
		userName = nameEditText.getText().toString().trim();
		Bundle bundle;
		if (TextUtils.isEmpty(userName)) {
			bundle = new Bundle(2);
			bundle.putString("GiveAwayUserRegActivity#DIALOG_TITLE",
					getResources().getString(R.string.app_name));
			bundle.putString("GiveAwayUserRegActivity#DIALOG_MESSAGE",
					getResources().getString(R.string.enter_name));
			showAlertDialog(1, bundle);
			nameEditText.requestFocus();
			
		} else if (TextUtils.isEmpty(userEmail)) {
			bundle = new Bundle(2);
			bundle.putString("GiveAwayUserRegActivity#DIALOG_TITLE",
					getResources().getString(R.string.app_name));
			bundle.putString("GiveAwayUserRegActivity#DIALOG_MESSAGE",
					getResources().getString(R.string.enter_email_id));
			showAlertDialog(1, bundle);
			emailEditText.requestFocus();
		} else if (!UIUtils.isValidEmail(userEmail)) {
			bundle = new Bundle(2);
			bundle.putString("GiveAwayUserRegActivity#DIALOG_TITLE",
					getResources().getString(R.string.app_name));
			bundle.putString("GiveAwayUserRegActivity#DIALOG_MESSAGE",
					getResources().getString(R.string.invalid_email_id));
			showAlertDialog(1, bundle);
			emailEditText.requestFocus();
		} else {
			// The keyboard is hidden before the progress dialog covers the screen.
			UIUtils.hideKeyboard(this, phoneEditText);
			callUserRegService();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.debug(logTag, "onResume()");
		// Requests still running get this listener back. Finished requests dismiss the progress
		// dialog and leave the list. The i-- after a removal makes up for the shift: with [A, B]
		// and A finished, A is removed at i=0, i becomes -1, and the loop's increment brings i
		// back to 0, so B is checked next.
		for (int i = 0; i < pendingRequests.size(); i++) {
			Request request = pendingRequests.get(i);
			if (requestManager.isRequestInProgress(request)) {
				requestManager.addRequestListener(this, request);
			} else {
				ProgressDialogHelper.dismissProgressOnHandler(uiHandler);
				pendingRequests.remove(request);
				i--;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The action-bar home button closes this screen.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press of the search key and a long press of the menu key are consumed, so
		// neither default action runs.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				|| (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The progress dialog shown here is not cancelable. It is dismissed in onRequestFinished,
	 * showErrorDialog, onRequestCustomError, or onResume for a request no longer running.
	 */
	private void callUserRegService() {
		AppLog.debug(logTag, "callToUserRegWS");
		ProgressDialogHelper.showCancelableProgressRes(
				R.string.progress_bar_message_please_wait, false, uiHandler,this);
		JSONObject parameter = new JSONObject();
		// The invitees list is always sent as an empty array from this screen.
		JSONArray emptyinviteesList = new JSONArray();
		
		try {
			parameter.put("reward_id", rewardId);
			parameter.put("email", userEmail);
			parameter.put("name", userName);
			parameter.put("phone", userPhone);
			parameter.put("invitees", emptyinviteesList);
		} catch (JSONException e) {
			// A JSON failure is only printed; the request is still sent with whatever fields were
			// added before the failure.
			e.printStackTrace();
		}

		Request request = RequestFactory.createGiveAwayUserRegRequest(parameter.toString(),
				(byte) 1);
		requestManager.execute(request, this);
		// Recorded here so the callbacks and onResume can recognise it as this activity's request.
		pendingRequests.add(request);

	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		AppLog.debug(logTag, "onRequestFinished: RequestType " + request.getRequestType());
		// The progress dialog is dismissed even for a request not in pendingRequests.
		ProgressDialogHelper.dismissProgressOnHandler(uiHandler);
		if (pendingRequests.contains(request)) {
			// Removing the request means a second callback for the same request is ignored.
			pendingRequests.remove(request);
			String responseStatus = resultData
					.getString("RequestFactory#responseStatus");
			AppLog.debug(logTag, "onRequestFinished: response status "
					+ responseStatus);
			// The status is compared with "Success" ignoring case. A null or any other status
			// shows the server's errorMsg, which may itself be null.
			if (responseStatus != null
					&& responseStatus.equalsIgnoreCase("Success")) {
				switch (request.getRequestType()) {
				// Only request type 87 opens the invitees screen; other successful types do
				// nothing.
				case 87:
					openInviteesScreen(resultData);
					break;
				default:
					break;
				}
			} else {
				String errorMsg = resultData
						.getString("RequestFactory#errorMsg");
				showErrorDialog(errorMsg);
			}
		}

	}

	@Override
	public void onRequestConnectionError(Request request, int error) {
		AppLog.debug(logTag,
				"onRequestConnectionError: RequestType " + request.getRequestType());
		if (pendingRequests.contains(request)) {
			pendingRequests.remove(request);
			// showErrorDialog also dismisses the progress dialog.
			showErrorDialog(getResources().getString(
					R.string.msg_server_connection_error));
		}

	}

	@Override
	public void onRequestDataError(Request request) {
		AppLog.debug(logTag, "onRequestDataError: RequestType " + request.getRequestType());
		if (pendingRequests.contains(request)) {
			pendingRequests.remove(request);
			showErrorDialog(getResources().getString(
					R.string.msg_data_parsing_error));
		}
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		AppLog.debug(logTag, "onRequestCustomError: RequestType " + request.getRequestType());
		// Custom errors untrack the request and close the progress dialog; no message is shown here.
		if (pendingRequests.contains(request)) {
			pendingRequests.remove(request);
			ProgressDialogHelper.dismissProgressOnHandler(uiHandler);
		}
	}

	private void openInviteesScreen(Bundle resultData) {
		String inviteesCountText = resultData
				.getString("RequestFactory#invitees_count");
		try {
			// Any parse failure, including a null string, gives 0. Example: "3" gives 3 and adds
			// the count extra; "abc" gives 0 and the extra is left out.
			inviteesCount = Integer.parseInt(inviteesCountText);
		} catch (Exception e) {
			inviteesCount = 0;
		}
		Intent intent = new Intent(GiveAwayUserRegActivity.this,
				GiveAwayInviteesActivity.class);
		intent.putExtra("GiveAwayInviteesActivity#DRAW_TIME", drawTime);
		intent.putExtra("GiveAwayInviteesActivity#REWARD_ID", rewardId);
		intent.putExtra("GiveAwayInviteesActivity#TITLE", title);
		intent.putExtra("GiveAwayInviteesActivity#USER_EMAIL", userEmail);
		intent.putExtra("GiveAwayInviteesActivity#USER_NAME", userName);
		intent.putExtra("GiveAwayInviteesActivity#USER_PHONE", userPhone);
		intent.putExtra("GiveAwayInviteesActivity#IS_FROM_USER_REG_SCREEN", true);
		if (inviteesCount > 0) {
			intent.putExtra("GiveAwayInviteesActivity#INVITEES_COUNT",inviteesCount);
		}
		startActivity(intent);
		// Finishing here means pressing Back on the invitees screen does not return to this form.
		finish();
	}
	
	private void showErrorDialog(String message) {
		// The progress dialog is closed first so the alert is not hidden behind it.
		ProgressDialogHelper.dismissProgressOnHandler(uiHandler);
		Bundle bundle = new Bundle(2);
		bundle.putString("GiveAwayUserRegActivity#DIALOG_TITLE", getResources()
				.getString(R.string.app_name));
		bundle.putString("GiveAwayUserRegActivity#DIALOG_MESSAGE", message);
		showAlertDialog(1, bundle);
	}
	
	/**
	 * A dialog is built only when both the title key and the message key are present. Only type 1
	 * fills the title, message and OK button; any other type shows the custom view with nothing
	 * set on it.
	 */
	private void showAlertDialog(int dialogType, Bundle params) {

		if (params != null
				&& params.containsKey("GiveAwayUserRegActivity#DIALOG_TITLE")
				&& params
						.containsKey("GiveAwayUserRegActivity#DIALOG_MESSAGE")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View v = UIUtils.createCustomDialogView(this);
			builder.setView(v);
			builder.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Search key presses, whether the first press or a long press, are consumed so
					// the open dialog ignores them.
					if ((keyCode == KeyEvent.KEYCODE_SEARCH && event
							.getRepeatCount() == 0)
							|| (keyCode == KeyEvent.KEYCODE_SEARCH && event
									.isLongPress())) {
						return true;
					}
					return false;
				}
			});

			switch (dialogType) {
			case 1:
				UIUtils.setDialogTitle(
						params.getString("GiveAwayUserRegActivity#DIALOG_TITLE"),
						v);
				UIUtils.setDialogMessageHtml(
						params.getString("GiveAwayUserRegActivity#DIALOG_MESSAGE"),
						v);
				UIUtils.setPositiveButtonFromResource(android.R.string.ok,
						new OnClickListener() {

							@Override
							public void onClick(View view) {
								// By the time this runs, the field refers to the dialog created
								// below, so OK closes this same dialog.
								dialog.dismiss();
							}
						}, v);
				break;

			default:
				break;
			}

			// The previous alert is dismissed so only one is ever shown.
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.show();

		} else {
			AppLog.debug(logTag, "showDialog(): bundle is null");
		}

	}
	
	/**
	 * Order of preference: the primary account email when logged in, then the secondary account
	 * email when logged in, then the stored login id, then device accounts. The result is "" when
	 * nothing matches.
	 */
	private String resolveUserEmail() {

		String userEmail = "";

		if (AppPreferences.hasPrimaryAccount() && AppPreferences.isUserLoggedIn()) {
			userEmail = AppPreferences.getPrimaryAccountEmail();
		} else if (AppPreferences.hasSecondaryAccount() && AppPreferences.isUserLoggedIn()) {
			userEmail = AppPreferences.getSecondaryAccountEmail();
		} else if (AppPreferences.hasStoredEmail()) {
			userEmail = AppPreferences.getLoginId();
		} else {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(this).getAccounts();
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					userEmail = account.name;
				}
			}
		}

		return userEmail;
	}
	

	@Override
	protected void onPause() {

		AppLog.debug(logTag, "onPause()");
		// Dismissing here keeps the dialog window from outliving the activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (!pendingRequests.isEmpty()) {
			// The listener is detached only while requests are pending; onResume reattaches it for
			// requests that are still running.
			requestManager.removeRequestListener(this);
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (uiHandler != null) {
			// A null token removes every pending callback and message posted to the shared
			// handler.
			uiHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// The slide-out animation plays on every finish, including the home button and the
		// hand-off to the invitees screen.
		overridePendingTransition(R.anim.translate_slide_left_in,
				R.anim.translate_slide_right_out);
	}

}
