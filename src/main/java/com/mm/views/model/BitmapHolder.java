package com.mm.views.model;

import android.graphics.Bitmap;

import java.util.Hashtable;

/**
 * A helper class that acts like a dynamic scratch pad. This keeps track of
 * loaded bitmaps. Limit of 100
 *
 */
public class BitmapHolder {
    private static final String TAG = "BitmapHolder";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built holder.
     */
    private static volatile BitmapHolder uniqueInstance;  //Singleton instance

    private Hashtable<String, Bitmap> mBitmapTable;
    private static final int MAX_BITMAPS = 100;

    private BitmapHolder() {
        mBitmapTable = new Hashtable<String, Bitmap>();
    }

    public static BitmapHolder getInstance() {
        if (uniqueInstance == null) {
            synchronized (BitmapHolder.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new BitmapHolder();
                }
            }
        }
        return uniqueInstance;
    }

    public void add(String url, Bitmap bitmap) {
        // Hashtable key order is not insertion order, so the evicted entry is arbitrary, not the
        // oldest. Eviction runs before the null check, so a rejected add still removes one.
        if (mBitmapTable.size() >= MAX_BITMAPS) {
            // Table is full: drop one entry without recycling its bitmap
            String bitmapUrl = mBitmapTable.keys().nextElement();
            mBitmapTable.get(bitmapUrl);

            mBitmapTable.remove(bitmapUrl);
        }

        if (url != null && bitmap != null) {
            mBitmapTable.put(url, bitmap);
        }
    }

    public void flush() {
        mBitmapTable.clear();
    }

    public Bitmap get(String url) {
        return mBitmapTable.get(url);
    }
}
