package app.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.mm.views.R;

/**
 * Holds at most one dialog in static state; every show method dismisses the current dialog first.
 * All dialog work is posted to the handler passed in, which must run on the UI thread.
 */
public abstract class ProgressDialogHelper {
	private static ProgressDialog progressDialog;
	
	private static Handler progressHandler;
	
	/**
	 * Consumes only the first press of the search key. Repeats and other keys, back included, get
	 * default handling.
	 */
	private static final DialogInterface.OnKeyListener progressKeyListener = new DialogInterface.OnKeyListener() {

		public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
			if ( keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ) {
				return true;
			}
			
			return false;
		}

	};
	
	
	/**
	 * Dismiss progress dialog.
	 */
	public static void dismissProgress() {
		dismissCurrentDialog();
	}
	
	/**
	 * A dismiss failure is logged, and the reference is cleared anyway so isProgressShowing turns
	 * false.
	 */
	private static void dismissCurrentDialog() {
		if ( progressDialog != null ) {
			try {
				progressDialog.dismiss();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			progressDialog = null;
		}
	}
	
	
	/**
	 * Posts to the given handler, not to the stored progressHandler.
	 */
	public static void dismissProgressOnHandler(Handler handler) {
		handler.post(new Runnable() {

			public void run() {
				dismissProgress();
			}
			
		});	
	}
	
	/**
	 * Does nothing until one of the show methods has stored a handler.
	 */
	public static void dismissProgressDialog() {
		if (progressHandler != null) {
			progressHandler.post(new Runnable() {
				public void run() {
					dismissProgress();
				}
			});
		}		
	}
	
	/**
	 * Turns true only when the posted runnable assigns the dialog. A show that is posted but has
	 * not run yet still reports false.
	 */
	public static boolean isProgressShowing() {
		return (progressDialog != null) ? true : false;
	}
	
	public static void showProgressWithCancelRes(int nResId, final Context context, Handler handler, final DialogInterface.OnCancelListener listener) {
		showProgressWithCancel( context.getResources().getString( nResId ), context, handler, listener );
	}
	
	/**
	 * Show progress dialog with cancel listener 
	 * Use dismissProgress when operation completed.
	 * 
	 * @param message
	 *            Message to be displayed
	 */
	public static void showProgressWithCancel( final String message, final Context context, Handler handler, final DialogInterface.OnCancelListener listener ) {
		// The last handler passed wins, and dismissProgressDialog posts to it.
		progressHandler = handler;
		progressHandler.post( new Runnable() {

			public void run() {
				dismissProgress();

				try {
					progressDialog = new ProgressDialog( context );

					progressDialog.setOnKeyListener( progressKeyListener );
					progressDialog.setOnCancelListener( listener );
					progressDialog.setCanceledOnTouchOutside( false );
					progressDialog.setTitle( context.getResources().getString( R.string.app_name ) );
					progressDialog.setIcon( R.mipmap.ic_launcher );
					progressDialog.setMessage( message );

					// If creation or show throws, the error is ignored. A dialog object created
					// before the failure stays referenced until the next dismiss.
					progressDialog.show();
				} catch ( Exception e ) {}
			}
			
		} );
	}
	
	/**
	 * Show and block UI with AlertDialog progress using passed handler and title
	 * should be called on UI.
	 * 
	 * Use dismissProgress to actually remove box.
	 * 
	 * @param nResMsg
	 *            Resource id of the message to be displayed.
	 * @param blockUI
	 *            Block UI.
	 * @param handler
	 *            Handler
	 * @param context
	 *            Context
	 */
	public static void showCancelableProgressRes( int nResMsg, final boolean blockUI, final Handler handler, final Context context ) {
		showCancelableProgress( context.getResources().getString( nResMsg ), blockUI, handler, context );
	}
	
	/**
	 * Show and block UI with AlertDialog progress using passed handler and title
	 * should be called on UI.
	 * 
	 * Use dismissProgress to actually remove box.
	 * 
	 * @param message
	 *            Message to be displayed.
	 * @param blockUI
	 *            Block UI.
	 * @param handler
	 *            Handler
	 * @param context
	 *            Context
	 */
	public static void showCancelableProgress( final String message, final boolean blockUI, final Handler handler, final Context context ) {
		progressHandler = handler;
		progressHandler.post( new Runnable() {
			public void run() {
				dismissProgress();

				try {
					progressDialog = new ProgressDialog( context );

					progressDialog.setOnKeyListener( progressKeyListener );

					// With blockUI true, outside taps are ignored but back still cancels. With
					// false, the dialog cannot be cancelled at all.
					if ( blockUI ) {
						progressDialog.setCanceledOnTouchOutside( false );
					} else {
						progressDialog.setCancelable( false );
					}

					progressDialog.setTitle( context.getResources().getString( R.string.app_name ) );
					progressDialog.setIcon( R.mipmap.ic_launcher );
					progressDialog.setMessage( message );

					progressDialog.show();
				} catch (Exception e) {}
			}
			
		});
	}
	
	/**
	 * Show and block UI with AlertDialog progress using passed handler and
	 * resource message id should be called on UI.
	 * 
	 * Use dismissProgress to actually remove box.
	 * 
	 * @param nResMsg
	 *            Resource id of the message to be displayed.
	 * @param blockUI
	 *            Block UI.
	 * @param handler
	 *            Handler
	 * @param context
	 *            Context
	 */
	public static void showMessageProgressRes( int nResMsg, final boolean blockUI, final Handler handler, final Context context ) {
		showMessageProgress( context.getResources().getString( nResMsg ), blockUI, handler, context );
	}
	
	/**
	 * Show and block UI with AlertDialog progress without title using passed
	 * handler should be called on UI.
	 * 
	 * Use dismissProgress to actually remove box.
	 * 
	 * @param message
	 *            Message to be displayed.
	 * @param blockUI
	 *            Block UI.
	 */
	public static void showMessageProgress( final String message, final boolean blockUI, final Handler handler, final Context context ) {
		progressHandler = handler;
		progressHandler.post( new Runnable() {
			public void run() {
				dismissProgress();

				try {
					progressDialog = new ProgressDialog( context );

					progressDialog.setOnKeyListener( progressKeyListener );

					if ( blockUI ) {
						progressDialog.setCanceledOnTouchOutside( false );
					} else {
						progressDialog.setCancelable( false );
					}

					// Unlike the other show methods, no title or icon is set.
					progressDialog.setMessage( message );

					progressDialog.show();
				} catch ( Exception e ) {}
			}
		});
	}
	
	public static void showKeyProgressRes( int nResMessage, final Context context, Handler handler, final DialogInterface.OnCancelListener onCancelListener, final DialogInterface.OnKeyListener onKeyCancelListener ) {
		showKeyProgress( context.getResources().getString( nResMessage ), context, handler, onCancelListener, onKeyCancelListener );
	}
	
	
	/**
	 * Show and key not blocked UI with AlertDialog progress using passed handler
	 * and title should be called on UI.
	 * 
	 * Use dismissProgress to actually remove box.
	 * 
	 * @param message
	 *            Message to be displayed.
	 */
	public static void showKeyProgress( final String message, final Context context, Handler handler, final DialogInterface.OnCancelListener onCancelListener, final DialogInterface.OnKeyListener onKeyCancelListener ) {
		progressHandler = handler;
		progressHandler.post( new Runnable() {
			public void run() {
				dismissProgress();

				try {
					progressDialog = new ProgressDialog( context );

					// A caller-supplied key listener replaces the default search-key suppression.
					if ( onKeyCancelListener != null ) {
						progressDialog.setOnKeyListener( onKeyCancelListener );
					} else {
						progressDialog.setOnKeyListener( progressKeyListener );
					}

					progressDialog.setOnCancelListener( onCancelListener );
					progressDialog.setCanceledOnTouchOutside( false );
					progressDialog.setMessage( message );

					progressDialog.show();
				} catch ( Exception e ) {}
			}	
		});
	}
	
	public ProgressDialogHelper() { }
}
