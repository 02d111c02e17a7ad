package app.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.core.AppLog;
import app.core.AppPreferences;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;
import com.mm.views.ui.HomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stateless UI helper functions.
 */
public abstract class UIUtils {

    private static StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

    /**
     * Sets the given string to be the title text for the given custom
     * dialog view.
     * NOTE: this function directly mutates the given dialog view.
     * <p>
     * DO NOT REFACTOR THE RESOURCE IDS PROVIDED ARE SPECIFIC TO THE
     * LAYOUT FILE BEING USED.
     *
     * @param dialogTitle
     * @param dialogView
     */
    public static void setDialogTitle(String dialogTitle, View dialogView) {
        // An empty title returns early and leaves whatever text the layout already holds. The
        // title view is looked up inside the title container, so the dialog view must contain that
        // container.
        if (dialogView == null || TextUtils.isEmpty(dialogTitle))
            return;

        View relativeLayout_title = dialogView.findViewById(R.id.RelativeLayout_title_container_ref);
        TextView textView_title = (TextView) (relativeLayout_title.findViewById(R.id.custom_dialog_textView_title));
        textView_title.setText(dialogTitle);
    }

    /**
     * Sets the text of the given string resource on the given text view.
     *
     * @param stringResourceId
     * @param textView
     */
    public static void setTextFromResource(int stringResourceId, TextView textView) {
        // A null text view is ignored. An unknown resource id still throws
        // Resources.NotFoundException from getString.
        if (textView != null) {
            String defaultStringName = textView.getContext().getResources().getString(stringResourceId);
            setText(defaultStringName, textView);
        }
    }

    /**
     * Sets text to provided text view
     *
     * @param stringName
     * @param textView
     */
    public static void setText(String stringName, TextView textView) {
        if (textView != null) {
            textView.setText(stringName);
        }
    }

    /**
     * Sets the first negative (always a cancel/decline type button) button in
     * custom dialog using the given string. NOTE: this function directly mutates
     * the given dialog view.
     * <p>
     * DO NOT REFACTOR THE RESOURCE IDS PROVIDED ARE SPECIFIC TO THE
     * LAYOUT FILE BEING USED.
     *
     * @param stringResourceId
     * @param dialogView
     */
    public static void setNegativeButtonFromResource(int stringResourceId,
                                                     View.OnClickListener listener,
                                                     View dialogView) {
        // The string is resolved only for a non-null dialog view. A null listener still hides the
        // button, as setNegativeButton does.
        if (dialogView != null) {
            String defaultStringName = dialogView.getResources().getString(stringResourceId);
            setNegativeButton(defaultStringName, listener, dialogView);
        }
    }

    /**
     * Sets the first negative (always a cancel/decline type button) button in
     * custom dialog using the given string. NOTE: this function directly mutates
     * the given dialog view.
     * <p>
     *
     * @param dialogNegativeButtonTitle
     * @param dialogView
     */
    public static void setNegativeButton(String dialogNegativeButtonTitle,
                                         View.OnClickListener listener,
                                         View dialogView) {
        if (dialogView != null) {
            View linearLayout = dialogView.findViewById(R.id.LinearLayout_buttons_container_ref);

            // The button is shown only when both a listener and a non-empty title are given. If
            // either is missing the button becomes GONE, so it takes no space in the button row.
            if (listener != null && !TextUtils.isEmpty(dialogNegativeButtonTitle)) {

                Button negButton = (Button) (linearLayout.findViewById(R.id.custom_dialog_button_negative));
                negButton.setText(dialogNegativeButtonTitle);
                negButton.setOnClickListener(listener);
                negButton.setVisibility(View.VISIBLE);

            } else {
                Button negButton = (Button) (dialogView.findViewById(R.id.custom_dialog_button_negative));
                negButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the first positive (always a confirm/accept type button) button in
     * custom dialog using the given string. NOTE: this function directly mutates
     * the given dialog view.
     * <p>
     * DO NOT REFACTOR THE RESOURCE IDS PROVIDED ARE SPECIFIC TO THE
     * LAYOUT FILE BEING USED.
     *
     * @param stringResourceId
     * @param dialogView
     */
    public static void setPositiveButtonFromResource(int stringResourceId,
                                                     View.OnClickListener listener,
                                                     View dialogView) {
        if (dialogView != null) {
            String defaultStringName = dialogView.getResources().getString(stringResourceId);
            setPositiveButton(defaultStringName, listener, dialogView);
        }
    }

    /**
     * Sets the first positive (always a confirm/accept type button) button in
     * custom dialog using the given string. NOTE: this function directly mutates
     * the given dialog view.
     * <p>
     * DO NOT REFACTOR THE RESOURCE IDS PROVIDED ARE SPECIFIC TO THE
     * LAYOUT FILE BEING USED.
     *
     * @param dialogPositiveButtonTitle
     * @param listener
     * @param dialogView
     */
    public static void setPositiveButton(String dialogPositiveButtonTitle,
                                         View.OnClickListener listener,
                                         View dialogView) {
        if (dialogView != null) {

            View linearLayout = dialogView.findViewById(R.id.LinearLayout_buttons_container_ref);

            // Same rule as the negative button: a listener and a non-empty title are both
            // required, otherwise the button is GONE.
            if (listener != null && !TextUtils.isEmpty(dialogPositiveButtonTitle)) {

                Button posButton = (Button) (linearLayout.findViewById(R.id.custom_dialog_button_positive));
                posButton.setText(dialogPositiveButtonTitle);
                posButton.setOnClickListener(listener);
                posButton.setVisibility(View.VISIBLE);

            } else {

                Button posButton = (Button) (linearLayout.findViewById(R.id.custom_dialog_button_positive));
                posButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Create customized Action bar. NOTE: this function mutates the Action bar.
     *
     * @param actionbar_text
     * @param showDefaultHomeIcon
     * @param isHomeAsUpEnabled
     * @param activity
     */
    public static View createActionBarFromResource(int actionbar_text, boolean showDefaultHomeIcon, boolean isHomeAsUpEnabled, boolean showMoreMenu, final AppCompatActivity activity) {
        // Only the title is resolved here; all view work happens in createActionBar.
        String actionbarTitle = activity.getResources().getString(actionbar_text);
        return createActionBar(actionbarTitle, showDefaultHomeIcon, isHomeAsUpEnabled, showMoreMenu, activity);
    }

    /**
     * Create customized Action bar. NOTE: this function mutates the ActionBar.
     *
     * @param actionbar_text
     * @param showDefaultHomeIcon
     * @param isHomeAsUpEnabled
     * @param activity
     */
    public static View createActionBar(String actionbar_text, boolean showDefaultHomeIcon, boolean isHomeAsUpEnabled, boolean showMoreMenu, final AppCompatActivity activity) {

        // configure the action bar for the custom title view
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(showDefaultHomeIcon);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getSupportActionBar().setHomeButtonEnabled(false);
        activity.getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Inflated without a parent, so layout params on the root of actionbar_title are not
        // applied at this point.
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.actionbar_title, null);

        TextView textView = (TextView) v.findViewById(R.id.textView_actionbar_title);
        textView.setText(actionbar_text);

        // The launcher icon takes precedence. With showDefaultHomeIcon set, isHomeAsUpEnabled and
        // showMoreMenu are ignored.
        if (showDefaultHomeIcon) {

            activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
            ((ImageView) (v.findViewById(R.id.ImageView_Slide_Menu_icon))).setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.ic_launcher));

            ((ImageView) (v.findViewById(R.id.ImageView_Slide_Menu_icon))).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CLEAR_TOP finishes every activity above an existing HomeActivity in the
                    // task, so tapping the icon does not stack a second Home on top.
                    Intent newIntent = new Intent(activity, HomeActivity.class);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newIntent.putExtra(HomeActivity.HOME_EXTRA_KEY, HomeActivity.HOME_EXTRA_VALUE);
                    activity.startActivity(newIntent);
                }
            });

            ((ImageView) (v.findViewById(R.id.ImageView_Slide_Menu_icon))).setVisibility(View.VISIBLE);

        } else {
            if (isHomeAsUpEnabled) {

                activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
                ((ImageView) (v.findViewById(R.id.ImageView_Slide_Menu_icon))).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_slide_menu));

                ((ImageView) (v.findViewById(R.id.ImageView_Slide_Menu_icon))).setVisibility(View.VISIBLE);
            }

            // The more icon can appear only on this branch, that is, only when the launcher icon
            // is not shown.
            if (showMoreMenu)
                ((ImageView) (v.findViewById(R.id.ImageView_Slide_Menu_more_icon))).setVisibility(View.VISIBLE);
        }

        activity.getSupportActionBar().setCustomView(v);
        return activity.getSupportActionBar().getCustomView();
    }

    /**
     * Releases a view tree depth first by clearing background drawable callbacks and emptying
     * every ViewGroup. A null view is ignored.
     */
    public static void unbindViews(View view) {
        if (view == null) return;

        if (view.getBackground() != null) {
            // The drawable holds the view as its callback. Clearing it stops the drawable from
            // keeping the view alive.
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException;
        // its children belong to the adapter.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            // Children are visited before removeAllViews, since after it getChildCount is 0 and
            // the subtree would stay bound.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindViews(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Only a NullPointerException is caught and logged, for example for a null activity. "simple
     * text" is the clip's user-visible label, not its content.
     */
    public static void copyToClipboard(String sample, Activity activity) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("simple text", sample);
            clipboardManager.setPrimaryClip(clip);
        } catch (NullPointerException e) {
            AppLog.error("UIUtils", "" + e);
        }
    }

    /**
     * Logs every extra as [key=value]. A null intent throws, and an intent without extras logs
     * nothing.
     */
    public static void logIntentExtras(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            AppLog.debug("Intent", "Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                AppLog.debug("Intent", "[" + key + "=" + bundle.get(key) + "]");
            }
            AppLog.debug("Intent", "Dumping Intent end");
        }
    }

    /**
     * A null dialog view is ignored, and an empty resolved string leaves the title unchanged.
     */
    public static void setDialogTitleFromResource(int stringResourceId, View dialogView) {
        if (dialogView != null) {
            String defaultStringName = dialogView.getResources().getString(stringResourceId);
            setDialogTitle(defaultStringName, dialogView);
        }
    }

    /**
     * Returns null for a null activity. The dialog setters in this class all accept a null view
     * and then do nothing.
     */
    public static View createCustomDialogView(Activity context) {
        if (context != null) {
            return context.getLayoutInflater().inflate(R.layout.custom_dialog_white, null);
        } else {
            return null;
        }
    }

    /**
     * Both paths resolve the same resource; only the lookup call differs by platform level.
     */
    public static Drawable getDrawableCompat(Context context, int drawableResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(context, drawableResId);
        } else {
            return context.getResources().getDrawable(drawableResId);
        }
    }

    /**
     * From API 33, reading images needs the per-media permission READ_MEDIA_IMAGES. Older levels
     * use READ_EXTERNAL_STORAGE.
     */
    public static String getReadImagesPermission() {
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Gets current timezone offset
     *
     * @return current timezone offset in hours
     */
    public static double getTimezoneOffsetHours() {
        TimeZone timeZone = TimeZone.getDefault();
        Date nowDate = new Date();
        // getOffset includes daylight saving at this instant. Integer division turns milliseconds
        // into whole seconds, then double division keeps fractions: +5:30 gives 19800000 / 1000 =
        // 19800, / 60 = 330.0, / 60 = 5.5.
        return timeZone.getOffset(nowDate.getTime()) / 1000 / 60d / 60d;
    }


    /**
     * Width in pixels of the default display in its current orientation, as Display.getSize
     * reports it.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * ADJUST_PAN is the soft input mode applied after hiding.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        hideSoftKeyboardWithMode(context, view, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Works only for an Activity context, because the mode is set on its window. Any other context
     * only logs, and the keyboard stays open. A null view throws. setSoftInputMode replaces the
     * window's whole soft input mode, not just the adjust bits.
     */
    public static void hideSoftKeyboardWithMode(Context context, View view, int mode) {
        if (context instanceof BaseActivity) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            ((BaseActivity) context).getWindow().setSoftInputMode(mode);

        } else if (context instanceof Activity) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            ((Activity) context).getWindow().setSoftInputMode(mode);
        } else {
            AppLog.error("UIUtils", "hideVirtualSoftKeyboard() : Invalid Context");
        }
    }

    public static void hideKeyboard(Context context, EditText editText) {
        hideKeyboardWithMode(context, editText, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Same rules as hideSoftKeyboardWithMode, with the window token taken from the EditText.
     */
    public static void hideKeyboardWithMode(Context context, EditText editText, int mode) {
        if (context instanceof BaseActivity) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            ((BaseActivity) context).getWindow().setSoftInputMode(mode);

        } else if (context instanceof Activity) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            ((Activity) context).getWindow().setSoftInputMode(mode);
        } else {
            AppLog.error("UIUtils", "hideVirtualSoftKeyboard() : Invalid Context");
        }
    }

    public static boolean isAmazonDevice() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    /** WebViews before the Chromium one (4.4) flicker when hardware-drawn inside animated views. */
    public static boolean needsSoftwareLayer() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasTelephony(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** The SIM's own phone number; null when unknown or the app may not read it. */
    public static String getPhoneNumber(final Context context) {
        try {
            android.telephony.TelephonyManager manager = (android.telephony.TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager == null ? null : manager.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean hasCamera(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasGps(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static boolean isTabletScreen(Resources resources) {
        // Matches only LARGE and XLARGE exactly. isLargeScreen instead accepts any size value at
        // or above LARGE.
        final int layoutMask = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layoutMask == Configuration.SCREENLAYOUT_SIZE_LARGE || layoutMask == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isLargeScreen(final Context context) {
        final int screenMask = context.getResources().getConfiguration().screenLayout;
        final int screenSize = screenMask & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Always true, so isTablet returns exactly what isLargeScreen returns.
     */
    public static boolean supportsTabletMode() {
        return true;
    }

    public static boolean isTablet(final Context context) {
        return supportsTabletMode() && isLargeScreen(context);
    }

    public static boolean isPhoneModeForced() {
        return !supportsTabletMode();
    }

    public static boolean isTv(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean isValidZipCode(String zipCode) {

        // matches must cover the whole input, so this accepts exactly five digits 0-9. "12345"
        // passes, while "1234", "123456" and "12345-6789" fail. The trailing ? is a lazy
        // quantifier and does not make the digits optional. A null argument throws
        // NullPointerException.
        if (zipCode.matches("\\d{5}?")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Whole years from the date (in the given SimpleDateFormat pattern) until today; 0 if unreadable. */
    public static int calculateAge(String date, String format) {
        try {
            java.util.Calendar birth = java.util.Calendar.getInstance();
            birth.setTime(new java.text.SimpleDateFormat(format, java.util.Locale.US).parse(date));
            java.util.Calendar today = java.util.Calendar.getInstance();
            int age = today.get(java.util.Calendar.YEAR) - birth.get(java.util.Calendar.YEAR);
            if (today.get(java.util.Calendar.DAY_OF_YEAR) < birth.get(java.util.Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return Math.max(age, 0);
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    /**
     * Returns "0" for empty, unparseable or non-positive input. Otherwise it returns the original
     * text cut to at most limit characters, without rounding. With limit 4, "12.3456" gives
     * "12.3", "123.4" gives "123.", "-3" gives "0" and "abc" gives "0". A negative limit makes
     * substring throw, which is caught and also yields "0".
     */
    public static String truncateNumericString(String text, int limit) {
        String result = "0";
        if (TextUtils.isEmpty(text)) return result;
        try {

            double value = Double.parseDouble(text);
            if (value <= 0.0d) {
                result = "0";
            } else if (text.length() > limit) {
                result = text.substring(0, limit);
            } else {
                result = text;
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Loads list of product ids that are added to favorites from SharedPreferences.
     *
     * @return list of favorite product ids
     */
    public static ArrayList loadFavoriteProductIds() {
        AppLog.debug("UIUtils", "loadFavoriteProductIdsFromPrefs()");
        // Stored as one comma-joined string under the preference read by getDeletedStoreId. "12,7"
        // loads as ["12", "7"]. split drops trailing empty entries, so "12," gives ["12"].
        String prodIdString = AppPreferences.getDeletedStoreId();
        if (TextUtils.isEmpty(prodIdString)) {
            // no favorite products
            return new ArrayList();
        } else {
            String[] strProdIds = prodIdString.split(",");
            ArrayList prodIdsList = new ArrayList(Arrays.asList(strProdIds));
            return prodIdsList;
        }
    }

    /**
     * Save list of product ids that are added to favorites to SharedPreferences.
     *
     * @param prodIdsList list of favorite product ids
     */
    public static void saveFavoriteProductIds(ArrayList prodIdsList) {
        AppLog.debug("UIUtils", "saveFavoriteProductIdsToPrefs()");
        // Arrays.toString gives "[12, 7]". Removing the brackets and the ", " separators stores
        // "12,7", the format loadFavoriteProductIds splits. An id containing a comma, a bracket or
        // ", " does not round-trip. An empty list stores "", the same as null.
        if (prodIdsList != null) {
            AppPreferences.setDeletedStoreId(Arrays.toString(prodIdsList.toArray())
                    .replaceAll("\\[|\\]", "").replaceAll(", ", ","));
        } else {
            AppPreferences.setDeletedStoreId("");
        }
    }

    /**
     * Sets the given HTML string as the message content for the given dialog.
     * The given html code will be parsed and applied to the textview.
     * <p>
     * NOTE: this function directly mutates the given dialog view.
     * <p>
     * DO NOT REFACTOR THE RESOURCE IDS PROVIDED ARE SPECIFIC TO THE
     * LAYOUT FILE BEING USED.
     *
     * @param dialogMessageHTML
     * @param dialogView
     */
    public static void setDialogMessageHtml(String dialogMessageHTML, View dialogView) {
        // Empty HTML leaves the message untouched. LinkMovementMethod is what makes anchor tags
        // from the parsed HTML clickable.
        if (dialogView == null || TextUtils.isEmpty(dialogMessageHTML))
            return;

        TextView textView_message = (TextView) (dialogView.findViewById(R.id.custom_dialog_textView_message));
        textView_message.setText(Html.fromHtml(dialogMessageHTML));
        textView_message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Sets the given SpannableString as the message content for the given dialog
     * and turns the links in it into clickable links.
     * <p>
     * NOTE: this function directly mutates the given dialog view.
     * <p>
     * DO NOT REFACTOR THE RESOURCE IDS PROVIDED ARE SPECIFIC TO THE
     * LAYOUT FILE BEING USED.
     *
     * @param dialogText
     * @param dialogView
     */
    public static void setDialogMessage(SpannableString dialogText, View dialogView) {
        // An empty text leaves the old message. Linkify.ALL turns web, email, phone and
        // map-address patterns in the text into links.
        if (dialogView == null || TextUtils.isEmpty(dialogText))
            return;

        TextView textView_message = (TextView) (dialogView.findViewById(R.id.custom_dialog_textView_message));
        textView_message.setText(dialogText);
        Linkify.addLinks(((TextView) (dialogView.findViewById(R.id.custom_dialog_textView_message))), Linkify.ALL);
    }
}
