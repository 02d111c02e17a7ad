package app.api;

import android.content.Context;

import com.google.gson.Gson;
import com.mm.views.R;
import com.mm.views.model.CommonResponse;

import retrofit2.Response;

/**
 * Turns an unsuccessful Retrofit response into an {@link ApiError}: the {@code error.msg} of the
 * body the server sent ({"status":..,"error":{"code":..,"msg":..}}), else the app's message.
 */
public final class ErrorParser {

    private ErrorParser() {
    }

    public static ApiError parse(Response<?> response, Context context) {
        try {
            if (response.errorBody() != null) {
                CommonResponse body = new Gson().fromJson(response.errorBody().string(), CommonResponse.class);
                if (body != null && body.error != null && body.error.msg != null) {
                    return new ApiError(body.error.msg);
                }
            }
        } catch (Exception e) {
            app.core.AppLog.error("ErrorParser", "parse(): " + e);
        }
        return new ApiError(context.getString(R.string.toast_server_error));
    }

    public static ApiError parseError(Response<?> response, Context context) {
        return parse(response, context);
    }
}
