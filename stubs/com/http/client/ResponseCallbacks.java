// Stand-in for the private HTTP client's callback holder: the error listener the app's
// fragments implement.
package com.http.client;

public class ResponseCallbacks {

    public interface ErrorListener {
        void onRequestError(RequestError error);
    }
}
