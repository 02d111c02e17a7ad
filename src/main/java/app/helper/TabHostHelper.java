/*
 * Builds and shows the bottom tab bar when tabs are enabled, and otherwise hides its container.
 * setTabHostEnabled must be called before setup. If it is not, tabs stay disabled, the host is
 * never looked up and getTabHost returns null. setup fills six tabs in a fixed order, with the
 * last one hidden. Tab changes from HomeActivity are forwarded to its selectTab.
 */
package app.helper;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import app.core.AppLog;

import com.mm.views.R;
import com.mm.views.ui.HomeActivity;

public final class TabHostHelper {
	
	private TabHost tabHost;
	private boolean tabsEnabled = false;

	/**
	 * Inflates a tab view labelled with the given text and sets its height in pixels from a dp
	 * size chosen per device. The label doubles as the tab's tag, and all tabs share the same tab
	 * content view.
	 */
	private TabHost.TabSpec createTabSpec(String label, Drawable icon,
			View view, Activity activty) {
		
		ViewGroup viewgroup = (ViewGroup) view.findViewById(android.R.id.tabs);
		View tabView = LayoutInflater.from(activty).inflate(R.layout.tab,viewgroup, false);
		TextView textView = (TextView) tabView.findViewById(R.id.title);
		textView.setText(label);
		final DisplayMetrics dm = activty.getResources().getDisplayMetrics();
		// Medium density counts as a small device only when telephony is present.
		final boolean isLowDeviceSize = UIUtils.hasTelephony(activty)	&& dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM;
		
		int tabSize = 0;
		
		if ( isLowDeviceSize && !UIUtils.isAmazonDevice()) {
			tabSize = 80;
		}
		else {
			tabSize = 42;
		}
		
		// Amazon devices always use 54 dp, overriding both earlier choices.
		if( UIUtils.isAmazonDevice() ){
			tabSize = 54;
		}
		
		// Example: 42 dp at density 2.0 gives 84 pixels. The cast truncates, so 42 × 1.5 gives 63.
		int pixel = (int) (tabSize * dm.density);
		RelativeLayout relLayout = ((RelativeLayout)tabView.findViewById(R.id.RelativeLayout_tab_root_view));
		android.view.ViewGroup.LayoutParams params = relLayout.getLayoutParams();
		params.height = pixel;
		tabView.setLayoutParams(params);
		
		TabHost.TabSpec spec = tabHost.newTabSpec(label);
		spec.setIndicator(tabView);
		spec.setContent(android.R.id.tabcontent);

		// The dummy tab is added but hidden, so it can be selected without showing in the bar.
		if (label.equalsIgnoreCase(HomeActivity.TAB_DUMMY)) {
			tabView.setVisibility(View.GONE);
			
		}
		return spec;
	}

	private void addTabs(View view, Activity activty) {
		Resources res = view.getResources();
		// setup() must run before addTab on a TabHost found by id, or adding tabs fails.
		tabHost.setup();
		tabHost.addTab(createTabSpec(HomeActivity.TAB_BRANDS,
				res.getDrawable(R.drawable.selector_brands_tab), view,
				activty));
		tabHost.addTab(createTabSpec(HomeActivity.TAB_MALLS,
				res.getDrawable(R.drawable.selector_brands_tab), view,
				activty));
		tabHost.addTab(createTabSpec(HomeActivity.TAB_DEALS,
				res.getDrawable(R.drawable.selector_brands_tab), view,
				activty));
		tabHost.addTab(createTabSpec(HomeActivity.TAB_LOCAL,
				res.getDrawable(R.drawable.selector_locals_tab), view,
				activty));
		tabHost.addTab(createTabSpec(HomeActivity.TAB_MORE,
				res.getDrawable(R.drawable.selector_more_tab), view,
				activty));
		tabHost.addTab(createTabSpec(HomeActivity.TAB_DUMMY,
				res.getDrawable(R.drawable.selector_more_tab), view,
				 activty));

		tabHost.getTabWidget().setBackgroundColor(
				res.getColor(R.color.color_bottom_tab_txt_sel_new));

	}
	
	public void setup( View view, Activity activty) {
		if (tabsEnabled) {
			view.findViewById(R.id.customTabHost).setVisibility(View.VISIBLE);
			tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
			addTabs(view, activty);
		}
		else {
			view.findViewById(R.id.customTabHost).setVisibility(View.INVISIBLE);
		}
	}
	
	public TabHost getTabHost() {
		return tabHost;
	}
	
	public void setTabChangeListener(Bundle savedState,
			TabHost.OnTabChangeListener listener) {
		// When tabs are disabled, no listener is attached, which also avoids touching the null
		// host.
		if (tabsEnabled) {
			tabHost.setOnTabChangedListener(listener);
		}
	}
	
	public void onTabChanged(Activity activity ,String tabId) {
		if (activity instanceof HomeActivity) {
			AppLog.logDebug("TabHostHelper", "onTabChanged");
			((HomeActivity) activity).selectTab(tabId);
		}
	}

	public void setTabHostEnabled(boolean enabled) {
		tabsEnabled = enabled;
	}
}
