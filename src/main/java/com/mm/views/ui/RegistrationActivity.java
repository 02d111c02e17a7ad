/*
 * Collects a zip code, registers the user with a web service, and on success saves the returned
 * ids and moves to the next screen. The OK button validates the zip and calls callRegisterUserWS,
 * which shows a progress dialog, builds the request body and enqueues the call while tracking it
 * in pendingCalls. On full success it saves the registration data, starts an untracked profile
 * request that only writes preferences, marks the user logged in, launches the next activity and
 * finishes. onPause cancels tracked calls, and a Play services resolution result (request code
 * 9000) makes onResume skip straight to the next activity.
 */
package com.mm.views.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.mm.views.R;
import com.mm.views.model.UserProfileResponse;
import com.mm.views.model.UserRegistrationResponse;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.api.ApiError;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.LocationHandler;
import app.helper.LauncherHelper;
import app.helper.ProgressDialogHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

public class RegistrationActivity extends BaseActivity {
    private final String tag = "RegistrationActivity";
    private EditText zipCodeInput;
    private Button okButton;
    /**
     * Passed to ProgressDialogHelper to show and dismiss the progress dialog; its queued messages
     * are cleared in onDestroy.
     */
    private Handler handler;
    private LocationHandler registrationHelper;
   private androidx.appcompat.app.AlertDialog progressDialog;
   /**
    * Set by a result for request code 9000, then consumed and reset in onResume.
    */
   private boolean playServicesResolved = false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(AppConfig.PORTRAIT_ONLY) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        /* hide the status bar of the activity */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_registration);
        // Retrieve screen layout items
        zipCodeInput = (EditText) findViewById(R.id.EditTextZipCodeText);
        // The SRC color filter paints the input background solid white; the button below is tinted
        // the same way with its own color.
        zipCodeInput.getBackground().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC);

        okButton = (Button) findViewById(R.id.ButtonRegistrationOk);
        okButton.getBackground().setColorFilter(Color.parseColor("#ff8f00"), PorterDuff.Mode.SRC);
        okButton.setOnClickListener(view -> onRegisterClicked(view));
        handler = new Handler();
        registrationHelper = new LocationHandler();
        final View outerLayout =  findViewById(R.id.LinearLayout01);
        // Tapping the outer layout hides the keyboard, and returning false lets the touch carry on
        // to other handlers.
        outerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                UIUtils.hideKeyboard(RegistrationActivity.this, zipCodeInput);
                return false;
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // 9000 is the request code of the Play services dialog.
            case 9000:
                playServicesResolved = true;
                break;
        }
    }
    /**
     * An invalid zip only shows a toast, and no request is sent.
     */
    private void onRegisterClicked(View v)
    {
        UIUtils.hideKeyboard(this, zipCodeInput);
        String zipCode = zipCodeInput.getText().toString();
        if (UIUtils.isValidZipCode(zipCode)) {
            callRegisterUserWS();
        } else {
            ToastHelper.showCenteredToast(R.string.enter_valid_Zip_code, this);
        }
    }
    private void callRegisterUserWS()
    {
        AppLog.debug(tag, "callRegisterUserWS1()");
        // The progress dialog comes up before the request is built; cancelling it cancels the
        // tracked calls, including this registration.
        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait, this,
                handler,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        AppLog.debug(tag, "callRegisterUserWS()2");
                        AppLog.error(tag, "ProgressBar : onCancel()");
                        cancelPendingCalls();
                    }


                }, null);
        // The stored login id is sent as userName.
        String loginId = AppPreferences.getLoginId();
        AppLog.debug(tag, "callRegisterUserWS()3");
        String zipCode = zipCodeInput.getText().toString();
        // Get registrationReqBody
        @SuppressWarnings({"rawtypes"}) RequestManager.UserService registerUserService =
                RequestManager.getInstance().getRegisterUserService(RegistrationActivity.this);
        // Most fields are sent as empty strings; only userName and zip carry values here.
        HashMap<String, String> reqBody = new HashMap<>();
        reqBody.put("name", "");
        reqBody.put("phone", "");
        reqBody.put("email", "");
        reqBody.put("userName", loginId);
        reqBody.put("password", "");
        reqBody.put("lat", "");
        reqBody.put("lon", "");
        reqBody.put("zip", zipCode);
        reqBody.put("address", "");
        AppLog.debug(tag, "callRegisterUserWS()4" + reqBody);
        String referId = AppPreferences.getAnalyticsReferrerId();
        // The referrer and UTM fields are added only when preferences hold non-empty values.
        if (!TextUtils.isEmpty(referId)) {
            reqBody.put("referrer_id", referId);
        }
        AppLog.debug(tag, "callRegisterUserWS()5");
        String utmSrc = AppPreferences.getAnalyticsUtmSource();
        if (!TextUtils.isEmpty(utmSrc)) {
            reqBody.put("utm_source", utmSrc);
        }
        AppLog.debug(tag, "callRegisterUserWS()6");
        Call<?> registerCall = registerUserService.registerUser(reqBody);
        // Tracked so that onPause or a progress cancel can cancel it; both callbacks remove it
        // again.
        pendingCalls.add(registerCall);
        AppLog.debug(tag, "callRegisterUserWS()6");
        registerCall.enqueue(new Callback()
        {
            @Override
            public void onResponse(Call call, Response response) {
                // Once the activity is finishing, the result is ignored, including the
                // pendingCalls cleanup and the progress dismissal.
                if(isFinishing()) {
                    return;
                }
                AppLog.debug(tag, "callRegisterUserWS: onResponse");
                pendingCalls.remove(call);
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                // The user service is reset after every outcome, in onFailure as well.
                RequestManager.getInstance().resetUserService();
                if (response.isSuccessful()) {
                    AppLog.debug(tag, "callRegisterUserWS: onResponse: response success");
                    UserRegistrationResponse champResponse = (UserRegistrationResponse) response.body();
                    // Success needs three checks to pass: an HTTP success, status 200 in the body,
                    // and a null error.
                    if (champResponse.status == HttpURLConnection.HTTP_OK) {
                        AppLog.debug(tag, "callRegisterUserWS: onResponse: response success : status OK");
                        if (champResponse.error == null) {
                            AppLog.debug(tag, "callRegisterUserWS: onResponse: response success : status OK: success");
                            AppPreferences.getLoginId();

                            // The secret id, uid and zip code from the response are saved to
                            // preferences under these Bundle keys.
                            Bundle loginData = new Bundle();
                            loginData.putString("RequestFactory#secretId", champResponse.secretId);
                            loginData.putString("RequestFactory#uid", champResponse.uid);
                            loginData.putString("RequestFactory#Zipcode", champResponse.zipCode);
                            AppPreferences.saveRegistrationData(loginData);
                            // The profile request runs asynchronously; the activity goes on and
                            // finishes without waiting for it.
                            callToGetUserEmailWS();
                            AppPreferences.setLoggedIn(true);
                            AppLog.debug(tag, "callRegisterUserWS()5");
                            LauncherHelper.launchNextActivityAfterSplash(RegistrationActivity.this);
                            finish();
                            AppLog.debug(tag, "callRegisterUserWS()6");
                        } else {
                            // User Registration failed
                            AppLog.debug(tag, "callRegisterUserWS: onResponse: response success : status OK: failure");
                        }

                    } else {
                        // Response status from WS is not 200 (rest is error)
                        AppLog.debug(tag, "callRegisterUserWS: onResponse: response success : status Error");
                        // The server's error message is shown when present, otherwise the generic
                        // network error text.
                        ToastHelper.showToast(champResponse.error != null ? champResponse.error.msg
                                : getResources().getString(R.string.network_connection_error), getBaseContext());
                    }
                } else {
                    // Response from WS is failed.
                    AppLog.debug(tag, "callRegisterUserWS: onResponse: response failure");
                    // Non-2xx responses are turned into an ApiError by ErrorParser, and its
                    // message is logged and shown.
                    ApiError errorResponse = ErrorParser.parse(response, RegistrationActivity.this);
                    AppLog.debug(tag, errorResponse.getMessage());
                    ToastHelper.showToast(errorResponse.getMessage(), getBaseContext());
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if(isFinishing()) {
                    return;
                }
                AppLog.debug(tag, "callRegisterUserWS: onFailure");
                t.printStackTrace();
                pendingCalls.remove(call);
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                RequestManager.getInstance().resetUserService();
                // A cancelled call (from onPause or the progress cancel) still cleans up but shows
                // no toast.
                if(!call.isCanceled()) {
                    ToastHelper.showCenteredToast(R.string.network_connection_error,
                            RegistrationActivity.this);
                }

            }
        });
    }
    /**
     * Fetches the profile after registration. The call is not added to pendingCalls, so onPause
     * and cancelPendingCalls never cancel it. Its callbacks touch only preferences and the request
     * manager.
     */
    private void callToGetUserEmailWS()
    {
        AppLog.debug(tag, "callToGetUserEmailWS()");
        @SuppressWarnings({"rawtypes"}) RequestManager.UserService userService =
                RequestManager.getInstance().getRegisterUserService(RegistrationActivity.this);
        Call<?> userProfileCall = userService.getUserProfile();
        userProfileCall.enqueue(new Callback()
        {
            @Override
            public void onResponse(Call call, Response response) {
                RequestManager.getInstance().resetUserService();
                AppLog.debug(tag, "callToGetUserEmailWS: onResponse");
                if (response.isSuccessful()) {
                    AppLog.debug(tag, "callToGetUserEmailWS: onResponse: response success");
                    UserProfileResponse champResponse =
                            (UserProfileResponse) response.body();


                    // Email, user-exists and weekend-alert flags are saved only on full success;
                    // every failure is only logged.
                    if (champResponse.status == HttpURLConnection.HTTP_OK) {
                        AppLog.debug(tag, "callToGetUserEmailWS: onResponse: response success : status OK");
                        if (champResponse.error == null) {
                            AppLog.debug(tag, "callToGetUserEmailWS: onResponse: response success : status OK: success");
                            AppPreferences.setUserEmail(champResponse.email);
                            AppPreferences.setUserExists(champResponse.userExists);
                            AppPreferences.setWeekendAlert(champResponse.weekendAlert);
                        } else {
                            // User email request failed
                            AppLog.debug(tag, "callToGetUserEmailWS: onResponse: response success : status OK: failure");
                        }

                    } else {
                        // Response status from WS is not 200 (rest is error)
                        AppLog.debug(tag, "callToGetUserEmailWS: onResponse: response success : status Error");
                    }
                } else {
                    // Response from WS is failed.
                    AppLog.debug(tag, "callToGetUserEmailWS: onResponse: response failure");

                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                AppLog.debug(tag, "callToGetUserEmailWS: onFailure");
                RequestManager.getInstance().resetUserService();
            }
        });

    }
    // Shows the soft keyboard for the zip code field after a short delay
    private void showKeyboard()
    {
        // Each call creates a new Timer and opens the keyboard after 1500 ms.
        new Timer().schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(zipCodeInput, 0);
                }
            }
        }, 1500);
    }
    private void dismissProgressDialog()
    {
        // progressDialog is dismissed only when it is set and showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    @Override
    protected void onDestroy()
    {
        if(handler != null) {
            // Removes any queued progress show or dismiss, so none runs after the activity is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    @Override
    protected void onPause()
    {
        dismissProgressDialog();
        // Cancelling here sends the registration call to onFailure as cancelled, so no error toast
        // appears.
        cancelPendingCalls();
        super.onPause();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // The flag is reset before use so the jump to the next activity happens once.
        if(playServicesResolved) {
            playServicesResolved = false;
            LauncherHelper.launchNextActivityAfterSplash(RegistrationActivity.this);
            finish();
        } else {
            // Without a Play services result, it clears any leftover progress dialog and brings up
            // the keyboard for the zip field.
            ProgressDialogHelper.dismissProgressDialog();
            showKeyboard();
        }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // disable the search key.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        }
        // disable long press on menu key.
        else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
