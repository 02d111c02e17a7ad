/*
 * Runs Twitter's OAuth sign-in inside a WebView that is the whole screen. onCreate installs the
 * callback check first. A background thread then builds the twitter4j client from configuration(),
 * gets a request token and posts the authorize URL back to the main thread through the handler,
 * because the token call uses the network and the WebView must be driven from the main thread. The
 * client and request token go out through TwitterActivity's static fields, and the verifier goes
 * out through the result intent.
 */
package com.mm.views.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;

import app.core.AppConfig;
import app.core.AppLog;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter's OAuth web sign-in, started by TwitterActivity for a result: it gets a request token
 * (kept in TwitterActivity.twitter / requestToken for the token exchange), shows Twitter's
 * authorize page and, once Twitter redirects to the callback, returns RESULT_OK with the
 * oauth_verifier in the "auth_url" extra.
 */
public class TwitterLoginActivity extends BaseActivity {

    /**
     * The same string is registered with the request token and matched in
     * shouldOverrideUrlLoading, so the two always agree.
     */
    private static final String CALLBACK_URL = "oauth://twitter-login";

    private Handler handler;

    /** twitter4j's endpoints, through the hosts setting. */
    static Configuration configuration() {
        // Every endpoint passes through AppConfig.resolveUrl, so the hosts setting decides where
        // twitter4j actually connects.
        return new ConfigurationBuilder()
                .setRestBaseURL(AppConfig.resolveUrl("https://api.twitter.com/1.1/"))
                .setOAuthRequestTokenURL(AppConfig.resolveUrl("https://api.twitter.com/oauth/request_token"))
                .setOAuthAuthorizationURL(AppConfig.resolveUrl("https://api.twitter.com/oauth/authorize"))
                .setOAuthAccessTokenURL(AppConfig.resolveUrl("https://api.twitter.com/oauth/access_token"))
                .setOAuthAuthenticationURL(AppConfig.resolveUrl("https://api.twitter.com/oauth/authenticate"))
                .build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so the Runnables the worker posts to it run on the main
        // thread.
        handler = new Handler();
        final WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The redirect is caught before the WebView tries to load the custom oauth scheme.
                // A redirect without oauth_verifier cancels and sends a null extra.
                if (url.startsWith(CALLBACK_URL)) {
                    String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                    setResult(verifier != null ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("auth_url", verifier));
                    finish();
                    return true;
                }
                // Every other page, including Twitter's own pages, loads inside the WebView.
                return false;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any failure here, whether in building the client, setting the consumer or
                // requesting the token, lands in the catch below.
                try {
                    TwitterActivity.twitter = new TwitterFactory(configuration()).getInstance();
                    TwitterActivity.twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
                    // A blocking network call, which is why this runs on the worker thread; the
                    // CALLBACK_URL given here is the redirect that the WebView client watches for.
                    TwitterActivity.requestToken = TwitterActivity.twitter.getOAuthRequestToken(CALLBACK_URL);
                    final String authorizationUrl = TwitterActivity.requestToken.getAuthorizationURL();
                    // loadUrl must run on the main thread, so it is posted through the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(authorizationUrl);
                        }
                    });
                } catch (Exception e) {
                    AppLog.error("TwitterLoginActivity", "request token: " + e);
                    // On failure the user sees a toast and the activity finishes without
                    // setResult, so the caller receives RESULT_CANCELED.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.msg_error_connecting_twitter,
                                    Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }
}
