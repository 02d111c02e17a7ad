/*
 * Loads a Bitmap for a URL once, inside the constructor: it checks the shared BitmapHolder cache
 * first, otherwise downloads and decodes over HttpURLConnection, and caches any successful decode.
 * Callers read the result through getBitmap. That result is null for a null or empty URL and for a
 * failed fetch or decode. The constructor does blocking network work, so it must not run on
 * Android's main thread.
 */
package com.mm.views.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import app.core.AppLog;

public class BitmapFromUrl {
    private static final String TAG = "BitmapFromUrl";
    private Bitmap bitmap = null;

    public BitmapFromUrl(String url) {
        // Null and empty URLs return early, which leaves bitmap null without touching the cache.
        if (url == null)
            return;
        if (url.equals(""))
            return;
        BitmapHolder bitmapHolder = BitmapHolder.getInstance();
        // A cache hit returns straight away with no network access.
        bitmap = bitmapHolder.get(url);
        if (bitmap != null)
            return;
        InputStream in = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url)
                    .openConnection();
            connection.setDoInput(true);
            // Connecting may wait up to 30000 ms, and each read may wait up to another 30000 ms,
            // before a timeout exception ends the load.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.connect();
            in = connection.getInputStream();
            // decodeStream returns null for data it cannot decode, which is why the cache add
            // below is guarded.
            bitmap = BitmapFactory.decodeStream(in);

            if (bitmap != null)
                bitmapHolder.add(url, bitmap);
        } catch (OutOfMemoryError e) {
            AppLog.log(TAG, "EXCEPTION: OutOfMemoryError");
            e.printStackTrace();
        } catch (MalformedURLException e) {
            AppLog.log(TAG, "EXCEPTION: MalformedURLException");
            AppLog.log(TAG, "BitmapFromUrl: url: " + url);
            e.printStackTrace();
        } catch (IOException e) {
            AppLog.log(TAG, "EXCEPTION: IOException");
            e.printStackTrace();
        } catch (Exception e) {
            AppLog.log(TAG, "EXCEPTION: Exception");
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not decoding succeeded; if the connection failed
            // first, in is still null and the close is skipped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AppLog.log(TAG, "EXCEPTION: IOException");
                    e.printStackTrace();
                }
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
