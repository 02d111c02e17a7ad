package app.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.core.AppLog;

/**
 * Opens the user's mail app with a prepared message (feedback from More, logs from Search).
 */
public final class MailHelper {

	private MailHelper() {
	}

	/**
	 * Any of cc and bcc may be null. Only mail apps answer ACTION_SENDTO with a mailto: URI.
	 */
	public static void sendEmail(Activity activity, String[] to, String[] cc, String[] bcc,
			String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		if (cc != null) {
			intent.putExtra(Intent.EXTRA_CC, cc);
		}
		if (bcc != null) {
			intent.putExtra(Intent.EXTRA_BCC, bcc);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppLog.error("MailHelper", "sendEmail(): no mail app: " + e);
		}
	}
}
