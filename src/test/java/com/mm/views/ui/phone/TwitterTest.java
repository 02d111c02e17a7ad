/*
 * Signs in to Twitter through the app and posts a tweet, with the sign-in page driven by hand.
 * TwitterActivity starts TwitterLoginActivity for a result. The test reads the oauth_token from
 * the URL that activity's WebView loaded, posts the sign-in form itself with call, and hands the
 * redirect back to the WebViewClient. The login result is then passed to TwitterActivity, and the
 * test checks the greeting, the prefilled text, the posted tweet as the server's timeline shows
 * it, the error for a repeat post, and that no thread is still running the activity's code.
 */
package com.mm.views.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.views.R;
import com.mm.views.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.core.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

    /** What Twitter's (stand-in's) server answers: sign-in form posts without following the redirect, and GETs. */
    private static HttpURLConnection call(String path, String form) throws Exception {
        // The host comes from the same system property the app uses, so these requests reach the
        // same server.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(AppConfig.HOSTS_PROPERTY) + path).openConnection();
        // Redirects are not followed, so the caller can read the Location header of the sign-in
        // answer itself.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            // Once output is enabled and the body is written, HttpURLConnection sends the request
            // as a POST; with no form it stays a GET.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static String text(HttpURLConnection connection) throws Exception {
        // getInputStream throws for an error status, so a failed request surfaces as an exception
        // instead of an error body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aTweetWrittenAfterSigningInIsPostedToTwitter() throws Exception {
        TestSupport.setUp();
        Intent share = new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class)
                .putExtra("shareTextViaTwitterFacebook", "Saving with coupons today");
        TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, share).setup().get();
        twitter.findViewById(R.id.btnLoginTwitter).performClick();
        // The login screen is started for a result, and this intent is reused below to hand that
        // result back.
        Intent toLogin = shadowOf(twitter).getNextStartedActivityForResult().intent;

        // The sign-in page: the user signs in as "sam" and Twitter redirects to the app's callback.
        TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, toLogin).setup().get();
        // The login screen's content view has the WebView as its first child.
        WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        TestSupport.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The sign-in page URL carries the request token in its oauth_token query parameter.
        String token = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token");
        // Posting the sign-in form as "sam" returns a redirect, and its Location header is the
        // callback URL the app is waiting for.
        String callback = call("/oauth/authorize", "oauth_token=" + token + "&screen_name=sam").getHeaderField("Location");
        // The callback is given to the WebViewClient as if the page had navigated there; true
        // means the app took the URL itself, and by then the login screen has set RESULT_OK.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Robolectric does not pass results between activities on its own, so the login's result
        // intent is delivered to TwitterActivity by hand.
        shadowOf(twitter).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        TestSupport.waitFor(() -> twitter.findViewById(R.id.btnUpdateStatus).getVisibility() == View.VISIBLE);
        assertEquals("Welcome sam", ((TextView) twitter.findViewById(R.id.lblUserName)).getText().toString());
        // The text passed in the share extra is placed in the tweet field.
        assertEquals("Saving with coupons today", ((EditText) twitter.findViewById(R.id.twitterTextEditText)).getText().toString());

        twitter.findViewById(R.id.btnUpdateStatus).performClick();
        TestSupport.waitFor(() -> "Your tweet was posted.".equals(ShadowToast.getTextOfLatestToast()));
        // The server's timeline for "sam" must contain the posted text.
        assertTrue(text(call("/1.1/statuses/user_timeline.json?screen_name=sam", null)).contains("\"text\":\"Saving with coupons today\""));

        // Twitter refuses the same tweet twice.
        twitter.findViewById(R.id.btnUpdateStatus).performClick();
        // The second post of the same text is refused, and the app shows its failure toast.
        TestSupport.waitFor(() -> "The tweet could not be posted.".equals(ShadowToast.getTextOfLatestToast()));
        // The threads that posted have ended.
        TestSupport.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(TwitterActivity.class.getName())));
    }
}
