package com.pelromex.receipts.service;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/** The HttpClient that RestClient sends its requests with. */
public class MyHttpClient extends DefaultHttpClient {
    public MyHttpClient(Context context, HttpParams params) {
        super(params);
    }
}
