package app.push;

import android.content.Context;

import com.mm.views.model.CommonResponse;

import app.api.RequestManager;
import app.core.AppLog;
import app.core.AppPreferences;

import retrofit2.Response;

/**
 * Sends the device's push token to the server (POST user/pushtoken) and records that it is
 * registered. Called on a background thread.
 */
public final class PushRegistrar {

    private static final String TAG = "PushRegistrar";

    private PushRegistrar() {
    }

    public static void register(Context context, String token) {
        try {
            Response<CommonResponse> response = RequestManager.getInstance()
                    .getPushTokenService(context).sendToken(token).execute();
            boolean registered = response.isSuccessful() && response.body() != null && response.body().status == 200;
            AppPreferences.setGcmDeviceTokenStatus(registered);
            AppLog.debug(TAG, "register(): registered = " + registered);
        } catch (Exception e) {
            AppLog.error(TAG, "register(): " + e);
        }
    }
}
