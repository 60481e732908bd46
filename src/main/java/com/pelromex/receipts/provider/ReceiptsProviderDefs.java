package com.pelromex.receipts.provider;

import android.net.Uri;
import android.provider.BaseColumns;

// Describes the schema and provides access to constants, such as URLs
public final class ReceiptsProviderDefs {
	// The authority string for access to the provider
	public static final String AUTHORITY = "com.pelromex.receipts.provider.Receipts";

	// The URI for receipts table in the provider
	public static final Uri RECEIPTS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/receipts");

	// The URI for receipts including deleted for table in the provider
	public static final Uri RECEIPTS_INCLUDING_DELETED_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/receipts_including_deleted");
	
	// The URI for stores table in the provider
	public static final Uri STORES_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/stores");

	// The URI for messages (inbox) table in the provider
	public static final Uri INBOX_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/inbox");

	// The URI for messages (inbox) table in the provider including deleted records
	public static final Uri INBOX_INCLUDING_DELETED_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/inbox_including_deleted");
	
	// The URI for ads table in the provider
	public static final Uri ADS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/ads");

	// The URI for labels table in the provider
	public static final Uri LABELS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/labels");

	// URI to wipe out all data in the provider
	public static final Uri WIPE_ALL_URI= Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/wipe_all");

	// URI for tag ids
	public static final Uri TAG_IDS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/tag_ids");
	
	// URI for tag ids including deleted records
	public static final Uri TAG_IDS_INCLUDING_DELETED_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/tag_ids_including_deleted");

	// URI for coupons
	public static final Uri COUPONS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/coupons");

	// URI for user coupons
	public static final Uri USER_COUPONS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/user_coupons");
	// URI for user coupons including deleted records
	public static final Uri USER_COUPONS_INCLUDING_DELETED_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/user_coupons_including_deleted");
	
	// URI for location history
	public static final Uri LOCATION_HISTORY_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/location_history");
	
	// URI for reminders
	public static final Uri REMINDERS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/reminders");
	
	// URI for ad clicks
	public static final Uri AD_CLICKS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/ad_clicks");

	// URI for loyalty programs
	public static final Uri LOYALTY_PROGRAMS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/loyalty_programs");

	// URI for loyalty stamps
	public static final Uri LOYALTY_STAMPS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/loyalty_stamps");
	
	// URI for loyalty redeems
	public static final Uri LOYALTY_REDEEMS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/loyalty_redeems");

	// URI for loyalty progress
	public static final Uri LOYALTY_PROGRESS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/loyalty_progress");
	
	// URI for loyalty programs together with their progress
	public static final Uri LOYALTY_PROGRAMS_AND_PROGRESS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/loyalty_programs_and_progress");
	
	// URI for coupon clicks
	public static final Uri COUPON_CLICKS_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/coupon_clicks");
	
	// URI for receipt images
	public static final Uri RECEIPT_IMAGES_URI = Uri.parse("content://"
			+ ReceiptsProviderDefs.AUTHORITY + "/receipt_images");

	// URI for tag type info
	public static final Uri TAG_TYPES_URI = Uri.parse("content://" 
			+ ReceiptsProviderDefs.AUTHORITY + "/tag_types");
	
	
	// Prevents instantiation of this class
	private ReceiptsProviderDefs() {}

	// Schema for the table which contains the user's receipts
	public static final class ReceiptColumns implements SyncableColumns {
		// This class cannot be instantiated
		private ReceiptColumns() {}
		
		// The MIME type of the table
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.receipt";

		// The MIME type of a single row
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.receipt";

		// The default sort order for this table
		public static final String DEFAULT_SORT_ORDER 
			= "transaction_date DESC";
		
		// Columns in the receipts database table
		
		public static final String RECEIPT_ID = "rid";
		/**
		 * Same column name as StoreColumns.STORE_ID, so a query joining receipts with stores must
		 * qualify store_id with its table name.
		 */
		public static final String STORE_ID = "store_id";
		/**
		 * DEFAULT_SORT_ORDER spells this column name out literally, so renaming it here means
		 * updating the sort string as well.
		 */
		public static final String TRANSACTION_DATE = "transaction_date";
		public static final String CURRENCY = "currency";
		public static final String LABEL = "label";
		public static final String SUBTOTAL = "subtotal";
		public static final String CASHBACK = "cashback";
		public static final String TOTAL = "total";
		public static final String SOURCE = "source";
		public static final String RECEIPT_TEXT = "receipt_text";
		public static final String SEARCH_TEXT = "search_text";
		public static final String RATING = "rating";
		public static final String REMINDER_ID = "reminder_id";
		public static final String SERVER_LOYALTY_ID = "server_loyalty_id";
		public static final String STAMPS = "stamps";
		public static final String COMMENT = "comment";
		public static final String HAS_IMAGE = "has_image";
		/**
		 * The constant is CREATED_DATE but the column is "created". Code should use the constant,
		 * not the field name.
		 */
		public static final String CREATED_DATE = "created";
		public static final String MODIFIED_DATE = "modified";
		/**
		 * Prefixed with "receipt_" unlike the stores table's "latitude" and "longitude", so both
		 * pairs can appear in one joined row without clashing.
		 */
		public static final String LATITUDE = "receipt_latitude";
		public static final String LONGITUDE = "receipt_longitude";
		public static final String STORE_NAME = "store_name";
	}

	// Schema for stores
	public static final class StoreColumns implements BaseColumns {
		// This class cannot be instantiated
		private StoreColumns() {}
		
		// The MIME type of the table
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.store";

		// The MIME type of a single row
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.store";

		// The default sort order for this table
		public static final String DEFAULT_SORT_ORDER 
			= "name ASC";
		
		// Columns in the stores database table
		public static final String STORE_ID = "store_id";
		/**
		 * The words are in the opposite order to the receipts column "server_loyalty_id", so
		 * always use each class's own constant.
		 */
		public static final String LOYALTY_SERVER_ID = "loyalty_server_id";
		/**
		 * DEFAULT_SORT_ORDER spells this column name out literally.
		 */
		public static final String NAME = "name";
		public static final String STORE_KIND = "store_kind";
		public static final String ADDRESS = "address";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String WEB_SITE = "website";
		public static final String CURRENCY = "currency";
		public static final String LOGO = "logo";
		public static final String THUMB = "thumb";
		public static final String FRANCHISE_ID = "franchise_id";
		public static final String FRANCHISE_NAME = "franchise_name";
		/**
		 * Same constant name as LoyaltyProgramColumns.FRANCHISE_LOGO_URL, but the column here is
		 * "franchise_logo", not "franchise_logo_url".
		 */
		public static final String FRANCHISE_LOGO_URL = "franchise_logo";
	}
	
	// Inbox Messages in the users inbox (includes coupons or messages they received)
	public static final class InboxColumns implements SyncableColumns {
		// This class cannot be instantiated
		private InboxColumns() {}
		
		// The MIME type of the table
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.inbox";

		// The MIME type of a single row
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.inbox";

		// The default sort order for this table
		public static final String DEFAULT_SORT_ORDER 
			= "created DESC";
		
		// Columns in the table
		public static final String AD_TOKEN = "ad_token";
		/**
		 * Same column name as CouponColumns.CLIENT_COUPON_ID.
		 */
		public static final String CLIENT_COUPON_ID = "client_coupon_id"; // Client id for the coupon (if any)
		public static final String AD_CATEGORY_ID = "ad_category_id";
		public static final String IS_COUPON = "is_coupon";
		public static final String IS_CHARGED = "is_charged";
		public static final String IS_READ = "is_read";
		public static final String IS_STARRED = "is_starred";
		public static final String CPC = "cpc";
		public static final String MSG_URL = "msg_url";
		public static final String COUPON_URL = "coupon_url"; // If there is a coupon
		/**
		 * DEFAULT_SORT_ORDER ("created DESC") depends on this column name, so the two must change
		 * together.
		 */
		public static final String CREATED_DATE = "created";
		public static final String SUBJECT = "subject";
		public static final String BARCODE = "barcode";
		public static final String SERVER_STORE_ID = "server_store_id";
		public static final String REMINDER_ID = "reminder_id"; // Associated with a reminder
		public static final String WAS_SEEN = "was_seen";  // Was the user shown notification for this ad
		
	}

	// Labels (also known as Inbox Folders) in the users inbox
	public static final class LabelColumns implements BaseColumns {
		// This class cannot be instantiated
		private LabelColumns() {}
		
		// Columns in the table
		public static final String NAME = "name";
		/**
		 * LabelColumns has no MIME types and no sort order, unlike most tables here.
		 */
		public static final String IS_DEFAULT = "is_default";
	}

	
	// The ads
	public static final class AdColumns implements BaseColumns {
		// This class cannot be instantiated
		private AdColumns() {}
		
		/**
		 * Same column name as InboxColumns.AD_TOKEN, but AdClickColumns stores its token under
		 * "token".
		 */
		public static final String AD_TOKEN = "ad_token"; // Try and keep it lower case
		public static final String CLICK_URL = "click_url";
		public static final String CPC = "cpc";
		public static final String IMAGE_URL = "image";
		public static final String SUBJECT = "subject";
		public static final String CREATED_DATE = "created";
		public static final String IS_COUPON = "is_coupon";
		public static final String BARCODE = "barcode";
		/**
		 * AdColumns implements only BaseColumns, so ads have none of the sync columns such as
		 * server_id or is_deleted.
		 */
		public static final String SERVER_STORE_ID = "server_store_id";
		public static final String EXPIRATION_DATE = "expiration_date";
		public static final String SHOW_NOW = "show_now";
		public static final String SERVER_COUPON_ID = "server_coupon_id";
	}
	
	// The tag ids for the tags that a particular
	// inbox item matches (multiple rows AD may exist for an item)
	public static final class TagIdColumns implements SyncableColumns {
		// This class cannot be instantiated
		private TagIdColumns() {}
		
		// The default sort order for this table
		public static final String DEFAULT_SORT_ORDER 
			= "tag_id ASC";
		
		// Columns in the table
		public static final String TAG_TYPE_ID = "tag_type_id";
		/**
		 * DEFAULT_SORT_ORDER spells this column name out literally.
		 */
		public static final String TAG_ID = "tag_id"; // Database id of the Tag

	}

	
	// The coupons (client generated)
	public static final class CouponColumns {
		// This class cannot be instantiated
		private CouponColumns() {}
		
		// The MIME type of the table
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.coupon";

		// The MIME type of a single row
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.coupon";

		/**
		 * CouponColumns implements no interface, so it has no _ID. This column is its only
		 * identifier among the constants shown.
		 */
		public static final String CLIENT_COUPON_ID = "client_coupon_id";
		public static final String SERVER_COUPON_ID = "server_coupon_id"; // May or may not be set
		public static final String EXPIRATION_DATE = "expiration_date";
		public static final String CPC = "cpc";
		public static final String BARCODE = "barcode";
		/**
		 * "barcode_img_cached" is also used by loyalty programs and user coupons.
		 */
		public static final String BARCODE_IMAGE_CACHED = "barcode_img_cached";
		public static final String BARCODE_IMAGE_SOURCE = "barcode_img_source";
		
	}

	// Attributes of a table which can be synchronized with the
	// server
	public interface SyncableColumns extends BaseColumns {
		// A logical ID for a row in the table. This ID is
		// assigned by the server, and is stored for reference.
		// This ID is not used as the primary key in the table because
		// of the possibility of collisions when combining data
		// from several sources
		
		public static final String SERVER_ID = "server_id";
		
		// A version number supplied by the calling application for
		// use when synchronizing
		public static final String VER_NUM = "ver_num";
		
		// Has this row been deleted 
		public static final String IS_DELETED = "is_deleted";
		
		// Does this row need to be synchronized
		public static final String NEEDS_SYNC = "needs_sync";
		
		// An integer counting the number of times the the app 
		// has tried to synchronize this row without receiving 
		// a message indicating success. This value decreases if
		// the app re-receives the server's version
		// of the row without error.
		public static final String FAILED_SYNC_ATTEMPTS = "failed_sync_attempts";
	}

	/**
	 * Syncable stamp rows. RID holds the same value as the receipts column "rid"
	 * (ReceiptColumns.RECEIPT_ID).
	 */
	public static final class LoyaltyStampColumns implements SyncableColumns {
		// This class cannot be instantiated
		private LoyaltyStampColumns() {}
		
		// MIME types of the table.
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.loyalty_stamp";
		/**
		 * The MIME names use singular "loyalty_stamp", while the redeems table uses plural
		 * "loyalty_redeems".
		 */
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.loyalty_stamp";

		// The receipt id this stamp corresponds to
		public static final String RID = "rid";
		/**
		 * Same column name as ReceiptColumns.SERVER_LOYALTY_ID and the other loyalty tables.
		 */
		public static final String SERVER_LOYALTY_ID = "server_loyalty_id";
	}

	/**
	 * Syncable redeem rows. RID may be null when a redeem is not tied to a receipt.
	 */
	public static final class LoyaltyRedeemColumns implements SyncableColumns {
		// This class cannot be instantiated
		private LoyaltyRedeemColumns() {}
		
		// MIME types of the table.
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.loyalty_redeems";
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.loyalty_redeems";

		// The receipt id it was used against
		// null if not used against a given receipt
		public static final String RID = "rid";
		/**
		 * Same column name as in the stamps and progress tables.
		 */
		public static final String SERVER_LOYALTY_ID = "server_loyalty_id";
		
		// The cashback applied (negated)
		public static final String CASHBACK_AMT = "cashback_amt";
		
		// The time the loyalty card was used
		public static final String TIME_USED = "time_used";
	}
	
	/**
	 * Syncable loyalty program rows. Inherits server_id, ver_num, is_deleted, needs_sync and
	 * failed_sync_attempts from SyncableColumns.
	 */
	public static final class LoyaltyProgramColumns implements SyncableColumns  {
		// This class cannot be instantiated
		private LoyaltyProgramColumns() {}
		
		// MIME types of the table.
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.loyalty_program";
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.loyalty_program";

		// Franchise backgrounds are pulled by setting imgre source to server url
		// and loader pulling down the image if not on phone or updated timestamp on server
		// is newer than local created date.
		public static final String BACKGROUND_URL = "background_url";
		/**
		 * Paired with BACKGROUND_URL: one holds the server source, the other the cached copy.
		 */
		public static final String BACKGROUND_IMAGE_CACHED = "background_img_cached";

		public static final String BARCODE = "barcode";
		/**
		 * Same column name as in CouponColumns and UserCouponColumns.
		 */
		public static final String BARCODE_IMAGE_CACHED = "barcode_img_cached";
		
		/**
		 * Percentage value, kept separate from MIN_PURCHASE and STAMPS_NEEDED.
		 */
		public static final String CASHBACK_PCT = "cashback_pct";
		public static final String CURRENCY = "currency";
		public static final String FRANCHISE_ID = "franchise_id";
		public static final String FRANCHISE_NAME = "franchise_name";
		/**
		 * The column here is "franchise_logo_url", while StoreColumns uses "franchise_logo" under
		 * the same constant name.
		 */
		public static final String FRANCHISE_LOGO_URL = "franchise_logo_url";
		public static final String PROGRAM_TYPE = "program_type";
		public static final String REWARD_TYPE = "reward_type";
		public static final String REWARD_DESCRIPTION = "reward_description";
		public static final String ENABLED = "enabled";
		public static final String TERMS = "terms";
		public static final String MESSAGE  = "message";
		public static final String MIN_PURCHASE = "min_purchase";
		/**
		 * Count of stamps for a program. Progress toward it is kept in LoyaltyProgressColumns.
		 */
		public static final String STAMPS_NEEDED = "stamps_needed";
	}

	// The progress the user has made toward a particular loyalty award
	public static final class LoyaltyProgressColumns implements SyncableColumns {
		// This class cannot be instantiated
		private LoyaltyProgressColumns() {}
		
		// MIME types of the table.
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.loyalty_progress";
		/**
		 * MIME types follow the same singular pattern as stamps and programs.
		 */
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.loyalty_progress";

		/**
		 * Same column name as in receipts, stamps and redeems.
		 */
		public static final String SERVER_LOYALTY_ID = "server_loyalty_id";
		public static final String STAMPS_EARNED = "stamps_earned";
		/**
		 * Each earned amount has a separate "_client" column alongside the plain one.
		 */
		public static final String STAMPS_EARNED_CLIENT = "stamps_earned_client";
		public static final String CASHBACK_EARNED = "cashback_earned";
		public static final String CASHBACK_EARNED_CLIENT = "cashback_earned_client";

		// Any redeems which have been processed
		public static final String REDEEMS = "redeems";
	}

	/**
	 * Syncable user coupon rows, with their own USER_COUPONS_INCLUDING_DELETED_URI.
	 */
	public static final class UserCouponColumns implements SyncableColumns {
		// This class cannot be instantiated
		private UserCouponColumns() {}
		
		// The MIME type of the table
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.user_coupon";

		// The MIME type of a single row
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.user_coupon";

		/**
		 * Same column name as CouponClickColumns.SERVER_GENERAL_COUPON_ID.
		 */
		public static final String SERVER_GENERAL_COUPON_ID = "server_general_coupon_id";
		public static final String SERVER_STORE_ID = "server_store_id";
		public static final String SUBJECT = "subject";
		public static final String BARCODE = "barcode";

		// Coupon thumb is pulled by setting image source to server url
		// and loader pulling down the image if not on phone or updated timestamp on server
		// is newer than local created date.
		public static final String COUPON_IMAGE_SOURCE = "coupon_img_source";
		/**
		 * The constant is named THUMB but the column is "coupon_img_cached", so code should use
		 * the constant.
		 */
		public static final String COUPON_THUMB_CACHED = "coupon_img_cached";

		/**
		 * Same column name as in CouponColumns and LoyaltyProgramColumns.
		 */
		public static final String BARCODE_IMAGE_CACHED = "barcode_img_cached";
		
		public static final String SAVED_DATE = "saved_date";
		public static final String EXPIRATION_DATE = "expiration_date";
		/**
		 * Same column name as ReceiptColumns.REMINDER_ID and InboxColumns.REMINDER_ID.
		 */
		public static final String REMINDER_ID = "reminder_id"; // Associated with a reminder
	}
	
	// Instances generated when the person clicks on a link in the ad
	public static final class AdClickColumns implements BaseColumns  {
		// This class cannot be instantiated
		private AdClickColumns() {}
		
		// MIME types of the table.
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.ad_click";
		/**
		 * Click rows implement only BaseColumns, so they carry no sync columns.
		 */
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.ad_click";

		/**
		 * Named "token" here, not "ad_token" as in the ads and inbox tables.
		 */
		public static final String TOKEN = "token";
		public static final String CPC = "cpc";
		public static final String CREATED_DATE = "created";
	}
	
	// Clicks on coupons
	public static final class CouponClickColumns implements BaseColumns  {
		// This class cannot be instantiated
		private CouponClickColumns() {}
		
		// MIME types of the table.
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.coupon_click";
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.coupon_click";

		/**
		 * Same column name as UserCouponColumns.SERVER_GENERAL_COUPON_ID.
		 */
		public static final String SERVER_GENERAL_COUPON_ID = "server_general_coupon_id";
		public static final String CREATED_DATE = "created";
	}

	// Cache of the images stored for a receipt
	public static final class ReceiptImagesColumns implements SyncableColumns {
		// This class cannot be instantiated
		private ReceiptImagesColumns() {}
		
		// MIME types of the table.
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.receipt_images";
		/**
		 * Implements SyncableColumns, so image rows also carry is_deleted and needs_sync.
		 */
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.receipt_images";

		/**
		 * Refers to a receipt by its client id, not by the receipt's server_id.
		 */
		public static final String RECEIPT_CLIENT_ID = "receipt_client_id";
		public static final String FILEPATH = "filepath";
	}

	// Rows in the secondary tag id info ("free tag") table
	public static final class TagTypeColumns implements BaseColumns {
		// This class cannot be instantiated
		private TagTypeColumns() {}
		
		/**
		 * Declared here because TagTypeColumns implements only BaseColumns. It has the same name
		 * as SyncableColumns.SERVER_ID but none of the other sync columns.
		 */
		public static final String SERVER_ID = "server_id";
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
		public static final String TAG_ID_DESCRIPTION = "tag_id_description";
		public static final String HELP_IMAGE_URL = "help_image_url";
		public static final String IMAGE_URL = "image_url";
	}

	// Table containing data about the reminders
	public static final class ReminderColumns implements BaseColumns  {
		// This class cannot be instantiated
		private ReminderColumns() {}
		
		// MIME types of the table.
		public static final String CONTENT_TYPE 
			= "vnd.android.cursor.dir/vnd.pelromex.reminder";
		/**
		 * MIME names follow the singular "reminder" pattern.
		 */
		public static final String CONTENT_ITEM_TYPE 
			= "vnd.android.cursor.item/vnd.pelromex.reminder";

		// The From_when column identifies the immediate trigger in ms
		// Note: the trigger may be date based and/or location based, though an immediate 
		// location based trigger would not need a reminder.
		public static final String FROM_WHEN = "from_when";
		/**
		 * Reminder rows are linked to from the receipts, inbox and user coupon tables through
		 * their reminder_id columns.
		 */
		public static final String URI = "uri";
		public static final String DELAY = "delay";
		/**
		 * Time and location triggers are enabled independently, so both may be on at once.
		 */
		public static final String TIME_BASED_ENABLED = "time_based_enabled";
		public static final String LOCATION_BASED_ENABLED = "location_based_enabled";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String DISTANCE = "distance";
	}

}
