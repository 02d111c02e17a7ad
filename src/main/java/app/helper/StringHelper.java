/*
 * Holds shared search and location state as public static fields, and converts text to title case.
 */
package app.helper;

import java.util.Locale;
import java.util.StringTokenizer;

public abstract class StringHelper {
	
	public static boolean radiusChanged = false;
	public static boolean cityStateEntered = false;
	public static boolean locationChanged = false;
	public static String enteredState = "";
	public static String enteredCity;
	public static String enteredZipCode;
	public static int searchRadius = 15;
	public static boolean isDownloading = false;
	
	/**
	 * Lowercases the text, then capitalizes each whitespace-separated token. For example, "new
	 * YORK city" becomes "New York City", with the repeated spaces collapsed to one.
	 */
	public static String toTitleCase(String text) {
		StringBuffer sb = new StringBuffer();
		text = text.toLowerCase(Locale.ENGLISH);
		StringTokenizer st = new StringTokenizer(text);
		String val = "";
		while (st.hasMoreTokens()) {
			val = st.nextToken();
			val = val.substring(0, 1).toUpperCase(Locale.ENGLISH)
					+ val.substring(1)
					+ " ";
			sb.append(val);
		}
		return sb.toString().trim();
	}
	
}
