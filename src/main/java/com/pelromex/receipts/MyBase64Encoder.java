package com.pelromex.receipts;

import android.util.Base64;

/** Base64 on one line, as the Authorization header and the receipt upload need it. */
public class MyBase64Encoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
