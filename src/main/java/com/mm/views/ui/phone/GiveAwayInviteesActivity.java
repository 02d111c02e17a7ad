/*
 * Shows a giveaway reward screen with the reward picture or a title block, a count of the user's
 * entries, and a countdown to the draw. The data comes from the launch extras, or from saved state
 * when the screen is recreated. On resume the screen reattaches to its network requests still in
 * progress. When the user comes back from the contact-sharing screen with invitees picked, it
 * posts them as a JSON array and updates the entry count from the reply. The countdown timer is
 * built in setupViews, restarted from drawEndMillis in each onResume and cancelled in onPause,
 * while requestList holds the requests whose results the callbacks still accept.
 */
package com.mm.views.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.networklib.requestmanager.Request;
import com.mm.networklib.requestmanager.RequestListener;
import com.mm.networklib.requestmanager.RequestManager;
import com.mm.views.R;
import app.core.AppConfig;
import app.core.AppLog;
import com.mm.views.data.request.RequestFactory;
import com.mm.views.model.Contacts;
import com.mm.views.ui.BaseActivity;
import com.mm.views.util.InviteUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.helper.AnalyticsHelper;
import app.helper.ProgressDialogHelper;
import app.helper.UIUtils;

public class GiveAwayInviteesActivity
		extends
			BaseActivity
		implements
			RequestListener
{
	/**
	 * Key for isFromEmailShareScreen in saved state only; onCreate never reads it from the launch
	 * extras, so a fresh launch starts with false.
	 */
	private final String emailShareKey = "GiveAwayInviteesActivity#IS_FROM_EMAIL_SHARE_SCREEN";
	/**
	 * When true, setupViews shows the title block instead of the reward picture, and onResume does
	 * not open the sharing screen by itself.
	 */
	private boolean isFromUserRegScreen;
	private RelativeLayout titleContainer;
	private ImageView rewardImage;
	TextView drawTimeView;
	private TextView inviteesCountView;
	/**
	 * Keeps 0 when the extra is absent; only values above 0 make the count view visible.
	 */
	private int inviteesCount = 0;
	/**
	 * The one alert on screen: showAlertDialog dismisses it before replacing it, onPause dismisses
	 * it, and DialogOkListener dismisses it from its button.
	 */
	AlertDialog dialog;
	private String userEmail,userName,userPhone;
	private CountDownTimer timer;
	ProgressBar progressBar;
	/**
	 * Set to true just before the sharing screen opens; the next onResume reads it to decide
	 * whether to send invitees and then clears it.
	 */
	boolean isFromEmailShareScreen = false;
	/**
	 * Static, yet reassigned in every onCreate, so the latest instance's handler replaces the
	 * earlier one; it carries the progress dialog's show and dismiss calls.
	 */
	private static Handler uiHandler;
	/**
	 * Requests started here whose outcome is not yet handled; every callback ignores a request not
	 * in this list and removes it once handled.
	 */
	private final ArrayList<Request> requestList = new ArrayList<>();
	private final RequestManager requestManager = RequestManager.getInstance();

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	private String title;
	private String rewardId;
	private String drawTime;
	private String rewardUrl;
	/**
	 * Not written to the saved state, so a recreated instance starts with true again.
	 */
	private boolean firstResume = true;
	/**
	 * Draw time in epoch milliseconds, set only when the draw is still ahead; onResume subtracts
	 * System.currentTimeMillis() from it to get the time left.
	 */
	private long drawEndMillis;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		uiHandler = new Handler();
		// A fresh launch reads the extras; a recreation takes every field from restoreState
		// instead.
		if (null == savedInstanceState)
		{
			isFromEmailShareScreen = false;
			Intent intent = getIntent();
			Bundle bundle = (intent != null && intent.getExtras() != null) ? intent.getExtras() : null;

			// Each string extra that is missing becomes an empty string; without any extras the
			// fields keep their defaults.
			if (null != bundle)
			{
				if (bundle.containsKey("GiveAwayInviteesActivity#TITLE"))
				{
					title = bundle.getString("GiveAwayInviteesActivity#TITLE");
				}
				else
				{
					title = "";
				}

				if (bundle.containsKey("GiveAwayInviteesActivity#REWARD_ID"))
				{
					rewardId = bundle.getString("GiveAwayInviteesActivity#REWARD_ID");
				}
				else
				{
					rewardId = "";
				}

				if (bundle.containsKey("GiveAwayInviteesActivity#DRAW_TIME"))
				{
					drawTime = bundle.getString("GiveAwayInviteesActivity#DRAW_TIME");
				}
				else
				{
					drawTime = "";
				}

				if (bundle.containsKey("GiveAwayInviteesActivity#USER_EMAIL"))
				{
					userEmail = bundle.getString("GiveAwayInviteesActivity#USER_EMAIL");
				}
				else
				{
					userEmail = "";
				}
				if (bundle.containsKey("GiveAwayInviteesActivity#USER_NAME"))
				{
					userName = bundle.getString("GiveAwayInviteesActivity#USER_NAME");
				}
				else
				{
					userName = "";
				}
				
				if (bundle.containsKey("GiveAwayInviteesActivity#USER_PHONE"))
				{
					userPhone = bundle.getString("GiveAwayInviteesActivity#USER_PHONE");
				}
				else
				{
					userPhone = "";
				}
				
				if (bundle.containsKey("GiveAwayInviteesActivity#IS_FROM_USER_REG_SCREEN"))
				{
					isFromUserRegScreen = bundle.getBoolean("GiveAwayInviteesActivity#IS_FROM_USER_REG_SCREEN");
				}
				else
				{
					isFromUserRegScreen = false;
				}

				// Unlike the other keys, there is no else branch here: the count keeps its default
				// of 0.
				if (bundle.containsKey("GiveAwayInviteesActivity#INVITEES_COUNT"))
				{
					inviteesCount = bundle.getInt("GiveAwayInviteesActivity#INVITEES_COUNT");
				}
				if (bundle.containsKey("GiveAwayInviteesActivity#RewardUrl"))
				{
					rewardUrl = bundle.getString("GiveAwayInviteesActivity#RewardUrl");
				}
				else
				{
					rewardUrl = "";
				}
			}
		}
		else
		{
			restoreState(savedInstanceState);
		}
		if (AppConfig.PORTRAIT_ONLY)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_give_away_invitees_screen);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Needs the content view set and the fields read first, since it looks up views and reads
		// isFromUserRegScreen, rewardUrl, inviteesCount and drawTime.
		setupViews();
		AnalyticsHelper.logEvent(getResources().getString(R.string.analytics_reward_invite_view), null);
	}

	/**
	 * Reads back exactly the keys saveState writes, so the two must keep the same key strings; a
	 * missing key yields null, false or 0 from the Bundle getters.
	 */
	private void restoreState(Bundle savedInstanceState)
	{
		rewardId = savedInstanceState.getString("GiveAwayInviteesActivity#REWARD_ID");
		title = savedInstanceState.getString("GiveAwayInviteesActivity#TITLE");
		drawTime = savedInstanceState.getString("GiveAwayInviteesActivity#DRAW_TIME");
		userEmail = savedInstanceState.getString("GiveAwayInviteesActivity#USER_EMAIL");
		userName = savedInstanceState.getString("GiveAwayInviteesActivity#USER_NAME");
		userPhone = savedInstanceState.getString("GiveAwayInviteesActivity#USER_PHONE");
		isFromUserRegScreen = savedInstanceState.getBoolean("GiveAwayInviteesActivity#IS_FROM_USER_REG_SCREEN");
		isFromEmailShareScreen = savedInstanceState.getBoolean(emailShareKey);
		inviteesCount = savedInstanceState.getInt("GiveAwayInviteesActivity#INVITEES_COUNT");
		rewardUrl = savedInstanceState.getString("GiveAwayInviteesActivity#RewardUrl");
	}

	private void saveState(final Bundle outState)
	{
		outState.putString("GiveAwayInviteesActivity#TITLE", title);
		outState.putString("GiveAwayInviteesActivity#REWARD_ID", rewardId);
		outState.putString("GiveAwayInviteesActivity#DRAW_TIME", drawTime);
		outState.putString("GiveAwayInviteesActivity#USER_EMAIL", userEmail);
		outState.putString("GiveAwayInviteesActivity#USER_NAME", userName);
		outState.putString("GiveAwayInviteesActivity#USER_PHONE", userPhone);
		outState.putBoolean("GiveAwayInviteesActivity#IS_FROM_USER_REG_SCREEN", isFromUserRegScreen);
		outState.putBoolean(emailShareKey, isFromEmailShareScreen);
		outState.putInt("GiveAwayInviteesActivity#INVITEES_COUNT", inviteesCount);
		outState.putString("GiveAwayInviteesActivity#RewardUrl", rewardUrl);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Fields are written before super so they sit in the same bundle that onCreate later hands
		// to restoreState.
		saveState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Initializes the views
	 */
	@SuppressWarnings("deprecation")
	private void setupViews()
	{
		titleContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_title_text_container);
		rewardImage = (ImageView) findViewById(R.id.imageView_reward);
		inviteesCountView = (TextView) findViewById(R.id.textView_invitee_entries);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// The registration path shows only the title block; every other path loads the reward
		// picture, and ImageLoadListener toggles the progress bar while it loads.
		if (isFromUserRegScreen)
		{
			titleContainer.setVisibility(View.VISIBLE);
			rewardImage.setVisibility(View.GONE);
		}
		else
		{
			titleContainer.setVisibility(View.GONE);
			rewardImage.setVisibility(View.VISIBLE);
			getImageLoader().displayImage(rewardUrl, new ImageViewAware(rewardImage, false),
					getDisplayOptions(), new ImageLoadListener(GiveAwayInviteesActivity.this));
		}
		// Wording depends on the count: 1 uses entries_text_three, so it reads "<one> 1 <three>";
		// 3 reads "<one> 3 <two>". updateInviteesCount repeats this rule.
		if (inviteesCount > 0)
		{
			inviteesCountView.setVisibility(View.VISIBLE);
			if (inviteesCount == 1)
			{
				inviteesCountView.setText(getResources().getString(R.string.entries_text_one) +" "
						+ inviteesCount +" "+ getResources().getString(R.string.entries_text_three));
			}
			else
			{
				inviteesCountView.setText(getResources().getString(R.string.entries_text_one) +" "
						+ inviteesCount +" "+  getResources().getString(R.string.entries_text_two));
			}
		}

		Button inviteButton = (Button) findViewById(R.id.button_invite_entries);
		inviteButton.setOnClickListener(new InviteButtonClickListener(GiveAwayInviteesActivity.this));

		drawTimeView = (TextView) findViewById(R.id.textView_drawtime);
		// The calendar starts at the current time. If both formats fail to parse, it stays there,
		// is not later than the time read below, and the screen shows the offer-ended text.
		Calendar cal = Calendar.getInstance();
		try
		{
			// First format: month-day-year, 24-hour time, then a zone name; the parsed zone sets
			// the instant.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm zz",
					Locale.US);
			cal.setTime(sdf.parse(drawTime));
		}
		catch (ParseException e)
		{
			AppLog.error("GiveAwayInviteesActivity", e.getMessage());
			try
			{
				// fall back to a draw time without zone, read as UTC
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm",
						Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				cal.setTime(sdf.parse(drawTime));
			}
			catch (ParseException ex)
			{
				AppLog.error("GiveAwayInviteesActivity", ex.getMessage());
			}
		}

		long drawMillis = cal.getTimeInMillis();
		Calendar current = Calendar.getInstance();
		// Changing the zone does not change getTimeInMillis, which is epoch milliseconds either
		// way, so the comparison is between two instants.
		current.setTimeZone(TimeZone.getTimeZone("UTC"));
		long millis = current.getTimeInMillis();

		if (drawMillis > millis)
		{
			// Set up here. onResume starts it again with the time left, and onPause cancels it.
			if (timer == null)
			{
				drawEndMillis = drawMillis;
				// Built but not started; the first onResume replaces it with a timer started from
				// drawEndMillis.
				timer = new DrawCountdownTimer(GiveAwayInviteesActivity.this,
						(drawMillis - millis), 1000L);
			}
		}
		else
		{
			drawTimeView.setText(getResources().getString(R.string.give_away_offer_ends_text));
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		AppLog.debug("GiveAwayInviteesActivity", "onResume()");

		// onPause detached this listener. The loop reattaches it to requests still running and
		// drops finished ones, dismissing the progress dialog for each one dropped.
		int size = requestList.size();
		for (int count = 0; count < size; count++)
		{
			Request request = requestList.get(count);
			if (requestManager.isRequestInProgress(request))
			{
				requestManager.addRequestListener(this, request);
			}
			else
			{
				ProgressDialogHelper.dismissProgressOnHandler(uiHandler);
				requestList.remove(request);
				size--;
				// Both step back after a removal so the element that moved into the freed slot is
				// checked next; removing index 0 of 2 means index 0 is checked again.
				count--;
			}
		}
		
		// Invitees are sent only when returning from a sharing screen this activity opened and at
		// least one invitee was picked.
		if (InviteUtil.invitees.size() > 0 && isFromEmailShareScreen)
		{
			callUserRegistrationWs();
		}
		// Cleared so later resumes, such as after an app switch, do not resend the same invitees.
		isFromEmailShareScreen = false;
		// On the first resume outside the registration path, the sharing screen opens by itself,
		// with the flag set so its result is sent on the next resume.
		if (!isFromUserRegScreen && firstResume)
		{
			firstResume = false;
			isFromEmailShareScreen = true;
			InviteUtil.showEmailShareScreen(GiveAwayInviteesActivity.this, true);
		}
		

		if (timer != null)
		{
			timer.cancel();
			// The time left is clamped at 0, so a draw that passed while paused finishes at once
			// and onFinish shows the offer-ended text.
			timer = new DrawCountdownTimer(GiveAwayInviteesActivity.this,
					Math.max(drawEndMillis - System.currentTimeMillis(), 0L), 1000L).start();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// finish plays the slide-out animation; the item still passes on to super.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes the first press of the search key and a long press of the menu key; other keys
		// go to super.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		{
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds one JSON object per entry in InviteUtil.invitees, with email, name and an empty
	 * phone. It shows a progress dialog, runs the request and tracks it. A JSONException ends the
	 * loop, and the objects added so far are still sent.
	 */
	private void callUserRegistrationWs()
	{
		AppLog.debug("GiveAwayInviteesActivity", "callToUserRegWS");
		ProgressDialogHelper.showCancelableProgressRes(R.string.progress_bar_message_please_wait, false, uiHandler, GiveAwayInviteesActivity.this);
		JSONArray jsonArray = new JSONArray();
		try
		{
			for (int i = 0; i < InviteUtil.invitees.size(); i++)
			{
				JSONObject object = new JSONObject();
				Contacts inviteeModel = InviteUtil.invitees.get(i);
				object.put("email", inviteeModel.emailId);
				object.put("name", inviteeModel.name);
				object.put("phone", "");
				jsonArray.put(object);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		Request request = RequestFactory.createInviteesRequest(jsonArray.toString(), (byte)0);
		requestManager.execute(request, this);
		// Tracked so onRequestFinished accepts its reply; only request type 87 there updates the
		// count.
		requestList.add(request);
	}

	@Override
	public void onRequestFinished(Request request, Bundle data)
	{
		AppLog.debug("GiveAwayInviteesActivity", "onRequestFinished: RequestType " + request.getRequestType());
		// Dismissed for any finished request, tracked or not.
		ProgressDialogHelper.dismissProgressOnHandler(uiHandler);
		if (requestList.contains(request))
		{
			requestList.remove(request);
			String status = data.getString("RequestFactory#responseStatus");
			AppLog.debug("GiveAwayInviteesActivity", "onRequestFinished: response status " + status);
			// The status is matched to "Success" ignoring case; any other or missing status shows
			// the server's error message instead.
			if ((null != status) && (status.equalsIgnoreCase("Success")))
			{
				// A success of any other request type is only untracked.
				switch (request.getRequestType())
				{
					// invitees request
					case 87:
						updateInviteesCount(data);
						break;
				}
			}
			else
			{
				showErrorDialog(data.getString("RequestFactory#errorMsg"));
			}
		}
	}

	@Override
	public void onRequestConnectionError(Request request, int reason)
	{
		AppLog.debug("GiveAwayInviteesActivity", "onRequestConnectionError: RequestType "
				+ request.getRequestType());
		if (requestList.contains(request))
		{
			requestList.remove(request);
			// showErrorDialog also dismisses the progress dialog, which this callback does not do
			// itself.
			showErrorDialog(getResources().getString(R.string.msg_server_connection_error));
		}
	}

	@Override
	public void onRequestDataError(Request request)
	{
		AppLog.debug("GiveAwayInviteesActivity", "onRequestDataError: RequestType " + request.getRequestType());
		if (requestList.contains(request))
		{
			requestList.remove(request);
			showErrorDialog(getResources().getString(R.string.msg_data_parsing_error));
		}
	}

	@Override
	public void onRequestCustomError(Request request, Bundle data)
	{
		AppLog.debug("GiveAwayInviteesActivity", "onRequestCustomError: RequestType " + request.getRequestType());
		// Unlike the other error callbacks, this only stops tracking the request and dismisses
		// the progress dialog. It shows no dialog.
		if (requestList.contains(request))
		{
			requestList.remove(request);
			ProgressDialogHelper.dismissProgressOnHandler(uiHandler);
		}
	}

	private void updateInviteesCount(Bundle data)
	{
		// A null or non-numeric count makes parseInt throw, and the catch sets the count to 0.
		String count = data.getString("RequestFactory#invitees_count");

		try
		{
			inviteesCount = Integer.parseInt(count);
		}
		catch (Exception e)
		{
			inviteesCount = 0;
		}
		// A count of 0 leaves the view as it was, so an earlier text stays visible.
		if (inviteesCount > 0)
		{
			inviteesCountView.setVisibility(View.VISIBLE);
			if (inviteesCount == 1)
			{
				inviteesCountView.setText(getResources().getString(R.string.entries_text_one) +" "
						+ inviteesCount +" "+ getResources().getString(R.string.entries_text_three));
			}
			else
			{
				inviteesCountView.setText(getResources().getString(R.string.entries_text_one) +" "
						+ inviteesCount +" "+  getResources().getString(R.string.entries_text_two));
			}
		}
	}

	/**********************************************************************************************
	 * DIALOG METHODS
	 *********************************************************************************************/
	private void showErrorDialog(String errorMessage)
	{
		ProgressDialogHelper.dismissProgressOnHandler(uiHandler);
		// Title and message travel in a bundle to showAlertDialog, which requires both keys.
		Bundle bundle = new Bundle(2);
		bundle.putString("GiveAwayInviteesActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
		bundle.putString("GiveAwayInviteesActivity#DIALOG_MESSAGE", errorMessage);
		showAlertDialog(1, bundle);
	}

	private void showAlertDialog(int dialogId, Bundle args)
	{
		// Without both keys nothing is shown and only a debug line is logged.
		if ((null != args) && (args.containsKey("GiveAwayInviteesActivity#DIALOG_TITLE"))
				&& (args.containsKey("GiveAwayInviteesActivity#DIALOG_MESSAGE")))
		{
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(GiveAwayInviteesActivity.this);
			View layout = UIUtils.createCustomDialogView(GiveAwayInviteesActivity.this);
			dlgBuilder.setView(layout);
			dlgBuilder.setOnKeyListener(new DialogKeyListener(GiveAwayInviteesActivity.this));
			// Only id 1 fills in title, message and OK button; other ids show the bare custom
			// view.
			switch (dialogId)
			{
				// error dialog
				case 1:
					UIUtils.setDialogTitle(args.getString("GiveAwayInviteesActivity#DIALOG_TITLE"), layout);
					UIUtils.setDialogMessageHtml(args.getString("GiveAwayInviteesActivity#DIALOG_MESSAGE"), layout);
					UIUtils.setPositiveButtonFromResource(android.R.string.ok, new DialogOkListener(
							GiveAwayInviteesActivity.this), layout);
					break;
				default:
					break;
			}
			// The earlier dialog is dismissed first so at most one stays on screen.
			if (null != dialog)
			{
				dialog.dismiss();
			}

			dialog = dlgBuilder.create();
			dialog.show();
		}
		else
		{
			AppLog.debug("GiveAwayInviteesActivity", "showDialog(): bundle is null");
		}
	}

	@Override
	protected void onPause()
	{
		AppLog.debug("GiveAwayInviteesActivity", "onPause()");
		if (null != dialog)
		{
			dialog.dismiss();
		}

		// The listener is removed while requests are tracked; onResume adds it back for those
		// still running.
		if (!requestList.isEmpty())
		{
			requestManager.removeRequestListener(this);
		}

		if (timer != null)
		{
			// Cancelled while paused; onResume starts a new timer from drawEndMillis, so the
			// display does not fall behind.
			timer.cancel();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (uiHandler != null)
		{
			// A null token removes every pending callback and message on this handler.
			uiHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.translate_slide_left_in, R.anim.translate_slide_right_out);
	}

	private ImageLoader getImageLoader()
	{
		// Fetched lazily from the library's shared instance and kept for later calls.
		if (imageLoader == null)
		{
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	private DisplayImageOptions getDisplayOptions()
	{
		if (displayOptions == null)
		{
			// Built once. A gray placeholder shows for an empty address, during loading and on
			// failure, and images are cached in memory and on disk.
			displayOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.color.gray_medium)
					.showImageOnLoading(R.color.gray_medium)
					.showImageOnFail(R.color.gray_medium)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		}
		return displayOptions;
	}

	/** Opens the contact picker again; the invitees go to the server when the user is back. */
	static class InviteButtonClickListener implements View.OnClickListener
	{
		private final GiveAwayInviteesActivity activity;

		InviteButtonClickListener(GiveAwayInviteesActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			// The flag is set before the screen opens, so the resume that follows sends the picks.
			activity.isFromEmailShareScreen = true;
			InviteUtil.showEmailShareScreen(activity, true);
		}
	}

	/** The progress bar shows while the reward's picture loads. */
	static class ImageLoadListener extends SimpleImageLoadingListener
	{
		private final GiveAwayInviteesActivity activity;

		ImageLoadListener(GiveAwayInviteesActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view)
		{
			// Each of the three end callbacks hides the bar again, whether loading succeeded,
			// failed or was cancelled.
			activity.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
		{
			activity.progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason)
		{
			activity.progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view)
		{
			activity.progressBar.setVisibility(View.GONE);
		}
	}

	/** Shows the time left until the draw, then that the offer has ended. */
	static class DrawCountdownTimer extends CountDownTimer
	{
		private final GiveAwayInviteesActivity activity;

		DrawCountdownTimer(GiveAwayInviteesActivity activity, long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
			this.activity = activity;
		}

		/** For example 1 day, 2 h, 3 min and 4 s gives "1d 02:03:04". */
		static String formatTimeLeft(long millis)
		{
			// Integer division drops partial seconds, and hours wrap at 24 because days come
			// first; 90061000 ms is 90061 s, giving 1d 01:01:01.
			long seconds = millis / 1000L;
			return String.format(Locale.US, "%dd %02d:%02d:%02d", seconds / 86400L, (seconds / 3600L) % 24L,
					(seconds / 60L) % 60L, seconds % 60L);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			// Called about once per second, from the 1000 ms interval the activity passes in.
			activity.drawTimeView.setText(formatTimeLeft(millisUntilFinished));
		}

		@Override
		public void onFinish()
		{
			activity.drawTimeView.setText(activity.getResources().getString(R.string.give_away_offer_ends_text));
		}
	}

	/** Consumes the search key's first press. */
	static class DialogKeyListener implements DialogInterface.OnKeyListener
	{
		private final GiveAwayInviteesActivity activity;

		DialogKeyListener(GiveAwayInviteesActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			// Returning true consumes the event, so only the search key's first press is held
			// back.
			return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
		}
	}

	/**
	 * Closes the dialog stored in the activity's field, which showAlertDialog set to the dialog
	 * holding this button.
	 */
	static class DialogOkListener implements View.OnClickListener
	{
		private final GiveAwayInviteesActivity activity;

		DialogOkListener(GiveAwayInviteesActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			activity.dialog.dismiss();
		}
	}
}
