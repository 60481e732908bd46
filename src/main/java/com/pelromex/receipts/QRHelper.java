package com.pelromex.receipts;

import android.net.Uri;

import org.apache.commons.validator.routines.RegexValidator;
import org.apache.commons.validator.routines.UrlValidator;

public class QRHelper {
    /*
         Helper class to parse a QR code and determine if it is a pelromex style one or not
     */

    public static boolean isProxQrCode(String qrString) {
        UrlValidator urlValidator = new UrlValidator(null, new RegexValidator("(.+\\.)?receiptvendor\\.example"), 0L);
        boolean valid = false;
        if(urlValidator.isValid(qrString)) {
            Uri uri = Uri.parse(qrString);
            // This is a suffix match, so any subdomain of receiptvendor.example also passes.
            if (uri.getHost().endsWith("receiptvendor.example")) {
                valid = true;
            }
        }

        return valid;
    }

    /*
     * Reads the rid, t (total), currency and optional sid query parameters.
     * Returns null when rid, total or currency is missing.
     */
    public QrData parseProxQrCode(String qrString) {
        // The host is not checked here; isProxQrCode does that. A present but empty parameter such
        // as "t=" gives "", not null, and passes.
        Uri uri = Uri.parse(qrString);
        QrData info = new QrData();
        info.rid = uri.getQueryParameter("rid");
        info.total = uri.getQueryParameter("t");
        info.currency = uri.getQueryParameter("currency");
        info.sid = uri.getQueryParameter("sid");

        if(info.rid == null || info.total == null || info.currency == null) {
            info = null;
        }

        return info;
    }

    /**
     * This is an inner, non-static class, so creating one needs a QRHelper instance.
     */
    public class QrData {
        public String rid;
        public String total;
        public String currency;
        public String sid;
    }

}
