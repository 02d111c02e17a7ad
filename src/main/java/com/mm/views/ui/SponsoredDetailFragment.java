/*
 * Shows the details of one sponsored store, read from extras on the hosting activity's intent,
 * with buttons to dial its phone or open MapsActivity at its coordinates. onCreateView inflates
 * the layout and calls initViews. initViews reads the extras into fields, fills the text views,
 * hides views whose values are blank and wires both click listeners. The listeners read those same
 * fields when clicked, so they use the values captured when the view was created. onDestroy
 * unregisters any phone-state listener and unbinds the inflated views before the fragment goes
 * away.
 */
package com.mm.views.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mm.views.R;

import app.core.AppConfig;

import app.helper.NetworkUtils;
import app.helper.ProgressDialogHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

public class SponsoredDetailFragment extends BaseFragment {

	private String storeName;
	private String storeDescription;
	private String storeAddress;
	/**
	 * Built in initViews as "City, State Zip" from whichever parts are non-empty; stays null when
	 * all three are empty.
	 */
	private String storeCityStateZip;
	private String phoneNumber;
	private String latitude;
	private String longitude;
	private String storeId;
	private ViewGroup rootView;
	private TextView sponsoredNameView;
	private TextView sponsoredDescView;
	private TextView sponsoredAddressView;
	private TextView sponsoredCityStateZipView;
	private TextView sponsoredPhoneView;
	private TextView callView;
	private TextView mapView;
	/**
	 * Read only by stopPhoneStateListener, which acts only when this and telephonyManager are both
	 * non-null.
	 */
	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;
	private final String logTag = "SponsoredDetailFragment";

	/**
	 * Reads every store extra from the activity's intent, so it must run while the fragment is
	 * attached. The hosting activity must be an AppCompatActivity with a support action bar, or
	 * the first statement throws. The view with id textView_actionbar_title_ref is hidden on this
	 * screen.
	 */
	private void initViews(View view) {

		// set action bar
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		View refreshButtonView = view.findViewById(R.id.textView_actionbar_title_ref); 
		refreshButtonView.setVisibility(View.GONE);

		storeName = getActivity().getIntent().getStringExtra( "OffersFragment#store_name");
		storeDescription = getActivity().getIntent().getStringExtra("OffersFragment#store_description");
		// getExtras() returns null for an intent with no extras, so this line needs the intent to
		// carry at least one extra.
		storeAddress = getActivity().getIntent().getExtras().getString( "OffersFragment#store_address");
		String cityText = getActivity().getIntent().getStringExtra( "OffersFragment#store_city");
		String stateText = getActivity().getIntent().getStringExtra( "OffersFragment#store_state");
		String zipCodeText = getActivity().getIntent().getStringExtra( "OffersFragment#store_zip_code");
		// Example: " Austin ", "TX", "78701" gives "Austin, TX 78701"; an empty city gives "TX
		// 78701"; only a zip gives "78701". Each part is trimmed, and each += runs only after an
		// earlier branch has set a non-null start.
		if ( !TextUtils.isEmpty( cityText ) ) {
			storeCityStateZip = cityText.trim();
		}
		if ( !TextUtils.isEmpty( stateText ) ) {
			if ( !TextUtils.isEmpty( cityText ) ) {
				storeCityStateZip += ", " + stateText.trim();
			}
			else {
				storeCityStateZip = stateText.trim();
			}
		}
		if ( !TextUtils.isEmpty( zipCodeText ) ) {
			if ( !TextUtils.isEmpty( cityText ) || !TextUtils.isEmpty( stateText ) ) {
				storeCityStateZip += " " + zipCodeText.trim();
			}
			else {
				storeCityStateZip = zipCodeText.trim();
			}
		}
		phoneNumber = getActivity().getIntent().getStringExtra( "OffersFragment#store_phone_no");
		latitude = getActivity().getIntent().getStringExtra( "OffersFragment#store_lat");
		longitude = getActivity().getIntent().getStringExtra( "OffersFragment#store_lon");
		storeId = getActivity().getIntent().getStringExtra( "OffersFragment#store_id");
		
		sponsoredNameView = (TextView) view.findViewById(R.id.Textview_sponsoredName);
		sponsoredDescView = (TextView) view.findViewById(R.id.TextView_sponsoredDesc);
		sponsoredAddressView = (TextView) view.findViewById(R.id.TextView_sponsoredAddress);
		sponsoredCityStateZipView = (TextView) view.findViewById(R.id.TextView_sponsoredCityStateZip);
		sponsoredPhoneView = (TextView) view.findViewById(R.id.TextView_sponsoredPhone);


		// Each block sets the text only for a non-null value and hides the view when the value is
		// blank after trimming; a null extra leaves the view as the layout defines it.
		if (storeName != null) {
			sponsoredNameView.setText(storeName);
			if (storeName.trim().equalsIgnoreCase(""))
				sponsoredNameView.setVisibility(TextView.GONE);
		}

		if (storeDescription != null) {
			sponsoredDescView.setText(storeDescription);
			if (storeDescription.trim().equalsIgnoreCase(""))
				sponsoredDescView.setVisibility(TextView.GONE);
		}

		if (storeAddress != null) {
			sponsoredAddressView.setText(storeAddress.trim());
			if (storeAddress.trim().equalsIgnoreCase(""))
				sponsoredAddressView.setVisibility(TextView.GONE);
		}

		if (storeCityStateZip != null) {
			sponsoredCityStateZipView.setText(storeCityStateZip);
			if (storeCityStateZip.trim().equalsIgnoreCase(""))
					sponsoredCityStateZipView.setVisibility(TextView.GONE);
		}
		
		if (phoneNumber != null) {
			sponsoredPhoneView.setText(phoneNumber);
			if (phoneNumber.trim().equalsIgnoreCase(""))
				sponsoredPhoneView.setVisibility(TextView.GONE);
		}
		
		callView = (TextView) view.findViewById(R.id.TextView_call);
		mapView = (TextView) view.findViewById(R.id.TextView_map);
		
		// Null or empty hides the call button; a phone made only of spaces still counts as
		// non-empty here.
		if (TextUtils.isEmpty(phoneNumber)) {
			callView.setVisibility(View.GONE);
		}
		
		// The map button needs both coordinates; if either is missing it is hidden.
		if (TextUtils.isEmpty(latitude)|| TextUtils.isEmpty(longitude)) {
			mapView.setVisibility(View.GONE);
		}

		callView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Devices without telephony get a toast instead of the dialer.
						if (UIUtils.hasTelephony(getActivity())) {
							if (!TextUtils.isEmpty(phoneNumber)) {
								// ACTION_DIAL only opens the dialer with the number filled in; the
								// user places the call, so no call permission is needed.
								startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + phoneNumber)));
							} else {
								ToastHelper.showCenteredToast(R.string.phone_number_not_available, getActivity());
							}
						} else {
								ToastHelper.showCenteredToast(R.string.toast_call_feature_not_supported, getActivity());
						}
					}
				});

		mapView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// This device check comes first, so on devices it flags neither the
						// network nor the coordinates are checked.
						if (UIUtils.isAmazonDevice()) {
							ToastHelper.showCenteredToast(R.string.toast_map_feature_not_supported, getActivity());
							return;
						}
						if (NetworkUtils.isNetworkAvailable(getActivity())) {
							if (latitude != null && longitude != null && latitude.length() >0
								     && longitude.length() > 0) {
								Intent intent = new Intent(getActivity(),MapsActivity.class);
								intent.putExtra( "com.mm.views.ui.MapsActivity#storeLat", latitude);
								intent.putExtra( "com.mm.views.ui.MapsActivity#storeLon", longitude);
								intent.putExtra( "com.mm.views.ui.MapsActivity#storeName", storeName);
								intent.putExtra( "com.mm.views.ui.MapsActivity#storeAddress", storeAddress);
								// City, state and zip are passed raw from the intent, not as the
								// combined storeCityStateZip, so MapsActivity gets them as
								// separate extras.
								intent.putExtra( "com.mm.views.ui.MapsActivity#storeCity",getActivity().getIntent().getStringExtra("OffersFragment#store_city"));
								intent.putExtra( "com.mm.views.ui.MapsActivity#storeState",getActivity().getIntent().getStringExtra("OffersFragment#store_state"));
								intent.putExtra( "com.mm.views.ui.MapsActivity#storeZipcode",getActivity().getIntent().getStringExtra("OffersFragment#store_zip_code"));
								intent.putExtra( "com.mm.views.ui.MapsActivity#storePhone",phoneNumber);
								startActivity(intent);
							} else {
								ToastHelper.showCenteredToast(R.string.toast_location_not_available, getActivity());
							}
						} else {
								ToastHelper.showCenteredToast(R.string.toast_network_not_available, getActivity());
						}
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHelper(false, logTag);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle b) {
		if (AppConfig.PORTRAIT_ONLY) {
	    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
	    }
		// Inflated with a null parent, so the layout's root params are dropped; the next line sets
		// match-parent params explicitly.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_sponsored_detail, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		initViews(rootView);
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// Unregisters before the views are torn down and before super.onDestroy runs.
		stopPhoneStateListener();
        if (rootView != null) {
                View view = rootView.findViewById(R.id.fragment_sponsored_detail_root_view);
                // Unbinds the views under the layout's root view id, then asks for a garbage
                // collection to reclaim them.
                UIUtils.unbindViews(view);
                System.gc();
        }
        super.onDestroy();
	}

	//Stop the listener for telephony state if one was registered
	public void stopPhoneStateListener(){
		if (null != phoneStateListener && null != telephonyManager) {
			// LISTEN_NONE removes every event this listener was registered for.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	/**
	 * Dismisses the shared progress dialog through ProgressDialogHelper whenever it is run.
	 */
	final Runnable cleanupRunnable = new Runnable() {
        public void run() {
                ProgressDialogHelper.dismissProgressDialog();
        }
	};
}
