/*
 * Plain holder for a loyalty reward outcome: cashback amount plus stamp flags.
 */
package com.pelromex.receipts.provider;

import java.math.BigDecimal;

public class ResultAddReward {
	public BigDecimal cashback;
	public boolean addedStamp;
	public boolean filledCard;
}
