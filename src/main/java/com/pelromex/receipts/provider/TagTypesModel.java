/*
 * Inserts tag types received from the server as JSON into the local tag types table through the
 * content provider. It also provides one shared model instance with the category tag_types and the
 * tag types provider URI.
 */
package com.pelromex.receipts.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagTypesModel extends CommonModel {
	static TagTypesModel mInstance = null;
	public static TagTypesModel getInstance() {
		if(mInstance == null) {
			mInstance = new TagTypesModel();
		}
		return mInstance;
	}
	
	@Override
	public String getCategory() {
		return "tag_types";
	}

	@Override
	Uri getUri() {
		return ReceiptsProviderDefs.TAG_TYPES_URI;
	}
	
	private TagTypesModel() {
		
	}

    /*
     * Inserts every tag type in the array into the DB.
     */
			
	public static void addTagTypesToDb(Context context, JSONArray jsonArrayTagTypes) {
		try {
            // Each element becomes a new row; nothing here looks for an existing server_id first.
            for(int i = 0; i < jsonArrayTagTypes.length(); i++) {
            	JSONObject tagType = jsonArrayTagTypes.getJSONObject(i);
            	
            	ContentValues values = new ContentValues();
            	
            	// getLong and getString throw on a missing key, which ends the loop: tag types
            	// already inserted stay, and later ones are skipped.
            	values.put("server_id", tagType.getLong("s_id"));
            	values.put("description", tagType.getString("description"));
            	values.put("tag_id_description", tagType.getString("tag_id_description"));
            	values.put("help_image_url", tagType.getString("help_image_url"));
            	values.put("image_url", tagType.getString("image_url"));
            	values.put("name", tagType.getString("name"));
            	
                // insert into db/provider
            	context.getContentResolver().insert(ReceiptsProviderDefs.TAG_TYPES_URI, values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
}
