/*
 * Turns a text HTTP response into an object with Gson, using either the Class or the generic Type
 * given to the constructor, and hands it to the abstract onSuccess(T). A status other than 200, a
 * null parse result or a parse exception is sent on to onFailure instead.
 */
package com.branetix.android.comm;

import com.google.gson.Gson;
import com.loopj.android.http.TextHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.Arrays;

import org.apache.http.Header;

public abstract class GsonHttpResponseHandler<T> extends
		TextHttpResponseHandler {
	private final Gson gson = new Gson();

	private Class<T> clazz;
	private Type type;

	public GsonHttpResponseHandler(Class<T> clazz) {
		this.clazz = clazz;
	}

	public GsonHttpResponseHandler(Type type) {
		this.type = type;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers,
			String responseBody) {
		L.d("[" + this.getRequestURI() + "] statusCode:" + statusCode
				+ "  responseString:" + responseBody);
		// Only exactly 200 counts as success, so another 2xx status such as 204 also ends in
		// onFailure, with a null throwable.
		if (statusCode == 200) {
			try {
				T result = null;
				if (clazz != null) {
					result = gson.fromJson(responseBody, clazz);
				}
				if (type != null) {
					result = gson.fromJson(responseBody, type);
				}
				// Gson gives null for an empty body, so an empty 200 response is reported as a
				// failure.
				if (result != null) {
					onSuccess(result);
				} else {
					onFailure(statusCode, headers, responseBody, null);
				}
			} catch (Exception e) {
				L.w(Arrays.toString(e.getStackTrace()));
				onFailure(statusCode, headers, responseBody, e);
			}
		} else {
			onFailure(statusCode, headers, responseBody, null);
		}
	}

	public abstract void onSuccess(T obj);

	/**
	 * Does nothing by default. Subclasses override it to see every failure, including the parse
	 * failures that onSuccess routes here.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable throwable) {
	}

}
