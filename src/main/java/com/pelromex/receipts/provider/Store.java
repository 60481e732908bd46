/*
 * Mutable record of one store's details, franchise info and coordinates, filled field by field.
 */
package com.pelromex.receipts.provider;

public class Store {
	public int storeID;
	public String name;
	public String storeKind;
	public String address;
	public String webSite;
	public String thumb;
	public String logo;
	public int franchiseID;
	public String franchiseName;
	public String franchiseLogoUrl;
	
	/**
	 * Coordinates default to 0.0 until set.
	 */
	public double latitude;
	public double longitude;
	
}
