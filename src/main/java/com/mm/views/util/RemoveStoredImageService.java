/*
 * Runs as a started service that prunes stored coupons: each start command queries the
 * cached-coupon table through a CursorLoader with an expiry filter and removes each matching row's
 * image from the disk and memory caches of the CachedImageLoader singleton. It then deletes those
 * rows with the same where clause and stops itself. On API 26 and up, onCreate first promotes the
 * service to the foreground. All the work runs synchronously inside onStartCommand, because
 * loadInBackground is called directly rather than through a LoaderManager.
 */
package com.mm.views.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;

import androidx.loader.content.CursorLoader;

import app.core.AppLog;
import app.helper.CachedImageLoader;
import app.helper.NotificationHelper;

import com.mm.views.data.provider.DataProviderContract.CachedCouponTable;
import com.mm.views.service.BaseService;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class RemoveStoredImageService extends BaseService {
    /**
     * Notification id for startForeground; the platform rejects an id of 0 there.
     */
    private final int notificationId = 19712;
    /**
     * channelName is passed as the channel name and also as the notification's other two text
     * arguments.
     */
    private final String channelId = "com.mm.views.cleanup";
    private final String channelName = "Cache Cleanup";

    /**
     * Created on the first getCacheManager call. It wraps the loader that UiApplication
     * initializes with the cacheTwo directory, so that init must already have run.
     */
    private CachedImageLoader cacheManager;

    private ImageLoader getCacheManager() {
        if (cacheManager == null) {
            cacheManager = CachedImageLoader.getInstance();
        }

        return cacheManager;
    }

    // Drops the cached images of the matching stored coupons from both caches, then deletes those rows.
    public void removeOldCoupons(Context context) {
        // The same where string is reused for the delete below, so the rows removed are those
        // whose images were just evicted; String.valueOf(20160) appends "20160" to the filter
        // fragment.
        String where = CachedCouponTable.CACHE_EXPIRY_FILTER + String.valueOf(20160);
        Cursor c = new CursorLoader(context, CachedCouponTable.CACHED_COUPON_URI, new String[] {
                        "COUPON_SERVER_PATH",
                        "COUPON_ID" },
                where, null, "false").loadInBackground();
        if (c != null) {
            if (c.getCount() > 0) {
                // Rewinds to before the first row so that the first moveToNext lands on row 0.
                c.moveToPosition(-1);
                // An exception ends the loop early, yet the delete below still runs for every
                // matching row.
                try {
                    DiskCache diskCache = getCacheManager().getDiskCache();
                    MemoryCache memoryCache = getCacheManager().getMemoryCache();
                    while (c.moveToNext()) {
                        if (diskCache != null) {
                            // Column 0 is COUPON_SERVER_PATH, the key both caches were filled
                            // under; a null cache is skipped rather than failing.
                            DiskCacheUtils.removeFromCache(c.getString(0), diskCache);
                        }
                        if (memoryCache != null) {
                            MemoryCacheUtils.removeFromCache(c.getString(0), memoryCache);
                        }
                    }
                } catch (Exception e) {
                    AppLog.error("OfferImageHelper", "Error in deleteOldCouponsFromLocalStorage " + e);
                }
                // Runs only when the query matched at least one row.
                context.getContentResolver().delete(CachedCouponTable.CACHED_COUPON_URI, where, null);
            }
            c.close();
        }
        // Reached on every path, including a null cursor, so the service never stays running after
        // one pass.
        this.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug("RemoveStoredImageService", "onCreate()");
        // Before API 26 the service runs without a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = NotificationHelper.buildNotification(getApplicationContext(), channelId, channelName, channelName, NotificationManager.IMPORTANCE_LOW);
            startForeground(notificationId, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, 0, startId);
        removeOldCoupons(this);
        // START_STICKY lets the system restart the service after a kill with a null intent, which
        // removeOldCoupons never reads.
        return Service.START_STICKY;
    }
}
