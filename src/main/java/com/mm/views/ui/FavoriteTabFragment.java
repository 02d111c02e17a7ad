/*
 * Shows three favorites tabs (stores, offers and my coupons) as buttons above a single frame,
 * content_tab_frame. initTabs runs from onCreateView and wires each button to set tabIndex and
 * call updateTabUi. onActivityCreated then calls updateTabUi once to show the current tab.
 * updateTabUi highlights the chosen button and puts the matching fragment into the frame, either
 * reattaching one found by its tag or replacing the frame's content with a new instance.
 */
package com.mm.views.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.mm.views.R;

import app.core.AppLog;

public class FavoriteTabFragment extends BaseFragment {
    private final String logTag = "FavoriteTabFragment";
    private Button storeButton;
    private Button offerButton;
    private Button couponButton;
    private ViewGroup rootView;
    /**
     * 0 is stores, 1 is offers and 2 is my coupons. onCreate resets it to 0, so a recreated
     * fragment opens on the store tab. A value outside 0..2 matches no case and changes nothing.
     */
    private byte tabIndex;

    /**
     * Holds the fragment last found or created by updateTabUi; it is written there and not read
     * anywhere else.
     */
    private Fragment currentFragment;

    private void initTabs() {
        storeButton = (Button) rootView.findViewById(R.id.button_favorite_store);
        // Selected up front to match the default tabIndex of 0 before updateTabUi runs.
        storeButton.setSelected(true);
        offerButton = (Button) rootView.findViewById(R.id.button_favorite_offer);
        couponButton = (Button) rootView.findViewById(R.id.button_my_coupon);


        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabIndex = 0;
                updateTabUi();
            }
        });
        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabIndex = 1;
                updateTabUi();
            }
        });
        couponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabIndex = 2;
                updateTabUi();
            }
        });
    }

    private void updateTabUi() {
        AppLog.debug(logTag, "updateTabUi(): index " + tabIndex);
        // Each case clears the other two buttons, selects its own, then attaches the fragment
        // found under its tag or replaces the frame with a new one.
        switch (tabIndex) {
            case 0:
                offerButton.setSelected(false);
                couponButton.setSelected(false);
                storeButton.setSelected(true);

                // Uses the activity's fragment manager, not a child manager, so these tags are
                // looked up across the whole activity. getActivity is non-null only while the
                // fragment is attached.
                currentFragment = getActivity().getSupportFragmentManager()
                        .findFragmentByTag("FavoriteStoresFragment");
                // attach only has an effect if the found fragment was detached.
                // commitAllowingStateLoss lets the commit go through after state is saved, at the
                // cost that the change can be lost on restore.
                if (currentFragment != null && currentFragment instanceof FavoriteStoresFragment) {
                    AppLog.debug(logTag, "updateTabUi(): attach exsiting favorite store");
                    getActivity().getSupportFragmentManager().beginTransaction().attach(
                            currentFragment).commitAllowingStateLoss();
                } else {
                    AppLog.debug(logTag, "updateTabUi(): create new fav store frag");
                    currentFragment = new FavoriteStoresFragment();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_tab_frame, currentFragment,
                                    "FavoriteStoresFragment")
                            .commitAllowingStateLoss();
                }
                break;
            case 1:
                offerButton.setSelected(true);
                couponButton.setSelected(false);
                storeButton.setSelected(false);
                currentFragment = getActivity().getSupportFragmentManager()
                        .findFragmentByTag("FavoriteOffersFragment");
                if (currentFragment != null && currentFragment instanceof FavoriteOffersFragment) {
                    AppLog.debug(logTag, "updateTabUi(): attach exsiting favorite offer");
                    getActivity().getSupportFragmentManager().beginTransaction().attach(
                            currentFragment).commitAllowingStateLoss();
                } else {
                    AppLog.debug(logTag, "updateTabUi(): create new fav offers frag");
                    currentFragment = new FavoriteOffersFragment();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_tab_frame, currentFragment,
                                    "FavoriteOffersFragment")
                            .commitAllowingStateLoss();
                }
                break;
            case 2:
                offerButton.setSelected(false);
                couponButton.setSelected(true);
                storeButton.setSelected(false);
                currentFragment = getActivity().getSupportFragmentManager()
                        .findFragmentByTag("FavoriteMyCouponFragment");
                // The tag "FavoriteMyCouponFragment" holds a FavoriteOffersVariantFragment. This
                // check must name that class, or a new instance would replace the frame on every
                // tap.
                if (currentFragment != null && currentFragment instanceof FavoriteOffersVariantFragment) {
                    AppLog.debug(logTag, "updateTabUi(): attach exsiting My coupon");
                    getActivity().getSupportFragmentManager().beginTransaction().attach(
                            currentFragment).commitAllowingStateLoss();
                } else {
                    AppLog.debug(logTag, "updateTabUi(): create new my coupon frag");
                    currentFragment = new FavoriteOffersVariantFragment();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_tab_frame, currentFragment,
                                    "FavoriteMyCouponFragment")
                            .commitAllowingStateLoss();
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug(logTag, "onActivityCreated()");
        // This runs after onCreateView, so the buttons used by updateTabUi already exist.
        updateTabUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(logTag, "onCreate()");
        tabIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(logTag, "onCreateView()");
        // Marks the fragment as adding options menu items, so the host activity calls its menu
        // callbacks.
        setHasOptionsMenu(true);
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_favorite_tab, container, false);
        // Replaces the inflated layout params so the root fills its container in both directions.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initTabs();
        return rootView;
    }

    @Override
    public void onDestroy() {
        AppLog.debug(logTag, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        AppLog.debug(logTag, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLog.debug(logTag, "onResume()");
        super.onResume();
    }
}
