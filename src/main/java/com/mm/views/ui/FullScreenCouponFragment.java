/*
 * Builds its whole view in code: one black ImageView that fills the screen and shows, scaled to
 * fit, the image file at the path the host's intent carries under COUPON_PATH. It reads the
 * activity's intent, not fragment arguments, so the path must come with the launching intent, as
 * FullScreenCouponActivity receives it.
 */
package com.mm.views.ui;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;

/**
 * Shows a saved coupon's image (the file at the host intent's COUPON_PATH) over the whole screen.
 */
public class FullScreenCouponFragment extends BaseFragment {

    public static final String COUPON_PATH = "FullScreenCouponFragment#coupon_path";

    private final String logTag = "FullScreenCouponFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String path = getActivity().getIntent().getStringExtra(COUPON_PATH);
        AppLog.debug(logTag, "onCreateView(): " + path);
        // The cast expects an AppCompatActivity host. The Up arrow appears only when that host has
        // an action bar, and the host handles the android.R.id.home press.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // decodeFile returns null when the file is missing or cannot be decoded, and the view then
        // shows only its black background.
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        return imageView;
    }
}
