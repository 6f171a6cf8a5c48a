/*
 * Sends Volley GET requests as StringRequests and reports each outcome through one of two callback
 * styles. sendRequest and sendRequestWithContext use ResultCallback, passing the decoded or raw
 * body on success and the VolleyError or its text on failure. sendRequestWithCallback and
 * sendRequestWithTag use WeatherCallback and turn Volley error classes into numeric codes. Every
 * variant reads the body as UTF-8, turns off Volley's response cache and adds the request to the
 * application queue under the given tag, first cancelling queued requests with that tag when
 * isCache is true. Any exception thrown while cancelling or enqueuing is swallowed.
 */
package com.zentara.todays.weather.forecast.radar.network;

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
import com.zentara.todays.weather.forecast.radar.BaseApplication;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.utility.DebugLog;

public class HttpRequester {

    /**
     * Success data is the decoded body, or an empty string when decoding yields null, so callers
     * always receive a String on success.
     */
    public void sendRequest(String url, String tag, boolean isCache, final ResultCallback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                response = WeatherUtils.decodeResponse(response);
                DebugLog.logd("response: " + response);
                if (callback != null) {
                    callback.onResult(true, response == null ? "" : response);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // Errors are reported with isSuccess false and the VolleyError object as data.
                    callback.onResult(false, error);
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return null;
            }
        };
        // A 5000 ms timeout, zero retries and no backoff give a single attempt that fails with a
        // TimeoutError after about 5 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                0.0f));
        // Volley's own response cache is off; the isCache argument is unrelated to it and only
        // decides whether earlier requests are cancelled.
        stringRequest.setShouldCache(false);
        try {
            // Volley's cancelAll(tag) matches tags by reference, so only queued requests holding
            // this exact String object are cancelled; a string literal passed as the tag on each
            // call is the same interned object every time.
            if (isCache)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {
        }
    }

    public void sendRequestWithCallback(String url, String tag, boolean isCache,
                                        final WeatherCallback callback, final RequestType type) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                response = WeatherUtils.decodeResponse(response);
                DebugLog.logd("response: " + response);
                if (callback != null) {
                    // Unlike sendRequest, the decoded body is passed without replacing null by an
                    // empty string, and extraInfo is always empty.
                    callback.onSuccess(type, response, "");
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (callback != null) {
                    // NoConnectionError is a subclass of NetworkError in Volley, so it must be
                    // tested first or it would map to 102; error types outside this chain produce
                    // no callback.
                    if (error instanceof TimeoutError) {
                        callback.onError(type, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onError(type, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onError(type, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onError(type, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onError(type, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        callback.onError(type, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return null;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                0.0f));
        stringRequest.setShouldCache(false);
        try {
            if (isCache)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {
        }
    }

    public void sendRequestWithTag(String url, String tag, boolean isCache,
                                   final WeatherCallback callback, final RequestType type, final String extra) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The body is decoded twice, once for the log line and once for the callback;
                // extra is handed back so the caller can match the reply to its request.
                DebugLog.logd("response: " + WeatherUtils.decodeResponse(response));
                if (callback != null) {
                    callback.onSuccess(type, WeatherUtils.decodeResponse(response), extra);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (callback != null) {
                    if (error instanceof TimeoutError) {
                        callback.onError(type, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onError(type, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onError(type, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onError(type, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onError(type, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        callback.onError(type, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return null;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                0.0f));
        stringRequest.setShouldCache(false);
        try {
            if (isCache)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {
        }
    }

    public void sendRequestWithContext(Context context, String url, String tag, boolean isCache, final ResultCallback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The body is not decoded here; a null or empty body is reported as a failure with
                // the text "Server error".
                if (response != null && !response.isEmpty()) {
                    if (callback != null) {
                        callback.onResult(true, response);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, "Server error");
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // Errors become their string form, so data is a String on both success and
                    // failure.
                    callback.onResult(false, String.valueOf(error));
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return null;
            }
        };
        // No retry policy is set here, so Volley's default timeout and retry apply to this
        // variant.
        stringRequest.setShouldCache(false);
        try {
            if (isCache)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {
        }
    }

}
