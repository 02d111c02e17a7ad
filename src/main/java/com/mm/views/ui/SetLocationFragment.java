/*
 * Lets the user choose where and how far to search: by GPS, by the home zip, or by a typed zip or
 * "City, ST", with a radius slider in miles. Each choice sets AppConfig.downloadMode (0 GPS, 1
 * home, 2 typed zip, 3 city and state), updates StringHelper and AppPreferences, and hands
 * resultBundle to the host activity with result code 2 before finishing it. resultBundle is
 * created in onCreate and collects entries across clicks until one path returns it. The slider
 * writes StringHelper.searchRadius only on release, and every exit compares it with initialRadius
 * to flag a radius change.
 */
package com.mm.views.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mm.views.R;

import java.util.Locale;

import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;

import app.helper.StringHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

public class SetLocationFragment extends Fragment implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private final String logTag = "SetLocationFragment";
    private ViewGroup rootView;
    private EditText locationInput;
    private Button gpsButton;
    private Button useLocationButton;
    private Button useHomeButton;
    private SeekBar distanceBar;
    private TextView distanceLabel;
    /**
     * Shared by every exit path, so a radius_change entry added early in onClick is returned with
     * whichever location result follows.
     */
    private Bundle resultBundle;
    /**
     * Filled by parseCityState even when the text is then rejected, and reset to empty at the
     * start of each parse.
     */
    private String city = "";
    private String state = "";
    private int initialRadius;
    /**
     * Kept in a field so the OK button's listener can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Radius shown on the slider, one more than its progress. It is copied into
     * StringHelper.searchRadius only when the touch ends.
     */
    private int selectedRadius = 0;

    /**
     * True when the parsed city or the parsed state differs, ignoring case, from what
     * AppPreferences returns for it. The current trimmed value is what is passed to those getters.
     */
    private boolean hasCityStateChanged() {
        boolean isChanged = false;
        if (!(city.equalsIgnoreCase(AppPreferences.getCity(city.trim())))
                || !(state.equalsIgnoreCase(AppPreferences
                .getState(state.trim())))) {
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * The typed zip counts as unchanged if it equals, ignoring case, either the stored
     * user-entered zip or the home zip. For example, typing the home zip gives false even if
     * another zip was used last time.
     */
    private boolean isZipCodeChanged() {
        String userEnteredZip = "";
        userEnteredZip = locationInput.getText().toString().trim();
        if (!(AppPreferences.getUserEnteredZipCode()
                .equalsIgnoreCase(userEnteredZip) || userEnteredZip
                .equalsIgnoreCase(AppPreferences.getHomeZipCode()))) {
            return true;
        }
        return false;
    }

    /**
     * Shown when the text is neither a valid zip nor a valid "City, ST". The screen stays open so
     * the user can retype.
     */
    private void showInvalidFormatDialog() {
        AlertDialog.Builder builder_search_again = new AlertDialog.Builder(
                getActivity());
        builder_search_again.setCancelable(true);
        builder_search_again.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // The first press of the search key is consumed while the dialog is up; repeats
                // and all other keys go on to the default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                    // Consume the search key
                    return true;
                } else {
                    return false;
                }
            }

        });
        builder_search_again.setTitle(R.string.wrong_format);
        builder_search_again.setMessage(R.string.wrong_zipcode_message);
        builder_search_again.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SetLocationFragment.this.dialog.dismiss();
                    }
                });

        dialog = builder_search_again.create();
        dialog.show();
    }

    /**
     * Back or cancel path. If the radius moved since the screen opened, the download mode is
     * kept and radius_change is set. Otherwise the mode falls back to 1 with the home zip.
     */
    public void finishWithResult() {
        AppLog.debug(logTag, "back key pressed");
        UIUtils.hideKeyboard(getActivity(), locationInput);

        if (initialRadius != StringHelper.searchRadius) {
            AppLog.debug(logTag, "Radius Falg changed");
            StringHelper.radiusChanged = true;
            resultBundle.putBoolean("radius_change", true);
            resultBundle.putByte("currentDownloadMode",
                    AppConfig.downloadMode);
        } else {
            AppLog.debug(logTag, "home zip code");
            // Falling back to home also clears the user-zip-just-used flag, the same as the home
            // button does.
            AppConfig.downloadMode = 1;
            resultBundle.putString("SetLocationHomeZip",
                    AppPreferences.getHomeZipCode());
            resultBundle.putByte("currentDownloadMode",
                    AppConfig.downloadMode);
            AppPreferences.setUserZipJustUsed(false);
        }
        Intent i = new Intent();
        i.putExtras(resultBundle);
        // Every exit in this fragment uses result code 2; the paths differ only in the bundle
        // entries.
        getActivity().setResult(2, i);
        getActivity().finish();
    }

    public void initViews(View view) {

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View titleView = view.findViewById(R.id.textView_actionbar_title_ref);
        titleView.setVisibility(View.GONE);
        distanceBar = (SeekBar) view
                .findViewById(R.id.SeekBarDistance);
        distanceLabel = (TextView) view
                .findViewById(R.id.TextViewDistanceSelected);
        gpsButton = (Button) view.findViewById(R.id.ButtonGpsLocation);
        useLocationButton = (Button) view.findViewById(R.id.ButtonUseThisLocation);
        useHomeButton = (Button) view.findViewById(R.id.ButtonUseHomeLocation);
        locationInput = (EditText) view
                .findViewById(R.id.EditTextUserEnteredLocation);

        // Tints each button's background with one fixed colour; SRC mode replaces the drawable's
        // colours with it.
        gpsButton.getBackground().setColorFilter(Color.parseColor("#4399cf"),
                PorterDuff.Mode.SRC);
        useLocationButton.getBackground().setColorFilter(Color.parseColor("#4399cf"),
                PorterDuff.Mode.SRC);
        useHomeButton.getBackground().setColorFilter(Color.parseColor("#4399cf"),
                PorterDuff.Mode.SRC);
        distanceBar.setOnSeekBarChangeListener(this);
        gpsButton.setOnClickListener(this);
        useLocationButton.setOnClickListener(this);
        useHomeButton.setOnClickListener(this);
        locationInput.setOnClickListener(this);

        // Progress is 0-based while the radius starts at 1, so a radius of 5 miles sets progress
        // 4.
        distanceBar.setProgress(StringHelper.searchRadius - 1);
        selectedRadius = StringHelper.searchRadius;
        // Baseline that finishWithResult and onClick compare StringHelper.searchRadius against.
        initialRadius = StringHelper.searchRadius;
        String distanceUnitText = getResources().getString(
                R.string.label_miles);
        // Uses the singular unit only for exactly 1 mile.
        if (StringHelper.searchRadius == 1) {
            distanceUnitText = getResources().getString(R.string.label_mile);
        }
        distanceLabel.setText(StringHelper.searchRadius + distanceUnitText);

        // Shows the last accepted zip or "City, ST" that the use-this-location button stored.
        locationInput.setText(AppPreferences.getUserEnteredLocation());
        final View formLayout = view.findViewById(R.id.LinearLayout01);
        UIUtils.hideSoftKeyboard(getActivity(), formLayout);
        // Any touch on the form hides the keyboard. Returning false lets the touch carry on to the
        // views underneath.
        formLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                UIUtils.hideSoftKeyboard(getActivity(),
                        formLayout);
                return false;
            }

        });

    }

    int countCommas(String s) {
        int cnt = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ',') {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Splits at the first comma and accepts only a non-empty city, a state of exactly two
     * characters after trimming, exactly one comma, and a total under 40 characters. "Austin, TX"
     * gives city "Austin", state "TX" and true. "Austin, Texas" fails on the state length, and
     * "Austin,TX,US" fails with state "TX,US".
     */
    boolean parseCityState(String s) {
        int sp = 0;
        boolean valid = false;
        city = "";
        state = "";
        sp = s.indexOf(',');
        if (sp == -1) {
            return false;
        }

        city = s.substring(0, sp).trim();
        state = s.substring(sp + 1).trim();

        if (state.length() == 2 && city.length() > 0 && countCommas(s) == 1
                && s.length() < 40) {
            valid = true;
        }

        return valid;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onClick(View view) {
        // Checked before the switch so that every exit from a click carries radius_change when the
        // slider was moved. It also runs for taps on the text field, which do not return a result.
        if (initialRadius != StringHelper.searchRadius) {
            AppLog.debug(logTag, "Radius Flag changed");
            StringHelper.radiusChanged = true;
            resultBundle.putBoolean("radius_change", true);
        }
        switch (view.getId()) {
            case R.id.ButtonGpsLocation:
                if (UIUtils.hasGps(getActivity())) {
                    AppLog.debug(logTag, "onclick gps");
                    // GPS mode goes out as a literal 0 without home or typed-location entries;
                    // devices without GPS only see a toast and stay on the screen.
                    AppConfig.downloadMode = 0;
                    resultBundle.putByte("currentDownloadMode",
                            (byte) 0);
                    UIUtils.hideKeyboard(getActivity(), locationInput);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtras(resultBundle);
                    getActivity().setResult(2, resultIntent);
                    getActivity().finish();
                } else {
                    ToastHelper.showCenteredToast(
                            R.string.toast_gps_feature_not_supported, getActivity());

                }
                break;
            case R.id.ButtonUseHomeLocation:
                AppLog.debug(logTag, "onclick home");
                AppConfig.downloadMode = 1;
                AppPreferences.setUserZipJustUsed(false);
                resultBundle.putString("SetLocationHomeZip",
                        AppPreferences.getHomeZipCode());
                resultBundle.putByte("currentDownloadMode",
                        AppConfig.downloadMode);
                UIUtils.hideKeyboard(getActivity(), locationInput);
                Intent intent = new Intent();
                intent.putExtras(resultBundle);
                getActivity().setResult(2, intent);
                getActivity().finish();
                break;

            case R.id.ButtonUseThisLocation:
                AppLog.debug("SetLocation Fragment", "ButtonUseThisLocation");
                // Text that is not a valid zip is tried as "City, ST". The break at the end of
                // this block means the zip path below runs only for valid zips.
                if (!UIUtils.isValidZipCode(locationInput
                        .getText().toString().trim())) {
                    if (parseCityState(locationInput.getText()
                            .toString().trim())) {
                        AppConfig.downloadMode = 3;
                        StringHelper.enteredCity = city;
                        StringHelper.enteredState = state;
                        StringHelper.cityStateEntered = true;
                        if (hasCityStateChanged()) {
                            StringHelper.locationChanged = true;
                        } else {
                            StringHelper.locationChanged = false;
                        }
                        resultBundle.putString(
                                "setLocationUserCity", city);
                        resultBundle.putString(
                                "setLocationUserState", state);
                        resultBundle.putByte(
                                "currentDownloadMode",
                                AppConfig.downloadMode);
                        // Stores the title-cased city, a comma and a space, and the state in upper
                        // case; initViews shows this text in the field next time.
                        AppPreferences.setUserEnteredLocation(StringHelper.toTitleCase(
                                city).trim()
                                + ", "
                                + state.trim().toUpperCase(Locale.getDefault()));
                        UIUtils.hideKeyboard(getActivity(),
                                locationInput);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtras(resultBundle);
                        getActivity().setResult(2, resultIntent);
                        getActivity().finish();

                    } else {

                        showInvalidFormatDialog();
                        UIUtils.hideKeyboard(getActivity(), locationInput);
                    }
                    break;
                }

                if (isZipCodeChanged()) {
                    StringHelper.locationChanged = true;
                } else {
                    StringHelper.locationChanged = false;
                }
                StringHelper.enteredZipCode = locationInput.getText()
                        .toString().trim();
                AppConfig.downloadMode = 2;
                // Marks that a typed zip is in use; the home button and the fallback in
                // finishWithResult clear this flag.
                AppPreferences.setUserZipJustUsed(true);
                resultBundle.putString("setLocationUserZip",
                        StringHelper.enteredZipCode);
                resultBundle.putByte("currentDownloadMode",
                        AppConfig.downloadMode);
                AppPreferences.setUserEnteredLocation(locationInput
                        .getText().toString().trim());
                UIUtils.hideKeyboard(getActivity(), locationInput);
                Intent resultIntent = new Intent();
                resultIntent.putExtras(resultBundle);
                getActivity().setResult(2, resultIntent);
                getActivity().finish();
                break;

            case R.id.EditTextUserEnteredLocation:
                // The cursor, hidden in onResume, appears only after the field is tapped.
                locationInput.setCursorVisible(true);
                break;

            default:
                break;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // force portrait orientation
        if (AppConfig.PORTRAIT_ONLY) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        resultBundle = new Bundle();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items already in the menu before the cancel menu is inflated.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cancel_menu_items, menu);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);

        // Inflated with no parent, so layout params are set here to fill the container.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.location,
                null);
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(
                android.widget.FrameLayout.LayoutParams.FILL_PARENT,
                android.widget.FrameLayout.LayoutParams.FILL_PARENT);
        root.setLayoutParams(rootParams);
        initViews(root);
        rootView = root;
        return root;
    }

    @Override
    public void onDestroy() {
        // Unbinds the views under the fragment's root so they can be released, then requests a
        // garbage collection.
        if (rootView != null) {
            View fragmentRoot = rootView.findViewById(R.id.fragment_set_location_root_view);
            UIUtils.unbindViews(fragmentRoot);
            System.gc();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        int ItemId = i.getItemId();
        // The up arrow and the cancel item both take the back path in finishWithResult.
        if (ItemId == android.R.id.home || ItemId == R.id.menu_cancel) {
            finishWithResult();
            getActivity().finish();
        }
        return super.onOptionsItemSelected(i);
    }

    public void onProgressChanged(SeekBar s, int i, boolean b) {
        int n;
        // Maps 0-based progress to miles, e.g. progress 0 shows "1" with the singular label and
        // progress 9 shows "10" with the plural label.
        n = i + 1;
        // The radius is only kept here; StringHelper.searchRadius changes on release in
        // onStopTrackingTouch.
        selectedRadius = n;
        String distanceUnitText = getResources().getString(
                R.string.label_miles);
        if (n == 1) {
            distanceUnitText = getResources().getString(R.string.label_mile);
        }
        distanceLabel.setText(n + distanceUnitText);
    }

    public void onResume() {
        super.onResume();
        locationInput.setCursorVisible(false);
        // Cleared on each resume so a flag left from an earlier visit does not carry over; onClick
        // and finishWithResult set it again if the radius moved.
        StringHelper.radiusChanged = false;
        UIUtils.hideKeyboard(getActivity(), locationInput);
    }

    public void onStartTrackingTouch(SeekBar s) {

    }

    public void onStopTrackingTouch(SeekBar s) {
        // Commits the last value from onProgressChanged. Releasing at the starting value leaves
        // searchRadius equal to initialRadius, so no radius_change is reported.
        StringHelper.searchRadius = selectedRadius;
    }

}
