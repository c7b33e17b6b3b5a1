/*
 * Sends GET requests through the application's shared Volley queue, with four variants that differ
 * in how the result reaches the caller. Each builds a StringRequest whose body is decoded as UTF-8
 * and that is never cached, and each can first cancel pending requests carrying the same tag.
 * Three variants pass the body through WeatherUtils.decodePayload before the callback and use a
 * 5000 ms timeout with no retries. requestWithContext hands over the raw body and keeps Volley's
 * default retry policy.
 */
package com.selvovan.liveweatherradar.forecast.accurate.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.utility.DebugLog;
import com.selvovan.liveweatherradar.forecast.accurate.BaseApplication;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;

/**
 * Holds no state, so one instance can serve any number of requests.
 */
public class ApiRequester {
    // Hàm gửi request và trả về kết quả kiểu chuỗi
    public void requestString(final String url, String strTag, boolean isCancelPrev, final ResponseCallback callback) {
        // The body is decoded by WeatherUtils.decodePayload before the callback sees it.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success is always reported with true, and a null decoded payload is
                        // turned into an empty string.
                        String data = WeatherUtils.decodePayload(response);
                        DebugLog.logd("response: " + data);
                        if (callback != null)
                            callback.onResponse(true, data == null ? "" : data);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The VolleyError object itself is passed here rather than a message, so receivers
                // need the boolean flag before deciding how to treat the second argument.
                if (callback != null)
                    callback.onResponse(false, error);
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = null;
                try {
                    // The body is always read as UTF-8, whatever charset the response headers
                    // declare.
                    parsed = Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignored) {
                }
                // Null when decoding or header parsing throws; the exception itself is dropped
                // here.
                return parsed;
            }
        };
        // Thiết lập chính sách thử lại khi request thất bại
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        // Combined with the policy above, each request makes a single attempt with a 5000 ms
        // timeout and zero retries, and its response is never cached.
        stringRequest.setShouldCache(false);
        // Any exception while cancelling or queuing is swallowed; the request is then never sent,
        // and the callback is not invoked.
        try {
            if (isCancelPrev) {
                // Huỷ request cũ có cùng tag trước khi gửi request mới
                BaseApplication.getInstance().getRequestQueue().cancelAll(strTag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, strTag);  // Thêm request vào hàng đợi
        } catch (Exception e) {
        }
    }

    // Hàm gửi request kèm callback để xử lý lỗi thủ công hơn
    public void requestWithCallback(final String url, String strTag, boolean isCancelPrev, final WeatherListener callback, final RequestType requestType) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Unlike requestString, a null decoded payload is passed on as null, and
                        // the tag argument is always empty.
                        String data = WeatherUtils.decodePayload(response);
                        DebugLog.logd("response: " + data);
                        if (callback != null)
                            callback.onSuccess(requestType, data, "");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (callback != null) {
                    // NoConnectionError is a subclass of NetworkError in Volley, so it must be
                    // tested before NetworkError. If the order were swapped, a missing connection
                    // would be reported as 102 instead of 201.
                    if (error instanceof TimeoutError) {
                        // Codes by error type: timeout 408, no connection 201, auth failure 401,
                        // server error 100, other network error 102, parse error 103. The message
                        // is the same for all of them.
                        callback.onError(requestType, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onError(requestType, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onError(requestType, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onError(requestType, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        callback.onError(requestType, 103, "Network Error");
                    } else {
                        // Any other VolleyError, e.g. a plain one from an unexpected exception in
                        // the dispatcher, is still reported, with the last code.
                        callback.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = null;
                try {
                    parsed = Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignored) {
                }
                return parsed;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        stringRequest.setShouldCache(false);
        try {
            if (isCancelPrev) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(strTag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, strTag);
        } catch (Exception e) {
        }
    }

    // Hàm gửi request kèm tagID để nhận diện dữ liệu trả về
    public void requestWithCallbackAndTag(final String url, String strTag, boolean isCancelPrev, final WeatherListener callback, final RequestType requestType, final String tagID) {
        // Echoes tagID back on success, so a caller running several requests of one type can match
        // each response to its request.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // decodePayload runs twice per response, once for the log and once for the
                        // callback.
                        DebugLog.logd("response: " + WeatherUtils.decodePayload(response));
                        if (callback != null)
                            callback.onSuccess(requestType, WeatherUtils.decodePayload(response), tagID);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (callback != null) {
                    if (error instanceof TimeoutError) {
                        callback.onError(requestType, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onError(requestType, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onError(requestType, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onError(requestType, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        callback.onError(requestType, 103, "Network Error");
                    } else {
                        callback.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = null;
                try {
                    parsed = Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignored) {
                }
                return parsed;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        stringRequest.setShouldCache(false);
        try {
            if (isCancelPrev) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(strTag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, strTag);
        } catch (Exception e) {
        }
    }

    // Hàm gửi request kèm Context, tự xử lý callback dựa trên dữ liệu rỗng
    public void requestWithContext(Context context, final String url, String strTag, boolean isCancelPrev, final ResponseCallback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Here a null or empty body counts as a failure, reported with the text
                        // "Server error". A non-empty body is passed through raw, without
                        // decodePayload.
                        if (response == null || response.isEmpty()) {
                            if (callback != null)
                                callback.onResponse(false, "Server error");
                        } else {
                            if (callback != null)
                                callback.onResponse(true, response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are turned into text with String.valueOf, so the callback always receives
                // a string here.
                if (callback != null)
                    callback.onResponse(false, String.valueOf(error));
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = null;
                try {
                    parsed = Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignored) {
                }
                return parsed;
            }
        };
        // No retry policy is set, so Volley's default policy applies instead of the 5000 ms,
        // no-retry one used by the other methods.
        stringRequest.setShouldCache(false);
        try {
            if (isCancelPrev) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(strTag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, strTag);
        } catch (Exception e) {
        }
    }
}
