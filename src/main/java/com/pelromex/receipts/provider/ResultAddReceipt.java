package com.pelromex.receipts.provider;

/**
 * Plain result holder. reward starts null and newRowId 0 until set.
 */
public class ResultAddReceipt {
	public ResultAddReward reward; // Any info from loyalty card (including cashback)
	public long newRowId;	// Populated if receipt was added successfully
};
