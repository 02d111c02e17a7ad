package com.mm.networklib.requestmanager;

import android.os.Bundle;

import org.json.JSONException;

/**
 * One call to the server that {@link RequestManager} runs: its type (what the listeners switch
 * on), the url it calls (a POST with a JSON body when there is one, else a GET) and how the
 * server's answer becomes the result Bundle handed to {@link RequestListener#onRequestFinished}.
 */
public final class Request {

    /** Turns the text the server answered into the result Bundle. */
    public interface ResultParser {
        Bundle parse(Request request, String response) throws JSONException;
    }

    private final int requestType;
    final String url;
    final String jsonBody;
    final ResultParser parser;

    public Request(int requestType, String url, String jsonBody, ResultParser parser) {
        this.requestType = requestType;
        this.url = url;
        this.jsonBody = jsonBody;
        this.parser = parser;
    }

    public int getRequestType() {
        return requestType;
    }
}
