/*
 * Gives the user_status category one shared model instance. It has no table, so asking it for a
 * provider URI throws a RuntimeException.
 */
package com.pelromex.receipts.provider;

import android.net.Uri;

public class UserSettingsModel extends CommonModel {
    static UserSettingsModel mInstance = null;
	
	@Override
	String getCategory() {
		return "user_status";
	}

	@Override
	Uri getUri() {
		throw new RuntimeException(
				"User settings is not store in DB. Should not be trying to get provider URI");
	}
	
	private UserSettingsModel() {
		
	}
	
	public static UserSettingsModel getInstance() {
		if(mInstance == null) {
			mInstance = new UserSettingsModel();
		}
		return mInstance;
	}
}
