/*
 * Shows a Street View panorama at a store's coordinates passed in through intent extras. onCreate
 * first checks Google Play services and stops early, without a layout, if a resolution dialog is
 * shown. When the user comes back from that flow, onActivityResult sets playServicesResolved and
 * onResume finishes the activity. Otherwise onCreate restores the store fields from saved state or
 * the intent, requests the panorama asynchronously and positions it in positionPanorama once it is
 * ready. onSaveInstanceState writes the same eight fields, so a recreated activity shows the same
 * place.
 */
package com.mm.views.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mm.views.R;
import com.mm.views.util.UiApplication;

import app.core.AppLog;

public class StreetViewActivity extends BaseActivity{

    private final String logTag = "StreetViewActivity";
	
	private SupportStreetViewPanoramaFragment streetViewFragment;
	private String storeLat;
	private String storeLon;
	private String storeName;
	private String storeAddress;
	private String storeCity;
	private String storeState;
	private String storeZipcode;
	private String storePhone;
	
	/**
	 * Bundle keys for saved state only; the intent uses the longer StreetViewActivity-prefixed
	 * names read in onCreate.
	 */
	private final String keyStoreLat = "storeLat";
	private final String keyStoreLon = "storeLon";
	private final String keyStoreName = "storeName";
	private final String keyStoreAddress = "storeAddress";
	private final String keyStoreCity = "storeCity";
	private final String keyStoreState = "storeState";
	private final String keyStoreZipcode = "storeZipcode";
	private final String keyStorePhone = "storePhone";

	/**
	 * Set when the Play services dialog's request returns; tells onResume to close this screen,
	 * whose onCreate returned before setting a layout.
	 */
	private boolean playServicesResolved = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9000 is the request code passed to getErrorDialog in checkPlayServices; the two must
        // match.
        switch (requestCode) {
            case 9000:
                playServicesResolved = true;
        }
    }

    /**
     * Checks whether Google Play services are available. If the error can be
     * resolved by the user, a dialog is shown and false is returned.
     */
    private boolean checkPlayServices() {

        AppLog.logInfo(logTag, "checkPlayServices()" );

        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UiApplication.instance);
        // Returns false only when a user-resolvable error shows the dialog; any other error is
        // logged and true is still returned, so onCreate carries on.
        if ( errorCode != ConnectionResult.SUCCESS ) {

            if ( GoogleApiAvailability.getInstance().isUserResolvableError(errorCode) ) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, 9000, errorCode, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppLog.logInfo(logTag, "checkPlayServices(): Cancel clicked" );
                        // Cancelling the dialog closes the activity, because onCreate has already
                        // returned without a layout.
                        finish();
                    }
                }).show();
                return false;
            }

            AppLog.logInfo(logTag, "This device is not supported." );
        }
        return true;
    }

	/** Sets the view to show the given location in the panorama. */
	private void positionPanorama(StreetViewPanorama panorama) {
		if ( storeLat == null  ||  storeLon == null  ||  panorama == null )
			return;

        // Coordinates must be decimal strings such as "30.27"; a non-numeric value throws
        // NumberFormatException here, inside the ready callback on the main thread.
        double latitude = Double.parseDouble( storeLat );
		double longitude = Double.parseDouble( storeLon );
		panorama.setPosition(new LatLng(latitude, longitude));

		panorama.setZoomGesturesEnabled(true);
		panorama.setStreetNamesEnabled( false );
		panorama.setStreetNamesEnabled(  true );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Stopping here leaves streetViewFragment null and requests no panorama; the dialog's
        // cancel or onResume then finishes the activity.
        if (!checkPlayServices()) {
            return;
        }

		setContentView(R.layout.activity_streetview_panaroma);

		/**Initialize Actionbar */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The layout must contain a SupportStreetViewPanoramaFragment with id streetView, or the
		// async call below fails.
		streetViewFragment = (SupportStreetViewPanoramaFragment) getSupportFragmentManager().findFragmentById(R.id.streetView);
		
		// On recreation, saved state takes priority over the intent, so after rotation the values
		// come from onSaveInstanceState rather than the original extras.
		if (savedInstanceState != null) {
			storeLat = savedInstanceState.getString(keyStoreLat);
			storeLon = savedInstanceState.getString(keyStoreLon);
			storeName = savedInstanceState.getString(keyStoreName);
			storeAddress = savedInstanceState.getString(keyStoreAddress);
			storeCity = savedInstanceState.getString(keyStoreCity);
			storeState = savedInstanceState.getString(keyStoreState);
			storeZipcode = savedInstanceState.getString(keyStoreZipcode);
			storePhone = savedInstanceState.getString(keyStorePhone);
		} else {
			storeLat = getIntent().getStringExtra( "com.mm.views.ui.StreetViewActivity#storeLat");
			storeLon = getIntent().getStringExtra( "com.mm.views.ui.StreetViewActivity#storeLon");
			storeName = getIntent().getStringExtra( "com.mm.views.ui.StreetViewActivity#storeName");
			storeAddress = getIntent().getStringExtra( "com.mm.views.ui.StreetViewActivity#storeAddress");
			storeCity = getIntent().getStringExtra( "com.mm.views.ui.StreetViewActivity#storeCity");
			storeState = getIntent().getStringExtra( "com.mm.views.ui.StreetViewActivity#storeState");
			storeZipcode = getIntent().getStringExtra( "com.mm.views.ui.StreetViewActivity#storeZipcode");
			storePhone = getIntent().getStringExtra( "com.mm.views.ui.StreetViewActivity#storePhone");
		}

		// The callback runs on the main thread once the panorama is ready, which is after onCreate
		// returns.
		streetViewFragment.getStreetViewPanoramaAsync(
				new OnStreetViewPanoramaReadyCallback() { 
					@Override
					public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
						positionPanorama(panorama);
					}
				});
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Consumes the first Search press and long Menu presses; every other key, Back included,
		// gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			// Consume the long press on the menu key
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override	
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up navigation only closes the activity, returning to whichever screen started it.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

        // True on the resume that follows the resolution flow, because onActivityResult runs just
        // before onResume.
        if ( playServicesResolved ) {
            finish();
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// All eight fields are written, null or not, before super, under the same keys onCreate
		// reads back.
		outState.putString(keyStoreAddress, storeAddress);
		outState.putString(keyStoreCity, storeCity);
		outState.putString(keyStoreState, storeState);
		outState.putString(keyStoreZipcode, storeZipcode);
		outState.putString(keyStoreLat, storeLat);
		outState.putString(keyStoreLon, storeLon);
		outState.putString(keyStoreName, storeName);
		outState.putString(keyStorePhone, storePhone);
		super.onSaveInstanceState(outState);
	}

}
