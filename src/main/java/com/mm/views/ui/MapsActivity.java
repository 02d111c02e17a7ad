/*
 * Shows either one store or a list of malls as red markers on a Google map, with a tappable info
 * balloon for each marker. onCreate first checks Google Play services and stops early if they are
 * missing. It then reads the mall list and the eight store fields, taking the store fields from
 * saved state or from intent extras, and asks for the map asynchronously. onMapReady picks the
 * mall path when the list is non-empty and the store path otherwise. The balloon adapter looks up
 * a phone number by the marker's snippet text, and a click on the balloon opens the dialer with
 * that number. A Play services resolution result (request code 9000) makes onResume close the
 * activity.
 */
package com.mm.views.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mm.views.R;
import com.mm.views.model.Malls;
import com.mm.views.util.UiApplication;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.AppLog;

/**
 * This activity renders map and shows store detail information.
 */
public class MapsActivity extends BaseActivity implements GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback {
    /**
     * Log tag passed to AppLog.
     */
    private final String tag = "MapsActivity";
    private Context context;
    private SupportMapFragment mapFragment;
    private GoogleMap map;
    /**
     * These eight keys serve three uses: plain keys in the saved-state Bundle, suffixes after
     * "com.mm.views.ui.MapsActivity#" for incoming extras, and suffixes after
     * "com.mm.views.ui.StreetViewActivity#" for the extras sent to street view.
     */
    private final String storeLatKey = "storeLat";
    private final String storeLonKey = "storeLon";
    private final String storeNameKey = "storeName";
    private final String storeAddressKey = "storeAddress";
    private final String storeCityKey = "storeCity";
    private final String storeStateKey = "storeState";
    private final String storeZipcodeKey = "storeZipcode";
    private final String storePhoneKey = "storePhone";
    /**
     * Coordinates are kept as strings and parsed only when the marker is added; a null or empty
     * latitude or longitude means no store marker.
     */
    private String storeLat;
    private String storeLon;
    private String storeName;
    private String storeAddress;
    private String storeCity;
    private String storeState;
    private String storeZipcode;
    private String storePhone;
    /**
     * Built in addStoreMarker or addMallMarkers and used by onInfoWindowClick to dial.
     */
    private MapsActivity.BalloonInfoAdapter infoAdapter;
    /**
     * Set only by a result for request code 9000; onResume then closes the activity.
     */
    private boolean playServicesResolved = false;
    /**
     * Raw list of Malls objects, replaced in onCreate by the intent's parcelable list, which can
     * be null when that extra is absent.
     */
    private ArrayList malls;
    /**
     * Camera target for the mall path; addMallMarkers overwrites it before it is used.
     */
    private LatLng center = new LatLng(0.0, 0.0);

    /**
     * One inflated balloon view is reused for every marker. The phone lookup is keyed by the
     * marker's snippet string, so two markers with identical snippets share one phone entry.
     */
    private class BalloonInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private final View balloonView;
        private HashMap snippetPhones = new HashMap();

        /**
         * The given map replaces the empty default, so the caller's map decides which balloons
         * show a phone line.
         */
        BalloonInfoAdapter(HashMap snippetPhone) {
            snippetPhones = snippetPhone;
            balloonView = getLayoutInflater().inflate(R.layout.balloon_overlay, null);
        }

        /**
         * Returning null keeps the map's default balloon frame and makes the map call
         * getInfoContents for the inner view.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        // Called when the user clicks the view
        private void dialPhone(Activity activity, Marker marker)
        {
            // In the mall path the map is empty, so phone is null and nothing is dialed.
            String phone = (String) snippetPhones.get(marker.getSnippet());
            if (!TextUtils.isEmpty(phone)) {
                // Get call request intent
                AppLog.debug("CallHelper", "requestForCall()");
                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // has to place the call.
                MapsActivity.this.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            }
        }
        // Called for generating the contents
        @Override
        public View getInfoContents(Marker marker)
        {

            // Setting the title
            AppLog.error("MapsActivity", "getInfoContents() : " + marker.getTitle());
            ((TextView) balloonView.findViewById(R.id.balloon_item_title)).setText(marker
                    .getTitle());
            // Setting the snippet
            ((TextView) balloonView.findViewById(R.id.balloon_item_snippet)).setText(marker
                    .getSnippet());
            // Setting the phone number
            TextView phone = (TextView) balloonView.findViewById(R.id.balloon_item_phone);
            // Same lookup as dialPhone, so the phone line appears exactly when a click would dial.
            String phoneNumbers = (String) snippetPhones.get(marker.getSnippet());
            AppLog.error("MapsActivity", "getInfoContents() : phoneNumber = " + phoneNumbers);
            // Because the view is reused, visibility has to be set on both branches; otherwise a
            // hidden row would stay hidden for the next marker.
            if(TextUtils.isEmpty(phoneNumbers)) {
                phone.setVisibility(View.GONE);
            } else {
                phone.setVisibility(View.VISIBLE);
                phone.setText(phoneNumbers);
            }
            // The map draws this returned view as the balloon's contents.
            return balloonView;
        }
    }
    /**
     * Returns true only for ConnectionResult.SUCCESS. On any other result it returns false: it
     * shows the library's error dialog when the problem is user-resolvable, and only logs
     * otherwise. A cancelled dialog finishes the activity.
     */
    private boolean checkPlayServicesOrPrompt() {
        AppLog.debug(tag, "checkPlayServices()");
        int available =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UiApplication.instance);
        if (available != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(available)) {
                // Request code 9000 matches the case in onActivityResult.
                Dialog alertDialog = GoogleApiAvailability.getInstance().getErrorDialog(this,
                        available,
                        9000,
                        this::onPlayServicesDialogCancel);
                alertDialog.show();
            } else {
                AppLog.debug(tag, "This device is not supported. GooglePlayServices");
            }
            return false;
        }
        return true;
    }
    /**
     * Without Play services no map can be shown, so cancelling the dialog closes the screen.
     */
    private void onPlayServicesDialogCancel(final DialogInterface dialog) {
        AppLog.debug(tag, "GooglePlay Dialog Cancel clicked");
        finish();
    }
    /**
     * Builds the snippet from the non-empty address parts, each followed by ", " except the zip.
     * Example: "1 Main St", "Springfield", empty state, "12345" gives "1 Main St, Springfield,
     * 12345". The same fields with an empty zip give "1 Main St, Springfield, ", keeping the
     * trailing separator.
     */
    private void addStoreMarker() {
        HashMap snippetPhone = new HashMap();
        StringBuilder infoAddressSnippet  = new StringBuilder();
        if (!TextUtils.isEmpty(this.storeAddress)) {
            infoAddressSnippet.append(this.storeAddress);
            infoAddressSnippet.append(", ");
        }
        if (!TextUtils.isEmpty(this.storeCity)) {
            infoAddressSnippet.append(this.storeCity);
            infoAddressSnippet.append(", ");
        }
        if (!TextUtils.isEmpty(this.storeState)) {
            infoAddressSnippet.append(this.storeState);
            infoAddressSnippet.append(", ");
        }
        if (!TextUtils.isEmpty(this.storeZipcode)) {
            infoAddressSnippet.append(this.storeZipcode);
        }
        // If either coordinate is missing, it returns before the marker, camera, adapter, click
        // listener and location request are set up.
        if(TextUtils.isEmpty(this.storeLon) || TextUtils.isEmpty(this.storeLat)) {
            return;
        }
        // A non-numeric string makes Double.parseDouble throw NumberFormatException.
        double lati = Double.parseDouble(storeLat);
        double longi = Double.parseDouble(storeLon);
        LatLng loc = new LatLng(lati, longi);
        String infoSnippet = infoAddressSnippet.toString();
        // The key must be exactly the snippet passed to the marker, because the adapter looks the
        // phone up by marker.getSnippet().
        snippetPhone.put(infoSnippet, this.storePhone);
        map.addMarker(new MarkerOptions().position(loc).title(storeName)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).snippet(infoSnippet));
        // Zoom 15 is a street-level view centred on the store.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 15.0f));
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        // Both the click listener and the adapter are needed for a balloon tap to reach dialPhone.
        map.setOnInfoWindowClickListener(this);
        infoAdapter = new MapsActivity.BalloonInfoAdapter(snippetPhone);
        map.setInfoWindowAdapter(infoAdapter);
        // Fine location is requested only after the marker is placed. Only the granted callback
        // turns on the map's my-location layer, which needs that permission, and a denial is just
        // logged.
        requestPermissions(R.string.need_to_allow_access_to_location,
                R.string.permission_toast_for_location, new String[]{Manifest.permission
                        .ACCESS_FINE_LOCATION},

                new BaseActivity.PermissionCallback() {

                    @Override
                    @SuppressWarnings({"MissingPermission"})
                    public void onPermissionGranted()
                    {
                        AppLog.debug(tag, "onGranted()");
                        map.setMyLocationEnabled(true);
                    }


                    @Override
                    public void onPermissionDenied()
                    {
                        AppLog.debug(tag, "onDenied()");
                    }
                });
    }

    /**
     * Adds a marker for each mall that has both coordinates, then centres the camera at zoom 11
     * and sets up balloons and the location request as the store path does.
     */
    private void addMallMarkers() {
        for (int i = 0; i < malls.size(); i++) {
            // Always reads element 0, so after the loop center holds the first mall's coordinates
            // no matter how many malls there are.
            center = new LatLng(Double.parseDouble(((Malls) malls.get(0)).mMallLat),
                    Double.parseDouble(((Malls) malls.get(0)).mMallLon));
            StringBuilder infoAddressSnippet = new StringBuilder();
            if (!TextUtils.isEmpty(((Malls) malls.get(i)).mMallAdd)) {
                infoAddressSnippet.append(((Malls) malls.get(i)).mMallAdd);
                infoAddressSnippet.append(", ");
            }
            if (!TextUtils.isEmpty(((Malls) malls.get(i)).mMallCity)) {
                infoAddressSnippet.append(((Malls) malls.get(i)).mMallCity);
                infoAddressSnippet.append(", ");
            }
            if (!TextUtils.isEmpty(((Malls) malls.get(i)).mMallState)) {
                infoAddressSnippet.append(((Malls) malls.get(i)).mMallState);
                infoAddressSnippet.append(", ");
            }
            if (!TextUtils.isEmpty(((Malls) malls.get(i)).mMallZip)) {
                infoAddressSnippet.append(((Malls) malls.get(i)).mMallZip);
            }
            // A mall without coordinates gets no marker. The loop moves on to the next mall, and
            // the camera, adapter and permission steps below still run.
            if (TextUtils.isEmpty(((Malls) malls.get(i)).mMallLon) || TextUtils.isEmpty(((Malls) malls.get(i)).mMallLat)) {
                continue;
            }
            double lati = Double.parseDouble(((Malls) malls.get(i)).mMallLat);
            double longi = Double.parseDouble(((Malls) malls.get(i)).mMallLon);
            LatLng loc = new LatLng(lati, longi);
            String infoSnippet = infoAddressSnippet.toString();
            // The mall snippet gets no phone entry, unlike the store path.
            map.addMarker(new MarkerOptions().position(loc).title(((Malls) malls.get(i)).mMallName)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).snippet(infoSnippet));
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 11.0f));
        // An empty phone map means mall balloons never show a phone line and clicks never dial.
        infoAdapter = new MapsActivity.BalloonInfoAdapter(new HashMap());
        map.setOnInfoWindowClickListener(this);
        map.setInfoWindowAdapter(infoAdapter);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        // Same location permission flow as in addStoreMarker.
        requestPermissions(R.string.need_to_allow_access_to_location,
                R.string.permission_toast_for_location, new String[]{Manifest.permission
                        .ACCESS_FINE_LOCATION},

                new BaseActivity.PermissionCallback() {

                    @Override
                    @SuppressWarnings({"MissingPermission"})
                    public void onPermissionGranted()
                    {
                        AppLog.debug(tag, "onGranted()");
                        map.setMyLocationEnabled(true);
                    }


                    @Override
                    public void onPermissionDenied()
                    {
                        AppLog.debug(tag, "onDenied()");
                    }
                });
    }
    /**
     * Only request code 9000, the Play services dialog, is handled; other codes only go to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 9000:
                playServicesResolved = true;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Starts with an empty list so the field is non-null even when the Play services check
        // stops onCreate early.
        malls = new ArrayList();
        context = getApplicationContext();
        // On failure it returns before setContentView and getMapAsync, so no map or button is ever
        // set up.
        if(!checkPlayServicesOrPrompt()) {
            return;
        }
        setContentView(R.layout.activity_maps);
        // Enable the back button in the action bar to come back to the previous activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get our SupportMapFragment
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                R.id.mapview);
        // Replaces the empty list; the result can be null, and onMapReady checks for that.
        malls = getIntent().getExtras().getParcelableArrayList("RequestFactory#mallList");

        // After re-creation, the saved values take precedence over the intent so the same store is
        // shown again.
        if (savedInstanceState != null) {
            storeLat = savedInstanceState.getString(storeLatKey);
            storeLon = savedInstanceState.getString(storeLonKey);
            storeName = savedInstanceState.getString(storeNameKey);
            storeAddress = savedInstanceState.getString(storeAddressKey);
            storeCity = savedInstanceState.getString(storeCityKey);
            storeState = savedInstanceState.getString(storeStateKey);
            storeZipcode = savedInstanceState.getString(storeZipcodeKey);
            storePhone = savedInstanceState.getString(storePhoneKey);
        } else {
            // First launch reads the store fields from extras named with the
            // "com.mm.views.ui.MapsActivity#" prefix.
            storeLat =
                    getIntent().getStringExtra("com.mm.views.ui.MapsActivity#" + storeLatKey);
            storeLon =
                    getIntent().getStringExtra("com.mm.views.ui.MapsActivity#" + storeLonKey);
            storeName =
                    getIntent().getStringExtra("com.mm.views.ui.MapsActivity#" + storeNameKey);
            storeAddress =
                    getIntent().getStringExtra("com.mm.views.ui.MapsActivity#" +
                            storeAddressKey);
            storeCity =
                    getIntent().getStringExtra("com.mm.views.ui.MapsActivity#" + storeCityKey);
            storeState =
                    getIntent().getStringExtra("com.mm.views.ui.MapsActivity#" + storeStateKey);
            storeZipcode =
                    getIntent().getStringExtra("com.mm.views.ui.MapsActivity#" + storeZipcodeKey);
            storePhone =
                    getIntent().getStringExtra("com.mm.views.ui.MapsActivity#" + storePhoneKey);
        }
        // Forwards all eight store fields to StreetViewActivity; onMapReady hides this button in
        // the mall path.
        final Button streetViewBtn = (Button) findViewById(R.id.btn_streetView_Button);
        streetViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(context, StreetViewActivity.class);
                intent.putExtra("com.mm.views.ui.StreetViewActivity#" + storeLatKey, storeLat);
                intent.putExtra("com.mm.views.ui.StreetViewActivity#" + storeLonKey, storeLon);
                intent.putExtra("com.mm.views.ui.StreetViewActivity#" + storeNameKey, storeName);
                intent.putExtra("com.mm.views.ui.StreetViewActivity#" + storeAddressKey,
                        storeAddress);
                intent.putExtra("com.mm.views.ui.StreetViewActivity#" + storeCityKey, storeCity);
                intent.putExtra("com.mm.views.ui.StreetViewActivity#" + storeStateKey, storeState);
                intent.putExtra("com.mm.views.ui.StreetViewActivity#" + storeZipcodeKey,
                        storeZipcode);
                intent.putExtra("com.mm.views.ui.StreetViewActivity#" + storePhoneKey, storePhone);
                startActivity(intent);
            }
        });
        // map stays null until onMapReady runs, so the marker helpers must only be called from
        // there.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {
        // Delegates to the adapter that the last marker setup installed.
        infoAdapter.dialPhone(mapFragment.getActivity(), marker);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // disable the search key.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        }
        // disable long press on menu key.
        else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up/Home closes this screen; super is still called afterwards.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The flag can only be set after the error dialog was shown, which means onCreate returned
        // without a map, so the screen is closed.
        if(playServicesResolved) {
            finish();
        }
    }

    /**
     * Saves all eight store fields under the plain keys that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save the current store details
        savedInstanceState.putString(storeAddressKey, storeAddress);
        savedInstanceState.putString(storeCityKey, storeCity);
        savedInstanceState.putString(storeStateKey, storeState);
        savedInstanceState.putString(storeZipcodeKey, storeZipcode);
        savedInstanceState.putString(storeLatKey, storeLat);
        savedInstanceState.putString(storeLonKey, storeLon);
        savedInstanceState.putString(storeNameKey, storeName);
        savedInstanceState.putString(storePhoneKey, storePhone);
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public void onMapReady(GoogleMap map) {
        // Stored before either helper runs, because both call methods on map.
        this.map = map;
         // If Mall list is not empty add marker to map of Mall
        if (malls != null && !malls.isEmpty()) {
            addMallMarkers();
            // Street view works only from the single store's fields, so it is hidden in the mall
            // path.
            final Button streetViewBtn = (Button) findViewById(R.id.btn_streetView_Button);
            streetViewBtn.setVisibility(View.GONE);
        } else {
            addStoreMarker();
        }

    }
}
