/*
 * Inflates a custom banner layout and sets its message text and logo visibility, doing nothing
 * when the activity or view is null.
 */
package app.helper;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mm.views.R;

public abstract class BannerViews {
    public static View inflateBannerView(Activity activity) {
        if (activity == null) return null;
        // Inflated with no parent, so the returned view is not attached and the caller must add it
        // to a container.
        return activity.getLayoutInflater().inflate(R.layout.custom_banner_view, null);
    }

    public static void setBannerMessage(String message, View bannerViewContainer) {
        // An empty message leaves the current text in place.
        if (bannerViewContainer == null || TextUtils.isEmpty(message)) return;
        TextView messageView = bannerViewContainer.findViewById(R.id.TextView_banner_message);
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public static void setLogoVisible(boolean visible, View bannerViewContainer) {
        if (bannerViewContainer == null) return;
        View logoImageView = bannerViewContainer.findViewById(R.id.ImageView_logo);
        logoImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
