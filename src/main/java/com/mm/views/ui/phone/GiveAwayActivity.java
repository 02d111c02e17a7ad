/*
 * Shows one give-away reward with a countdown to its draw, a list of past winners and a subscribe
 * button. Each resume sends a registration status request. A successful reply sets userRegistered,
 * posts an update of the button and entry count, and then sends the reward detail request. The
 * detail reply fills the winners list, with the reward header attached on top, and posts
 * DrawTimerStartRunnable to show the image and start the countdown. Outstanding requests live in
 * `requests`. The listener is removed in onPause and reattached in onResume for requests still
 * running, and failures open a single alert dialog kept in `dialog`.
 */
package com.mm.views.ui.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.networklib.requestmanager.Request;
import com.mm.networklib.requestmanager.RequestListener;
import com.mm.networklib.requestmanager.RequestManager;
import com.mm.views.R;
import app.core.AppConfig;
import app.core.AppLog;
import com.mm.views.data.request.RequestFactory;
import com.mm.views.model.RewardData;
import com.mm.views.ui.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.helper.AnalyticsHelper;
import app.helper.ProgressDialogHelper;
import app.helper.UIUtils;

public class GiveAwayActivity extends BaseActivity implements RequestListener {

    private final String tag = "GiveAwayActivity";
    private Handler handler;
    /**
     * Requests this screen started and still awaits. Callbacks for requests not in this list only
     * dismiss the progress dialog, or are ignored.
     */
    private final ArrayList<Request> requests = new ArrayList<>();
    private final RequestManager requestManager = RequestManager.getInstance();

    String title;
    ProgressBar progressBar;
    /**
     * Set from the registration status reply. SubscribeClickListener and RewardUpdateRunnable read
     * it to choose between inviting and registering.
     */
    boolean userRegistered = false;
    /**
     * Read and then reset to false in onResume, so while it is false every resume sends a new
     * status request.
     */
    boolean regStatusChecked = false;
    /**
     * Parsed as "MM-dd-yyyy HH:mm zz" in US locale by DrawTimerStartRunnable.
     */
    String drawDate;
    String rewardId;
    String rewardName;
    String rewardDescription;
    String rewardUrl;
    int requestCount;
    AlertDialog dialog;
    private ListView winnersList;
    /**
     * Inflated on its own and attached to winnersList only when reward data arrives. Its child
     * views are bound at once so listeners are in place beforehand.
     */
    private View headerView;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    TextView inviteeEntriesText;
    Button subscribeButton;
    ImageView rewardImage;
    TextView drawTimeText;
    private TextView pastWinnersText;
    private TextView rulesLabel;
    TextView titleText;
    /**
     * Non-null only while a countdown was started for a future draw. onResume uses that to decide
     * whether to rebuild it.
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // On a fresh start, missing extras keys become empty strings. If the intent has no extras
        // at all, title and rewardId stay null.
        if (savedInstanceState == null) {
            Bundle bundle = null;
            final Intent data = getIntent();
            if (data != null && data.getExtras() != null) {
                bundle = data.getExtras();
            }

            if (bundle != null) {

                if (bundle.containsKey("GiveAwayActivity#TITLE")) {
                    title = bundle.getString("GiveAwayActivity#TITLE");
                } else {
                    title = "";
                }
                if (bundle.containsKey("GiveAwayActivity#REWARD_ID")) {
                    rewardId = bundle.getString("GiveAwayActivity#REWARD_ID");
                } else {
                    rewardId = "";
                }
            }
        } else {
            restoreState(savedInstanceState);
        }
        if (AppConfig.PORTRAIT_ONLY) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.layout_give_away_screen);
        // Runs after both branches so the title comes from either the intent or the saved state.
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.activity_give_away, null);
        winnersList = (ListView) findViewById(R.id.list);
        bindViews();
        AnalyticsHelper.logEvent(getResources().getString(R.string.analytics_reward_feature_view), null);
    }

    private void bindViews() {
        subscribeButton = (Button) headerView
                .findViewById(R.id.button_subscribe);
        subscribeButton.setOnClickListener(new SubscribeClickListener(this));
        rewardImage = (ImageView) headerView
                .findViewById(R.id.imageView_reward);
        drawTimeText = (TextView) headerView
                .findViewById(R.id.textView_drawtime);
        pastWinnersText = (TextView) headerView
                .findViewById(R.id.textView_past_winners);
        rulesLabel = (TextView) headerView
                .findViewById(R.id.textView_see_rules_label);
        inviteeEntriesText = (TextView) headerView
                .findViewById(R.id.textView_invitee_entries);
        titleText = (TextView) headerView
                .findViewById(R.id.TextView_title_text2);
        progressBar = (ProgressBar) headerView
                .findViewById(R.id.progressBar);
        rulesLabel.setOnClickListener(new RulesClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests that finished while paused had their result missed, so they are dropped and the
        // progress dialog is dismissed. The i-- offsets the index shift after removal: with [A, B]
        // and A finished, i becomes -1, then 0, so B is still checked.
        for (int i = 0; i < requests.size(); i++) {
            Request request = requests.get(i);
            if (requestManager.isRequestInProgress(request)) {
                requestManager.addRequestListener(this, request);
            } else {
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                i--;
                requests.remove(request);
            }
        }

        // A fresh status request starts the whole chain again, which ends by reloading the reward
        // detail.
        if (!regStatusChecked) {
            requestRegStatus();
        }
        regStatusChecked = false;

        // The timer is cancelled in onPause and built again here with the time left to the draw.
        if (countDownTimer != null) {
            // Run directly on the main thread. It cancels the stale timer and recomputes the time
            // left from drawDate; if the draw has passed it sets the "ends" text and clears the
            // timer.
            new DrawTimerStartRunnable(this).run();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            finish();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consumes the first press of SEARCH and a long press of MENU so neither reaches the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH
                && event.getRepeatCount() == 0)
                || (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())) {

            // Handle MENU and SEARCH key press
            return true;
        } else {

            // Handle all other keys
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only sent from handleRegStatus, so the reward detail always follows a successful status
     * reply.
     */
    private void requestRewardDetail() {
        AppLog.debug(tag, "callToGetDetailWS");
        Request request = RequestFactory.createRewardDetailRequest(rewardId);
        requestManager.execute(request, this);
        requests.add(request);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        AppLog.debug(tag,
                "onRequestFinished: RequestType " + request.getRequestType());
        // Removed before handling, so a duplicate callback for the same request falls into the
        // untracked branch.
        if (requests.contains(request)) {
            requests.remove(request);

            String status = resultData
                    .getString("RequestFactory#responseStatus");
            AppLog.debug(tag, "onRequestFinished: response status " + status);

            // The status is matched case-insensitively against "Success". Any other value, or
            // none, shows the server's error message.
            if (status != null
                    && status.equalsIgnoreCase("Success")) {
                switch (request.getRequestType()) {
                // reward detail request
                case 86:
                    handleRewardData(resultData);
                    break;
                // user registration status request
                case 88:
                    handleRegStatus(resultData);
                    break;
                }
            } else {
                ProgressDialogHelper.dismissProgressOnHandler(handler);
                showErrorDialog(resultData
                        .getString("RequestFactory#errorMsg"));
            }

        } else {
            // Untracked request: no data is applied, and only a possibly open progress dialog is
            // closed.
            ProgressDialogHelper.dismissProgressOnHandler(handler);
        }
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        AppLog.debug(tag, "onRequestConnectionError: RequestType "
                + request.getRequestType());
        // showErrorDialog also dismisses the progress dialog, so no separate dismissal is needed
        // here.
        if (requests.contains(request)) {
            requests.remove(request);
            showErrorDialog(getResources().getString(R.string.msg_server_connection_error));
        }

    }

    @Override
    public void onRequestDataError(Request request) {
        AppLog.debug(tag, "onRequestDataError: RequestType "
                + request.getRequestType());
        if (requests.contains(request)) {
            requests.remove(request);
            showErrorDialog(getResources().getString(R.string.msg_data_parsing_error));
        }

    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        AppLog.debug(tag, "onRequestCustomError: RequestType "
                + request.getRequestType());
        // A custom error shows no dialog; it only clears the request and the progress dialog.
        if (requests.contains(request)) {
            requests.remove(request);
            ProgressDialogHelper.dismissProgressOnHandler(handler);
        }
    }

    private void showErrorDialog(String errorMessage) {
        // Always uses dialog id 1 with the app name as title; showAlertDialog needs both keys
        // present.
        ProgressDialogHelper.dismissProgressOnHandler(handler);
        Bundle args = new Bundle(2);
        args.putString("GiveAwayActivity#DIALOG_TITLE",
                getResources().getString(R.string.app_name));
        args.putString("GiveAwayActivity#DIALOG_MESSAGE", errorMessage);
        showAlertDialog(1, args);
    }

    private void handleRegStatus(Bundle resultData) {
        // Set before the runnable is posted, because RewardUpdateRunnable reads this field when it
        // runs.
        userRegistered = resultData
                .getBoolean("RequestFactory#user_reg_status");
        handler.post(new RewardUpdateRunnable(this, resultData));
        // The progress dialog opened by requestRegStatus stays up through this second request and
        // is closed in handleRewardData or an error path.
        requestRewardDetail();
    }

    private void handleRewardData(Bundle resultData) {
        // Dismissed first, so the progress dialog closes even when the parcelable is missing and
        // nothing else is updated.
        ProgressDialogHelper.dismissProgressOnHandler(handler);
        RewardData responseData = (RewardData) resultData
                .getParcelable("RequestFactory#rewarddata");
        if (responseData != null) {
            rewardName = responseData.name;
            rewardDescription = responseData.description;
            // Expects pastWinners to be a list, which may be empty.
            String[] winnersArray = responseData.pastWinners
                    .toArray(new String[responseData.pastWinners.size()]);
            // Each resume repeats the request chain. Removing the header and adapter before adding
            // them back keeps a single header, and the header is added before the adapter is set.
            winnersList.removeHeaderView(headerView);
            winnersList.setAdapter(null);
            winnersList.addHeaderView(headerView);
            winnersList.setAdapter(new ArrayAdapter<String>(this,
                    R.layout.row_layout_reward_winners, winnersArray));


            // toArray never returns null, so only the length decides. An empty list hides the
            // label with INVISIBLE, which keeps its space in the layout.
            if (winnersArray != null && winnersArray.length == 0) {
                pastWinnersText.setVisibility(View.INVISIBLE);
            } else if (winnersArray != null && winnersArray.length > 0) {
                pastWinnersText.setVisibility(View.VISIBLE);
            }

            drawDate = responseData.drawDate;
            rewardUrl = responseData.imageUrl;
            // drawDate and rewardUrl must be assigned before this runnable runs, since it reads
            // both.
            handler.post(new DrawTimerStartRunnable(this));
        }
    }

    @Override
    protected void onPause() {
        // Closes the dialog so it does not outlive the visible window; a later showAlertDialog
        // creates a new one.
        if (dialog != null) {
            dialog.dismiss();
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Stops callbacks while paused; onResume reattaches for requests still running and drops
        // those that finished.
        requestManager.removeRequestListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Drops posted runnables so none of them touch the views after the activity is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-out animation on every finish, including the Up button.
        overridePendingTransition(R.anim.translate_slide_left_in,
                R.anim.translate_slide_right_out);
    }

    /**
     * Only the title and reward id are kept; everything else is fetched again on the next resume.
     */
    private void restoreState(Bundle savedInstanceState) {
        rewardId = savedInstanceState
                .getString("GiveAwayActivity#REWARD_ID");
        title = savedInstanceState.getString("GiveAwayActivity#TITLE");
    }

    private void saveState(Bundle outState) {
        outState.putString("GiveAwayActivity#TITLE", title);
        outState.putString("GiveAwayActivity#REWARD_ID", rewardId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    private void showAlertDialog(int dialogId, Bundle args) {

        // Both the title and message keys must be present; otherwise nothing is shown and only a
        // debug line is logged.
        if (args != null
                && args.containsKey("GiveAwayActivity#DIALOG_TITLE")
                && args.containsKey("GiveAwayActivity#DIALOG_MESSAGE")) {

            AlertDialog.Builder alertDialogBuilder;
            alertDialogBuilder = new AlertDialog.Builder(this);
            View dialogView = UIUtils.createCustomDialogView(this);
            alertDialogBuilder.setView(dialogView);
            alertDialogBuilder.setOnKeyListener(new DialogKeyListener(this));
            switch (dialogId) {
            // error dialog
            case 1:
                UIUtils.setDialogTitle(
                        args.getString("GiveAwayActivity#DIALOG_TITLE"),
                        dialogView);
                UIUtils.setDialogMessageHtml(
                        args.getString("GiveAwayActivity#DIALOG_MESSAGE"),
                        dialogView);
                UIUtils.setPositiveButtonFromResource(android.R.string.ok, new DialogOkListener(
                        this), dialogView);
                break;
            }

            // Any previous dialog is dismissed so only one is shown. The new one is stored for
            // onPause and DialogOkListener.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = alertDialogBuilder.create();
            dialog.show();
        } else {
            AppLog.debug(tag, "showDialog(): bundle is null");
        }
    }

    private void requestRegStatus() {
        AppLog.debug(tag, "callToCheckUserRegStatus");
        // The progress dialog shown here is closed by handleRewardData or by one of the error
        // paths.
        ProgressDialogHelper.showCancelableProgressRes(R.string.progress_bar_message_please_wait, false, handler, this);
        Request request = RequestFactory.createRegStatusRequest();
        requestManager.execute(request, this);
        requests.add(request);
    }

    /**
     * Gets the ImageLoader instance
     *
     * @return The ImageLoader instance
     */
    final ImageLoader getImageLoader() {
        // Fetches the library singleton once and keeps it for later calls.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Builds DisplayImageOptions instance with options
     *
     * @return The DisplayImageOptions instance
     */
    final DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            // Built once. The gray color is used for empty URIs, while loading and on failure, and
            // images are cached in memory and on disk.
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.color.gray_medium)
                    .showImageOnLoading(R.color.gray_medium)
                    .showImageOnFail(R.color.gray_medium)
                    .cacheInMemory(true)
                    .cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                    .build();
        }
        return displayOptions;
    }

    /** Registered users invite friends; the others register first. */
    static class SubscribeClickListener implements View.OnClickListener {
        private final GiveAwayActivity activity;

        SubscribeClickListener(GiveAwayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Intent intent;
            // Decided at click time. Before the status reply arrives userRegistered is false, so
            // the button opens registration. Both targets receive the same four values under their
            // own key prefixes.
            if (activity.userRegistered) {
                intent = new Intent(activity, GiveAwayInviteesActivity.class);
                intent.putExtra("GiveAwayInviteesActivity#TITLE", activity.title);
                intent.putExtra("GiveAwayInviteesActivity#REWARD_ID", activity.rewardId);
                intent.putExtra("GiveAwayInviteesActivity#DRAW_TIME", activity.drawDate);
                intent.putExtra("GiveAwayInviteesActivity#RewardUrl", activity.rewardUrl);
            } else {
                intent = new Intent(activity, GiveAwayUserRegActivity.class);
                intent.putExtra("GiveAwayUserRegActivity#TITLE", activity.title);
                intent.putExtra("GiveAwayUserRegActivity#REWARD_ID", activity.rewardId);
                intent.putExtra("GiveAwayUserRegActivity#DRAW_TIME", activity.drawDate);
                intent.putExtra("GiveAwayUserRegActivity#RewardUrl", activity.rewardUrl);
            }
            activity.startActivity(intent);
        }
    }

    /** The rules of the draw: the reward's description. */
    static class RulesClickListener implements View.OnClickListener {
        private final GiveAwayActivity activity;

        RulesClickListener(GiveAwayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Does nothing until reward detail has arrived, since rewardDescription is only set in
            // handleRewardData.
            if (activity.rewardDescription != null) {
                Bundle args = new Bundle(2);
                args.putString("GiveAwayActivity#DIALOG_TITLE", activity.rewardName);
                args.putString("GiveAwayActivity#DIALOG_MESSAGE", activity.rewardDescription);
                activity.showAlertDialog(1, args);
            }
        }
    }

    /** Consumes the search key's first press. */
    static class DialogKeyListener implements DialogInterface.OnKeyListener {
        private final GiveAwayActivity activity;

        DialogKeyListener(GiveAwayActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true consumes the first SEARCH press; every other key passes on to the
            // dialog.
            return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
        }
    }

    static class DialogOkListener implements View.OnClickListener {
        private final GiveAwayActivity activity;

        DialogOkListener(GiveAwayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Dismisses whichever dialog is currently stored in the activity.
            activity.dialog.dismiss();
        }
    }

    /** The button follows the registration status; a registered user's entries show when counted. */
    static class RewardUpdateRunnable implements Runnable {
        private final GiveAwayActivity activity;
        private final Bundle resultData;

        RewardUpdateRunnable(GiveAwayActivity activity, Bundle resultData) {
            this.activity = activity;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            activity.subscribeButton.setText(activity.userRegistered ? R.string.label_invite_friends
                    : R.string.label_give_away_register);
            int count;
            try {
                // A missing or non-numeric count falls into the catch and counts as 0, which hides
                // the entries text.
                count = Integer.parseInt(resultData.getString("RequestFactory#invitees_count"));
            } catch (Exception e) {
                count = 0;
            }
            // For example, a count of 1 gives entries_text_one, then " 1 ", then
            // entries_text_three; a count of 3 uses entries_text_two instead.
            if (activity.userRegistered && count > 0) {
                activity.inviteeEntriesText.setText(activity.getString(R.string.entries_text_one) + " " + count + " "
                        + activity.getString(count == 1 ? R.string.entries_text_three : R.string.entries_text_two));
                activity.inviteeEntriesText.setVisibility(View.VISIBLE);
            } else {
                activity.inviteeEntriesText.setVisibility(View.GONE);
            }
        }
    }

    /** Shows the reward in the header and counts down to its draw (drawDate "MM-dd-yyyy HH:mm zz"). */
    static class DrawTimerStartRunnable implements Runnable {
        private final GiveAwayActivity activity;

        DrawTimerStartRunnable(GiveAwayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.titleText.setText(activity.rewardName);
            activity.getImageLoader().displayImage(activity.rewardUrl, new ImageViewAware(activity.rewardImage, false),
                    activity.getDisplayOptions(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The progress bar is hidden whether the image loads or fails, so it
                            // never stays spinning.
                            activity.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            activity.progressBar.setVisibility(View.GONE);
                        }
                    });
            // If drawDate cannot be parsed, millisLeft stays 0 and the "ends" text is shown.
            long millisLeft = 0;
            try {
                millisLeft = new SimpleDateFormat("MM-dd-yyyy HH:mm zz", Locale.US).parse(activity.drawDate).getTime()
                        - System.currentTimeMillis();
            } catch (ParseException e) {
                AppLog.error(activity.tag, e.getMessage());
            }
            // Cancels any running timer before replacing it, so two timers never write to
            // drawTimeText.
            if (activity.countDownTimer != null) {
                activity.countDownTimer.cancel();
            }
            if (millisLeft > 0) {
                // For a draw two hours away, millisLeft is about 7,200,000 and the text updates
                // once per second until onFinish.
                activity.countDownTimer = new CountDownTimer(millisLeft, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Formatting is shared with GiveAwayInviteesActivity through
                        // DrawCountdownTimer.formatTimeLeft.
                        activity.drawTimeText.setText(GiveAwayInviteesActivity.DrawCountdownTimer.formatTimeLeft(millisUntilFinished));
                    }

                    @Override
                    public void onFinish() {
                        activity.drawTimeText.setText(R.string.give_away_offer_ends_text);
                    }
                }.start();
            } else {
                // Cleared so onResume does not rebuild a countdown for a draw that has passed.
                activity.countDownTimer = null;
                activity.drawTimeText.setText(R.string.give_away_offer_ends_text);
            }
        }
    }
}
