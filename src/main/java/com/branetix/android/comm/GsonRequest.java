/*
 * A Volley request that sends a String map as a form-encoded body (POST unless a method is given),
 * parses the response bytes as JSON with Gson into a Class or a generic Type, and passes the
 * object to the success listener. parseNetworkResponse turns any failure, including having neither
 * target set, into a ParseError, which Volley delivers to the error listener. deliverResponse runs
 * only after a successful parse.
 */
package com.branetix.android.comm;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {
	private static final String PROTOCOL_CONTENT_TYPE = String.format(
			"application/x-www-form-urlencoded;charset=%s", "UTF-8");

	private final Gson gson = new Gson();
	/**
	 * Timeout in milliseconds. It is read again each time getRetryPolicy is called.
	 */
	public int SOCKET_TIMEOUT = 10 * 1000;
	private Class<T> clazz;
	private final Response.Listener<T> listener;
	private Type typeOfT;

	public GsonRequest(String url, Class<T> clazz,
			Map<String, String> params, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.clazz = clazz;
		this.urlParams = params;
		this.listener = listener;
		// Field initializers have already run when this line is reached, so the policy built here
		// sees the 10-second default.
		setRetryPolicy(getRetryPolicy());
	}

	public GsonRequest(String url, Type typeOfT,
			Map<String, String> params, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.typeOfT = typeOfT;
		this.urlParams = params;
		this.listener = listener;
		setRetryPolicy(getRetryPolicy());
	}

	public GsonRequest(String url, int method, Class<T> clazz,
			Map<String, String> params, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.clazz = clazz;
		this.urlParams = params;
		this.listener = listener;
		setRetryPolicy(getRetryPolicy());
	}

	/**
	 * Returned by both getParams and getPostParams, so Volley form-encodes the same map as the
	 * body whichever method is used.
	 */
	private Map<String, String> urlParams;

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return urlParams;
	}

	@Override
	protected Map<String, String> getPostParams() throws AuthFailureError {
		return this.urlParams;
	}

	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// Decodes with the charset named in the response headers, or with Volley's default
			// when none is given.
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			L.d("response:" + json);

			T obj = null;
			// clazz is checked first. The Type constructor leaves it null, so the typeOfT branch
			// is reached only in that case.
			if (clazz != null) {
				obj = gson.fromJson(json, clazz);
				return Response.success(obj,
						HttpHeaderParser.parseCacheHeaders(response));
			}

			if (typeOfT != null) {
				obj = gson.fromJson(json, typeOfT);
				return Response.success(obj,
						HttpHeaderParser.parseCacheHeaders(response));
			}

			throw new RuntimeException("clazz and typeOfT are null");
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}

	@Override
	public RetryPolicy getRetryPolicy() {
		// No retries are made: a request that times out fails at once, and the backoff multiplier
		// has no effect.
		return new DefaultRetryPolicy(SOCKET_TIMEOUT, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}

}
