/*
 * Lets the user sign in to Twitter through TwitterLoginActivity, post the text box contents as a
 * status, and log out. Tokens, the login flag, the user name and the draft text are kept in
 * AppPreferences. After sign-in, onActivityResult exchanges the returned verifier for an access
 * token on a worker thread using the static twitter and requestToken fields, so both must already
 * hold the session that produced that verifier. postTweet builds a fresh client from the stored
 * tokens for each post. Worker threads report back only through handler, which runs work on the UI
 * thread.
 */
package com.mm.views.ui.phone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.views.R;
import app.core.AppPreferences;
import app.core.AppConfig;
import app.helper.AnalyticsHelper;
import app.helper.NetworkUtils;
import app.helper.ToastHelper;
import app.helper.UIUtils;
import com.mm.views.ui.BaseActivity;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterActivity extends BaseActivity {

	EditText tweetEditText; 
	Button loginButton;
	Button updateStatusButton;
	Button logoutButton;
	/**
	 * Static, so the values are shared by every instance; logout clears twitter.
	 */
	static Twitter twitter;
	static RequestToken requestToken;
	TextView userNameLabel;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it touch views safely.
	 */
	Handler handler;
	SharedPreferences prefs;
	private final String tweetDuplicateCode ="TWEET_DUPLICATE";
	private final String tweetTooLongCode="TWEET_TOO_LONG";
	private final String tweetSuccessCode="TWEET_SUCCESSFULLY";
	private String pendingMessage = null;
	/**
	 * Matched in onActivityResult so that only results from the login screen are handled.
	 */
	private final int requestCode = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter);
		if (AppConfig.PORTRAIT_ONLY) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		handler = new Handler();
		prefs= AppPreferences.getPreferences();
		tweetEditText = (EditText) findViewById(R.id.twitterTextEditText);
		if((getIntent() != null)  && (getIntent().hasExtra("shareTextViaTwitterFacebook"))){
			String shareText = getIntent().getExtras().getString("shareTextViaTwitterFacebook");
			// commit writes synchronously, so the read just below sees the new share text. Without
			// the extra, the previously stored draft is reused, or "" if none exists.
			prefs.edit().putString("twitter_msg", shareText).commit();
		}
		pendingMessage = prefs.getString("twitter_msg", "");  
		tweetEditText.setText(pendingMessage);
		loginButton = (Button) findViewById(R.id.btnLoginTwitter);
		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent twitterIntent = new Intent(TwitterActivity.this,
						TwitterLoginActivity.class);
				startActivityForResult(twitterIntent, requestCode);
			}
		});
		logoutButton = (Button) findViewById(R.id.btnTwitterLogout);
		logoutButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
			}
		});

		updateStatusButton = (Button) findViewById(R.id.btnUpdateStatus);
		updateStatusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				postTweet();
			}
		});
		userNameLabel = (TextView) findViewById(R.id.lblUserName);

		// When the flag is already set, the posting controls and the welcome label are shown at
		// once.
		if (isLoggedIn()) {
			loginButton.setVisibility(View.GONE);
			userNameLabel.setVisibility(View.VISIBLE);
			updateStatusButton.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			tweetEditText.setVisibility(View.VISIBLE);
			String username = prefs.getString("twitter_user_name",
					"");
			// The stored user name is inserted into the msg_fb_welcome_user format string.
			String label_string = String.format(getResources().getString(R.string.msg_fb_welcome_user), username);
			
			userNameLabel.setText(label_string);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.textView_actionbar_title_ref).setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				|| (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	final void postTweet() {

		// Offline, only a centred toast appears and nothing is sent.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ToastHelper
					.showCenteredToast(R.string.toast_network_not_available,
							this);
		} else {
			// The network call runs off the UI thread. Toasts are posted to the UI thread, and the
			// worker's looper is quit before loop so loop returns and the thread ends.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					Looper.prepare();
					try {
						String status = tweetEditText.getText().toString()
								.trim();
						String accessToken = prefs.getString("oauth_token", "");
						String accessTokenSecret = prefs
								.getString(
										"oauth_token_secret",
										"");
						// A new client is built for each post from
						// TwitterLoginActivity.configuration() and the tokens saved at sign-in.
						Twitter twitter = new TwitterFactory(TwitterLoginActivity.configuration()).getInstance();
						
						twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
								"YOUR_TWITTER_CONSUMER_SECRET");
						AccessToken token = new AccessToken(accessToken,
								accessTokenSecret); 
						twitter.setOAuthAccessToken(token);
						twitter.updateStatus(status);
						showToastOnUiThread(R.string.msg_fb_tweet_posted_successfully);
					} catch (TwitterException te) {
						showToastOnUiThread(R.string.twitter_post_failed);
						te.printStackTrace();
					}
					catch( Exception e)
					{
						e.printStackTrace();
					}
					Looper.myLooper().quit();
					Looper.loop();
				}
			});
			t.start();
		}
	}

	/**
	 * Worker threads call this to show toasts, since handler runs the toast on the UI thread.
	 */
	private void showToastOnUiThread(final int resId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
						getResources().getString(resId), Toast.LENGTH_SHORT).show();
			}
		});
	}

	final boolean isLoggedIn() {

		// Login state depends only on this flag, not on whether tokens are actually stored.
		return prefs.getBoolean(
				"isTwitterLogedIn", false);
	}

	final void logout() {

		// Logout is refused with a toast while offline, even though it only clears local state.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ToastHelper
					.showCenteredToast(R.string.toast_network_not_available,
							this);
		} else {

			SharedPreferences.Editor e = prefs.edit();
			// Only the tokens and the flag are removed; twitter_user_name and twitter_msg stay
			// stored.
			e.remove("oauth_token");
			e.remove("oauth_token_secret");
			e.remove("isTwitterLogedIn");
			e.commit();

			// The sync manager is created first, as older platform versions require before
			// CookieManager is used; clearing session cookies makes the next web sign-in start a
			// new session.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();

			// Reset un-authorized Twitter4j
			if (twitter != null) {
				twitter.setOAuthAccessToken(null);
				twitter = null;
			}

			// Returns the screen to its signed-out layout, with only the login button visible.
			logoutButton.setVisibility(View.GONE);
			updateStatusButton.setVisibility(View.GONE);
			tweetEditText.setVisibility(View.GONE);
			userNameLabel.setText("");
			userNameLabel.setVisibility(View.GONE);
			loginButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Called after Twitter authorization; the result carries the
	 * verifier used to request the access token on a background thread.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == this.requestCode
				&& resultCode == RESULT_OK) {
			final String verifier = data.getStringExtra("auth_url");
			// When already logged in, the token exchange is skipped and the signed-in controls are
			// shown directly.
			if (!isLoggedIn()) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {

						try {
							AccessToken accessToken = twitter.getOAuthAccessToken(
									requestToken, verifier);
							SharedPreferences.Editor e = prefs.edit();
							e.putString("oauth_token",
									accessToken.getToken());
							e.putString("oauth_token_secret",
									accessToken.getTokenSecret());
							e.putBoolean("isTwitterLogedIn", true);

							// Tokens and the flag are saved before the user lookup. If the lookup
							// throws, the catch block's logout removes them again, provided the
							// network is available.
							e.commit();

							// The signed-in user's own id is looked up, and the first result's
							// display name is stored.
							ResponseList<User> user = twitter.lookupUsers(twitter.getId());
							e.putString("twitter_user_name", user.get(0).getName());
							e.commit();

							// Views may only be touched on the UI thread
							handler.post(new Runnable() {
								@Override
								public void run() {
									loginButton.setVisibility(View.GONE);
									userNameLabel.setVisibility(View.VISIBLE);
									updateStatusButton.setVisibility(View.VISIBLE);
									logoutButton.setVisibility(View.VISIBLE);
									tweetEditText.setVisibility(View.VISIBLE);
									String username = prefs.getString(
											"twitter_user_name", "");

									// This label is built from inline bold HTML rather than the
									// formatted resource that onCreate uses.
									userNameLabel
											.setText(Html
													.fromHtml("<b>Welcome "
															+ username
															+ "</b>"));
								}
							});

						} catch (Exception e) {
							e.printStackTrace();
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast
											.makeText(
													getApplicationContext(),
													getResources().getString(R.string.msg_error_connecting_twitter),
													Toast.LENGTH_LONG).show();
									logout();
								}
							});
						}
					}
				});
				t.start();

			} else {

				loginButton.setVisibility(View.GONE);
				userNameLabel.setVisibility(View.VISIBLE);
				updateStatusButton.setVisibility(View.VISIBLE);
				logoutButton.setVisibility(View.VISIBLE);
				tweetEditText.setVisibility(View.VISIBLE);
				String username = prefs.getString(
						"twitter_user_name", "");
				userNameLabel.setText(Html.fromHtml("<b>Welcome "
						+ username + "</b>"));
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is cleared before both resources are inflated, so repeated calls do not
		// duplicate items.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.favorite_store_menu_items, menu);
		inflater.inflate(R.menu.search_menu_items, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.menu_search:
			Intent searchResultIntent = new Intent(this, SearchResultActivity.class);
			// CLEAR_TOP reuses an existing search screen in the back stack instead of stacking a
			// new one.
			searchResultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(searchResultIntent);
			break;
			
		case R.id.menu_favorite_store:
			Intent intent = new Intent(this, FavoriteStoresActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.menu_app_info:
			// The app-info page loads in a web view, so it opens only when a network is available.
			if (NetworkUtils.isNetworkAvailable(this)){
				AnalyticsHelper.logEvent("APP_INFO_VIEW", null);
				Intent appInfoIntent = new Intent(this, CustomWebViewActivity.class);
				appInfoIntent.putExtra("CustomWebviewFragment#web_url","http://content.example/resources/html/about.html");
				appInfoIntent.putExtra("CustomWebviewFragment#title", getResources().getString(R.string.label_tab_about_us));
				startActivity(appInfoIntent);
			} else{
				ToastHelper.showToast(getResources().getString(R.string.toast_network_not_available), this);
			}
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		// Views under the root are unbound before System.gc is requested as a collection hint.
		UIUtils.unbindViews(findViewById(R.id.fragment_twitter_root_view));
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Every exit from this screen, including the home button, plays the slide-out animation.
		overridePendingTransition(R.anim.translate_slide_left_in,
				R.anim.translate_slide_right_out);
	}

}
