/*
 * Checks that the home-screen widget shows a coupon from a stored brands store. The test stores
 * one store through a StoreTable insert operation and creates a GeoQponsWidget on the shadow
 * AppWidgetManager. It checks that this starts WidgetUpdateService, runs that service, and reads
 * the views it pushed for the widget's id. The Widgets shadow is needed because the service
 * updates by provider, and it sends that update to every widget id of the provider.
 */
package com.mm.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.service.WidgetUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;

/**
 * Registers the Widgets shadow below in place of the default AppWidgetManager shadow, for every
 * test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeoQponsWidgetTest.Widgets.class)
public class GeoQponsWidgetTest {

    /** Robolectric's home screen, which also takes updates addressed to a provider. */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // The update is passed on to each widget id of the provider through the id-array
            // overload, so getViewFor can return the pushed views for a single widget.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void theWidgetShowsAStoredBrandsCoupon() throws Exception {
        TestSupport.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // A store of a brands section (chooser 6), as BrandsStoreFragment keeps it.
        NearbyMallStore store = new NearbyMallStore();
        store.id = 101;
        store.name = "Cedar & Thread Apparel";
        store.tagLine = "20% off all denim";
        store.count = 2;
        ArrayList<ContentProviderOperation> rows = new ArrayList<>();
        // The (byte) 6 marks the store as belonging to a brands section, as the comment above
        // says; only the name and tag line are read back below.
        DataProviderContract.StoreTable.addInsertOperation(DataProviderContract.StoreTable.STORE_URI, rows, store, (byte) 6, 0, null, true);
        // applyBatch takes the provider's authority, so the rows are stored through the same
        // content provider the app reads.
        app.getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", rows);

        // The user puts the widget on the home screen: the system asks the provider for an update.
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Creating the widget sends the provider an update, and in answer the provider starts
        // WidgetUpdateService, which the next lines check.
        int widgetId = shadowOf(widgets).createWidget(GeoQponsWidget.class, R.layout.widget_message);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WidgetUpdateService.class.getName(), started.getComponent().getClassName());
        // The recorded start intent is used to run the service, since Robolectric only records the
        // start and does not run it.
        Robolectric.buildService(WidgetUpdateService.class, started).create().startCommand(0, 1);

        // The widget's view is built from the RemoteViews the service pushed, which the Widgets
        // shadow routed to this widget's id.
        View shown = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("Cedar & Thread Apparel", ((TextView) shown.findViewById(R.id.coupon_title)).getText().toString());
        assertEquals("20% off all denim", ((TextView) shown.findViewById(R.id.coupon_description)).getText().toString());
    }
}
