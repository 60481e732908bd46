package com.pelromex.receipts.provider;

import java.math.BigDecimal;

/**
 * Plain holder for one inbox message as parsed from server JSON, with flags kept as ints and read
 * through boolean accessors.
 */
public class InboxMessage {
    public int storeID;
    public int serverID;
    public int serverCouponId;
    public String subject;
    public String msgUrl;
    public String barcode;
    public int isRead;
    public int isCoupon;
    public String couponUrl;
    public BigDecimal cpc;
    public int adToken;
    public int isCharged;
    public int wasSeen;
    public int wasClicked;
    public int adCategoryId;
    public String storeLogo;
    public String storeName;

    /**
     * Each accessor treats any nonzero value as true, not only 1.
     */
    public boolean wasSeen() {
        return wasSeen != 0;
    }

    public boolean wasClicked() {
        return wasClicked != 0;
    }

    public boolean isRead() {
        return isRead != 0;
    }

    public boolean isCoupon() {
        return isCoupon != 0;
    }

    public boolean isCharged() {
        return isCharged != 0;
    }

}
