// Stand-in for the private HTTP client's error type; the app only receives it in
// ResponseCallbacks.ErrorListener.onRequestError.
package com.http.client;

public class RequestError extends Exception {

    public RequestError(String message) {
        super(message);
    }
}
