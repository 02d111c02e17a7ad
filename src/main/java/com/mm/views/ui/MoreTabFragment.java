/*
 * Runs a settings tab that lets the user switch time-based alerts, weekend deal alerts and
 * location alerts on or off, edit a home zip code and see a favorite-store count. Each
 * server-backed setting follows the same path: a click changes a stored flag or toggle, and a
 * Retrofit call is queued into pendingCalls behind a cancelable progress dialog. The callback then
 * either records the change in AppPreferences or restores the controls from stored state. Time
 * alerts keep "prev" preference values holding the last state the server accepted, and
 * refreshAlertViews copies those back over the live flags.
 */
package com.mm.views.ui;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.mm.views.R;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.CommonResponse;
import com.mm.views.model.GeofenceLocation;
import com.mm.views.model.GetGeofenceResponse;
import com.mm.views.model.SubscribeTimeBasedAlertJson;
import com.mm.views.model.SubscribeTimeBasedAlertJsonData;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import com.mm.views.util.UiApplication;

import app.api.ApiError;
import app.api.ErrorParser;
import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.geofence.Geofence;
import app.geofence.LocationHandler;
import app.geofence.LocationUtils;
import app.helper.AppProperties;
import app.helper.MailHelper;
import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.ShareHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for most views on the screen and as the loader callback for the
 * favorite-store cursor loader with id 10. It relies on BaseFragment for pendingCalls,
 * cancelPendingCalls, showErrorToast, attachView and initHelper.
 */
public class MoreTabFragment extends BaseFragment implements OnClickListener, LoaderManager.LoaderCallbacks {

    private final String tag = "MoreTabFragment";
    /**
     * Codes held in pendingAlertType; noneType means no time pick is pending.
     */
    private final byte weekendType = 0;
    private final byte weekdayType = 1;
    private final byte noneType = -1;
    /**
     * Set by onClick just before the time picker opens, and read by timeSetListener to choose
     * which preference keys receive the picked time. It is reset to noneType after each pick, so
     * the next pick has to come through onClick again.
     */
    private byte pendingAlertType = noneType;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the fragment is
     * recreated.
     */
    private final String authRequesterKey = "MoreTabFragment#AuthRequester";
    private final String myAlertsKey = "MoreTabFragment#MyAlerts";
    /**
     * True when the fragment is opened with IS_COMING_FROM_MY_ALERTS set. It changes the action
     * bar title and skips selecting the home tab in onActivityCreated.
     */
    private boolean isFromMyAlerts = false;
    private ViewGroup rootView;
    /**
     * Created in onCreate and bound to the thread running it. Callbacks post UI work through it,
     * and onDestroy clears its queue so no posted work runs afterwards.
     */
    private Handler handler;
    private TextView zipcodeValueView;
    private EditText zipcodeEditText;
    private ToggleButton weekdaysStatusToggle;
    private ToggleButton weekendStatusToggle;
    private ToggleButton locationAlertToggle;
    private ToggleButton weekendDealsToggle;
    private String mailSubject;
    private String mailBody;
    /**
     * Supplies location fixes and geofence registration. locationObserver is attached in
     * requestLocationUpdates and detached in removeLocationUpdates.
     */
    private LocationHandler locationManager;
    private LocationUpdateListener locationObserver;
    /**
     * The single AlertDialog built by showDialog that dismissDialog can close. The time picker
     * dialog is never stored here.
     */
    private AlertDialog alertDialog;
    private Button weekdayTimeButton;
    private Button weekendTimeButton;
    private SharedPreferences preferences;
    /**
     * Set to 1 on a fresh start and carried across recreation through the saved-instance bundle.
     */
    private byte authRequester;
    private ReviewManager reviewManager;
    /**
     * Filled when the review request started from onCreate succeeds. launchReviewFlow does nothing
     * while it is null.
     */
    private ReviewInfo reviewInfo;
    /**
     * Set when the Play services resolution screen returns with request code 9000. onResume then
     * reverts the location toggle once and clears the flag.
     */
    private boolean awaitingPlayServices = false;
    /**
     * Count badge inside the favorites menu action view. It stays null until onCreateOptionsMenu
     * runs, which setFavoriteCount checks before writing.
     */
    private TextView favoriteCountView = null;

    /**
     * Message under the location toggle. On Android 10 and later it shows while the alert is on
     * and background location permission is missing.
     */
    private TextView backgroundLocationMsgView = null;
    /**
     * Receives the picked time in 24-hour values, for example 18 and 5. It stores them under the
     * weekday or weekend keys chosen by pendingAlertType, shows them on the matching button as
     * "6:05 PM", then sends the schedule.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        /**
         * Method to set the value of the weekdays and weekend alert times
         * and also store them correctly based on the caller
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            // commit writes synchronously, so the new hour and minute are saved before
            // updateTimeBasedAlarm builds its request.
            SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();

            if (pendingAlertType == weekdayType) {
                editor.putInt("weekdayhour", hourOfDay);
                editor.putInt("weekdayminute", minute);
                editor.commit();
                weekdayTimeButton.setText(formatTime(hourOfDay, minute));
            } else if (pendingAlertType == weekendType) {
                editor.putInt("weekendhour", hourOfDay);
                editor.putInt("weekendminute", minute);
                editor.commit();
                weekendTimeButton.setText(formatTime(hourOfDay, minute));
            }

            // Also runs when pendingAlertType is noneType; then nothing was stored and the current
            // schedule is sent unchanged.
            updateTimeBasedAlarm();
            pendingAlertType = noneType;
        }

    };

    /**
     * Asks the Play in-app review API for a ReviewInfo in advance. The result arrives
     * asynchronously in activateReviewInfo, so the rate item works only after that request has
     * completed successfully.
     */
    private void startReviewFlow() {
        reviewManager = ReviewManagerFactory.create(getActivity());
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> activateReviewInfo(task));
    }

    /**
     * Used when location alerts are switched on while device location is off. Cancelling that
     * dialog puts the toggle back from stored state.
     */
    private void showLocationSettingsDialog() {
        // 4: location settings dialog
        this.showDialog(4);
    }

    /**
     * Must run after rootView is inflated. It caches every control that refreshAlertViews and the
     * click handlers use later, and routes their clicks to onClick, which tells them apart by view
     * id. It also fills in the zip code, the version label, the mail texts and the notification
     * sound state.
     */
    private void setupViews() {
        super.attachView(this.rootView);

        // The title depends on how the screen was opened; all other arguments are the same in both
        // branches.
        if (isFromMyAlerts) {
            UIUtils.createActionBarFromResource(R.string.label_tab_my_alerts, false, false, false,
                    (AppCompatActivity) getActivity());
        } else {
            UIUtils.createActionBarFromResource(R.string.more_tab_label, false, false, false,
                    (AppCompatActivity) getActivity());
        }
        zipcodeValueView = (TextView) this.rootView
                .findViewById(R.id.textView_home_zipcode_value);
        weekdaysStatusToggle = (ToggleButton) this.rootView
                .findViewById(R.id.Button_WeekdaysStatus);
        weekendStatusToggle = (ToggleButton) this.rootView
                .findViewById(R.id.Button_WeekendStatus);
        weekdayTimeButton = (Button) this.rootView.findViewById(R.id.Button_WeekdayTime);
        weekendTimeButton = (Button) this.rootView.findViewById(R.id.Button_WeekendTime);
        locationAlertToggle = (ToggleButton) this.rootView
                .findViewById(R.id.toggleButton_location_alert);
        weekendDealsToggle = (ToggleButton) rootView
                .findViewById(R.id.ToggleButton_weekend_deals_alert);
        backgroundLocationMsgView = (TextView) this.rootView
                .findViewById(R.id.textView_backgroundlocation_alert_msg);

        // Starts from the stored flag. toggleWeekendDealsAlert resets it the same way after every
        // request.
        weekendDealsToggle.setChecked(AppPreferences
                .isWeekendDealsAlertsOn());
        weekdaysStatusToggle.setOnClickListener(this);
        weekendStatusToggle.setOnClickListener(this);
        weekdayTimeButton.setOnClickListener(this);
        weekendTimeButton.setOnClickListener(this);

        this.rootView.findViewById(R.id.textView_rate_geoqpons).setOnClickListener(
                this);
        this.rootView.findViewById(R.id.textView_send_us_your_comments)
                .setOnClickListener(this);
        this.rootView.findViewById(R.id.relative_home_zipcode)
                .setOnClickListener(this);
        this.rootView.findViewById(R.id.textView_privacy_policy).setOnClickListener(
                this);
        this.rootView.findViewById(R.id.textView_about_geoqpons).setOnClickListener(
                this);

        locationAlertToggle.setOnClickListener(this);
        weekendDealsToggle.setOnClickListener(this);

        // The stored zip is drawn once here and again after a successful update.
        showHomeZipCode();

        // The version label is fixed text built here, not read from the installed package.
        final StringBuilder versionText = new StringBuilder(20)
                .append("8.0.9")
                .append(" (").append(238).append(")");
        ((TextView) rootView.findViewById(R.id.textView_version_value))
                .setText(versionText.toString());

        // Kept for the feedback item in onClick, which puts a share footer in front of the body.
        mailSubject = getResources().getString(R.string.mail_subject);
        mailBody = getResources().getString(R.string.mail_body);

        final ToggleButton notificationSoundToggle =
                (ToggleButton) rootView.findViewById(R.id.ToggleButton_notification_sound);

        notificationSoundToggle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // The stored flag, not the button state, decides the new value, and the button is
                // then set to match. Stored value and button therefore agree after every click,
                // even if the button had been changed elsewhere.
                final boolean flag = AppPreferences.isNotificationSoundOn();

                AppPreferences.setNotificationSoundOn(!flag);
                notificationSoundToggle.setChecked(!flag);
            }
        });

        notificationSoundToggle.setChecked(AppPreferences.isNotificationSoundOn());

        rootView.findViewById(R.id.TextView_notification_sound)
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping the label goes through the toggle's own click path, including
                        // its automatic flip and the listener above.
                        notificationSoundToggle.performClick();
                    }
                });
        // SET SHARE MSG
        this.rootView.findViewById(R.id.textView_share_your_geoqpons_experiences)
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // The body comes from a format string, with the share link filled into its
                        // placeholder.
                        final String body = String.format(getResources().getString(
                                R.string.app_share_tw_body_text), AppConfig.appShareLink);

                        final Intent i = new Intent();

                        i.setAction(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_TEXT, body);

                        i.setType("text/plain");
                        // The chooser always lists the apps that can send plain text, under the
                        // title from resources.
                        startActivity(Intent.createChooser(i,
                                getResources().getText(R.string.title_shareApp_text)));
                    }
                });
    }

    /**
     * Updates the time based alarm on the webServer and updates screen once its done
     */
    private void updateTimeBasedAlarm() {
        // Builds one schedule entry for each enabled alert from the current flags and times and
        // sends the list. The screen is left alone until the reply. On a clean reply the sent
        // state is copied into the "prev" keys. Every callback path that runs while attached ends
        // in refreshAlertViews, which copies "prev" back into the live flags, so a rejected or
        // failed request reverts both rows.
        AppLog.debug(tag, "callTosetTimeBasedAlarm()");

        final boolean isWeekdayAlarmSet = AppPreferences.isWeekdayAlert();
        final boolean isWeekendAlarmSet = AppPreferences.isWeekendAlert();

        String tzShortName = null;
        try {
            // Short standard-time name of the default zone, without daylight saving. If the lookup
            // throws, the name stays null.
            tzShortName = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        } catch (Exception e) {
            // the time zone name stays null
        }

        final SubscribeTimeBasedAlertJson dataToBeSent = new SubscribeTimeBasedAlertJson();

        // Example: weekday on at 18:5 and weekend on at 11:0 in a zone named "PST" give two
        // entries, "18:5 PST" for "Mo,Tu,We,Th,Fr" and "11:0 PST" for "Sa,Su". Minutes are not
        // zero-padded here.
        if (isWeekdayAlarmSet && isWeekendAlarmSet) {
            final int weekdayValues[] = AppPreferences.getWeekdayTime();
            final int weekendValues[] = AppPreferences.getWeekendTime();
            final int hourWeekDays = weekdayValues[0];
            final int minuteWeekDays = weekdayValues[1];
            final StringBuilder time = new StringBuilder();
            time.append(weekendValues[0]).append(":")
                    .append(weekendValues[1]).append(" ").append(tzShortName);

            dataToBeSent.schedules = new ArrayList<SubscribeTimeBasedAlertJsonData>(2);

            dataToBeSent.schedules.add(new SubscribeTimeBasedAlertJsonData(hourWeekDays + ":"
                    + minuteWeekDays + " " + tzShortName, "Mo,Tu,We,Th,Fr"));

            dataToBeSent.schedules.add(new SubscribeTimeBasedAlertJsonData(time.toString(),
                    "Sa,Su"));
        } else if (isWeekdayAlarmSet) {
            final int values[] = AppPreferences.getWeekdayTime();
            final int hour = values[0];
            final int minute = values[1];
            dataToBeSent.schedules = new ArrayList<SubscribeTimeBasedAlertJsonData>(1);
            dataToBeSent.schedules.add(new SubscribeTimeBasedAlertJsonData(hour + ":"
                    + minute + " " + tzShortName, "Mo,Tu,We,Th,Fr"));
        } else if (isWeekendAlarmSet) {
            final int values[] = AppPreferences.getWeekendTime();
            final int hour = values[0];
            final int minute = values[1];
            dataToBeSent.schedules = new ArrayList<SubscribeTimeBasedAlertJsonData>(1);
            dataToBeSent.schedules.add(new SubscribeTimeBasedAlertJsonData(hour + ":"
                    + minute + " " + tzShortName, "Sa,Su"));
        } else {
            // With both alerts off, an empty schedule list is sent.
            dataToBeSent.schedules = new ArrayList<SubscribeTimeBasedAlertJsonData>(1);
        }

        // Cancelling the progress dialog cancels every call in pendingCalls. The callback then
        // sees isCanceled and skips the network error toast.
        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait,
                getActivity(), handler,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        AppLog.info(tag, "ProgressBar : onCancel()");
                        cancelPendingCalls();
                    }
                }, null);
        Call<CommonResponse> call = RequestManager.getInstance().getMoreTabFragmentService(getActivity())
                .setTimeBasedAlert(dataToBeSent);
        // Tracked so that onPause and the progress cancel can reach it; each callback removes it
        // again.
        pendingCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {

                         @Override
                         public void onFailure(Call<CommonResponse> call, Throwable t) {
                             // Callbacks touch views and resources only while the fragment is
                             // added and the activity is not finishing. Otherwise the reply is
                             // dropped and nothing is reverted.
                             if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                 AppLog.debug(tag, "Inside failure");
                                 // Cleanup
                                 pendingCalls.remove(call);
                                 ProgressDialogHelper.dismissProgressOnHandler(handler);
                                 // The service object is reset after every reply, successful or
                                 // not, and the same happens in onResponse.
                                 RequestManager.getInstance().resetMoreTabFragmentService();

                                 if (!call.isCanceled()) {
                                     // Inform user
                                     showErrorToast(getResources().getString(
                                             R.string.network_connection_error), getActivity());
                                 }

                                 refreshAlertViews();
                             }
                         }

                         @Override
                         public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {


                             if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                 // Cleanup
                                 pendingCalls.remove(call);
                                 ProgressDialogHelper.dismissProgressOnHandler(handler);
                                 RequestManager.getInstance().resetMoreTabFragmentService();

                                 // Three failure layers are handled separately: an HTTP error
                                 // parsed by ErrorParser, a body status other than 200, and a
                                 // status-200 body that carries an error. Each one shows a message
                                 // and reverts through refreshAlertViews.
                                 if (response.isSuccessful()) {
                                     AppLog.debug(tag, "Inside success");
                                     final CommonResponse responseData = response
                                             .body();

                                     if (responseData.status == 200) {
                                         AppLog.debug(tag, "Inside success: response : Ok");

                                         if (responseData.error != null) {
                                             AppLog.debug(tag, "Inside success: response : Ok : failure");
                                             // do not update alert and show failure toast
                                             showErrorToast(responseData.error.msg, getActivity());
                                             refreshAlertViews();
                                         } else {
                                             // Changed the alert
                                             AppLog.debug(tag, "Inside success: response : Ok : success");
                                             // Records what the server accepted in the "prev"
                                             // keys. A disabled slot gets its default time, 18:00
                                             // on weekdays and 11:00 on weekends, and its "prev"
                                             // flag is set to false. In the weekend-only and
                                             // both-off branches both the live and the "prev"
                                             // weekday time become 18:00.
                                             if (isWeekdayAlarmSet && isWeekendAlarmSet) {
                                                 final int weekdayValues[] = AppPreferences
                                                         .getWeekdayTime();
                                                 final int weekendValues[] = AppPreferences
                                                         .getWeekendTime();
                                                 AppPreferences.setPrevWeekendTime(
                                                         weekendValues[0],
                                                         weekendValues[1]);
                                                 AppPreferences.setPrevWeekendAlert(true);
                                                 AppPreferences.setPrevWeekdayTime(
                                                         weekdayValues[0],
                                                         weekdayValues[1]);
                                                 AppPreferences.setPrevWeekdayAlert(true);
                                             } else if (isWeekdayAlarmSet) {
                                                 final int weekdayValues[] = AppPreferences
                                                         .getWeekdayTime();
                                                 // The weekday alert stays on and the weekend alert
                                                 // was sent as off. The weekend times are reset to
                                                 // 11:00 so the button reads "11:00 AM" when the
                                                 // alert is next shown.
                                                 final int weekendValues[] = {11, 00};
                                                 AppPreferences.setWeekendTime(
                                                         weekendValues[0],
                                                         weekendValues[1]);
                                                 AppPreferences.setPrevWeekendTime(
                                                         weekendValues[0],
                                                         weekendValues[1]);
                                                 AppPreferences.setPrevWeekendAlert(false);

                                                 AppPreferences.setPrevWeekdayTime(
                                                         weekdayValues[0],
                                                         weekdayValues[1]);
                                                 AppPreferences.setPrevWeekdayAlert(true);
                                             } else if (isWeekendAlarmSet) {
                                                 // The weekday alert was sent as off, so "prev"
                                                 // records 18:00 and off, and the live weekday time
                                                 // is also reset below.
                                                 final int weekdayValues[] = {18, 00};
                                                 final int weekendValues[] = AppPreferences
                                                         .getWeekendTime();
                                                 AppPreferences.setPrevWeekendTime(
                                                         weekendValues[0],
                                                         weekendValues[1]);
                                                 AppPreferences.setPrevWeekendAlert(true);

                                                 AppPreferences.setPrevWeekdayTime(
                                                         weekdayValues[0],
                                                         weekdayValues[1]);
                                                 AppPreferences.setPrevWeekdayAlert(false);
                                                 // So that the weekday dialog opens up
                                                 // at 6 PM
                                                 AppPreferences.setWeekdayTime(
                                                         weekdayValues[0],
                                                         weekdayValues[1]);
                                             } else {
                                                 // Both alerts were sent as off, so both slots go
                                                 // back to their defaults and both "prev" flags
                                                 // become false.
                                                 final int weekdayValues[] = {18, 00};
                                                 final int weekendValues[] = {11, 00};
                                                 AppPreferences.setWeekendTime(
                                                         weekendValues[0],
                                                         weekendValues[1]);
                                                 AppPreferences.setPrevWeekendTime(
                                                         weekendValues[0],
                                                         weekendValues[1]);
                                                 AppPreferences.setPrevWeekendAlert(false);
                                                 // So that the weekday dialog opens up
                                                 // at 6 PM
                                                 AppPreferences.setWeekdayTime(
                                                         weekdayValues[0],
                                                         weekdayValues[1]);

                                                 AppPreferences.setPrevWeekdayTime(
                                                         weekdayValues[0],
                                                         weekdayValues[1]);
                                                 AppPreferences.setPrevWeekdayAlert(false);
                                             }

                                             // Redraws from the "prev" values just written and
                                             // copies them into the live flags.
                                             refreshAlertViews();

                                         }
                                     } else {

                                         AppLog.debug(tag, "Inside success: response : fail");
                                         // do not update alert and show failure toast
                                         showErrorToast(responseData.error != null ? responseData.error.msg
                                                 : getResources().getString(R.string.network_connection_error), getActivity());
                                         refreshAlertViews();
                                     }

                                 } else {
                                     final ApiError error = ErrorParser.parseError(
                                             response, getActivity());
                                     AppLog.debug(tag, "Inside Success: failure" + error.getMessage());
                                     showErrorToast(error.getMessage(), getActivity());
                                     refreshAlertViews();
                                 }

                             }
                         }
                     }
                );

    }

    /**
     * Method to update the home zip code
     */
    private void updateHomeZipCode(final String zipCode) {
        // Sends the new zip code. Only on a status-200 reply with no error does it store the zip,
        // redraw the label and zero three stored values tied to the home zip. A failed request
        // needs no revert, because the stored zip is written only on success.
        AppLog.debug(tag, "callUpdateHomeZipCodeWS()");

        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait,
                getActivity(), handler,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        AppLog.info(tag, "ProgressBar : onCancel()");
                        cancelPendingCalls();
                    }
                }, null);
        Call<CommonResponse> call = RequestManager.getInstance()
                .getRegisterUserService(getActivity())
                .updateZipCode(zipCode);
        pendingCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {

                         @Override
                         public void onFailure(Call<CommonResponse> call, Throwable t) {
                             if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                 AppLog.debug(tag, "Inside failure");
                                 // Clean up
                                 pendingCalls.remove(call);
                                 ProgressDialogHelper.dismissProgressOnHandler(handler);
                                 // The user service object is reset after every reply, successful
                                 // or not.
                                 RequestManager.getInstance().resetUserService();

                                 if (!call.isCanceled()) {
                                     // Inform user
                                     ToastHelper.showCenteredToast(
                                             R.string.network_connection_error,
                                             getActivity());
                                 }

                             }
                         }

                         @Override
                         public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {


                             if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                 AppLog.debug(tag, "callUpdateHomeZipCodeWS: onResponse");

                                 // Clean up running request status
                                 pendingCalls.remove(call);
                                 ProgressDialogHelper.dismissProgressOnHandler(handler);
                                 RequestManager.getInstance().resetUserService();

                                 if (response.isSuccessful()) {
                                     AppLog.debug(tag, "callUpdateHomeZipCodeWS: onResponse: response success");

                                     final CommonResponse responseData = response.body();

                                     if (responseData.status == 200) {
                                         AppLog.debug(tag, "callUpdateHomeZipCodeWS: onResponse: response success : status OK");

                                         if (responseData.error == null) {
                                             AppLog.debug(tag, "callUpdateHomeZipCodeWS: onResponse: response success : status OK: success");
                                             // Stores the trimmed text still held by
                                             // zipcodeEditText. This is the value
                                             // validateAndSaveZip sent, because the dialog closed
                                             // when the request started.
                                             AppPreferences.setHomeZipCode(zipcodeEditText
                                                     .getText().toString().trim());
                                             showHomeZipCode();
                                             ToastHelper.showCenteredToast(
                                                     R.string.toast_profile_updated_success,
                                                     getActivity());

                                             // These three stored values are set back to 0
                                             // whenever the home zip changes.
                                             AppPreferences.setTimeStampHomeZip(0);
                                             AppPreferences.setLocalSponsoredHomeZip(0);
                                             AppPreferences.setBrandsSponsoredDownloaded(0);
                                         } else {

                                             AppLog.debug(tag, "callUpdateHomeZipCodeWS: onResponse: response success : status OK: failure");
                                             // do not update alert and show failure toast
                                             ToastHelper.showToast(responseData.error.msg,
                                                     getActivity());
                                         }

                                     } else {
                                         // A status other than 200 is only logged; no message is
                                         // shown.
                                         AppLog.debug(tag, "callUpdateHomeZipCodeWS: onResponse: response success : status Error");
                                     }

                                 } else {
                                     AppLog.debug(tag, "callUpdateHomeZipCodeWS: onResponse: response failure");

                                     final ApiError error = ErrorParser.parseError(
                                             response, getActivity());
                                     AppLog.debug(tag, error.getMessage());
                                     ToastHelper.showToast(error.getMessage(), getActivity());
                                 }

                             }
                         }
                     }
                );
    }

    /**
     * Method to update the WeekEND deals alert on the web server
     */
    private void toggleWeekendDealsAlert() {
        // Requests the opposite of the stored flag, because the toggle has already flipped on
        // click. The stored flag changes only on a clean status-200 reply. Every path ends by
        // setting the toggle from the stored flag. Example: stored false, a click shows on, the
        // server fails, and the toggle returns to off.
        AppLog.info(tag, "callWeekendDealsAlertOnOffWS");
        ProgressDialogHelper.showKeyProgressRes(R.string.progress_bar_message_please_wait,
                getActivity(), handler,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        AppLog.info(tag, "ProgressBar : onCancel()");
                        cancelPendingCalls();
                    }
                }, null);

        // Sent as the text "true" or "false".
        boolean alertsOn = !AppPreferences.isWeekendDealsAlertsOn();

        Call<CommonResponse> call = RequestManager.getInstance().getMoreTabFragmentService(getActivity())
                .subscribeWeekendAlerts(String.valueOf(alertsOn));
        pendingCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {

                         @Override
                         public void onFailure(Call<CommonResponse> call, Throwable t) {
                             if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                 AppLog.debug(tag, "Inside failure");
                                 // Clean up
                                 pendingCalls.remove(call);
                                 ProgressDialogHelper.dismissProgressOnHandler(handler);
                                 RequestManager.getInstance().resetMoreTabFragmentService();

                                 if (!call.isCanceled()) {
                                     // Inform user
                                     showErrorToast(getResources().getString(
                                             R.string.network_connection_error),
                                             getActivity());
                                 }

                                 // Puts the already-flipped toggle back to the stored value after
                                 // a failure.
                                 weekendDealsToggle.setChecked(AppPreferences
                                         .isWeekendDealsAlertsOn());
                             }
                         }

                         @Override
                         public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {


                             if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                 // Cleanup
                                 pendingCalls.remove(call);
                                 ProgressDialogHelper.dismissProgressOnHandler(handler);
                                 RequestManager.getInstance().resetMoreTabFragmentService();

                                 if (response.isSuccessful()) {
                                     AppLog.debug(tag, "Inside success");
                                     final CommonResponse responseData = response
                                             .body();

                                     if (responseData.status == 200) {
                                         AppLog.debug(tag, "Inside success: response : Ok");

                                         if (responseData.error != null) {
                                             AppLog.debug(tag, "Inside success: response : Ok : failure");
                                             // do not update alert and show failure toast
                                             showErrorToast(responseData.error.msg, getActivity());
                                         } else {
                                             // Changed the alert
                                             AppLog.debug(tag, "Inside success: response : Ok : success");
                                             AppPreferences
                                                     .setFlagWeekendDealsAlertsOnOff(alertsOn);
                                         }

                                     } else {
                                         AppLog.debug(tag, "Inside success: response : fail");
                                         // do not update alert and show failure toast
                                         showErrorToast(responseData.error != null ? responseData.error.msg
                                                 : getResources().getString(R.string.network_connection_error), getActivity());
                                     }

                                 } else {
                                     final ApiError error = ErrorParser.parseError(
                                             response, getActivity());
                                     AppLog.debug(tag, "Inside Success: failure" + error.getMessage());
                                     showErrorToast(error.getMessage(), getActivity());
                                 }

                                 // Runs after success and after each error branch, so the toggle
                                 // always ends up showing the stored flag.
                                 weekendDealsToggle.setChecked(AppPreferences
                                         .isWeekendDealsAlertsOn());

                             }
                         }
                     }
                );
    }

    /**
     * Checks whether Google Play services are available, showing the resolution dialog if possible
     */

    private boolean checkPlayServices() {
        // Returns true only when Play services report SUCCESS. If the user can resolve the error,
        // it shows the resolution dialog with request code 9000, so onActivityResult can flag the
        // return. It returns false in every other case so the caller stops, and cancelling the
        // dialog reverts the location toggle at once.
        AppLog.debug(tag, "checkPlayServices()");


        final int googleAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(UiApplication.instance);
        if (googleAvailable != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(googleAvailable)) {
                GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),
                        9000,
                        googleAvailable, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                AppLog.debug(tag, "GooglePlay Dialog Cancel clicked");
                                awaitingPlayServices = false;
                                // Revert the toggle when the Google Play dialog is cancelled
                                locationAlertToggle.setChecked(!locationAlertToggle
                                        .isChecked());
                            }
                        }).show();
            } else {

                // An error the user cannot resolve is only logged, and the toggle keeps its
                // clicked state.
                AppLog.debug(tag, "This device is not supported. GooglePlayServices");
            }
            return false;
        } else {
            return true;
        }
    }

    /*
     * Converts 24 hour format time to AM/PM time
     */
    private String formatTime(int hour, int minute) {

        // Turns 24-hour values into 12-hour text with two-digit minutes. For example, 18,5 gives
        // "6:05 PM", 12,0 gives "12:00 PM", 0,30 gives "12:30 AM" and 9,45 gives "9:45 AM". Hours
        // are not range-checked.
        String timeSet = null;
        String minuteString = null;
        if (minute < 10) {
            minuteString = "0" + String.valueOf(minute);
        } else {
            minuteString = String.valueOf(minute);
        }

        // Afternoon hours drop by 12, so 13 to 23 become 1 to 11.
        if (hour > 12) {
            timeSet = String.valueOf(hour - 12) + ":" + minuteString + " PM";
        } else if (hour == 12) {
            timeSet = "12:" + minuteString + " PM";
        } else {
            if (hour == 0) {
                timeSet = "12:" + minuteString + " AM";
            } else {
                timeSet = String.valueOf(hour) + ":" + minuteString + " AM";
            }
        }
        return timeSet;
    }

    /**
     * dismiss the dialog
     */
    private void dismissDialog() {
        // Closes only the dialog held in alertDialog, and only while it is showing. It can be
        // called at any time, including before any dialog was built.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Call Web service to get the List of Geofences from Server
     */

    private void getGeofences(String latitude, String longitude) {
        // Stores the coordinates, then asks the location service for geofences near them, passing
        // "20" as the third argument. On a clean reply it rebuilds the shared
        // LocationHandler.geofences list and registers it. The progress dialog shown by
        // updateLocationAlert is dismissed here if it is still up.
        AppLog.info(tag, "getGeofencesWS()");
        AppPreferences.setGeofenceLatitude(latitude);
        AppPreferences.setGeofenceLongitude(longitude);

        Call<GetGeofenceResponse> call = RequestManager.getInstance().getLocationService(getActivity())
                .getGeofences(latitude, longitude, "20");
        pendingCalls.add(call);
        call.enqueue(new Callback<GetGeofenceResponse>() {

                         @Override
                         public void onFailure(Call<GetGeofenceResponse> call, Throwable t) {
                             if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                 AppLog.debug(tag, "Inside failure");
                                 // Cleanup
                                 pendingCalls.remove(call);
                                 ProgressDialogHelper.dismissProgressOnHandler(handler);
                                 RequestManager.getInstance().resetLocationService();

                                 if (!call.isCanceled()) {
                                     // Inform user
                                     showErrorToast(getResources().getString(
                                             R.string.network_connection_error),
                                             getActivity());
                                 }

                             }
                         }

                         @Override
                         public void onResponse(Call<GetGeofenceResponse> call, Response<GetGeofenceResponse> response) {
                             if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                 // Cleanup
                                 pendingCalls.remove(call);
                                 ProgressDialogHelper.dismissProgressOnHandler(handler);
                                 RequestManager.getInstance().resetLocationService();

                                 if (response.isSuccessful()) {
                                     AppLog.debug(tag, "Inside success");
                                     final GetGeofenceResponse responseData = response
                                             .body();
                                     if (responseData.status == 200) {
                                         AppLog.debug(tag, "Inside success: response : Ok");

                                         if (responseData.error != null) {
                                             AppLog.debug(tag, "Inside success: response : Ok : failure");
                                             showErrorToast(responseData.error.msg, getActivity());

                                         } else {
                                             AppLog.debug(tag, "Inside success: response : Ok : success");
                                             LocationHandler locationHandler = new LocationHandler();

                                             // The static list is shared, so it is emptied first;
                                             // otherwise fences from an earlier fix would be
                                             // registered again with the new ones.
                                             LocationHandler.geofences.clear();

                                             String gRadius = AppProperties.getProperty(
                                                     "GEOFENCE_RADIUS_ANDROID", getActivity());

                                             // The radius comes from app properties. A separate
                                             // property is used when Wi-Fi is disabled, and the
                                             // text is parsed as a float below.
                                             if (!NetworkUtils.isWifiEnabled(getActivity())) {
                                                 gRadius = AppProperties.getProperty(
                                                         "GEOFENCE_RADIUS_ANDROID_WIFI_OFF",
                                                         getActivity());
                                             }

                                             AppLog.debug(tag, "radius = " + gRadius);

                                             Geofence geofence;
                                             ArrayList<GeofenceLocation> geofences = responseData.locations;

                                             int fencesSize = ((geofences != null) ? geofences.size() : 0);
                                             AppLog.debug(tag, "size of fences list - >" + fencesSize);
                                             // Entries whose latitude or longitude is exactly 0
                                             // are skipped. The geofence id is the list position
                                             // as text, so three entries with a zero latitude in
                                             // the middle give the ids "0" and "2".
                                             for (int index = 0; index < fencesSize; index++) {
                                                 if (geofences.get(index).lat != 0.000000
                                                         && geofences.get(index).lon != 0.0000000) {
                                                     geofence = new Geofence(
                                                             String.valueOf(index),
                                                             geofences.get(index).lat,
                                                             geofences.get(index).lon,
                                                             Float.parseFloat(gRadius),
                                                             -1L,
                                                             3);

                                                     LocationHandler.geofences
                                                             .add(geofence.toGeofence());
                                                 }

                                             }
                                             try {
                                                 // Registration runs only when at least one entry
                                                 // survived the filter. An
                                                 // UnsupportedOperationException from it is logged,
                                                 // and the screen carries on.
                                                 if (fencesSize > 0
                                                         && !LocationHandler.geofences
                                                         .isEmpty()) {
                                                     locationHandler.addGeofences(
                                                             LocationHandler.geofences,
                                                             getActivity());
                                                 }
                                             } catch (UnsupportedOperationException ex) {
                                                 AppLog.error(tag, "Exception = " + ex.getMessage());
                                             }

                                         }

                                     } else {
                                         AppLog.debug(tag, "Inside success: response : fail");
                                         // do not update alert and show failure toast
                                         showErrorToast(responseData.error != null ? responseData.error.msg
                                                 : getResources().getString(R.string.network_connection_error), getActivity());

                                     }

                                 } else {
                                     final ApiError error = ErrorParser.parseError(
                                             response, getActivity());
                                     AppLog.debug(tag, "Inside Success: failure" + error.getMessage());
                                     showErrorToast(error.getMessage(), getActivity());

                                 }

                             }
                         }
                     }
                );

    }

    /**
     * requireContext throws when the fragment is not attached, so call this only while attached.
     */
    private boolean hasBackgroundLocationPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Completion handler for the request started in startReviewFlow. On failure reviewInfo stays
     * null, and the rate item then does nothing on Lollipop and later.
     */
    private void activateReviewInfo(Task request) {
        if (request.isSuccessful()) {
            reviewInfo = (ReviewInfo) request.getResult();
        } else {
            AppLog.debug(tag, "activateReviewInfo() :Review failed to start");
        }
    }

    /**
     * Shows a progress dialog and sends the on or off choice. This call is not added to
     * pendingCalls. On a clean reply with ison true, it stores the flag, checks the toggle and
     * asks for one location fix; the progress then stays up until the location listener or a
     * failed registration dismisses it. With ison false it stores false, unchecks the toggle and
     * removes the registered geofences.
     */
    @Override
    public void updateLocationAlert(boolean ison) {

        ProgressDialogHelper.showMessageProgressRes(R.string.progress_bar_message_please_wait,
                false, handler, getActivity());
        RequestManager.getInstance().getRegisterUserService(getActivity())
                .subscribeLocationAlerts(ison)
                .enqueue(new Callback<CommonResponse>() {

                             @Override
                             public void onFailure(Call<CommonResponse> call, Throwable t) {
                                 if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                     AppLog.debug(tag, "callSetLocationAletWS: onFailure");
                                     ProgressDialogHelper.dismissProgressOnHandler(handler);
                                     ToastHelper.showCenteredToast(R.string.network_connection_error,
                                             getActivity());
                                     // After a network failure the toggle is rebuilt from stored
                                     // state rather than left as clicked.
                                     syncLocationToggle();
                                     // Clean up
                                     RequestManager.getInstance().resetUserService();
                                 }
                             }

                             @Override
                             public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                                 if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                     AppLog.debug(tag, "callSetLocationAletWS: onResponse");

                                     // Clean up
                                     RequestManager.getInstance().resetUserService();

                                     if (response.isSuccessful()) {
                                         AppLog.debug(tag, "callSetLocationAletWS: onResponse: response success");

                                         CommonResponse responseData = response.body();
                                         if (responseData.status == 200) {
                                             AppLog.debug(tag, "callSetLocationAletWS: onResponse: response success : status OK");

                                             if (responseData.error == null) {
                                                 AppLog.debug(tag, "callSetLocationAletWS: onResponse: response success : status OK: success");
                                                 if (ison) {
                                                     AppLog.debug(tag, "Inside success:callSetLocationAletWS:subscribe");
                                                     // Also sets the GPS permission flag, which
                                                     // syncLocationToggle reads while the alert has not
                                                     // been changed by hand.
                                                     if (!LocationUtils.getGpsPermissionFlag()) {
                                                         LocationUtils.setGpsPermissionFlag(true);
                                                     }
                                                     AppPreferences.setLocationAlert(true);
                                                     locationAlertToggle.setChecked(true);

                                                     requestLocationUpdates();
                                                 } else {

                                                     AppLog.debug(tag, "Inside success:callSetLocationAletWS:un subscribe");
                                                     AppPreferences.setLocationAlert(false);
                                                     locationAlertToggle.setChecked(false);
                                                     ProgressDialogHelper
                                                             .dismissProgressOnHandler(handler);
                                                     locationManager
                                                             .removeGeofencesByIntent(getActivity());
                                                 }

                                             } else {

                                                 AppLog.debug(tag, "callSetLocationAletWS: onResponse: response success : status OK: failure");
                                                 ProgressDialogHelper
                                                         .dismissProgressOnHandler(handler);
                                             }

                                         } else {
                                             AppLog.debug(tag, "callSetLocationAletWS: onResponse: response success : status Error");
                                             ProgressDialogHelper.dismissProgressOnHandler(handler);

                                         }

                                     } else {
                                         AppLog.debug(tag, "callSetLocationAletWS: onResponse: response failure");
                                         ProgressDialogHelper.dismissProgressOnHandler(handler);
                                     }

                                 }
                             }
                         }
                        );
    }

    /**
     * Selects tab index 4 of the hosting HomeActivity unless the screen was opened from My Alerts.
     * The cast requires that host.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug(tag, "onActivityCreated()");
        if (!isFromMyAlerts) {
            ((HomeActivity) getActivity()).getTabHost().setCurrentTab(4);
        }
    }

    /**
     * Only request code 9000 is recorded. The toggle revert waits for onResume, when the views are
     * active again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9000:
                awaitingPlayServices = true; // handled in onResume
                break;
            default:
                break;
        }

    }

    /**
     * Dispatches by view id. The time buttons open the picker only while their alert is on. The
     * status toggles flip the stored flag, show or hide the time button and then send the whole
     * schedule at once.
     */
    @Override
    public void onClick(View v) {
        final SharedPreferences preferences = AppPreferences.getPreferences();
        switch (v.getId()) {
            case R.id.Button_WeekdayTime:
                // Reads the stored flag directly, so a hidden button whose alert is off opens
                // nothing.
                if (preferences.getBoolean("WeekdayAlert", false)) {
                    pendingAlertType = weekdayType;
                    // 23: time picker dialog
                    this.showDialog(23);
                }
                break;
            case R.id.Button_WeekendTime:
                if (preferences.getBoolean("WeekendAlert", false)) {
                    pendingAlertType = weekendType;
                    this.showDialog(23);
                }
                break;
            case R.id.relative_home_zipcode:
                // The zip dialog only makes sense online, because saving sends a request; offline,
                // a toast is shown and nothing opens.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                    return;
                } else {
                    // 10: home zip code dialog
                    this.showDialog(10);
                }
                break;
            case R.id.Button_WeekdaysStatus:
                // Black text and a visible button mark an enabled row; gray and invisible mark a
                // disabled one. refreshAlertViews later redraws the row from "prev".
                if (!preferences.getBoolean("WeekdayAlert", false)) {
                    weekdayTimeButton.setTextColor(Color.BLACK);
                    weekdayTimeButton.setVisibility(View.VISIBLE);
                    preferences.edit().putBoolean("WeekdayAlert", true).commit();
                } else {
                    weekdayTimeButton.setTextColor(Color.GRAY);
                    weekdayTimeButton.setVisibility(View.INVISIBLE);
                    preferences.edit().putBoolean("WeekdayAlert", false).commit();
                }
                updateTimeBasedAlarm();

                break;
            case R.id.Button_WeekendStatus:
                if (!preferences.getBoolean("WeekendAlert", false)) {
                    weekendTimeButton.setTextColor(Color.BLACK);
                    weekendTimeButton.setVisibility(View.VISIBLE);
                    preferences.edit().putBoolean("WeekendAlert", true).commit();
                } else {
                    weekendTimeButton.setTextColor(Color.GRAY);
                    weekendTimeButton.setVisibility(View.INVISIBLE);
                    preferences.edit().putBoolean("WeekendAlert", false).commit();
                }
                updateTimeBasedAlarm();
                break;

            case R.id.ToggleButton_weekend_deals_alert:
                toggleWeekendDealsAlert();
                break;
            case R.id.textView_rate_geoqpons: {
                // The in-app review flow is used on Lollipop and later, and older versions open
                // the store page instead.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    launchReviewFlow();
                } else {
                    ShareHelper.openMarketPage(getActivity());
                }
                break;
            }
            case R.id.textView_send_us_your_comments:


                // The support address comes from resources, and the share footer comes before the
                // stored mail body.
                final String[] to = {
                        getResources().getString(R.string.android_support)};
                final String footer = ShareHelper.getShareFooter(getActivity());
                final String body = footer + "\n\n" + mailBody;

                MailHelper.sendEmail(getActivity(), to, null, null, mailSubject, body);
                break;

            case R.id.textView_privacy_policy:
                // Both web pages need the network. The address and the title are passed under the
                // CustomWebviewFragment keys.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    final Intent privacy = new Intent(getActivity(),
                            CustomWebViewActivity.class);
                    privacy.putExtra("CustomWebviewFragment#web_url",
                            "https://app-resources.example/resources/html/privacy_policy.html");
                    privacy.putExtra("CustomWebviewFragment#title", getResources().getString(
                            R.string.label_privacy_policy));
                    startActivity(privacy);
                } else {
                    ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                }
                break;

            case R.id.textView_about_geoqpons:

                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    final Intent aboutApp = new Intent(getActivity(),
                            CustomWebViewActivity.class);
                    aboutApp.putExtra("CustomWebviewFragment#web_url",
                            "https://app-resources.example/resources/html/about.html");
                    aboutApp.putExtra("CustomWebviewFragment#title", getResources()
                            .getString(R.string.label_tab_help));
                    startActivity(aboutApp);

                } else {
                    ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                }
                break;
            // By the time onClick runs, the ToggleButton has already flipped, so isChecked is the
            // state the user asked for and a revert sets the opposite. Fine and coarse location
            // are requested first. On grant, the checks run in this order: GPS hardware, Play
            // services, network, device location. On Android 10 and later an on request also needs
            // background permission before it is sent.
            case R.id.toggleButton_location_alert:

                ((BaseActivity) getActivity()).requestPermissions(R.string.need_to_allow_access_to_location,
                        R.string.permission_toast_for_location,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        new BaseActivity.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                if (!UIUtils.hasGps(getActivity())) {
                                    ToastHelper.showCenteredToast(
                                            R.string.toast_gps_feature_not_supported, getActivity());
                                    // No GPS hardware: the flip is undone.
                                    locationAlertToggle.setChecked(!locationAlertToggle.isChecked());
                                } else {
                                    if (!checkPlayServices()) {
                                        return;
                                    }
                                    // The alert can only be changed while online
                                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                                        ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
                                    } else if (!LocationUtils.isLocationEnabled(getActivity())
                                            && UIUtils.hasGps(getActivity())) {
                                        showLocationSettingsDialog();
                                    } else {


                                        // From now on, syncLocationToggle reads the stored alert
                                        // flag instead of the GPS permission flag.
                                        if (!AppPreferences.isLocationAlertModifiedManually()) {

                                            AppPreferences.setLocationAlertModifiedManually(true);
                                        }
                                        if (((ToggleButton) v).isChecked()) {

                                            // check for background location permission
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                if (ContextCompat.checkSelfPermission(getActivity(),
                                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                                                        PackageManager.PERMISSION_GRANTED) {
                                                    // Without background permission the request is not
                                                    // sent here; onPermissionResult sends it if the user
                                                    // grants the permission.
                                                    showBackgroundPermissionDialog();
                                                } else {
                                                    updateLocationAlert(true);
                                                }

                                            } else {
                                                updateLocationAlert(true);
                                            }

                                        } else {

                                            updateLocationAlert(false);

                                        }
                                    }
                                }

                            }

                            @Override
                            public void onPermissionDenied() {
                                AppLog.debug(tag, "requestLocationUpdate() : Location denied by user.");
                                // On denial the toggle is rebuilt from stored state.
                                syncLocationToggle();

                            }
                        });


                break;

            default:
                break;
        }
    }

    /**
     * Locks portrait when the config asks for it, restores saved state or reads the arguments, and
     * creates the location handler and its observer. The review request starts early so that
     * reviewInfo is usually ready by the time the rate item is tapped.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initHelper(false, tag);

        if (AppConfig.PORTRAIT_ONLY) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        preferences = AppPreferences.getPreferences();
        handler = new Handler();

        if (savedInstanceState != null) {
            // A recreated fragment takes both values from the bundle and ignores the arguments.
            authRequester = savedInstanceState.getByte(authRequesterKey);
            isFromMyAlerts = savedInstanceState.getBoolean(myAlertsKey);
        } else {
            authRequester = 1;
            final Bundle bundle = getArguments();
            // Without the argument key, the screen behaves as the normal tab.
            if (bundle != null && bundle.containsKey("IS_COMING_FROM_MY_ALERTS")) {
                isFromMyAlerts = bundle.getBoolean("IS_COMING_FROM_MY_ALERTS");
            } else {
                isFromMyAlerts = false;
            }
        }

        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
        df.applyPattern("0.00");

        locationManager = new LocationHandler();
        locationObserver = new LocationUpdateListener();
        startReviewFlow();
    }
    /**
     * registerForActivityResult has to be called before the fragment is created, and a field
     * initializer meets that. The single-permission result goes to onPermissionResult.
     */
    private ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> onPermissionResult(isGranted));

    /**
     * Only a grant acts: it sends the on request and checks the toggle. A denial changes nothing
     * here.
     */
    private void onPermissionResult(Boolean isGranted) {


        if (isGranted) {//if permission granted proceed
            updateLocationAlert(true);
            locationAlertToggle.setChecked(true);
        }
    }

    /**
     * Observer attached to locationManager. Every notification ends the updates at once, so one
     * request leads to at most one handled fix. A Location is passed to onLocationUpdated through
     * handler; a String "invalid" or "timeout", or an ApiException, is only logged.
     */
    private class LocationUpdateListener implements Observer {

        @Override
        public void update(Observable observable, final Object data) {
            // No matter whether we need this update or not, remove the updates

            removeLocationUpdates();
            ProgressDialogHelper.dismissProgressOnHandler(handler);
            if (data instanceof Location) {
                // The location is handled on the handler's thread, because it ends in a network
                // request and toasts.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.info(tag, "Location update() : Success");
                        onLocationUpdated((Location) data);
                    }
                });
            } else if (data instanceof String) {
                ProgressDialogHelper.dismissProgressOnHandler(handler);

                final String val = (String) data;
                if (val.equalsIgnoreCase("invalid")) {
                    AppLog.debug("MoreTabFragment: LocationUpdateListener", "  location update(): invalid");
                } else if (val.equalsIgnoreCase("timeout")) {
                    AppLog.debug("MoreTabFragment: LocationUpdateListener", "  location update(): timeout");
                }
            } else if (data instanceof ApiException) {
                AppLog.info(tag, ": LocationUpdateListener: location update(): ApiException");
            }
        }
    }

    /**
     * Clears the menu first so that only the items inflated here remain. The favorites item uses
     * an action view, whose clicks do not reach onOptionsItemSelected, so it gets its own
     * listener, and its count badge is cached for setFavoriteCount.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.favorite_store_menu_items, menu);

        View favoritesMenuItem = menu.findItem(R.id.menu_favorite_store).getActionView();
        favoriteCountView = favoritesMenuItem.findViewById(R.id.txtCount);
        favoritesMenuItem.setOnClickListener(v -> openFavoriteStores(v));
        //handle search menu
        inflater.inflate(R.menu.search_menu_items, menu);

    }

    /**
     * Inflated without a parent, so the layout params are set here to fill the container.
     * setupViews must come before refreshAlertViews, which uses the cached views; the favorites
     * loader starts last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        AppLog.debug(tag, "onCreateView()");
        super.setHelperEnabled(false);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_more_tab, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootView = root;
        setupViews();
        refreshAlertViews();
        queryFavoriteStores();
        return root;
    }

    /**
     * Removing queued handler work first keeps posted runnables from running against unbound
     * views. The location observer is then detached as well.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (rootView != null) {
            UIUtils.unbindViews(rootView
                    .findViewById(R.id.root_view_fragment_more_tab));
            System.gc();
        }
        removeLocationUpdates();
        super.onDestroy();
    }

    /**
     * The cursor is passed on to onFavoriteLoadFinished.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onFavoriteLoadFinished(loader, (Cursor) data);

    }
    /**
     * Both items start their screen with CLEAR_TOP. The superclass result is returned in every
     * case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        if (id == R.id.menu_favorite_store) {
            Intent favoriteStore = new Intent(getActivity(),
                    FavoriteStoresActivity.class);
            favoriteStore.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(favoriteStore);
        } else if (id == R.id.menu_search) {

            Intent searchIntent = new Intent(getActivity(), SearchResultActivity.class);
            searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(searchIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Open favorite stores
     *
     * @param view
     */
    private void openFavoriteStores(final View view) {
        // Same intent as the favorites branch of onOptionsItemSelected; this one is used by the
        // action view, and the view argument is not read.
        Intent favoriteStore = new Intent(getActivity(),
                FavoriteStoresActivity.class);
        favoriteStore.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(favoriteStore);
    }

    /**
     * Shows the number of favorite stores in the cursor
     */
    private void onFavoriteCursor(Cursor cursor) {
        // The count is the number of rows matching the loader's selection.
        int count = cursor.getCount();
        setFavoriteCount(count);
    }

    /**
     * shows background location msg for sdk 29
     */

    private void updateBackgroundLocationMsg() {
        // Below Android 10 the message is always hidden. Otherwise it shows, with its settings
        // link, only while the toggle is checked and background permission is missing. It runs
        // from onResume, so granting the permission in settings hides the message on return.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            backgroundLocationMsgView.setVisibility(View.GONE);
            return;
        }
        if (locationAlertToggle.isChecked()) {
            if (!hasBackgroundLocationPermission()) {

                backgroundLocationMsgView.setVisibility(View.VISIBLE);
                showBackgroundLocationLink();
            } else {
                backgroundLocationMsgView.setVisibility(View.GONE);
            }

        } else {
            backgroundLocationMsgView.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as updateBackgroundLocationMsg, but driven by the new checked state from the
     * change listener. Calls to setChecked from code therefore also update the message.
     */
    private void onLocationToggle(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasBackgroundLocationPermission()) {

                backgroundLocationMsgView.setVisibility(View.VISIBLE);
                showBackgroundLocationLink();
            } else {
                backgroundLocationMsgView.setVisibility(View.GONE);
            }

        } else {
            backgroundLocationMsgView.setVisibility(View.GONE);
        }
    }

    /**
     * Only logs; nothing else depends on the review result.
     */
    private void onReviewFlowDone(Task task) {
        AppLog.debug(tag, "startReviewFlow() :Rating is given");
    }

    /**
     * Coordinates are sent as decimal text, so 40.7 and -74.0 become "40.7" and "-74.0".
     */
    private void onLocationUpdated(android.location.Location location) {

        AppLog.info(tag, "  locationUpdated(): " + location);
        getGeofences(String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()));
    }

    /**
     * Draws both alert rows from the "prev" keys, which hold the last state the server accepted.
     * The defaults are off, 18:00 and 11:00, shown as "6:00 PM" and "11:00 AM". It then writes
     * those flags into the live weekday and weekend flags, which undoes a toggle the server did
     * not confirm.
     */
    private void refreshAlertViews() {

        final SharedPreferences objPreference = AppPreferences.getPreferences();
        final boolean weekday = objPreference.getBoolean("prevWeekdayAlert", false);

        if (weekday == false) {
            weekdaysStatusToggle.setChecked(false);
            weekdayTimeButton.setVisibility(View.INVISIBLE);
        } else {
            weekdaysStatusToggle.setChecked(true);
            weekdayTimeButton.setVisibility(View.VISIBLE);
            weekdayTimeButton.setTextColor(Color.BLACK);
        }

        weekdayTimeButton.setText(formatTime(
                objPreference.getInt("prevweekdayhour", 18),
                objPreference.getInt("prevweekdayminute", 0)));
        weekendTimeButton.setText(formatTime(
                objPreference.getInt("prevweekendhour", 11),
                objPreference.getInt("prevweekendminute", 0)));
        final boolean weekend = objPreference.getBoolean("prevWeekendAlert", false);
        if (weekend == false) {
            weekendStatusToggle.setChecked(false);
            weekendTimeButton.setTextColor(Color.GRAY);
            weekendTimeButton.setVisibility(View.INVISIBLE);
        } else {
            weekendStatusToggle.setChecked(true);
            weekendTimeButton.setVisibility(View.VISIBLE);
            weekendTimeButton.setTextColor(Color.BLACK);
        }
        // Copying "prev" into the live flags here is what undoes a toggle the server did not
        // accept.
        AppPreferences.setWeekdayAlert(weekday);
        AppPreferences.setWeekendAlert(weekend);
    }

    /**
     * Stops listening for location updates
     */
    private void removeLocationUpdates() {
        // The progress dialog is dismissed before the early return, so it closes even when the
        // fragment is detached.
        AppLog.info(tag, "removeLocationUpdate()");
        ProgressDialogHelper.dismissProgressOnHandler(handler);

        if (locationManager == null || getActivity() == null) {
            return;
        }


        locationManager.deleteObserver(locationObserver);
        locationManager.unregister();
    }

    /**
     * Starts listening for location updates
     */
    private void requestLocationUpdates() {
        // The observer is attached before registering, so the first notification is not missed.
        // Any status other than SUCCESS removes the observer again and closes the progress.
        AppLog.info(tag, "requestLocationUpdate()");
        // Restart location service
        locationManager.addObserver(locationObserver);
        final int status = locationManager.register(getActivity().getApplicationContext(),
                1, true, false);

        if (status != ConnectionResult.SUCCESS) {
            ProgressDialogHelper.dismissProgressOnHandler(handler);
            removeLocationUpdates();

        }
    }

    /**
     * Method to show home zip code
     */

    private void showHomeZipCode() {
        // The stored zip is read with an empty default and passed through Html.fromHtml, so any
        // markup in the value is interpreted.
        zipcodeValueView
                .setText(Html.fromHtml(AppPreferences.getPreferences().getString("homeZipCode", "")));
    }

    /**
     * Sets the location alert toggle from the stored state
     */
    private void syncLocationToggle() {
        // Until the user has changed the alert by hand, the toggle follows the GPS permission
        // flag; after that, it follows the stored alert flag.
        if (AppPreferences.isLocationAlertModifiedManually()) {
            locationAlertToggle.setChecked(AppPreferences.isLocationAlert());
        } else {
            locationAlertToggle.setChecked(LocationUtils.getGpsPermissionFlag());
        }
    }

    /**
     * Both dialogs use the same text. When the system says a rationale should be shown, Allow
     * launches the background permission request. Otherwise Allow opens the app's details settings
     * page, where the permission can be changed by hand.
     */
    private void showBackgroundPermissionDialog() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.background_msg_title)
                    .setMessage(R.string.background_msg)
                    .setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        }
                    })

                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();

        } else {
            //Display dialog when user preferred not to allow 'all the time'
            //This is help user to manually goto application settings
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.background_msg_title)
                    .setMessage(R.string.background_msg)
                    .setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package name from the activity selects this app's settings page.
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);

                        }
                    })

                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Shows a dialog: 4 location settings, 10 home zip code, 23 time picker
     *
     * @param id
     */
    private void showDialog(final int id) {
        // Any dialog held in alertDialog is dismissed first, so it holds at most one. Ids 4 and 10
        // are built on the shared builder and shown at the end. Id 23 shows its own
        // TimePickerDialog, which is not stored.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dismissDialog();

        switch (id) {

            case 4:
                builder.setMessage(R.string.dialog_turn_on_location_for_location_alert);
                // The dialog is not cancelable, so only its two buttons close it; cancel also
                // resyncs the location toggle.
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dismissDialog();
                                startActivity(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dismissDialog();
                                syncLocationToggle();
                            }
                        });
                break;
            // Uses a custom layout with its own title and buttons, which are wired through UIUtils
            // instead of the builder's buttons.
            case 10:
                final View popupView = inflater
                        .inflate(R.layout.home_zipcode_popup, null);
                final View buttonsContainer = popupView
                        .findViewById(R.id.LinearLayout_buttons_container_ref);
                final View titleContainer = popupView.findViewById(R.id.RelativeLayout_title_container_ref);

                builder.setOnKeyListener(new OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                && event.getRepeatCount() == 0) {
                            return true;
                        } else {
                            return false;
                        }

                    }
                }).setView(popupView);
                UIUtils.setDialogTitleFromResource(R.string.button_homeZipcode, titleContainer);

                final TextView TextViewUpdateHomeZipText = (TextView) popupView
                        .findViewById(R.id.TextView_updateHomeZipText);

                TextViewUpdateHomeZipText.setText(getResources().getString(
                        R.string.dialog_update_home_zip));
                zipcodeEditText = (EditText) popupView.findViewById(R.id.EditText_homeZipcode);
                // Prefilled with the stored zip so that an unchanged save just closes the dialog.
                zipcodeEditText.setText(AppPreferences.getPreferences().getString("homeZipCode", ""));
                UIUtils.setPositiveButtonFromResource(
                        R.string.save, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Validation decides whether the dialog stays open; see
                                // validateAndSaveZip.
                                validateAndSaveZip(zipcodeEditText.getText().toString().trim());

                            }
                        }, buttonsContainer);

                UIUtils.setNegativeButtonFromResource(
                        android.R.string.cancel, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dismissDialog();

                            }
                        }, buttonsContainer);
                break;
            // The picker starts at the current clock time, not the stored alert time, and uses
            // 12-hour mode.
            case 23:
                Calendar c = Calendar.getInstance();
                int mHour = c.get(Calendar.HOUR_OF_DAY);
                int mMinute = c.get(Calendar.MINUTE);
                TimePickerDialog tpd = new TimePickerDialog(getActivity(),
                        timeSetListener, mHour, mMinute, false);
                tpd.setOnKeyListener(new OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                && event.getRepeatCount() == 0) {
                            return true;
                        } else {
                            return false;
                        }

                    }
                });
                tpd.show();
                break;
            default:
                break;
        }
        // The builder keeps only one key listener, so this one replaces the listener set for id
        // 10. The first search press is consumed and back closes the dialog.
        builder.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                        && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                    }
                    return false;
                }

            }
        });
        // The builder is shown only for ids that did not open their own dialog.
        if (id != 23 && id != 49) {
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void launchReviewFlow() {
        // Without reviewInfo the tap does nothing; reviewInfo is missing while the early request
        // is still running or after it failed.
        if (reviewInfo != null) {

            // start review
            Task<Void> flow = reviewManager.launchReviewFlow(getActivity(), reviewInfo);
            // When we finish, we will know
            flow.addOnCompleteListener(task -> onReviewFlowDone(task));
        }
    }


    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Before the fragment leaves the foreground, open dialogs are closed and the requests tracked
     * in pendingCalls are cancelled.
     */
    @Override
    public void onPause() {
        dismissDialog();
        ShareHelper.dismissShareDialog();
        cancelPendingCalls();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posting lets the message update run after resume has finished, using the current
        // permission state.
        backgroundLocationMsgView.post(() -> updateBackgroundLocationMsg());

        // Installed on every resume, so any later checked change, from a click or from code,
        // updates the background message.
        locationAlertToggle.setOnCheckedChangeListener((compoundButton, aBoolean) -> onLocationToggle(compoundButton, aBoolean));

        // Returning from the Google Play services dialog: revert the toggle
        if (awaitingPlayServices) {
            // A return from the Play services screen is handled first. The early return skips the
            // sync below, which would otherwise overwrite the revert.
            awaitingPlayServices = false;
            locationAlertToggle.setChecked(!locationAlertToggle.isChecked());
            return;
        }

        AppLog.debug(tag, "onResume()");
        ProgressDialogHelper.dismissProgressDialog();
        // Sync the location alert toggle on resume
        syncLocationToggle();
    }

    /**
     * Writes the two values that onCreate reads back when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putByte(authRequesterKey, authRequester);
        outState.putBoolean(myAlertsKey, isFromMyAlerts);
        super.onSaveInstanceState(outState);
    }

    /**
     * "Tap here" covers characters 0 to 7, so the blue clickable span is [0, 8). Black starts at
     * 9, after the space at index 8. A tap opens this app's details settings. LinkMovementMethod
     * is needed for the ClickableSpan to receive taps.
     */
    public void showBackgroundLocationLink() {
        TextView textView = rootView.findViewById(R.id.textView_backgroundlocation_alert_msg);

        // Create a span for "Tap here" with a click listener
        SpannableString spannableString = new SpannableString("Tap here to enable background location permission to show nearby malls alerts when app is in background.");

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                intent.setData(uri);
                startActivity(intent);
            }
        };

        // Apply the span and change the color of "Tap here"
        spannableString.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan blueForegroundColorSpan = new ForegroundColorSpan(Color.BLUE);
        spannableString.setSpan(blueForegroundColorSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan blackForegroundColorSpan = new ForegroundColorSpan(Color.BLACK);
        spannableString.setSpan(blackForegroundColorSpan, 9, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set the SpannableString to the TextView
        textView.setText(spannableString);

        // Make the TextView clickable
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Invalid input shows a toast and leaves the dialog open for correction. A zip equal to the
     * stored one, ignoring case, only closes the dialog. Any other value is sent and the dialog
     * closes while the request runs.
     */
    private void validateAndSaveZip(String zipText) {
        if (!UIUtils.isValidZipCode(zipText)) {
            ToastHelper.showCenteredToast(R.string.enter_valid_Zip_code, getActivity());
        } else if (!zipText
                .equalsIgnoreCase(AppPreferences.getPreferences().getString("homeZipCode",
                        ""))) {

            updateHomeZipCode(zipText);
            dismissDialog();
        } else {
            // same zipcode, nothing to update
            dismissDialog();
        }
    }

    /**
     * Only loader 10 is handled, and the count is applied through the handler. When the activity
     * is gone it returns before dismissing the progress; a null cursor still dismisses it.
     */
    public void onFavoriteLoadFinished(Loader loader, final Cursor cursor) {

        AppLog.info(tag, "  onLoadFinished() ");
        if (cursor != null) {
            if (getActivity() == null) {
                return;
            }
            if (loader.getId() == 10) {
                AppLog.info(
                        tag,
                        "  onLoadFinished(): QUERY_TYPE_FETCH_FAVORITE_STORE: store count= "
                                + cursor.getCount());
                handler.post(() -> onFavoriteCursor(cursor));

            }
        }

        ProgressDialogHelper.dismissProgressOnHandler(handler);
    }

    /**
     * Queries the favorite stores from the database (loader id 10)
     */
    protected void queryFavoriteStores() {

        // An existing loader 10 is destroyed and restarted, so the count is queried again each
        // time the view is created.
        AppLog.info(tag, "queryFavoriteStoresFromDB() ");

        if (LoaderManager.getInstance(this).getLoader(10) == null) {

            LoaderManager.getInstance(this).initLoader(
                    10, null, this);
        } else {

            LoaderManager.getInstance(this).destroyLoader(10);
            LoaderManager.getInstance(this).restartLoader(
                    10, null, this);
        }

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == 10) {
            AppLog.info(tag, "  onCreateLoader() : QUERY_TYPE_FETCH_FAVORITE_STORE");

            String selection = "STORE_CHOOSER=24";
            return new CursorLoader(requireActivity(),
                    DataProviderContract.StoreTable.STORE_URI,
                    null,
                    selection,
                    null,
                    null);
        }
        return null;
    }

    private void setFavoriteCount(int count) {
        // Writes are skipped until the menu has created the badge, and negative counts are
        // ignored. A count of 0 hides the badge, and 3 shows "3".
        if (favoriteCountView == null) return;

        if (count < 0) return;

        if (count == 0) {
            favoriteCountView.setVisibility(View.GONE);
        } else {
            favoriteCountView.setVisibility(View.VISIBLE);
            favoriteCountView.setText(Integer.toString(count));
        }
    }

}
