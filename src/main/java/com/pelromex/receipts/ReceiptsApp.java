package com.pelromex.receipts;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps the application context so that code without a Context of its own
 * (Cache, Utility, RestClient) can reach it from any thread.
 */
public class ReceiptsApp extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sContext;
    }
}
