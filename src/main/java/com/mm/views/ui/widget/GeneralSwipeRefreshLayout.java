/*
 * Adds nothing to SwipeRefreshLayout; the only constructors are the one-argument and two-argument
 * forms, and the second is the one layout inflation calls.
 */
package com.mm.views.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The pull-to-refresh container of the app's lists.
 */
public class GeneralSwipeRefreshLayout extends SwipeRefreshLayout {

    public GeneralSwipeRefreshLayout(Context context) {
        super(context);
    }

    public GeneralSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
