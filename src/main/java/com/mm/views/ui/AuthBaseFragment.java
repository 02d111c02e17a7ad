/*
 * Adds one helper to BaseFragment: trackEvent sends an analytics event through the shared
 * RequestManager service. The call is queued with enqueue, so trackEvent returns at once and the
 * callbacks run later. The callbacks touch only the log and RequestManager, never the fragment's
 * views.
 */
package com.mm.views.ui;

import app.api.RequestManager;
import app.core.AppLog;

import com.mm.views.model.CommonResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the screens that keep the user's own data (shopping lists, the account): on top of
 * BaseFragment it reports the screens' events to the analytics service.
 */
public class AuthBaseFragment extends BaseFragment {

    /**
     * Posts the event with its parameters (null ones are left out) to the analytics service. The
     * answer only matters to the log.
     */
    protected void trackEvent(String event, String param1, String param2, String param3, String param4, String param5) {
        RequestManager.getInstance().getSendAnalyticEventService(getActivity())
                .sendAnalyticEvent("http://analytics.app.example/analytics/event", event, param1, param2, param3, param4, param5)
                .enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        // response.code() is the HTTP status; Retrofit calls onResponse for error
                        // statuses too, so a 500 is logged here and not in onFailure.
                        AppLog.debug("AuthBaseFragment", "trackEvent(" + event + "): " + response.code());
                        // Both outcomes reset the shared analytics service once the call ends, so
                        // the next trackEvent starts from a reset service whether this one
                        // succeeded or not.
                        RequestManager.getInstance().resetSendAnalyticEventService();
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        // Reached when the request fails to go through or the body cannot be
                        // converted; the failure is only logged and never retried.
                        AppLog.debug("AuthBaseFragment", "trackEvent(" + event + "): " + t);
                        RequestManager.getInstance().resetSendAnalyticEventService();
                    }
                });
    }
}
