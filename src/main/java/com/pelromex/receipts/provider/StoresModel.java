/*
 * Maps stores between server JSON and the local stores table through the content provider, using
 * one shared model instance. JSON objects become Store objects with org.json defaults for missing
 * keys, and addStoreToDb then updates the row whose store_id matches or inserts a new one. A store
 * whose kind is unknown also has its logo URL and ID saved in shared preferences. Lookups by
 * server store ID either return the franchise ID or start SyncService to fetch a store that is not
 * stored locally.
 */
package com.pelromex.receipts.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelromex.receipts.Utility;
import com.pelromex.receipts.service.SyncService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoresModel extends CommonModel {
	
	private static final String TAG = StoresModel.class.getSimpleName();
	
	/**
	 * Created on the first getInstance call; the constructor is private, so every caller shares
	 * this one instance.
	 */
	private static StoresModel mInstance = null;

	private StoresModel() {
			
	}
	
	public static StoresModel getInstance() {
		if(mInstance == null) {
			mInstance = new StoresModel();
		}
		return mInstance;
	}
	
	@Override
	public String getCategory() {
		return "stores";
	}

	@Override
	Uri getUri() {
		return ReceiptsProviderDefs.STORES_URI;
	}
	
	@Override
	protected String getServerIdRowName() {
		// Column holding the server's store ID; getFranchiseIdForStore and fetchStoreIfNeeded
		// build their selections from it.
		return "store_id";
	}
	
	
	public Store getStoreFromJSON(JSONObject jsonStore) {

		// Missing keys fall back to org.json defaults: optInt gives 0, optString an empty string
		// and optDouble NaN. A store without sid therefore gets storeID 0, which addStoreToDb will
		// not insert.
		Store store = new Store();
		store.storeID = jsonStore.optInt("sid");
		store.name = jsonStore.optString("name");
		store.logo = jsonStore.optString("logo_url");
		// webSite is not read from the JSON and is always an empty string.
		store.webSite = "";
		store.thumb = jsonStore.optString("thumb_url");
		store.address = jsonStore.optString("address");
		store.latitude = jsonStore.optDouble("lat");
		store.longitude = jsonStore.optDouble("lon");
		store.franchiseID = jsonStore.optInt("franchise_id");
		store.franchiseName = jsonStore.optString("franchise_name");
		store.franchiseLogoUrl = jsonStore.optString("franchise_logo_url");
		store.storeKind = jsonStore.optString("store_kind");
		
		return store;
	}

	public Store getStoreFromJSON(String strJSON_Store) {
		JSONObject jsonStore;
		try {
			jsonStore = new JSONObject(strJSON_Store);
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			Log.w(TAG, "Failed to convert store string to JSON object. String="+strJSON_Store);
			// Returns null when the string is not valid JSON, so callers must check the result
			// before using it.
			return null;
		}
		
		return getStoreFromJSON(jsonStore);
	}

	public String getStoreTextFromJSON(JSONObject jsonStore) {
		String txt = null;
		
		try {
	        // Stays null when the txt key is absent.
	        txt = jsonStore.getString("txt");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return txt;
	}
	
	/**
	 * Check if store already exists in DB. If it does, update it and return its database record ID. Else,
	 * add store to DB and return DB record ID for this new store.
	 * @return Long(id of row in db). Could be -1 meaning nothing was inserted.
	 */
	public long addStoreToDb(Context context, Store store) {
		// Stays -1 unless an existing row is found or an insert returns a row URI.
		long _clientId = -1;
		ContentResolver cr = context.getContentResolver();
		Uri uriStore = null;
		boolean alreadyExists = false;
		Cursor cursor = null;

		// check if store already exists in db
		try {
			cursor = context.getContentResolver().query(ReceiptsProviderDefs.STORES_URI, null, "store_id=" + String.valueOf(store.storeID), null,
					null);

			if (cursor != null) {
				// On an empty result isAfterLast is already true, so no row is read and the store
				// counts as new. Otherwise the first matching row supplies the local _id.
				if (cursor.isAfterLast() == false) {
					cursor.moveToFirst();

					_clientId = cursor.getLong(cursor.getColumnIndex("_id"));
					uriStore = ContentUris.withAppendedId(ReceiptsProviderDefs.STORES_URI, _clientId);
					alreadyExists = true;
				}
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}

		// setup items for creating/updating/inseting store record
		ContentValues values = new ContentValues();
		values.put("name", store.name);
		values.put("logo", store.logo);
		values.put("website", store.webSite);
		values.put("store_id", store.storeID);
		values.put("thumb", store.thumb);
		values.put("address", store.address);
		values.put("latitude", store.latitude);
		values.put("longitude", store.longitude);
		values.put("franchise_id", store.franchiseID);
		values.put("franchise_name", store.franchiseName);
		values.put("franchise_logo", store.franchiseLogoUrl);
		values.put("store_kind", store.storeKind);
		
		// The kind is matched case-insensitively, so Unknown and UNKNOWN also count. The logo URL
		// and store ID go to shared preferences before the database write below, whether or not
		// that write succeeds.
		if(store.storeKind != null && store.storeKind.equalsIgnoreCase("unknown")) {
			Log.d("PROX_RECEIPTS", "Set unknown store url to " + store.logo);
			
			Utility.SharedPrefs.setUnknownStoreUrl(context, store.logo);
			Utility.SharedPrefs.setUnknownStoreSID(context, store.storeID);
		}

		// create or update store as required
		if (alreadyExists) {
			cr.update(uriStore, values, "_id=" + _clientId, null);
		} else if (store.storeID <= 0) {
			Log.e("PROX_RECEIPTS", "Trying to insert store without valid store ID");
			_clientId = -1;
		} else {
            uriStore = cr.insert(ReceiptsProviderDefs.STORES_URI, values);

            if (uriStore != null) {
                // The new row ID is the last path segment of the returned URI; for example, a URI
                // ending in /17 gives 17.
                _clientId = Integer.parseInt(uriStore.getLastPathSegment());
            }
			
			if(uriStore == null || _clientId == -1) {
				Log.e(TAG, "Something went wrong trying to insert store");
			}
		}

		return _clientId;
	}
	
	/**
	 * Adds every store in the array to the DB.
	 */
	public void addStoresToDb(Context context, JSONArray jsonArrayStores) {
		
		try {

			for (int i = 0; i < jsonArrayStores.length(); i++) {

				JSONObject jsonStore = jsonArrayStores.getJSONObject(i);
				Store store = getStoreFromJSON(jsonStore);
				// The returned row ID is ignored. A JSONException from getJSONObject ends the
				// loop, and stores saved before it stay saved.
				addStoreToDb(context, store);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    public long getFranchiseIdForStore(Context context, long storeId) {
        // Returned unchanged when no row has this server store ID.
        long franchiseId = -1;
        String selection = getServerIdRowName() + "=?";
        String[] selectionArgs = { Long.toString(storeId) };
        Cursor storesCursor =
            context.getContentResolver().query(ReceiptsProviderDefs.STORES_URI,
            null, selection, selectionArgs, null);
        
        try {
            storesCursor.moveToFirst();
            if(storesCursor.isAfterLast()) {
                // No store found in db. Maybe never loaded.
                Log.i("PROX_RECEIPTS", "Failed to get franchise ID for store. Perhaps it was a tap and that store hasn't synched yet");
            } else {
                int idIndex = storesCursor.getColumnIndexOrThrow("franchise_id");
                franchiseId = storesCursor.getLong(idIndex);
            }
        } finally {
            if(storesCursor != null) storesCursor.close();
        }
        
        return franchiseId;
    }
    
    public void fetchStoreIfNeeded(Context context, int storeId) {
        String selection = getServerIdRowName() + "=?";
        String[] selectionArgs = { Long.toString(storeId) };
        Cursor cursor =
            context.getContentResolver().query(ReceiptsProviderDefs.STORES_URI,
            null, selection, selectionArgs, null);
        
        try {
            // Only a store missing from the local table triggers a sync. The method returns right
            // after starting the service and does not wait for the store to arrive.
            if(cursor.getCount() == 0) {
                // Store not in db. Try to sync it.
                Intent i = new Intent(Intent.ACTION_SYNC, null, context,
                        SyncService.class);
                // The request names store_id as its category and passes the int server store ID
                // under id.
                i.putExtra("category", "store_id");
                i.putExtra("id", storeId);
                context.startService(i);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
    }
}
