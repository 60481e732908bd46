/*
 * Sends one JSON-over-HTTP request to the server and packs the outcome into a CommandResult.
 * executeCommand routes each method type to httpCommandHelper. That method builds a bodiless GET
 * or DELETE, or a PUT or POST carrying the JSON object as a UTF-8 body. It adds a Basic
 * Authorization header while AUTH_REQUIRED is set, runs the request on a new MyHttpClient with
 * ten-second timeouts, and parses the body as JSON for statuses it does not single out. Failures
 * are only logged, so callers learn of them through the status code and a null mData.
 */
package com.pelromex.receipts.service;

import android.util.Log;

import com.pelromex.receipts.MyBase64Encoder;
import com.pelromex.receipts.ReceiptsApp;
import com.pelromex.receipts.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RestClient {
	// Return data as a JSON Object
	public static class CommandResult {
		public InputStream mis;
		public JSONObject mData;
		public int mHttpErrorCode;
	}
	public static enum MethodType {
		GET, POST, PUT, DELETE
	}

	private static final String AUTH_USER = "API_USER_PLACEHOLDER";
	private static final String AUTH_PASS = "API_PASSWORD_PLACEHOLDER";

	private static boolean AUTH_REQUIRED = true;

	private static int mRequestsCounter = 0;

	// Return data within a JSON Object
	public static CommandResult executeCommand(String url, MethodType type, JSONObject jsonObjectPayload) {
		CommandResult result;
		// GET goes through httpGet, which passes a null payload, so a payload given with GET is
		// never sent; other types pass the payload unchanged.
		switch (type) {
		case GET:
			result = httpGet(url);
			break;
		case POST:
		case PUT:
		case DELETE:
			result = httpCommandHelper(url, type, jsonObjectPayload);
			break;
		default:
			result = httpCommandHelper(url, type, jsonObjectPayload);
			break;
		}
		return result;
	}

	public static CommandResult httpGet(String url) {
		return httpCommandHelper(url, MethodType.GET, null);
	}

	/**
	 * Being static synchronized, calls lock the RestClient class, so requests from different
	 * threads run one after another.
	 */
	public static synchronized CommandResult httpCommandHelper(String url,
			MethodType methodType, JSONObject jsonObjectPayload) {
		CommandResult result = new CommandResult();
		result.mData = null;
		result.mHttpErrorCode = -1;

		String payload = null;
		HttpClient httpclient;
		HttpUriRequest httpRequest;

		HttpParams httpParameters = new BasicHttpParams();
		// Both limits are in milliseconds; hitting either raises an IOException subclass, caught
		// below.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);

		httpclient = new MyHttpClient(ReceiptsApp.getAppContext(), httpParameters);
		// The payload limits the methods allowed: null permits only GET or DELETE, non-null only
		// PUT or POST. For example, POST with a null payload logs and returns with nothing sent
		// and mHttpErrorCode still -1.
		if (jsonObjectPayload == null) {
			if (methodType == MethodType.GET) {
				httpRequest = new HttpGet(url);
			} else if (methodType == MethodType.DELETE) {
				httpRequest = new HttpDelete(url);
			}
			else {
				Log.e("PROX_SYNC", "Unexpected parameters to httpCommandHelper, method=" + methodType + " payload is null");
				return result;
			}
		} else {
			if (methodType == MethodType.PUT) {
				httpRequest = new HttpPut(url);
			} else if (methodType == MethodType.POST) {
				httpRequest = new HttpPost(url);
			} else {
				Log.e("PROX_SYNC", "Unexpected parameters to httpCommandHelper, method=" + methodType + " payload=" + jsonObjectPayload);
				return result;
			}
			httpRequest.setHeader("Content-type", "application/json");

			payload = jsonObjectPayload.toString();
			// The cast holds because only HttpPut or HttpPost reach this branch.
			try {
				((HttpEntityEnclosingRequestBase) httpRequest).setEntity(new StringEntity(payload, "UTF-8"));
			} catch (java.nio.charset.UnsupportedCharsetException e1) {
				e1.printStackTrace();
			}
		}

		if (AUTH_REQUIRED) {
			// Fill in auth header to user:pass concatenated, base64 encoded
			String credentials = AUTH_USER+":"+AUTH_PASS;
			// If the encoder returns null, the request still goes out, just without an
			// Authorization header.
			String encodedCredentials = MyBase64Encoder.encode(credentials.getBytes());
			if (encodedCredentials != null) {
				httpRequest.addHeader("Authorization", "Basic " + encodedCredentials);
			}
		}

		// ClientProtocolException and UnknownHostException are IOException subclasses, so their
		// catches must come before the IOException one.
		try {
			if (Utility.isTestMode()) {
				Log.i("PROX_SYNC", "-- Execute " + methodType + " URI=" + url);
				if (payload != null) {
					Log.i("PROX_SYNC", "  payload=" + payload);
				}
			}

			mRequestsCounter++;
			long startTime = System.currentTimeMillis();
			HttpResponse response = httpclient.execute(httpRequest);
			StatusLine status = response.getStatusLine();
			if (Utility.isTestMode()) {
				long endTime = System.currentTimeMillis();
				// Integer division truncates, so a 2500 ms call logs as 2 seconds.
				long executeTime = (endTime - startTime) / 1000;
				Log.i("PROX_SYNC", "HTTP execute time: " + executeTime + " seconds");
				Log.d("PROX_SYNC", status.toString());
			}

			// Each received status is stored, including those treated as failures, so a caller can
			// tell a 404 from no response (-1).
			int errCode = status.getStatusCode();
			result.mHttpErrorCode = errCode;
			if (errCode == 401 || errCode == 403) {
				Log.w("PROX_SYNC", "Got 403 (forbidden) error for request: " + url);
			} else if (errCode == 404) {
				Log.w("PROX_SYNC", "Got 404 (not found) error for request: " + url);
			} else if (errCode == 204) {
				Log.d("PROX_SYNC", "Got 204 return code for, method=" + methodType + ", request: " + url);
			} else if (errCode == 408) {
				Log.i("PROX_SYNC", "Got timeout from http request: " + methodType + " URI=" + url);
			} else if (errCode >= 500) {
				Log.i("PROX_SYNC", "Got error code " + errCode + " request: " + methodType + " URI=" + url);
			} else {
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					result.mData = new JSONObject(EntityUtils.toString(httpEntity));
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			Log.i("PROX_SYNC","RestClient UnknownHostException (may be due to no internet connectivity");
		} catch (IOException e) {
			Log.i("PROX_SYNC","RestClient IOException (may be due to no internet connectivity), " + e.toString() + ", message=" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	} // End httpCommandHelper()
} // End RestClient()
