/*
 * Returns category labels with the localized "all" label first, followed by entries taken from
 * stored comma-separated data whose outer characters are stripped.
 */
package app.helper;

import android.content.Context;
import android.text.TextUtils;

import app.core.AppPreferences;

import com.mm.views.R;

public abstract class CategoryListHelper {

	public static String[] getStoreCategories(Context context) {
		String[] strArray = null;
		String strBuff = null;
		String strCategoryData = AppPreferences.getBusinessCategoryData();

		if (!TextUtils.isEmpty(strCategoryData)) {
			// Example: stored "[A,B]" loses its first and last character to become "A,B", then
			// "all,A,B", which splits into three labels.
			strBuff = strCategoryData.substring(1);
			strBuff = strBuff.substring(0, strBuff.length()-1);
			strBuff = context.getResources().getString(R.string.all)+","+strBuff;
			strArray = strBuff.split(",");
		}
		else {
			strArray = new String [1];
			strArray[0] = context.getResources().getString(R.string.all);
		}

		return strArray;
	}
}
