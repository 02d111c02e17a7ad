/*
 * Static helpers for sharing and simple dialogs. shareMessage tries to share a cached copy of an
 * image and falls back to plain text with the URL appended. Other methods show a single shared
 * error dialog, open the app store page, share a list as text and build a diagnostic footer. The
 * static shareDialog field is shared by showErrorDialog and dismissShareDialog.
 */
package app.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.core.AppLog;
import app.core.AppPreferences;

import com.mm.views.R;
import com.mm.views.ui.BaseFragment;
import com.mm.views.util.UiApplication;

import java.io.File;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

@SuppressLint("StringFormatMatches")
public class ShareHelper extends BaseFragment {
	
	/**
	 * Holds at most one error dialog. Showing a new one dismisses the previous dialog first.
	 */
	private static AlertDialog shareDialog;
	private final String TAG = "ShareHelper";
	
	public static void shareMessage(String imageUrl, String shareMessage, ImageLoader imageLoader, Context context) {
		if ( context == null ) return;
		
		AppLog.logDebug("ShareHelper", "shareMessage()");
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
				
		boolean shared = false;
		
		// The image is copied to a fixed cache file, so each share overwrites the previous one.
		File tmpImageFile = FileHelper.getCacheFile(context, "ShareImage", "jpg");
		if (tmpImageFile != null) {
			// Share the couponImage only if image is available in cache
			File sourceImageFile = null;
			try {
				DiskCache imgLoaderCache = imageLoader.getDiskCache();
				// Only an image already in the loader's disk cache is shared. Nothing is
				// downloaded here, so an uncached image falls back to text.
				if(imgLoaderCache != null && DiskCacheUtils.findInCache( imageUrl, imgLoaderCache) != null) {
					sourceImageFile = imgLoaderCache.get(imageUrl);
					AppLog.logDebug("ShareHelper", "shareMessage(): Inside image loader storage cache");
				}
			} catch (Exception e) {
				AppLog.logWarning("ShareHelper", "shareMessage(): " + e);
			}
			
			if (sourceImageFile != null) {
				shared = FileHelper.copyFile(sourceImageFile.getAbsolutePath(), tmpImageFile.getAbsolutePath());
				
				if (shared) {
					intent.setType("image/*");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Uri contentUri = FileProvider.getUriForFile(UiApplication.instance, "com.mm.views.provider", tmpImageFile);
						intent.putExtra(Intent.EXTRA_STREAM, contentUri);
					} else {
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpImageFile));
					}
				}
			}
		}
		
		if (!shared) {
			intent.setType("text/plain");
			if (imageUrl != null && (imageUrl.startsWith("www.") || imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
				shareMessage += "\n\n" + imageUrl;
			}
			intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		}
		
		context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_via)));
	}
	
	public static void dismissShareDialog() {
		if(shareDialog!=null && shareDialog.isShowing()) {
		shareDialog.dismiss();
		}
	}
	
	public static void showErrorDialog(Context context, String strText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				// Consumes the first press of the search key so it cannot act while the dialog is
				// open. All other keys pass through.
				if (arg1 == KeyEvent.KEYCODE_SEARCH && arg2.getRepeatCount() == 0) {
					return true;
				} else {

					return false;
				}
			}
		});
		builder.setMessage(strText);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						// Reads the static field at click time, which refers to the dialog created
						// below.
						shareDialog.dismiss();
					}
				});
		if (shareDialog != null) {
			shareDialog.dismiss();
		}
		shareDialog = builder.create();
		shareDialog.show();
	}
	
	public static void openMarketPage(Activity context) {
		try {
			String marketLink = context.getResources().getString(
					R.string.android_market_url);
			// Amazon devices get the Amazon store link. A failure to start the view intent shows
			// an error dialog instead.
			if(UIUtils.isAmazonDevice()){
				marketLink = context.getResources().getString(
						R.string.android_amazon_market_url);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(marketLink));
			context.startActivity(intent);
		} catch (Exception e) {
			ShareHelper.showErrorDialog(context, context.getResources()
					.getString(R.string.activity_not_found));
		}
	}
	
	/**
	 * Shares a list as text: the title as subject and first line, then one entry after another.
	 */
	public static void shareList(Context context, String title, java.util.ArrayList<String> items) {
		// Example: title "Tops" with items "A" and "B" gives "Tops\n\nA\nB\n".
		StringBuilder text = new StringBuilder(title).append("\n\n");
		for (String item : items) {
			text.append(item).append("\n");
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_via)));
	}

	public static String getShareFooter(Context context) {
		String id = AppPreferences.getUserDeviceId();
		
		// Example result: "\n\n<device id> / <app name> / 13 / 8.0.9", where 13 is the OS release
		// string.
		String strFooterMessage = "\n\n"+id+" / "+context.getResources().getString(R.string.app_name)+
				" / "+Build.VERSION.RELEASE + " / 8.0.9";
		return strFooterMessage;
	}
}
