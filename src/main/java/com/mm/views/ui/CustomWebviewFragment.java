/*
 * Loads either inline HTML or a URL into a WebView with JavaScript, DOM storage and zoom turned
 * on, and keeps the page across recreation through saveState and restoreState. onCreate reads the
 * options from the arguments or, failing that, from the host activity's intent. onCreateView sets
 * up the action bar and the optional copyable title, then picks what to load. PageClient keeps
 * http(s) links inside the view, rewriting them through AppConfig.resolveUrl, hands other schemes
 * to outside apps and toggles the loading spinner. The host calls handleBackKey to step back
 * through the page history, and the banner is attached only in onAdLoaded.
 */
package com.mm.views.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mm.views.R;

import app.core.AppConfig;
import app.core.AppLog;
import app.helper.AppProperties;
import app.helper.UIUtils;

/**
 * Shows a web page (or inline HTML) in a WebView: the Help, Deals and grocery tabs of
 * HomeActivity, which pass their values as arguments, and CustomWebViewActivity, whose layout
 * holds this fragment and whose launch intent carries the same keys as extras.
 */
public class CustomWebviewFragment extends BaseFragment {

    /**
     * Passed to initHelper and used as the tag of every log line here.
     */
    private final String tag = "CustomWebviewFragment";

    private ViewGroup rootView;
    private WebView webView;
    private View loadingView;
    private LinearLayout bottomAdContainer;

    /**
     * These options are read once in onCreate and stay null or false when neither arguments nor
     * extras exist.
     */
    private String webUrl;
    private String htmlData;
    private String title;
    private boolean isTitleClickable;
    private boolean removeAds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHelper(false, tag);

        // A tab passes arguments; inside CustomWebViewActivity the values are the intent extras.
        Bundle bundle = getArguments();
        // Arguments win: the intent extras are read only when no arguments were set, and the two
        // are never merged.
        if (bundle == null && getActivity() != null) {
            bundle = getActivity().getIntent().getExtras();
        }
        if (bundle != null) {
            webUrl = bundle.getString("CustomWebviewFragment#web_url");
            htmlData = bundle.getString("CustomWebviewFragment#html_data");
            title = bundle.getString("CustomWebviewFragment#title");
            // getBoolean defaults to false, so a missing key gives a plain title and leaves ads
            // allowed.
            isTitleClickable = bundle.getBoolean("CustomWebviewFragment#isActionBarTitleClickable");
            removeAds = bundle.getBoolean("CustomWebviewFragment#RemoveAds");
        }
        AppLog.debug(tag, "onCreate(): url = " + webUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_custom_webview, container, false);

        // The layout is shared with OfferImageFragment, whose image parts start hidden.
        loadingView = rootView.findViewById(R.id.progressbar_loading);
        bottomAdContainer = rootView.findViewById(R.id.LinearLayout_BottomAd);

        // The action bar is set up only when the host is an AppCompatActivity that has one; a null
        // title shows as empty text.
        if (getActivity() instanceof AppCompatActivity
                && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            UIUtils.createActionBar(title != null ? title : "", false, false, false,
                    (AppCompatActivity) getActivity());
        }

        // A clickable title is a coupon code: tapping it copies the code for use on the page.
        TextView titleView = rootView.findViewById(R.id.textView_actionbar_title_ref);
        // The title stays hidden when it is empty, even if a clickable title was requested.
        if (isTitleClickable && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setOnClickListener(v -> UIUtils.copyToClipboard(title, getActivity()));
        } else {
            titleView.setVisibility(View.GONE);
        }

        webView = rootView.findViewById(R.id.WebView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A wide viewport together with overview mode shows pages at their full width, zoomed out.
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Installed before any load so that the first page already gets link handling and the
        // spinner.
        webView.setWebViewClient(new PageClient());

        // A saved state takes priority; restoreState returns null when the Bundle holds no WebView
        // state, and then the page is loaded anew. HTML wins over a URL when both are given, and
        // with neither the view stays blank.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            AppLog.debug(tag, "onCreateView(): restored");
        } else if (!TextUtils.isEmpty(htmlData)) {
            // With a null base URL, relative links inside the HTML have no page to resolve
            // against.
            webView.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
        } else if (!TextUtils.isEmpty(webUrl)) {
            // The first URL goes through the same AppConfig.resolveUrl mapping that PageClient
            // applies to later links.
            webView.loadUrl(AppConfig.resolveUrl(webUrl));
        }
        return rootView;
    }

    /**
     * Goes one page back in the web view's history. Returns false when there is none.
     */
    public boolean handleBackKey() {
        // True means the back press was used here; the host should handle the press itself only on
        // false. False is also returned before the view exists or after it is destroyed.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onAdLoaded() {
        // Banners show on web pages only where the DISPLAY_ADS_ON_WEBVIEW property allows and
        // the opener did not ask to remove them (in-house interstitial pages).
        if (bottomAdContainer != null && adView != null && !removeAds
                && "YES".equalsIgnoreCase(AppProperties.getProperty("DISPLAY_ADS_ON_WEBVIEW", getActivity()))) {
            // removeAllViews comes first because the same adView may already sit in this container
            // from an earlier call, and adding a view that still has a parent throws.
            bottomAdContainer.removeAllViews();
            bottomAdContainer.addView(adView);
            bottomAdContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // Forwards the fragment's life cycle so the page's extra processing pauses while the
            // screen is hidden.
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // This state is what restoreState in onCreateView reads back after the fragment is
            // recreated.
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        // The banner is detached and destroyed together with the layout; nulling adView keeps a
        // later onAdLoaded or onPause from using the destroyed instance.
        if (bottomAdContainer != null) {
            bottomAdContainer.removeAllViews();
        }
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            // With webView null, handleBackKey, onResume and onPause skip it once the view is
            // gone.
            webView = null;
        }
        UIUtils.unbindViews(rootView);
        super.onDestroyView();
    }

    /**
     * Web pages open in place (their backend hosts resolved like the first one); other schemes
     * (mailto:, tel:, market:) go to the app that handles them.
     */
    private class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning false lets the WebView load the URL itself. When resolveUrl maps it
            // elsewhere, the mapped URL is loaded instead and true cancels the original. A link
            // that resolveUrl leaves unchanged therefore returns false.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                String resolved = AppConfig.resolveUrl(url);
                if (resolved.equals(url)) {
                    return false;
                }
                view.loadUrl(resolved);
                return true;
            }
            // Any other scheme goes to the system as ACTION_VIEW. True is returned even when no
            // app accepts it, so the WebView never tries to load such a URL itself.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                AppLog.error(tag, "shouldOverrideUrlLoading(): no app for " + url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The spinner shows at every navigation start and hides when the page finishes; the
            // null check covers a layout without it.
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }
}
