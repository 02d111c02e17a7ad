package com.mm.networklib.requestmanager;

import android.os.Bundle;

import com.mm.views.util.UiApplication;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import app.core.AppLog;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Runs requests through the app's Retrofit adapter (app.api.RequestManager: its headers and the
 * hosts setting) and tells the listeners attached to each request how it ended. A request is in
 * progress from execute until its answer is delivered; a screen detaches while paused
 * (removeRequestListener) and re-attaches to the requests still in progress when it resumes.
 */
public class RequestManager {

    private static final String TAG = "networklib.RequestManager";

    private static RequestManager instance;

    interface RequestService {
        @GET
        Call<ResponseBody> get(@Url String url);

        @POST
        Call<ResponseBody> post(@Url String url, @Body RequestBody body);
    }

    private RequestService service;

    /** The listeners of each request in progress. */
    private final Map<Request, List<RequestListener>> requests = new IdentityHashMap<>();

    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    private RequestManager() {
    }

    /** Starts the request with the listener attached. */
    public void execute(final Request request, RequestListener listener) {
        if (service == null) {
            service = app.api.RequestManager.getInstance().getRestAdapter(UiApplication.instance)
                    .create(RequestService.class);
        }
        requests.put(request, new ArrayList<RequestListener>());
        addRequestListener(listener, request);
        Call<ResponseBody> call = request.jsonBody == null ? service.get(request.url)
                : service.post(request.url, RequestBody.create(MediaType.parse("application/json"), request.jsonBody));
        // Retrofit calls back on the main thread (the adapter's callback executor).
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String text = null;
                try {
                    ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
                    text = body == null ? null : body.string();
                } catch (IOException e) {
                    AppLog.error(TAG, "onResponse(): " + e);
                }
                Bundle resultData = null;
                try {
                    resultData = text == null ? null : request.parser.parse(request, text);
                } catch (JSONException e) {
                    AppLog.error(TAG, "type " + request.getRequestType() + ": unreadable answer: " + e.getMessage());
                }
                for (RequestListener listener : finish(request)) {
                    if (resultData != null) {
                        listener.onRequestFinished(request, resultData);
                    } else if (!response.isSuccessful()) {
                        listener.onRequestConnectionError(request, response.code());
                    } else {
                        listener.onRequestDataError(request);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                AppLog.error(TAG, "type " + request.getRequestType() + ": " + t);
                for (RequestListener listener : finish(request)) {
                    listener.onRequestConnectionError(request, -1);
                }
            }
        });
    }

    /** The request is no longer in progress; its listeners at this moment. */
    private List<RequestListener> finish(Request request) {
        List<RequestListener> listeners = requests.remove(request);
        return listeners == null ? new ArrayList<RequestListener>() : listeners;
    }

    /** Attaches the listener to a request in progress (once). */
    public void addRequestListener(RequestListener listener, Request request) {
        List<RequestListener> listeners = requests.get(request);
        if (listeners != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Detaches the listener from every request. */
    public void removeRequestListener(RequestListener listener) {
        for (List<RequestListener> listeners : requests.values()) {
            listeners.remove(listener);
        }
    }

    public boolean isRequestInProgress(Request request) {
        return requests.containsKey(request);
    }
}
