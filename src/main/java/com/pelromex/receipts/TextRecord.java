package com.pelromex.receipts;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;

/** Reads the text of an NFC Forum well-known text record. */
public class TextRecord {
    public static String parse(NdefRecord record) {
        if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN
                || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            throw new IllegalArgumentException("Not a text record");
        }
        byte[] payload = record.getPayload();
        // The status byte holds the encoding in bit 7 and the language code's length in bits 0-5.
        Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
        int languageLength = payload[0] & 0x3f;
        return new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset);
    }
}
