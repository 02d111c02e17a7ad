/*
 * Reads favorite coupon ids and favorite store ids from the app's content provider into public
 * static arrays, then builds, for each favorite store, the list of its remaining chooser values.
 * The results are shared static state that other code reads after these calls. loadStoreChoosers
 * works from favoriteStoreIds, so loadFavoriteStoreId must run first or the map stays empty. Each
 * query runs synchronously through CursorLoader.loadInBackground on the calling thread.
 */
package app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.ui.FavoriteSyncActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.AppLog;

public abstract class FavoriteSyncHelper {
    /**
     * Set by loadFavoriteOfferIds; null when the last load found no rows.
     */
    public static long[] offerIds;
    public static ArrayList syncQueue = new ArrayList<>();
    /**
     * Set by loadFavoriteStoreId; null when no store row matched.
     */
    public static long[] favoriteStoreIds = null;
    /**
     * Maps a store id, as a decimal string, to its list of chooser bytes.
     */
    public static HashMap storeChoosersById = new HashMap<>();
    public static androidx.collection.LongSparseArray storeCache = null;
    public static androidx.collection.LongSparseArray offerCache = new androidx.collection.LongSparseArray();

    /**
     * Starts the favorite sync activity.
     *
     * @param context activity used to start the favorite sync screen
     */
    public static void openFavoriteSync(Activity context) {
        //launch the favorite sync activity
        Intent intent = new Intent(context, FavoriteSyncActivity.class);
        context.startActivity(intent);
    }

    public static long loadFavoriteOfferIds(Context context) {
        AppLog.trace("FavoriteSyncHelper", "getFavoriteOfferIds() Start");
        // Reset first so a query with no rows leaves null rather than ids from an earlier call.
        offerIds = null;
        Cursor mCursor;
        int len;
        mCursor = new CursorLoader(context,
                DataProviderContract.CouponTable.COUPON_URI,
                new String[]{"COUPON_ID"},
                "(COUPON_CHOOSER=25)", null, "false").loadInBackground();
        // len counts filled slots and equals the array length once the cursor is exhausted; it is
        // 0 when the cursor is null or empty.
        len = 0;
        if (mCursor != null && mCursor.getCount() > 0) {
            int activeIndex = 0;
            mCursor.moveToPosition(-1);
            offerIds = new long[mCursor.getCount()];
            while (mCursor.moveToNext()) {
                offerIds[activeIndex++] = mCursor.getInt(0);
                len++;
            }
        }
        if (mCursor != null) {
            mCursor.close();
        }
        AppLog.trace("FavoriteSyncHelper", "getFavoriteOfferIds() End");
        return len;
    }

    public static void loadFavoriteStoreId(Context context) {
        AppLog.trace("FavoriteSyncHelper", "getFavoriteStoreId() Start");
        Cursor mCursor;
        mCursor = new CursorLoader(context,
                DataProviderContract.StoreTable.STORE_URI,
                new String[]{"STORE_ID"},
                "STORE_CHOOSER=24", null, "false").loadInBackground();


        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToPosition(-1);
            favoriteStoreIds = new long[mCursor.getCount()];
            int i = 0;
            while (mCursor.moveToNext()) {
                favoriteStoreIds[i++] = mCursor.getInt(0);
            }
        } else {
            favoriteStoreIds = null;
        }
        if (mCursor != null) {
            mCursor.close();
        }
        AppLog.trace("FavoriteSyncHelper", "getFavoriteStoreId() End");
    }

    public static void loadStoreChoosers(Context context) {
        AppLog.trace("FavoriteSyncHelper", "getChoosersForFavoriteStores() Start");
        Cursor cursor;
        storeChoosersById.clear();
        ArrayList<Byte> choosers;
        // Nothing is added when favoriteStoreIds is null or empty, leaving the map cleared.
        if (favoriteStoreIds != null && favoriteStoreIds.length > 0) {
            int index = 0;
            for (long id : favoriteStoreIds) {
                // Each store gets its own query, excluding rows whose chooser is 24 or 26.
                cursor = new CursorLoader(context,
                        DataProviderContract.StoreTable.STORE_URI,
                        new String[]{"STORE_CHOOSER"},
                        "STORE_ID=" + favoriteStoreIds[index] + " AND STORE_CHOOSER !=24 AND STORE_CHOOSER !=26", null, "false").loadInBackground();
                choosers = new ArrayList<>();

                if (cursor != null && cursor.getCount() > 0) {
                    int chooser = 0;
                    cursor.moveToPosition(-1);
                    choosers.clear();
                    while (cursor.moveToNext()) {
                        chooser = cursor.getInt(0);
                        // Stored as byte, so a value keeps its number only within -128 to 127.
                        choosers.add((byte) chooser);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                // A store with no matching rows still gets an entry, holding an empty list.
                storeChoosersById.put(id + "", choosers);
                index++;
            }
        }
        AppLog.trace("FavoriteSyncHelper", "getChoosersForFavoriteStores() End");
    }
}
