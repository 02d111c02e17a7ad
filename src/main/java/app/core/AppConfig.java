package app.core;

import java.util.ArrayList;

/**
 * App-wide settings and run-time state shared by the screens.
 */
public final class AppConfig {

    /** Debug builds: log to logcat, and the deals list keeps to portrait. */
    public static boolean debugMode = false;

    /** The screens are locked to portrait. */
    public static boolean PORTRAIT_ONLY = true;

    /**
     * Key of a boolean put into the values of a ContentResolver update: DataProvider removes it
     * and notifies the observers of the changed rows when it is true.
     */
    public static final String NOTIFY_CHANGE = "notify_change";

    /** The link to the app that sharing sends. */
    public static String appShareLink = "https://play.google.com/store/apps/details?id=com.mm.views";

    /** The system property that points every host the app names at one server (the setting). */
    public static final String HOSTS_PROPERTY = "app.hosts";

    // Tab state
    public static boolean isBrandsTab;
    public static boolean isLocalTab;
    public static boolean isNearbyTab;
    public static boolean tabChangedToBrands;
    public static boolean tabChangedToLocal;
    public static boolean tabChangedToNearby;
    public static int currentTab;

    /** The search location mode that SetLocationFragment chose. */
    public static byte downloadMode;

    public static boolean isFromNotification;
    public static boolean openFromNotification;
    public static boolean scrollToCategoryPanel;
    public static boolean isRelaunching;
    public static boolean restartPending;
    public static boolean pendingNearbyReset;
    public static boolean hasFavoriteStores;
    public static boolean isMyCouponsShown;
    public static boolean mGotSomeStoresAsFavorites;

    /** Ids of the stores opened from a list since it was last refreshed. */
    public static ArrayList<Long> clickedStores = new ArrayList<>();

    private AppConfig() {
    }

    /** True when more than {@code minutes} have passed from {@code last} to {@code now} (ms). */
    public static boolean isIntervalElapsed(long now, long last, int minutes) {
        return now - last > minutes * 60000L;
    }

    /**
     * The url the app requests for {@code url}: a host of the app's backend (the *.example hosts)
     * or Google's sign-in user info (www.googleapis.com) or Twitter's sign-in and posting
     * (api.twitter.com), outside services that are not rebuilt, is replaced by the server that
     * the setting {@link #HOSTS_PROPERTY} names, where it is set.
     */
    public static String resolveUrl(String url) {
        String server = System.getProperty(HOSTS_PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        int end = url.indexOf('/', start + 3);
        String host = end < 0 ? url.substring(start + 3) : url.substring(start + 3, end);
        if (!host.endsWith(".example") && !host.equals("www.googleapis.com") && !host.equals("api.twitter.com")) {
            return url;
        }
        String rest = end < 0 ? "/" : url.substring(end);
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + rest;
    }
}
