/*
 * Exposes the androidx_startup string resource id as a constant.
 */
package app.startup;

import com.mm.views.R;

public abstract class StartupConfig {

    public static final int androidx_startup = R.string.androidx_startup;

}
