package com.mm.networklib.requestmanager;

import android.os.Bundle;

/**
 * What a screen hears about a request it is attached to; every call comes on the main thread.
 */
public interface RequestListener {

    /** The server answered; resultData is what the request's parser made of the answer. */
    void onRequestFinished(Request request, Bundle resultData);

    /** The server could not be reached (statusCode -1) or answered an HTTP error without a readable body. */
    void onRequestConnectionError(Request request, int statusCode);

    /** The server answered something the request's parser could not read. */
    void onRequestDataError(Request request);

    /** A failure particular to the request, with what is known about it. */
    void onRequestCustomError(Request request, Bundle resultData);
}
