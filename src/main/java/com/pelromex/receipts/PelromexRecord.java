package com.pelromex.receipts;

import android.nfc.NdefRecord;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public class PelromexRecord {
    /**
     * Retrieve the text contained in an NDEF record, gunzipping the payload when possible.
     */
    public static String parse(NdefRecord record) {
       // Only MIME media records of type "application/pelromex" are accepted. Any other record
       // throws IllegalArgumentException.
       Preconditions.checkArgument(record.getTnf() == NdefRecord.TNF_MIME_MEDIA);
       Preconditions.checkArgument(Arrays.equals(
                          record.getType(),
                          "application/pelromex".getBytes()));

        byte[] payload = record.getPayload();

        // The payload is decoded with the platform default character encoding.
        StringBuilder bd = new StringBuilder();
        ByteArrayInputStream bais = new ByteArrayInputStream(payload);
        try {
            // The GZIPInputStream constructor throws IOException when the gzip header is missing.
            // A plain-text or empty payload therefore falls back to the raw bytes below.
            GZIPInputStream gzis = new GZIPInputStream(bais);
            InputStreamReader reader = new InputStreamReader(gzis);
            BufferedReader in = new BufferedReader(reader);

            String line;
            // Lines are joined with "\n" only, so "\r\n" becomes "\n" and a trailing newline is
            // dropped.
            while ((line = in.readLine()) != null) {
                if (bd.length() != 0)
                    bd.append("\n");
                bd.append(line);
            }
        } catch (IOException e) {
            // if gzip fails, just return the string.
            return new String(payload);
        }

        return bd.toString();
    }
}
