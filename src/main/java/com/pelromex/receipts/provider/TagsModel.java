package com.pelromex.receipts.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single model for the "tags" category. Its rows live under TAG_IDS_URI.
 */
public class TagsModel extends CommonModel{
	
	static TagsModel mInstance = null;
	
	private TagsModel() {
		
	}
	
	public static TagsModel getInstance() {
		if(mInstance == null) {
			mInstance = new TagsModel();
		}
		return mInstance;
	}

	@Override
	public String getCategory() {
		return "tags";
	}

	@Override
	protected Uri getUri() {
		return ReceiptsProviderDefs.TAG_IDS_URI;
	}
	
    /*
     * Inserts every tag in the array into the DB.
     */
	public static void addTagsToDb(Context context, JSONArray jsonArrayTags) {
		try {

            // "tag_id" is required. A missing one throws and stops the loop, and the tags inserted
            // before it stay.
            for(int i = 0; i < jsonArrayTags.length(); i++) {
            	JSONObject jsonTag = jsonArrayTags.getJSONObject(i);
            	
            	ContentValues values = new ContentValues();
            	
            	values.put("tag_id", jsonTag.getString("tag_id"));
            	// optInt gives 0 when the type is absent, so such a tag is stored with tag_type_id
            	// 0.
            	values.put("tag_type_id", jsonTag.optInt("tag_type_id"));
            	
            	context.getContentResolver().insert(ReceiptsProviderDefs.TAG_IDS_URI, values);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	// Deletes the tag ID row locally without syncing.
    public void deleteTagNoSync(Context context, long clientId) {

        // build URI for this tag ID
        Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.TAG_IDS_URI, clientId);

        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Marks the tag ID as deleted instead of removing it, then syncs the change.
     */
    public void markForDeleteAndSync(Context context, long clientId) {
		// Do not delete, just set the delete flag.
		ContentValues values = new ContentValues();
		// The row stays in place with is_deleted set to 1. The base class writes it and syncs it
		// in one call, so the deletion can be sent out.
		values.put("is_deleted", 1);
		updateItemAndSyncNow(context, values, clientId);
    }
}
