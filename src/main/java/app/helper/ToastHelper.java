/*
 * Shows short toast messages from resource ids or strings, centered or with a given gravity and
 * duration.
 */
package app.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public abstract class ToastHelper {
	
	/**
	 * Show toast.
	 * 
	 * @param nResid
	 *            Resource id of the toast message to be shown
	 */
	
	public static void showCenteredToast( int nResid, Context context ) {
		// A null context shows nothing instead of failing.
		if ( context != null ) {
			Toast toast = Toast.makeText( context, context.getResources().getString( nResid ), Toast.LENGTH_SHORT );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();
		}
	}
	public static void showToastWithGravity( int nResid, Context context, int gravity ) {
		if ( context != null ) {
			Toast toast = Toast.makeText( context, context.getResources().getString( nResid ), Toast.LENGTH_SHORT );
			toast.setGravity( gravity, 0, 0 );
			toast.show();
		}
	}
	
	public static void showToastResWithOptions(int nResMessage, Context context, int duration, boolean bCenter) {
		showToastWithOptions(context.getResources().getString(nResMessage), context, duration, bCenter);
	}
	
	public static void showToast(String strText, Context context) {
		// Null or empty text shows nothing. Other text shows centered for the short duration.
		if (strText != null && !TextUtils.isEmpty(strText)) {
			Toast toast = Toast.makeText(context, strText, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * The duration is passed straight to Toast. Without center, the platform's default position is
	 * kept.
	 */
	public static void showToastWithOptions(String text, Context context, int duration, boolean center) {
		Toast toast = Toast.makeText(context, text, duration);
		if ( center ) {
			toast.setGravity( Gravity.CENTER, 0, 0 );
		}
		toast.show();
	}
}
