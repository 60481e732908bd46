/*
 * Serves the app's local SQLite data to content resolver callers. The static UriMatcher turns each
 * request URI into an integer code, and query, insert, update, delete and getType each switch on
 * that code, with lookupTableName supplying the table for the generic branches. Queries are
 * assembled on an SQLiteQueryBuilder with store joins, is_deleted filters for the plain list URIs,
 * column projection maps and default sort orders. Inserts go through per-table helpers that check
 * required keys, fill default columns and raise change notifications. The nested DatabaseHelper
 * creates the version 8 schema on a new install or migrates an older file step by step, and the
 * single helper made in onCreate backs every later request.
 */
package com.pelromex.receipts.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * Every entry point resolves its URI through sUriMatcher and branches on the integer code. A new
 * URI pattern therefore needs a code constant, an addURI entry, usually an mTableIdToTableName
 * entry, and a case in each of query, insert, update, delete and getType that should accept it. A
 * code missing from a switch falls to that switch's default branch.
 */
public class ReceiptsProvider extends ContentProvider {

    /**
     * Log tag for the upgrade message in onUpgrade and the wipe warning in delete; the unknown-URI
     * error in delete logs under its own literal tag instead.
     */
    private static final String TAG = ReceiptsProvider.class.getSimpleName();

    /**
     * File name handed to SQLiteOpenHelper, which keeps the database in the app's private database
     * directory under this name. Changing it makes the app open a new empty database instead of
     * upgrading the existing one.
     */
    private static final String DATABASE_NAME = "main.db";
    /**
     * SQLiteOpenHelper stores this number in the database file and, on open, calls onUpgrade(db,
     * stored, 8) when the stored value is lower. Raising it needs a matching oldVersion < N block
     * in onUpgrade plus the same schema change in onCreate, so that fresh installs and upgraded
     * installs end with identical tables.
     */
    private static final int DATABASE_VERSION = 8;    // change this with each schema change

    /**
     * These names are shared by the CREATE statements, the URI-code map, the hand-written joins
     * and where clauses in query, and dropAllTables. They are SQL identifiers inside stored
     * databases, so renaming one without a migration leaves existing installs pointing at a table
     * that does not exist.
     */
    private static final String RECEIPTS_TABLE_NAME = "receipts";
    private static final String STORES_TABLE_NAME = "stores";
    private static final String INBOX_TABLE_NAME = "inbox";
    private static final String ADS_TABLE_NAME = "ads";
    private static final String LABELS_TABLE_NAME = "labels";
    /**
     * Only dropAllTables refers to this name; onCreate builds no table with it, and the IF EXISTS
     * in the drop makes that statement a no-op when the table is absent.
     */
    private static final String SETTINGS_TABLE_NAME = "settings";
    private static final String TAG_IDS_TABLE_NAME = "tag_ids";
    private static final String COUPONS_TABLE_NAME = "coupons";
    private static final String USER_COUPONS_TABLE_NAME = "user_coupons";
    private static final String REMINDERS_TABLE_NAME = "reminders";
    private static final String AD_CLICKS_TABLE_NAME = "ad_clicks";
    private static final String COUPON_CLICKS_TABLE_NAME = "coupon_clicks";
    private static final String LOYALTY_PROGRAMS_TABLE_NAME = "loyalty_programs";
    private static final String LOYALTY_STAMPS_TABLE_NAME = "loyalty_stamps";
    private static final String LOYALTY_REDEEMS_TABLE_NAME = "loyalty_redeems";
    private static final String LOYALTY_PROGRESS_TABLE_NAME = "loyalty_progress";
    private static final String RECEIPT_IMAGES_TABLE_NAME = "receipt_images";
    private static final String TAG_TYPES_TABLE_NAME = "tag_types";

  // Maps the URI match IDs to the table names
  private static HashMap<Integer, String> mTableIdToTableName = new HashMap<Integer, String>();
  static {
      // Filled once during class initialisation. The list, including-deleted and single-row codes
      // of one resource all map to the same table; for example RECEIPTS,
      // RECEIPTS_INCLUDING_DELETED and RECEIPT_ID all give receipts. WIPE_ALL, COUPON_ID,
      // RECEIPT_SERVER_ID and LOYALTY_PROGRAMS_AND_PROGRESS have no entry, so the branches
      // handling them spell out their tables. The codes are compile-time constants, which is why
      // they can be used here above their declarations.
      mTableIdToTableName.put(ReceiptsProvider.RECEIPTS, RECEIPTS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.RECEIPTS_INCLUDING_DELETED, RECEIPTS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.RECEIPT_ID, RECEIPTS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.STORES, STORES_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.STORE_ID, STORES_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.INBOX_MESSAGES, INBOX_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.INBOX_MESSAGES_INCLUDING_DELETED, INBOX_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.INBOX_MESSAGE_ID, INBOX_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.ADS, ADS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.AD_ID, ADS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.LABELS, LABELS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.LABEL_ID, LABELS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.TAG_IDS, TAG_IDS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.TAG_ID, TAG_IDS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.TAG_IDS_INCLUDING_DELETED, TAG_IDS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.COUPONS, COUPONS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.REMINDERS, REMINDERS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.REMINDER_ID, REMINDERS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.USER_COUPONS, USER_COUPONS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.USER_COUPONS_INCLUDING_DELETED, USER_COUPONS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.USER_COUPON_ID, USER_COUPONS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.AD_CLICKS, AD_CLICKS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.AD_CLICK_ID, AD_CLICKS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.COUPON_CLICKS, COUPON_CLICKS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.COUPON_CLICK_ID, COUPON_CLICKS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.LOYALTY_PROGRAMS, LOYALTY_PROGRAMS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.LOYALTY_PROGRAM_ID, LOYALTY_PROGRAMS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.LOYALTY_STAMPS, LOYALTY_STAMPS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.LOYALTY_STAMP_ID, LOYALTY_STAMPS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.LOYALTY_REDEEMS, LOYALTY_REDEEMS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.LOYALTY_REDEEM_ID, LOYALTY_REDEEMS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.LOYALTY_PROGRESS, LOYALTY_PROGRESS_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.LOYALTY_PROGRESS_ID, LOYALTY_PROGRESS_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.RECEIPT_IMAGES, RECEIPT_IMAGES_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.RECEIPT_IMAGE_ID, RECEIPT_IMAGES_TABLE_NAME);

      mTableIdToTableName.put(ReceiptsProvider.TAG_TYPES, TAG_TYPES_TABLE_NAME);
      mTableIdToTableName.put(ReceiptsProvider.TAG_TYPE_ID, TAG_TYPES_TABLE_NAME);
  }

  /**
   * Returns null for any code not in the map, including UriMatcher.NO_MATCH (-1). Every query,
   * update and delete branch that reads the result handles only codes that have an entry.
   * Unmatched URIs reach the default branch before the null name is used.
   */
  private static String lookupTableName(int id) {
      return mTableIdToTableName.get(id);
  }

    /**
     * Owns creation and migration of main.db. SQLiteOpenHelper opens the file lazily on the first
     * getReadableDatabase or getWritableDatabase call. It runs onCreate for a new file, or
     * onUpgrade when the stored version is below DATABASE_VERSION, and wraps either call in a
     * transaction. An exception thrown from a schema step therefore rolls the whole step back and
     * leaves the stored version unchanged.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * The null cursor factory makes queries return the platform's default cursor type; no file
         * is touched until the first database request.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Builds the current version 8 schema directly, without replaying onUpgrade. Every column
         * an upgrade block adds must also be listed here; for instance the version 8 step adds
         * receipt_latitude and receipt_longitude, which appear at the end of the receipts table
         * below. The loyalty programs, receipt images and tag types tables come from helper
         * methods so onUpgrade can build them with the same SQL.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Receipts carry the sync bookkeeping columns shared by several tables: needs_sync,
            // is_deleted, ver_num and failed_sync_attempts, all defaulting to 0. query hides rows
            // whose is_deleted is not 0 unless the including-deleted URI is used. store_id is
            // joined to stores.store_id, not to stores._id.
            String sqlCommand = "CREATE TABLE " + RECEIPTS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "server_id INTEGER," +
                "needs_sync INTEGER DEFAULT 0," +
                "is_deleted INTEGER DEFAULT 0," +
                "ver_num INTEGER DEFAULT 0," +
                "failed_sync_attempts INTEGER DEFAULT 0," +
                "rid TEXT," +
                "store_id INTEGER," +
                "total TEXT," +
                "receipt_text TEXT," +
                "created INTEGER," +
                "modified INTEGER," +
                "label TEXT," +
                "comment TEXT," +
                "search_text TEXT," +
                "rating INTEGER," +
                "reminder_id INTEGER KEY," +
                "stamps INTEGER," +
                "cashback TEXT," +
                "subtotal TEXT," +
                "server_loyalty_id INTEGER," +
                "store_name TEXT," +
                "source TEXT," +
                "currency TEXT," +
                "has_image INTEGER," +
                "transaction_date INTEGER," +
                "receipt_latitude DOUBLE DEFAULT NULL," +
                "receipt_longitude DOUBLE DEFAULT NULL" +
                ");";
            // execSQL runs a single statement, so each CREATE TABLE gets its own call.
            db.execSQL(sqlCommand);

            // stores.store_id holds the identifier other tables refer to: receipts.store_id,
            // ads.server_store_id, inbox.server_store_id and user_coupons.server_store_id are all
            // joined against it in query. Stores have no is_deleted or created column, which lets
            // query leave those names unqualified when stores is in the join.
            sqlCommand = "CREATE TABLE " + STORES_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "store_id INTEGER KEY," +
                "name TEXT," +
                "logo TEXT," +
                "website TEXT," +
                "thumb TEXT," +
                "address TEXT," +
                "latitude FLOAT," +
                "longitude FLOAT," +
                "franchise_id INTEGER KEY," +
                "franchise_name TEXT," +
                "franchise_logo TEXT," +
                "store_kind TEXT" +
                ");";
            db.execSQL(sqlCommand);

            // Inbox messages must supply server_id and server_store_id, which addInboxMessageToDb
            // enforces. query joins inbox to stores with an inner join, so a message whose
            // server_store_id matches no stores.store_id is left out of inbox results even though
            // the row exists. is_read, is_starred and is_charged default to 0.
            sqlCommand = "CREATE TABLE " + INBOX_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "server_id INTEGER KEY," +
                "needs_sync INTEGER DEFAULT 0," +
                "is_deleted INTEGER DEFAULT 0," +
                "ver_num INTEGER DEFAULT 0," +
                "failed_sync_attempts INTEGER DEFAULT 0," +
                "server_store_id INTEGER," +
                "subject TEXT," +
                "msg_url TEXT," +
                "created INTEGER," +
                "was_seen INTEGER," +
                "barcode TEXT," +
                "is_coupon INTEGER," +
                "coupon_url TEXT," +
                "is_read INTEGER DEFAULT 0," +
                "is_starred INTEGER DEFAULT 0," +
                "client_coupon_id INTEGER," +
                "reminder_id INTEGER KEY," +
                "ad_token INTEGER," +
                "cpc TEXT," +
                "is_charged INTEGER DEFAULT 0," +
                "ad_category_id INTEGER DEFAULT 0" +
                ");";
            db.execSQL(sqlCommand);

            // UNIQUE (ad_token) ON CONFLICT REPLACE makes an insert with an existing token delete
            // the old row and insert the new one rather than fail. Unless the caller passes _id,
            // the replacement gets a new _id, so URIs held for the old row stop matching. show_now
            // is managed by insert and update, which clear it on every other ad when one ad is set
            // to 1.
            sqlCommand = "CREATE TABLE " + ADS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "ad_token INTEGER KEY," +
                "server_store_id INTEGER KEY," +
                "show_now INTEGER DEFAULT 0," +
                "created INTEGER," +
                "image TEXT," +
                "click_url TEXT," +
                "is_coupon INTEGER," +
                "barcode TEXT," +
                "server_coupon_id INTEGER," +
                "subject TEXT," +
                "cpc TEXT," +
                "expiration_date INTEGER," +
                "UNIQUE (ad_token) ON CONFLICT REPLACE" +
                ");";
            db.execSQL(sqlCommand);

            // Labels have no sync columns; query lists them by ascending _id when no sort order is
            // given.
            sqlCommand = "CREATE TABLE " + LABELS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "name TEXT KEY," +
                "is_default INT" +
                ");";
            db.execSQL(sqlCommand);

            // UNIQUE (tag_id) ON CONFLICT REPLACE turns a second insert of the same tag_id into a
            // replacement. Columns left out of the new values take their defaults again:
            // re-inserting a soft-deleted tag with only tag_id set yields a row with is_deleted 0
            // and needs_sync 0.
            sqlCommand = "CREATE TABLE " + TAG_IDS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "tag_id INTEGER KEY," +
                "tag_type_id INTEGER," +
                "needs_sync INTEGER DEFAULT 0," +
                "is_deleted INTEGER DEFAULT 0," +
                "UNIQUE (tag_id) ON CONFLICT REPLACE" +
                ");";
            db.execSQL(sqlCommand);

            // The key column is client_coupon_id, not _id, which is why the COUPON_ID branches of
            // query and delete match on client_coupon_id. Columns are nullable, and addCouponToDb
            // supplies no defaults.
            sqlCommand = "CREATE TABLE " + COUPONS_TABLE_NAME + " (" +
                "client_coupon_id INTEGER PRIMARY KEY," +
                "server_coupon_id INTEGER KEY," +
                "expiration_date INTEGER," +
                "cpc TEXT," +
                "barcode INTEGER," +
                "barcode_img_cached TEXT," +
                "barcode_img_source TEXT" +
                ");";
            db.execSQL(sqlCommand);

            // saved_date is TEXT. When addUserCouponToDb fills it with System.currentTimeMillis(),
            // SQLite stores the number as its decimal text, and the default saved_date DESC sort
            // in query compares those strings. For millisecond values with the same number of
            // digits, text order and numeric order agree.
            sqlCommand = "CREATE TABLE " + USER_COUPONS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "server_id INTEGER KEY," +
                "needs_sync INTEGER DEFAULT 0," +
                "is_deleted INTEGER DEFAULT 0," +
                "ver_num INTEGER DEFAULT 0," +
                "failed_sync_attempts INTEGER DEFAULT 0," +

                "server_general_coupon_id INTEGER KEY," +
                "saved_date TEXT," +
                "server_store_id INTEGER," +
                "coupon_img_source TEXT," +
                "coupon_img_cached TEXT," +
                "barcode TEXT," +
                "barcode_img_cached TEXT," +
                "expiration_date TEXT," +
                "subject TEXT," +
                "reminder_id INTEGER KEY" +
                ");";
            db.execSQL(sqlCommand);


            // UNIQUE (uri) ON CONFLICT REPLACE keeps at most one reminder per uri string.
            // Inserting another reminder with the same uri replaces the row and, without an
            // explicit _id, gives it a new _id. Receipts, inbox messages and user coupons each
            // carry a reminder_id column.
            sqlCommand = "CREATE TABLE " + REMINDERS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "uri TEXT," +
                "time_based_enabled INTEGER," +
                "delay INTEGER," +
                "from_when INTEGER," +
                "location_based_enabled INTEGER," +
                "distance INTEGER," +
                "latitude FLOAT," +
                "longitude FLOAT," +
                "UNIQUE (uri) ON CONFLICT REPLACE" +
                ");";
            db.execSQL(sqlCommand);

            // addAdClickToDb sets created to the insert time when the caller omits it.
            sqlCommand = "CREATE TABLE " + AD_CLICKS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "created INTEGER," +
                "token INTEGER," +
                "cpc TEXT" +
                ");";
            db.execSQL(sqlCommand);

            // Same shape as ad clicks; addCouponClickToDb fills created when it is absent.
            sqlCommand = "CREATE TABLE " + COUPON_CLICKS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "created INTEGER," +
                "server_general_coupon_id INTEGER" +
                ");";
            db.execSQL(sqlCommand);

            // Built by a shared method because onUpgrade rebuilds this table with the same SQL for
            // databases older than version 3.
            createLoyaltyProgramsTable(db);
            // Stamps, redeems and progress rows share the sync bookkeeping columns of receipts and
            // carry server_loyalty_id. The programs-and-progress query joins
            // loyalty_progress.server_loyalty_id to loyalty_programs.server_id.
            sqlCommand = "CREATE TABLE " + LOYALTY_STAMPS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "server_id INTEGER KEY," +
                "needs_sync INTEGER DEFAULT 0," +
                "is_deleted INTEGER DEFAULT 0," +
                "ver_num INTEGER DEFAULT 0," +
                "failed_sync_attempts INTEGER DEFAULT 0," +

                "server_loyalty_id INTEGER KEY," +
                "rid TEXT" +
                ");";
            db.execSQL(sqlCommand);

            // cashback_amt is stored as TEXT; the table otherwise mirrors loyalty_stamps.
            sqlCommand = "CREATE TABLE " + LOYALTY_REDEEMS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "server_id INTEGER KEY," +
                "needs_sync INTEGER DEFAULT 0," +
                "is_deleted INTEGER DEFAULT 0," +
                "ver_num INTEGER DEFAULT 0," +
                "failed_sync_attempts INTEGER DEFAULT 0," +

                "server_loyalty_id INTEGER KEY," +
                "rid TEXT," +
                "cashback_amt TEXT" +
                ");";
            db.execSQL(sqlCommand);

            // cashback_earned_client is TEXT, and the programs-and-progress query casts it to real
            // before comparing it with 0. A stored value such as 0.00 therefore counts as zero
            // instead of being compared as text.
            sqlCommand = "CREATE TABLE " + LOYALTY_PROGRESS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "server_id INTEGER KEY," +
                "needs_sync INTEGER DEFAULT 0," +
                "is_deleted INTEGER DEFAULT 0," +
                "ver_num INTEGER DEFAULT 0," +
                "failed_sync_attempts INTEGER DEFAULT 0," +

                "server_loyalty_id INTEGER KEY," +
                "stamps_earned INTEGER, " +
                "redeems INTEGER," +
                "cashback_earned TEXT," +
                "stamps_earned_client TEXT," +
                "cashback_earned_client TEXT" +
                ");";
            db.execSQL(sqlCommand);

            // Both tables come from helpers shared with onUpgrade, which creates receipt_images
            // for versions below 4 and tag_types for versions below 7.
            createReceiptImagesTable(db);
            createTagTypesTable(db);
        }

        /**
         * Creates loyalty_programs in its latest form, currency column included. onCreate calls it
         * for a new database, and onUpgrade calls it after dropping the table for databases older
         * than version 3. Version 3 databases instead receive currency through ALTER TABLE, so
         * every path ends with the same column list. The plain CREATE TABLE throws if the table
         * already exists, so callers must drop it first.
         */
        public void createLoyaltyProgramsTable(final SQLiteDatabase db) {
            final String CMD_CREATE = "CREATE TABLE " + LOYALTY_PROGRAMS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "server_id INTEGER KEY," +
                "needs_sync INTEGER DEFAULT 0," +
                "is_deleted INTEGER DEFAULT 0," +
                "ver_num INTEGER DEFAULT 0," +

                "franchise_id INTEGER," +
                "stamps_needed INTEGER," +
                "min_purchase TEXT," +
                "message TEXT," +
                "reward_description TEXT," +
                "reward_type TEXT," +
                "barcode TEXT," +
                "barcode_img_cached TEXT," +
                "terms TEXT," +
                "background_url TEXT," +
                "background_img_cached TEXT," +
                "program_type TEXT," +
                "cashback_pct INTEGER," +
                "enabled INTEGER," +
                "franchise_name TEXT," +
                "franchise_logo_url TEXT," +
                "currency TEXT" +
                ");";
            db.execSQL(CMD_CREATE);
        }

        /**
         * Plain CREATE TABLE without IF NOT EXISTS, so it may only run when receipt_images is
         * absent: from onCreate on a new database, or from onUpgrade for versions below 4. Rows
         * get the sync bookkeeping columns plus a filepath text column, and query, insert and
         * delete reach them through the receipt_images URIs.
         */
        public void createReceiptImagesTable(final SQLiteDatabase db) {
            final String CMD_CREATE = "CREATE TABLE " + RECEIPT_IMAGES_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "server_id INTEGER KEY," +
                "needs_sync INTEGER DEFAULT 0," +
                "is_deleted INTEGER DEFAULT 0," +
                "ver_num INTEGER DEFAULT 0," +
                "failed_sync_attempts INTEGER DEFAULT 0," +

                "receipt_client_id INTEGER KEY," +
                "filepath TEXT" +
                ");";
            db.execSQL(CMD_CREATE);
        }

        /**
         * Same rule as the other table helpers: it may only run when tag_types does not exist,
         * which onUpgrade ensures by calling it only for versions below 7. No sync columns are
         * defined here, so tag types are neither soft-deleted nor filtered by is_deleted in query.
         */
        public void createTagTypesTable(final SQLiteDatabase db) {
            final String CMD_CREATE = "CREATE TABLE " + TAG_TYPES_TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY," +
                    "server_id INTEGER KEY," +
                    "description TEXT," +
                    "tag_id_description TEXT," +
                    "help_image_url TEXT," +
                    "image_url TEXT," +
                    "name TEXT" +
                    ");";
            db.execSQL(CMD_CREATE);
        }

        /**
         * Example: a version 5 database runs the < 6, < 7 and < 8 blocks, gaining
         * inbox.ad_category_id, then tag_ids.tag_type_id and the tag_types table, then the two
         * receipt coordinate columns. A version 1 database runs every block except the version 0
         * one, starting with the subtotal step. Blocks must stay in ascending order because later
         * steps assume the columns and tables that earlier ones add. SQLiteOpenHelper runs the
         * whole method inside one transaction.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Log.i(TAG, "Upgrading database from version " + oldVersion + " to "
                        + newVersion);

            // Upgrade steps are cumulative: each block applies to every version older than it.

            if (oldVersion == 1) {
                    // Runs only when the stored version is exactly 1. ALTER TABLE ADD COLUMN
                    // leaves the new column null in every existing row, so the following UPDATE
                    // copies total into subtotal for those rows.
                    final String sqlCmd = "ALTER TABLE " + RECEIPTS_TABLE_NAME + " ADD COLUMN subtotal TEXT;";
                    db.execSQL(sqlCmd);
                    // No WHERE clause: every receipt present at upgrade time ends up with subtotal
                    // equal to total, so a row with total 12.50 gets subtotal 12.50.
                    final String sqlCmd2 = "UPDATE " + RECEIPTS_TABLE_NAME + " SET subtotal=total;";
                    db.execSQL(sqlCmd2);
            }

            if (oldVersion < 3) {
                    // Databases at version 1 or 2 gain receipts.server_loyalty_id, which is null
                    // for existing rows.
                    final String sqlUpgrade = "ALTER TABLE " + RECEIPTS_TABLE_NAME + " ADD COLUMN server_loyalty_id INTEGER;";
                   db.execSQL(sqlUpgrade);
            }

            // Versions 1 to 3 get the receipt_images table, a loyalty_programs table matching
            // createLoyaltyProgramsTable, four new receipts columns and stores.store_kind.
            if (oldVersion < 4) {
                    createReceiptImagesTable(db);
                    // Below version 3 the loyalty_programs table is dropped and rebuilt, which
                    // discards its rows; IF EXISTS lets this run whether or not the old table
                    // exists. Example: oldVersion 2 takes this branch, while oldVersion 3 takes
                    // the ALTER TABLE branch.
                    if (oldVersion < 3) {
                            final String sqlUpgrade = "DROP TABLE IF EXISTS " + LOYALTY_PROGRAMS_TABLE_NAME;
                            db.execSQL(sqlUpgrade);
                            createLoyaltyProgramsTable(db);
                    } else {
                            // Version 3 databases keep their loyalty program rows and only gain
                            // the currency column, which is null for existing rows.
                            final String sqlUpgrade = "ALTER TABLE " + LOYALTY_PROGRAMS_TABLE_NAME + " ADD COLUMN currency TEXT;";
                           db.execSQL(sqlUpgrade);
                    }
                    // SQLite's ALTER TABLE adds one column per statement, hence one execSQL per
                    // column.
                    final String sqlUpgrade = "ALTER TABLE " + RECEIPTS_TABLE_NAME +
                            " ADD COLUMN store_name TEXT;";
                    db.execSQL(sqlUpgrade);

                    final String sqlUpgrade2 = "ALTER TABLE " + RECEIPTS_TABLE_NAME +
                        " ADD COLUMN source TEXT;";
                    db.execSQL(sqlUpgrade2);

                    final String sqlUpgrade3 = "ALTER TABLE " + RECEIPTS_TABLE_NAME +
                        " ADD COLUMN currency TEXT;";
                    db.execSQL(sqlUpgrade3);

                    final String sqlUpgrade4 = "ALTER TABLE " + RECEIPTS_TABLE_NAME +
                        " ADD COLUMN has_image INTEGER;";
                    db.execSQL(sqlUpgrade4);

                    final String sqlUpgrade5 = "ALTER TABLE " + STORES_TABLE_NAME +
                        " ADD COLUMN store_kind TEXT;";
                    db.execSQL(sqlUpgrade5);

                    // Fill default value
                    final String sqlUpgrade6 = "UPDATE " + RECEIPTS_TABLE_NAME + " SET source='prox'";
                    // The UPDATE has no WHERE clause, so the value lands on every receipt present
                    // at upgrade time. source has no DEFAULT, so receipts inserted later get no
                    // value for it from the schema.
                    db.execSQL(sqlUpgrade6);

                    // Fill default value
                    final String sqlUpgrade7 = "UPDATE " + RECEIPTS_TABLE_NAME + " SET has_image=1;";
                    // Likewise marks every existing receipt as having an image. has_image has no
                    // DEFAULT, so later inserts must set it to get anything but null.
                    db.execSQL(sqlUpgrade7);
            }

            if (oldVersion < 5) {
                    // transaction_date is added and then set equal to created for existing rows.
                    // This keeps upgraded receipts in creation order under query's default
                    // transaction_date DESC sort, where they would otherwise all hold null.
                    final String sqlUpgrade = "ALTER TABLE " + RECEIPTS_TABLE_NAME +
                            " ADD COLUMN transaction_date INTEGER;";
                    db.execSQL(sqlUpgrade);

                    final String sqlUpgrade2 = "UPDATE " + RECEIPTS_TABLE_NAME + " SET transaction_date=created";
                    db.execSQL(sqlUpgrade2);
            }

            if (oldVersion < 6) {
                    // The DEFAULT 0 in the column definition gives every existing inbox row 0, so
                    // no follow-up UPDATE is needed, unlike the receipts columns above.
                    final String sqlUpgrade = "ALTER TABLE " + INBOX_TABLE_NAME +
                            " ADD COLUMN ad_category_id INTEGER DEFAULT 0;";
                    db.execSQL(sqlUpgrade);
            }

            if (oldVersion < 7) {
                    // tag_type_id defaults to 0 for existing tags, and tag_types is created in the
                    // same step.
                    final String sqlUpgrade = "ALTER TABLE " + TAG_IDS_TABLE_NAME +
                            " ADD COLUMN tag_type_id INTEGER DEFAULT 0;";
                    db.execSQL(sqlUpgrade);
                    createTagTypesTable(db);
            }

            if (oldVersion < 8) {
                    // Both coordinates default to NULL, so existing receipts have no position
                    // until a later update sets one.
                    final String sqlUpgrade = "ALTER TABLE " + RECEIPTS_TABLE_NAME +
                           " ADD COLUMN receipt_latitude DOUBLE DEFAULT NULL;";
                    db.execSQL(sqlUpgrade);
                    final String sqlUpgrade2 = "ALTER TABLE " + RECEIPTS_TABLE_NAME +
                            " ADD COLUMN receipt_longitude DOUBLE DEFAULT NULL;";
                    db.execSQL(sqlUpgrade2);
            }

            // When the stored version is 0, the blocks above are followed by a full drop and
            // rebuild through recreate, which discards every row.
            if (oldVersion == 0) {
                    // Drop and recreate the whole database
                    recreate(db);
            }
        }

        /**
         * Drops every table named in dropAllTables, then runs onCreate to rebuild the version 8
         * schema. delete calls it for the wipe_all URI with the provider's open writable database.
         * The stored version number is not touched, so the next open does not trigger onUpgrade.
         */
        private void recreate(final SQLiteDatabase db) {
            dropAllTables(db);
            onCreate(db);
        }

        /**
         * IF EXISTS lets each drop succeed when a table is missing. onCreate uses plain CREATE
         * TABLE, so a table created there but left out of this list would make recreate fail with
         * a table-already-exists error. A new table therefore needs a drop line here as well.
         */
        public void dropAllTables(final SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + RECEIPTS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + STORES_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + INBOX_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ADS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + LABELS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TAG_IDS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + COUPONS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + USER_COUPONS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + REMINDERS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + AD_CLICKS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + COUPON_CLICKS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + LOYALTY_PROGRAMS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + LOYALTY_STAMPS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + LOYALTY_REDEEMS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + LOYALTY_PROGRESS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + RECEIPT_IMAGES_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TAG_TYPES_TABLE_NAME);
        }
    }

    /**
     * Created in onCreate and shared by every request. SQLiteOpenHelper caches the opened
     * database, so repeated getReadableDatabase and getWritableDatabase calls reuse it rather than
     * reopening the file.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Only constructs the helper; schema creation or upgrade waits until the first request opens
     * the database. Returning true reports that the provider loaded.
     */
    @Override public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Turns the URI code into table, join, filter, projection-map and default-order settings, then
     * runs the query with the caller's projection, selection and selectionArgs. SQLiteQueryBuilder
     * combines text added through appendWhere with the caller's selection by AND. Callers
     * therefore cannot lift the is_deleted filter of the plain list URIs and must use the
     * including-deleted URIs instead.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {

        // A fresh builder per call, because setTables, appendWhere and the projection map all
        // accumulate state on it.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Starts as the caller's order. Branches with a default replace an empty order with their
        // own, and the generic branches keep the caller's value, which may be null for no ORDER
        // BY.
        String orderBy = sortOrder;

        int uriMatch = sUriMatcher.match(uri);
        // Null for codes with no table-map entry; only the generic branches below read it.
        String tableName = lookupTableName(uriMatch);

        switch (uriMatch) {
        case ReceiptsProvider.RECEIPTS:
        case ReceiptsProvider.RECEIPTS_INCLUDING_DELETED:
                // LEFT OUTER JOIN keeps receipts whose store_id matches no store, with the store
                // columns null. Both tables have _id and store_id, so the projection map qualifies
                // those names with receipts, and the cursor's _id is the receipt's own. is_deleted
                // needs no qualifier because stores has no such column.
                qb.setTables(RECEIPTS_TABLE_NAME + " LEFT OUTER JOIN " + STORES_TABLE_NAME +
                        " ON " + STORES_TABLE_NAME + ".store_id=" +
                        RECEIPTS_TABLE_NAME + ".store_id");
                qb.setProjectionMap(sReceiptsProjectionMap);
                if (uriMatch != ReceiptsProvider.RECEIPTS_INCLUDING_DELETED) {
                        qb.appendWhere("is_deleted = 0");
                }
                // An empty or null sort order falls back to the newest transaction_date first.
                if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "transaction_date DESC";
                } else {
                orderBy = sortOrder;
                }
                break;

        // Matched by both receipts/<n> and receipts_including_deleted/<n>. No is_deleted filter is
        // added, so a soft-deleted receipt is still returned by its id. The caller's sort order is
        // used unchanged.
        case ReceiptsProvider.RECEIPT_ID:
                qb.setTables(RECEIPTS_TABLE_NAME + " LEFT OUTER JOIN " + STORES_TABLE_NAME +
                    " ON " + STORES_TABLE_NAME + ".store_id=" +
                    RECEIPTS_TABLE_NAME + ".store_id");
                qb.appendWhere(RECEIPTS_TABLE_NAME + "._id=" +
                        uri.getPathSegments().get(1));
                qb.setProjectionMap(sReceiptsProjectionMap);
                break;

        // receipts_id/<n> selects by the server-assigned server_id instead of the local _id, with
        // the same join and projection map as a single-receipt lookup.
        case ReceiptsProvider.RECEIPT_SERVER_ID:
                qb.setTables(RECEIPTS_TABLE_NAME + " LEFT OUTER JOIN " + STORES_TABLE_NAME +
                        " ON " + STORES_TABLE_NAME + ".store_id=" +
                        RECEIPTS_TABLE_NAME + ".store_id");
                qb.appendWhere(RECEIPTS_TABLE_NAME + ".server_id=" +
                        uri.getPathSegments().get(1));
                qb.setProjectionMap(sReceiptsProjectionMap);
                break;

        // Single-table lists with no projection map: requested column names pass straight to SQL,
        // and a null projection returns every column. No is_deleted filter applies here, even for
        // tables that have that column, such as loyalty_stamps.
        case ReceiptsProvider.STORES:
        case ReceiptsProvider.COUPONS:
        case ReceiptsProvider.REMINDERS:
        case ReceiptsProvider.AD_CLICKS:
        case ReceiptsProvider.LOYALTY_PROGRAMS:
        case ReceiptsProvider.LOYALTY_STAMPS:
        case ReceiptsProvider.LOYALTY_REDEEMS:
        case ReceiptsProvider.LOYALTY_PROGRESS:
        case ReceiptsProvider.COUPON_CLICKS:
        case ReceiptsProvider.RECEIPT_IMAGES:
        case ReceiptsProvider.TAG_TYPES:
                qb.setTables(tableName);
                orderBy = sortOrder;
                break;

        // Single-row lookups on one table match the local _id taken from the second path segment.
        // Without a join, the column name needs no qualifier. The caller's sort order passes
        // through.
        case ReceiptsProvider.STORE_ID:
        case ReceiptsProvider.LABEL_ID:
        case ReceiptsProvider.REMINDER_ID:
        case ReceiptsProvider.AD_CLICK_ID:
        case ReceiptsProvider.USER_COUPON_ID:
        case ReceiptsProvider.LOYALTY_PROGRAM_ID:
        case ReceiptsProvider.LOYALTY_STAMP_ID:
        case ReceiptsProvider.LOYALTY_REDEEM_ID:
        case ReceiptsProvider.LOYALTY_PROGRESS_ID:
        case ReceiptsProvider.COUPON_CLICK_ID:
        case ReceiptsProvider.RECEIPT_IMAGE_ID:
                qb.setTables(tableName);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

        // Listing inbox and stores with a comma, plus the equality in the where text, makes an
        // inner join, so only messages with a matching store come back. The projection map
        // qualifies every inbox column and adds the store's name, thumb, logo and coordinates.
        // is_deleted and created stay unqualified because stores has neither column; the default
        // order is newest created first.
        case ReceiptsProvider.INBOX_MESSAGES:
        case ReceiptsProvider.INBOX_MESSAGES_INCLUDING_DELETED:
                qb.setTables(INBOX_TABLE_NAME + "," + STORES_TABLE_NAME);
                qb.setProjectionMap(sInboxProjectionMap);
                String where = INBOX_TABLE_NAME + ".server_store_id=" +
                        STORES_TABLE_NAME + ".store_id";
                if (uriMatch != ReceiptsProvider.INBOX_MESSAGES_INCLUDING_DELETED) {
                        where += " AND is_deleted = 0";
                }
                qb.appendWhere(where);
                if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "created DESC";
                } else {
                orderBy = sortOrder;
                }
                break;

        // Matched by both inbox/<n> and inbox_including_deleted/<n>, with no is_deleted filter, so
        // soft-deleted messages are still returned by id.
        case ReceiptsProvider.INBOX_MESSAGE_ID:
                qb.setTables(INBOX_TABLE_NAME + "," + STORES_TABLE_NAME);
                qb.setProjectionMap(sInboxProjectionMap);
                qb.appendWhere(INBOX_TABLE_NAME + "._id=" +
                        uri.getPathSegments().get(1));
                // appendWhere concatenates its pieces with no separator, so this piece begins with
                // its own AND. The result reads inbox._id=<n> AND
                // inbox.server_store_id=stores.store_id.
                qb.appendWhere(" AND " + INBOX_TABLE_NAME + ".server_store_id=" +
                        STORES_TABLE_NAME + ".store_id");
                break;

        // Ads join stores on ads.server_store_id with a LEFT OUTER JOIN, so ads whose store is
        // unknown are still listed. The projection map exposes only ads columns plus the store's
        // name as name; SQLiteQueryBuilder rejects any other requested column with
        // IllegalArgumentException. No default sort is applied.
        case ReceiptsProvider.ADS:
                qb.setTables(ADS_TABLE_NAME + " LEFT OUTER JOIN " + STORES_TABLE_NAME +
                        " ON " + STORES_TABLE_NAME + ".store_id=" +
                        ADS_TABLE_NAME + ".server_store_id");
                qb.setProjectionMap(sAdsProjectionMap);
                break;

        case ReceiptsProvider.AD_ID:
                qb.setTables(ADS_TABLE_NAME + " LEFT OUTER JOIN " + STORES_TABLE_NAME +
                    " ON " + STORES_TABLE_NAME + ".store_id=" +
                    ADS_TABLE_NAME + ".server_store_id");
                qb.setProjectionMap(sAdsProjectionMap);
                qb.appendWhere(ADS_TABLE_NAME + "._id=" +
                        uri.getPathSegments().get(1));
                break;

        // No projection map, so label columns pass through; with no sort order given, labels come
        // back in ascending _id.
        case ReceiptsProvider.LABELS:
                qb.setTables(LABELS_TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "_id";
                } else {
                orderBy = sortOrder;
                }
                break;

        // The plain list hides soft-deleted tags, and the including-deleted variant appends
        // nothing. The length check keeps an empty string away from appendWhere. The default order
        // is ascending tag_id.
        case ReceiptsProvider.TAG_IDS:
        case ReceiptsProvider.TAG_IDS_INCLUDING_DELETED:
                qb.setTables(TAG_IDS_TABLE_NAME);
                String where2 = "";
                if (uriMatch != ReceiptsProvider.TAG_IDS_INCLUDING_DELETED) {
                    where2 += "is_deleted = 0";
                }

                if (where2.length() > 0) {
                    qb.appendWhere(where2);
                }

                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "tag_id ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

        // coupons is keyed on client_coupon_id, so coupons/<n> selects by that column.
        case ReceiptsProvider.COUPON_ID:
                qb.setTables(COUPONS_TABLE_NAME);
                qb.appendWhere("client_coupon_id=" + uri.getPathSegments().get(1));
                break;

        // Inner join with stores on server_store_id, so user coupons without a matching store row
        // are not listed. The default order qualifies saved_date with the table name, and
        // is_deleted is unambiguous because stores lacks it.
        case ReceiptsProvider.USER_COUPONS:
        case ReceiptsProvider.USER_COUPONS_INCLUDING_DELETED:
                qb.setTables(USER_COUPONS_TABLE_NAME + "," + STORES_TABLE_NAME);

                String where3 = USER_COUPONS_TABLE_NAME + ".server_store_id=" +
                        STORES_TABLE_NAME + ".store_id";
                if (uriMatch != ReceiptsProvider.USER_COUPONS_INCLUDING_DELETED) {
                        where3 += " AND is_deleted = 0";
                }
                qb.appendWhere(where3);
                qb.setProjectionMap(sUserCouponsProjectionMap);
                if (TextUtils.isEmpty(sortOrder)) {
                orderBy = USER_COUPONS_TABLE_NAME + ".saved_date DESC";
                } else {
                orderBy = sortOrder;
                }
                break;

        // Pairs each progress row with its program and keeps a pair when it has redeems on an
        // enabled program, or client-side stamps or cashback above zero. Example: a progress row
        // with redeems 0 and cashback_earned_client 1.50 is kept. A pair with redeems 2 on a
        // program whose enabled is 0, and no client earnings, is dropped.
        case ReceiptsProvider.LOYALTY_PROGRAMS_AND_PROGRESS:
                // No projection map is set, so names both tables share, such as _id and server_id,
                // must be qualified by the caller (loyalty_programs._id) or SQLite reports an
                // ambiguous column.
                qb.setTables(LOYALTY_PROGRAMS_TABLE_NAME + "," + LOYALTY_PROGRESS_TABLE_NAME);

                String where4 = LOYALTY_PROGRESS_TABLE_NAME + ".server_loyalty_id=" +
                    LOYALTY_PROGRAMS_TABLE_NAME + ".server_id" +
                    " AND ((" +
                    "redeems>0 AND enabled=1) OR (" +
                    "stamps_earned_client>0 OR cast(cashback_earned_client as real) > 0))";
                qb.appendWhere(where4);
                // Fixed order; a sortOrder from the caller is not used on this URI.
                orderBy = "franchise_name";
                break;

        // Unmatched or unsupported codes throw IllegalArgumentException before any database
        // access.
        default:
                throw new IllegalArgumentException("ReceiptsProvider query, unknown URI " +
                        uri);
        }

        // The first database request in the process may run DatabaseHelper's onCreate or onUpgrade
        // here.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No GROUP BY or HAVING; orderBy is whatever the matched branch settled on.
        Cursor c = qb.query(db, projection, selection, selectionArgs,
            null, null, orderBy);
        // The cursor watches the request URI and the URIs below it. A cursor opened on a list URI
        // therefore hears about updates and deletes issued on that URI, and about inserts whose
        // notified row URI sits under it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Maps each supported code to a vendor MIME type: dir for list URIs and item for single-row
     * ones. Including-deleted lists share the type of the plain list, RECEIPT_SERVER_ID reports
     * the receipt item type, and LOYALTY_PROGRAMS_AND_PROGRESS reports the loyalty program list
     * type. Codes with no case throw IllegalArgumentException.
     */
    @Override
    public String getType(final Uri uri) {
        String s;
        switch (sUriMatcher.match(uri)) {
        case ReceiptsProvider.RECEIPTS:
        case ReceiptsProvider.RECEIPTS_INCLUDING_DELETED:
                s = "vnd.android.cursor.dir/vnd.pelromex.receipt";
                break;

        case ReceiptsProvider.RECEIPT_ID:
        case ReceiptsProvider.RECEIPT_SERVER_ID:
                s = "vnd.android.cursor.item/vnd.pelromex.receipt";
                break;

        case ReceiptsProvider.STORES:
                s = "vnd.android.cursor.dir/vnd.pelromex.store";
                break;

        case ReceiptsProvider.STORE_ID:
                s = "vnd.android.cursor.item/vnd.pelromex.store";
                break;

        case ReceiptsProvider.INBOX_MESSAGES:
        case ReceiptsProvider.INBOX_MESSAGES_INCLUDING_DELETED:
                s = "vnd.android.cursor.dir/vnd.pelromex.inbox";
                break;

        case ReceiptsProvider.INBOX_MESSAGE_ID:
                s = "vnd.android.cursor.item/vnd.pelromex.inbox";
                break;

        case ReceiptsProvider.COUPONS:
                s = "vnd.android.cursor.dir/vnd.pelromex.coupon";
                break;

        case ReceiptsProvider.COUPON_ID:
                s = "vnd.android.cursor.item/vnd.pelromex.coupon";
                break;

        case ReceiptsProvider.REMINDERS:
                s = "vnd.android.cursor.dir/vnd.pelromex.reminder";
                break;

        case ReceiptsProvider.REMINDER_ID:
                s = "vnd.android.cursor.item/vnd.pelromex.reminder";
                break;

        case ReceiptsProvider.AD_CLICKS:
                s = "vnd.android.cursor.dir/vnd.pelromex.ad_click";
                break;

        case ReceiptsProvider.AD_CLICK_ID:
                s = "vnd.android.cursor.item/vnd.pelromex.ad_click";
                break;

        case ReceiptsProvider.COUPON_CLICKS:
                s = "vnd.android.cursor.dir/vnd.pelromex.coupon_click";
                break;

        case ReceiptsProvider.COUPON_CLICK_ID:
                s = "vnd.android.cursor.item/vnd.pelromex.coupon_click";
                break;

        case ReceiptsProvider.USER_COUPONS:
        case ReceiptsProvider.USER_COUPONS_INCLUDING_DELETED:
                s = "vnd.android.cursor.dir/vnd.pelromex.user_coupon";
                break;

        case ReceiptsProvider.USER_COUPON_ID:
                s = "vnd.android.cursor.item/vnd.pelromex.user_coupon";
                break;

        case ReceiptsProvider.LOYALTY_PROGRAMS:
                s = "vnd.android.cursor.dir/vnd.pelromex.loyalty_program";
                break;

        case ReceiptsProvider.LOYALTY_PROGRAM_ID:
                s = "vnd.android.cursor.item/vnd.pelromex.loyalty_program";
                break;

        case ReceiptsProvider.LOYALTY_STAMPS:
                s = "vnd.android.cursor.dir/vnd.pelromex.loyalty_stamp";
                break;

        case ReceiptsProvider.LOYALTY_STAMP_ID:
                s = "vnd.android.cursor.item/vnd.pelromex.loyalty_stamp";
                break;

        case ReceiptsProvider.LOYALTY_REDEEMS:
                s = "vnd.android.cursor.dir/vnd.pelromex.loyalty_redeems";
                break;

        case ReceiptsProvider.LOYALTY_REDEEM_ID:
                s = "vnd.android.cursor.item/vnd.pelromex.loyalty_redeems";
                break;

        case ReceiptsProvider.LOYALTY_PROGRESS:
                s = "vnd.android.cursor.dir/vnd.pelromex.loyalty_progress";
                break;

        case ReceiptsProvider.LOYALTY_PROGRESS_ID:
                s = "vnd.android.cursor.item/vnd.pelromex.loyalty_progress";
                break;

        case ReceiptsProvider.LOYALTY_PROGRAMS_AND_PROGRESS:
                s = "vnd.android.cursor.dir/vnd.pelromex.loyalty_program";
                break;

        default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return s;
    }

    /**
     * Each branch hands the values to a table-specific helper. The helper re-checks the URI code,
     * throws IllegalArgumentException on a mismatch, and the branch builds the returned row URI
     * from a ReceiptsProviderDefs base URI plus the new id. Loyalty and receipt-image inserts get
     * a URI built from the request URI by addItemToDb. A failed database insert surfaces as
     * SQLException; codes without a case, including single-row URIs, throw
     * IllegalArgumentException.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        Uri uriResult = null;
        long newId;
        switch (sUriMatcher.match(uri)) {
        case ReceiptsProvider.RECEIPTS:
                newId = addReceiptToDb(uri, initialValues);
                uriResult = ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI,
                                            newId);
                break;

        case ReceiptsProvider.STORES:
                newId = addStoreToDb(uri, initialValues);
                uriResult = ContentUris.withAppendedId(ReceiptsProviderDefs.STORES_URI,
                                            newId);
                break;

        case ReceiptsProvider.ADS:
                // An absent show_now leaves the other ads as they are. A value of 1 first
                // resets show_now to 0 on every ad, which leaves the new ad as the only one
                // showing now.
                final Integer showNow = initialValues.getAsInteger("show_now");
                if (showNow != null && showNow.intValue() == 1) {
                        // Clear all existing ads that are set to show now
                        final ContentValues vals = new ContentValues();
                        vals.put("show_now", 0);
                        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                        // A null where clause updates every ads row. Running this before addAdToDb
                        // means the reset cannot touch the new row, which keeps the 1 it was
                        // inserted with.
                        db.update(ADS_TABLE_NAME, vals, null, null);
                }

                newId = addAdToDb(uri, initialValues);
                uriResult = ContentUris.withAppendedId(ReceiptsProviderDefs.ADS_URI,
                                            newId);

                // addAdToDb raises no notification itself, so the ads branch notifies on the
                // request URI here; the other branches rely on their helpers to notify.
                getContext().getContentResolver().notifyChange(uri, null);
                break;

        case ReceiptsProvider.INBOX_MESSAGES:
                newId = addInboxMessageToDb(uri, initialValues);
                uriResult = ContentUris.withAppendedId(ReceiptsProviderDefs.INBOX_URI,
                                            newId);
                break;

        case ReceiptsProvider.LABELS:
                newId = addLabelToDb(uri, initialValues);
                uriResult = ContentUris.withAppendedId(ReceiptsProviderDefs.LABELS_URI,
                                            newId);
                break;

        case ReceiptsProvider.TAG_IDS:
                newId = addTagIdToDb(uri, initialValues);
                uriResult = ContentUris.withAppendedId(ReceiptsProviderDefs.TAG_IDS_URI,
                    newId);
                break;

        case ReceiptsProvider.COUPONS:
                newId = addCouponToDb(uri, initialValues);
                uriResult = ContentUris.withAppendedId(ReceiptsProviderDefs.COUPONS_URI,
                                            newId);
                break;

        case ReceiptsProvider.REMINDERS:
                newId = addReminderToDb(uri, initialValues);
                uriResult = ContentUris.withAppendedId(ReceiptsProviderDefs.REMINDERS_URI,
                                            newId);
                break;

        case ReceiptsProvider.AD_CLICKS:
                newId = addAdClickToDb(uri, initialValues);
                uriResult = ContentUris.withAppendedId(ReceiptsProviderDefs.AD_CLICKS_URI,
                                            newId);
                break;

        case ReceiptsProvider.COUPON_CLICKS:
                newId = addCouponClickToDb(uri, initialValues);
                uriResult = ContentUris.withAppendedId(ReceiptsProviderDefs.COUPON_CLICKS_URI,
                                            newId);
                break;

        case ReceiptsProvider.USER_COUPONS:
                newId = addUserCouponToDb(uri, initialValues);
                uriResult = ContentUris.withAppendedId(ReceiptsProviderDefs.USER_COUPONS_URI,
                                            newId);
                break;

        // These tables need no defaults or required keys, so the generic helper inserts the values
        // as given and returns the request URI with the new id appended.
        case ReceiptsProvider.LOYALTY_PROGRAMS:
                uriResult = addItemToDb(uri, initialValues, LOYALTY_PROGRAMS_TABLE_NAME);
                break;

        case ReceiptsProvider.LOYALTY_STAMPS:
                uriResult = addItemToDb(uri, initialValues, LOYALTY_STAMPS_TABLE_NAME);
                break;

        case ReceiptsProvider.LOYALTY_REDEEMS:
                uriResult = addItemToDb(uri, initialValues, LOYALTY_REDEEMS_TABLE_NAME);
                break;

        case ReceiptsProvider.LOYALTY_PROGRESS:
                uriResult = addItemToDb(uri, initialValues, LOYALTY_PROGRESS_TABLE_NAME);
                break;

        case ReceiptsProvider.RECEIPT_IMAGES:
                uriResult = addItemToDb(uri, initialValues, RECEIPT_IMAGES_TABLE_NAME);
                break;

        case ReceiptsProvider.TAG_TYPES:
                newId = addTagTypeToDb(uri, initialValues);
                uriResult = ContentUris.withAppendedId(ReceiptsProviderDefs.TAG_TYPES_URI,
                    newId);
                break;

        default :
                throw new IllegalArgumentException("Unknown URI for insert: " + uri);
        }

        return uriResult;
    }

    /**
     * Whole-table codes pass the caller's where straight through. Single-row codes prepend _id=<n>
     * and wrap the caller's where in parentheses, so receipts/42 with where needs_sync=1 OR
     * is_deleted=1 becomes _id=42 AND (needs_sync=1 OR is_deleted=1). The parentheses stop the OR
     * from widening the update beyond row 42. The method returns the number of rows changed.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String where,
            final String[] whereArgs) {
        int count = 0;
        String id = "";
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int uriMatch = sUriMatcher.match(uri);
        String tableName = lookupTableName(uriMatch);

        switch (sUriMatcher.match(uri)) {
        case ReceiptsProvider.RECEIPTS:
        case ReceiptsProvider.REMINDERS:
        case ReceiptsProvider.LOYALTY_PROGRESS:
            count = db.update(tableName, values, where, whereArgs);
            break;

        case ReceiptsProvider.RECEIPT_ID:
        case ReceiptsProvider.STORE_ID:
        case ReceiptsProvider.INBOX_MESSAGE_ID:
        case ReceiptsProvider.TAG_ID:
        case ReceiptsProvider.USER_COUPON_ID:
        case ReceiptsProvider.REMINDER_ID:
        case ReceiptsProvider.LOYALTY_PROGRAM_ID:
        case ReceiptsProvider.LOYALTY_STAMP_ID:
        case ReceiptsProvider.LOYALTY_REDEEM_ID:
        case ReceiptsProvider.LOYALTY_PROGRESS_ID:
            // The id is the second path segment, so stores/12 gives 12; the matcher's # pattern
            // accepts only a numeric segment there.
            id = uri.getPathSegments().get(1);
            count = db.update(tableName, values, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        // Setting show_now to 1 first resets it to 0 on every ad, the target included, and the
        // following update sets the target back to 1. Updating ads/7 this way leaves row 7 as the
        // only flagged ad, provided the caller's where lets row 7 match. The reset ignores the
        // caller's where clause. Any other show_now value leaves the other ads untouched.
        case ReceiptsProvider.AD_ID:
            final Integer showNow = values.getAsInteger("show_now");
            if (showNow != null && showNow.intValue() == 1) {
                // Clear all existing ads that are set to show now
                final ContentValues vals = new ContentValues();
                vals.put("show_now", 0);
                db.update(ADS_TABLE_NAME, vals, null, null);
            }

            id = uri.getPathSegments().get(1);
            count = db.update(ADS_TABLE_NAME, values, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        case ReceiptsProvider.RECEIPT_SERVER_ID:
            break;

        default:
            throw new IllegalArgumentException("Unknown URI for update: " + uri);
        }

        // Notifies on the request URI after every matched branch, including updates that changed
        // no rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Works on a copy of the caller's ContentValues, so the defaults added here never appear in
     * the caller's object. rid is required. created, modified and transaction_date default to the
     * current time, total and subtotal to 0, and receipt_text to an empty string. On success it
     * notifies on the new row's URI and returns the row id.
     */
    private long addReceiptToDb(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ReceiptsProvider.RECEIPTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // One clock reading feeds all three time defaults, so a receipt inserted without them gets
        // identical created, modified and transaction_date values in milliseconds.
        Long now = Long.valueOf(System.currentTimeMillis());


        // Make sure that receipt record id is present
        if (!values.containsKey("rid")) {
            // Thrown before any database access, so a receipt without rid leaves the table
            // untouched.
            throw new IllegalArgumentException("Receipt must have a Receipt ID");
        }

        if (!values.containsKey("created")) {
            values.put("created", now);
        }

        if (!values.containsKey("modified")) {
            values.put("modified", now);
        }

        if (!values.containsKey("transaction_date")) {
            values.put("transaction_date", now);
        }

        // total and subtotal default to the integer 0, which the TEXT columns store as the text 0
        // under SQLite's type affinity.
        if (!values.containsKey("total")) {
            values.put("total", Integer.valueOf(0));
        }

        if (!values.containsKey("subtotal")) {
            values.put("subtotal", Integer.valueOf(0));
        }

        // receipt_text defaults to an empty string rather than null.
        if (!values.containsKey("receipt_text")) {
            values.put("receipt_text", "");
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // SQLiteDatabase.insert reports a failed insert by returning -1 instead of throwing; the
        // rowId > 0 test turns that into the SQLException below. Rowids that SQLite assigns
        // automatically start at 1.
        long rowId = db.insert(RECEIPTS_TABLE_NAME, null, values);
        if (rowId > 0) {
            Uri receiptUri = ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI,
                    rowId);
            getContext().getContentResolver().notifyChange(receiptUri, null);
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Copies the values and fills a missing name with Unknown. Only the absence of the key is
     * checked, so an explicit null name is stored as null.
     */
    private long addStoreToDb(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ReceiptsProvider.STORES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Make sure that store name is present
        if (!values.containsKey("name")) {
            values.put("name", "Unknown");
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(STORES_TABLE_NAME, null, values);
        if (rowId > 0) {
            Uri storeUri = ContentUris.withAppendedId(ReceiptsProviderDefs.STORES_URI,
                    rowId);
            getContext().getContentResolver().notifyChange(storeUri, null);
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Requires ad_token and server_store_id and defaults created to now. It returns the id without
     * notifying, leaving that to insert. Because of the UNIQUE ON CONFLICT REPLACE rule on
     * ad_token, an existing token yields a replaced row and a fresh id rather than a failure.
     */
    private long addAdToDb(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ReceiptsProvider.ADS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        Long now = Long.valueOf(System.currentTimeMillis());

        // Make sure that ad record id is present
        if (!values.containsKey("ad_token")) {
            throw new IllegalArgumentException("Ad must have a Server Ad ID");
        }

        // Make sure that store id is present
        if (!values.containsKey("server_store_id")) {
            throw new IllegalArgumentException("Ad must have a Store ID");
        }

        if (values.containsKey("created") == false) {
            values.put("created", now);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(ADS_TABLE_NAME, null, values);
        if (rowId > 0) {
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Requires server_id and server_store_id and defaults created to now. After a successful
     * insert it notifies on the inbox base URI from ReceiptsProviderDefs rather than on the new
     * row's URI.
     */
    private long addInboxMessageToDb(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ReceiptsProvider.INBOX_MESSAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        Long now = Long.valueOf(System.currentTimeMillis());

        // Make sure that inbox record id is present
        if (!values.containsKey("server_id")) {
            throw new IllegalArgumentException("Inbox message must have a Server ID");
        }

        // Make sure that store id is present
        if (!values.containsKey("server_store_id")) {
            throw new IllegalArgumentException("Inbox message must have a Store ID");
        }

        if (values.containsKey("created") == false) {
            values.put("created", now);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(INBOX_TABLE_NAME, null, values);
        if (rowId > 0) {
            getContext().getContentResolver().notifyChange(ReceiptsProviderDefs.INBOX_URI, null);
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Inserts the caller's ContentValues as given, with no copy and no defaults. Empty or null
     * values make SQLiteDatabase.insert fail, because SQLite cannot insert a row that names no
     * columns without a null-column hack, and that failure becomes SQLException here.
     */
    private long addCouponToDb(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ReceiptsProvider.COUPONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(COUPONS_TABLE_NAME, null, initialValues);
        if (rowId > 0) {
            Uri couponUri = ContentUris.withAppendedId(ReceiptsProviderDefs.COUPONS_URI,
                    rowId);
            getContext().getContentResolver().notifyChange(couponUri, null);
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Unlike the helpers that copy their input, this one writes saved_date into the caller's own
     * ContentValues, so after the call the caller's object holds the timestamp used. The value is
     * in milliseconds and is stored as text in the TEXT column.
     */
    private long addUserCouponToDb(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ReceiptsProvider.USER_COUPONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Make sure that saved date is present
        if (!initialValues.containsKey("saved_date")) {
            initialValues.put("saved_date", Long.valueOf(System.currentTimeMillis()));
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(USER_COUPONS_TABLE_NAME, null, initialValues);
        if (rowId > 0) {
            final Uri uriNew = ContentUris.withAppendedId(
                    ReceiptsProviderDefs.USER_COUPONS_URI,
                    rowId);
            getContext().getContentResolver().notifyChange(uriNew, null);
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Inserts the values unchanged and notifies on the new label's URI.
     */
    private long addLabelToDb(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ReceiptsProvider.LABELS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(LABELS_TABLE_NAME, null, initialValues);
        if (rowId > 0) {
            Uri labelUri = ContentUris.withAppendedId(ReceiptsProviderDefs.LABELS_URI,
                    rowId);
            getContext().getContentResolver().notifyChange(labelUri, null);
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * No defaults are added here. The schema supplies 0 for needs_sync and is_deleted, and the ON
     * CONFLICT REPLACE rule on tag_id turns a repeated tag into a replacement whose id is
     * returned.
     */
    private long addTagIdToDb(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ReceiptsProvider.TAG_IDS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(TAG_IDS_TABLE_NAME, null, initialValues);
        if (rowId > 0) {
            Uri tagIdUri = ContentUris.withAppendedId(ReceiptsProviderDefs.TAG_IDS_URI,
                    rowId);
            getContext().getContentResolver().notifyChange(tagIdUri, null);
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Inserts the values unchanged; tag_types has no unique constraint, so repeated server_id
     * values produce separate rows.
     */
    private long addTagTypeToDb(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ReceiptsProvider.TAG_TYPES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(TAG_TYPES_TABLE_NAME, null, initialValues);
        if (rowId > 0) {
            Uri tagTypeUri = ContentUris.withAppendedId(ReceiptsProviderDefs.TAG_TYPES_URI,
                    rowId);
            getContext().getContentResolver().notifyChange(tagTypeUri, null);
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Relies on the UNIQUE (uri) ON CONFLICT REPLACE rule: a second reminder for the same uri
     * replaces the first, and the returned id belongs to the replacement.
     */
    private long addReminderToDb(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ReceiptsProvider.REMINDERS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(REMINDERS_TABLE_NAME, null, initialValues);
        if (rowId > 0) {
            Uri reminderUri = ContentUris.withAppendedId(ReceiptsProviderDefs.REMINDERS_URI,
                    rowId);
            getContext().getContentResolver().notifyChange(reminderUri, null);
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Copies the values, stamps created with the current time when it is absent, and notifies on
     * the new row's URI under the ad clicks base URI.
     */
    private long addAdClickToDb(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ReceiptsProvider.AD_CLICKS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        Long now = Long.valueOf(System.currentTimeMillis());

        if (values.containsKey("created") == false) {
            values.put("created", now);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(AD_CLICKS_TABLE_NAME, null, values);
        if (rowId > 0) {
            Uri uriForNotify = ContentUris.withAppendedId(ReceiptsProviderDefs.AD_CLICKS_URI,
                    rowId);
            getContext().getContentResolver().notifyChange(uriForNotify, null);
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Same flow as addAdClickToDb, applied to the coupon_clicks table and its base URI.
     */
    private long addCouponClickToDb(final Uri uri, final ContentValues initialValues) {
        if (sUriMatcher.match(uri) != ReceiptsProvider.COUPON_CLICKS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        Long now = Long.valueOf(System.currentTimeMillis());

        if (values.containsKey("created") == false) {
            values.put("created", now);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final long rowId = db.insert(COUPON_CLICKS_TABLE_NAME, null, values);
        if (rowId > 0) {
            final Uri uriForNotify = ContentUris.withAppendedId(ReceiptsProviderDefs.COUPON_CLICKS_URI,
                    rowId);
            getContext().getContentResolver().notifyChange(uriForNotify, null);
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Generic insert for tables that need no validation or defaults. It copies the values, inserts
     * into the given table and returns the request URI with the new id appended. An insert on
     * loyalty_stamps that yields row 9 returns loyalty_stamps/9, which the matcher maps to
     * LOYALTY_STAMP_ID. The URI is not checked here, so callers must pass the table that matches
     * it.
     */
    private Uri addItemToDb(final Uri uri, final ContentValues initialValues,
            final String tableName) {
        final ContentValues values;
        if (initialValues != null) {
                values = new ContentValues(initialValues);
        } else {
                values = new ContentValues();
        }

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final long rowId = db.insert(tableName, null, values);
        if (rowId > 0) {
            final Uri uriForNotify = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(uriForNotify, null);
            return uriForNotify;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Removes rows physically: is_deleted is neither set nor filtered, so the including-deleted
     * codes and the plain ones delete from the same table under the same where. Whole-table codes
     * with a null where clear the whole table. Single-row codes add _id=<n>, or
     * client_coupon_id=<n> for coupons, ANDed with the caller's where in parentheses. The method
     * returns the count SQLiteDatabase.delete reports.
     */
    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
        int count = 0;
        String id = null;
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        final int uriType = sUriMatcher.match(uri);
        final String tableName = lookupTableName(uriType);

        switch (uriType) {
        case ReceiptsProvider.RECEIPTS:
        case ReceiptsProvider.RECEIPTS_INCLUDING_DELETED:
        case ReceiptsProvider.COUPONS:
        case ReceiptsProvider.USER_COUPONS:
        case ReceiptsProvider.USER_COUPONS_INCLUDING_DELETED:
        case ReceiptsProvider.STORES:
        case ReceiptsProvider.ADS:
        case ReceiptsProvider.INBOX_MESSAGES:
        case ReceiptsProvider.INBOX_MESSAGES_INCLUDING_DELETED:
        case ReceiptsProvider.LABELS:
        case ReceiptsProvider.REMINDERS:
        case ReceiptsProvider.TAG_IDS:
        case ReceiptsProvider.TAG_IDS_INCLUDING_DELETED:
        case ReceiptsProvider.AD_CLICKS:
        case ReceiptsProvider.COUPON_CLICKS:
        case ReceiptsProvider.LOYALTY_REDEEMS:
        case ReceiptsProvider.LOYALTY_PROGRESS:
        case ReceiptsProvider.TAG_TYPES:
                count = db.delete(tableName, where, whereArgs);
                break;

        case ReceiptsProvider.RECEIPT_ID:
        case ReceiptsProvider.USER_COUPON_ID:
        case ReceiptsProvider.STORE_ID:
        case ReceiptsProvider.INBOX_MESSAGE_ID:
        case ReceiptsProvider.AD_ID:
        case ReceiptsProvider.LABEL_ID:
        case ReceiptsProvider.TAG_ID:
        case ReceiptsProvider.AD_CLICK_ID:
        case ReceiptsProvider.LOYALTY_REDEEM_ID:
        case ReceiptsProvider.COUPON_CLICK_ID:
        case ReceiptsProvider.RECEIPT_IMAGE_ID:
                id = uri.getPathSegments().get(1);
                count = db.delete(tableName,
                    "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
                break;

        case ReceiptsProvider.COUPON_ID:
                id = uri.getPathSegments().get(1);
                count = db.delete(COUPONS_TABLE_NAME, "client_coupon_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
                break;

        // Drops and rebuilds every table through recreate, discarding all data; the returned count
        // stays 0.
        case ReceiptsProvider.WIPE_ALL:
                Log.w(TAG, "Request to wipe all data!");
                mOpenHelper.recreate(db);
                break;

        // An unmatched URI is logged along with a stack trace from an exception that is created
        // but not thrown. delete then returns 0 and still notifies on the URI.
        default:
                Log.e("PROX_RECEIPTS", "Unknown URI for delete " + uri);
                final IllegalArgumentException ex = new IllegalArgumentException("Unknown URI for delete " + uri);
                ex.printStackTrace();
                break;
        }

        // Notifies on the request URI even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * URI codes returned by sUriMatcher. Each must be distinct and differ from UriMatcher.NO_MATCH
     * (-1), and they key both the switch statements and mTableIdToTableName. They are not listed
     * in numeric order, so check every existing value before picking a new one.
     */
    static final int RECEIPTS=1;
    static final int RECEIPTS_INCLUDING_DELETED=2;
    static final int RECEIPT_ID=3;
    static final int STORES=4;
    static final int STORE_ID=5;
    static final int INBOX_MESSAGES=6;
    static final int INBOX_MESSAGES_INCLUDING_DELETED=7;
    static final int INBOX_MESSAGE_ID=8;
    static final int ADS=9;
    static final int AD_ID=10;
    static final int LABELS=11;
    static final int LABEL_ID=12;
    static final int WIPE_ALL=14;
    static final int TAG_IDS=15;
    static final int TAG_ID=19;
    static final int COUPONS=16;
    static final int COUPON_ID=17;
    static final int REMINDERS=20;
    static final int REMINDER_ID=21;
    static final int USER_COUPONS=24;
    static final int USER_COUPONS_INCLUDING_DELETED=25;
    static final int USER_COUPON_ID=26;
    static final int AD_CLICKS=22;
    static final int AD_CLICK_ID=23;
    static final int COUPON_CLICKS=36;
    static final int COUPON_CLICK_ID=37;
    static final int LOYALTY_PROGRAMS=27;
    static final int LOYALTY_PROGRAM_ID=28;
    static final int LOYALTY_STAMPS=29;
    static final int LOYALTY_STAMP_ID=30;
    static final int LOYALTY_REDEEMS=31;
    static final int LOYALTY_REDEEM_ID=32;
    static final int LOYALTY_PROGRESS=33;
    static final int LOYALTY_PROGRESS_ID=34;
    static final int LOYALTY_PROGRAMS_AND_PROGRESS=35;
    static final int RECEIPT_IMAGES=38;
    static final int RECEIPT_IMAGE_ID=39;
    static final int TAG_TYPES=40;
    static final int TAG_TYPE_ID=41;
    static final int TAG_IDS_INCLUDING_DELETED=42;
    static final int RECEIPT_SERVER_ID=43;

    /**
     * Built once in the static block below and shared by all requests; match returns NO_MATCH for
     * any URI whose authority or path fits none of the patterns.
     */
    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Every pattern uses the same authority string, so requests under any other authority
        // return NO_MATCH. A # segment matches digits only, so getPathSegments().get(1) in the
        // single-row branches is a number.
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "receipts", RECEIPTS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "receipts_including_deleted", RECEIPTS_INCLUDING_DELETED);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "receipts/#", RECEIPT_ID);
        // receipts_id/<n> is the server-id lookup, distinct from receipts/<n>, which uses the
        // local _id.
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "receipts_id/#", RECEIPT_SERVER_ID);
        // The including-deleted single-row path reuses RECEIPT_ID, so it behaves exactly like
        // receipts/<n>; inbox_including_deleted/<n> does the same with INBOX_MESSAGE_ID.
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "receipts_including_deleted/#", RECEIPT_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "receipt_images", RECEIPT_IMAGES);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "receipt_images/#", RECEIPT_IMAGE_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "stores", STORES);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "stores/#", STORE_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "inbox", INBOX_MESSAGES);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "inbox_including_deleted", INBOX_MESSAGES_INCLUDING_DELETED);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "inbox/#", INBOX_MESSAGE_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "inbox_including_deleted/#", INBOX_MESSAGE_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "ads", ADS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "ads/#", AD_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "labels", LABELS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "labels/#", LABEL_ID);
        // wipe_all is handled only by delete, where it rebuilds the whole database.
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "wipe_all", WIPE_ALL);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "tag_ids", TAG_IDS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "tag_ids/#", TAG_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "coupons", COUPONS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "coupons/#", COUPON_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "user_coupons", USER_COUPONS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "user_coupons_including_deleted", USER_COUPONS_INCLUDING_DELETED);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "user_coupons/#", USER_COUPON_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "reminders", REMINDERS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "reminders/#", REMINDER_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "ad_clicks", AD_CLICKS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "ad_clicks/#", AD_CLICK_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "coupon_clicks", COUPON_CLICKS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "coupon_clicks/#", COUPON_CLICK_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "loyalty_programs", LOYALTY_PROGRAMS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "loyalty_programs/#", LOYALTY_PROGRAM_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "loyalty_stamps", LOYALTY_STAMPS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "loyalty_stamps/#", LOYALTY_STAMP_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "loyalty_redeems", LOYALTY_REDEEMS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "loyalty_redeems/#", LOYALTY_REDEEM_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "loyalty_progress", LOYALTY_PROGRESS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "loyalty_progress/#", LOYALTY_PROGRESS_ID);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "loyalty_programs_and_progress", LOYALTY_PROGRAMS_AND_PROGRESS);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "tag_types", TAG_TYPES);
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "tag_types/#", TAG_TYPE_ID);
        // Only the list form exists for including-deleted tags; tag_ids/<n> maps to TAG_ID.
        sUriMatcher.addURI("com.pelromex.receipts.provider.Receipts", "tag_ids_including_deleted", TAG_IDS_INCLUDING_DELETED);

    }

    /**
     * Projection maps translate caller-facing column names into the SQL expressions
     * SQLiteQueryBuilder emits. query installs them for the joined receipt, inbox, ad and
     * user-coupon views, where names like _id exist in more than one table.
     */
    private static HashMap<String, String> sReceiptsProjectionMap;
    private static HashMap<String, String> sStoresProjectionMap;
    private static HashMap<String, String> sInboxProjectionMap;
    private static HashMap<String, String> sAdsProjectionMap;
    private static HashMap<String, String> sUserCouponsProjectionMap;

    static {
        // Receipt columns are qualified where stores has the same name (_id and store_id), and
        // several other receipt columns are qualified too. latitude and longitude in this map are
        // the joined store's position, while the receipt's own position is receipt_latitude and
        // receipt_longitude.
        sReceiptsProjectionMap = new HashMap<String, String>();
        sReceiptsProjectionMap.put("_id", RECEIPTS_TABLE_NAME + "._id");
        sReceiptsProjectionMap.put("server_id", RECEIPTS_TABLE_NAME + ".server_id");
        sReceiptsProjectionMap.put("needs_sync", RECEIPTS_TABLE_NAME + ".needs_sync");
        sReceiptsProjectionMap.put("is_deleted", RECEIPTS_TABLE_NAME + ".is_deleted");
        sReceiptsProjectionMap.put("ver_num", RECEIPTS_TABLE_NAME + ".ver_num");
        sReceiptsProjectionMap.put("failed_sync_attempts", RECEIPTS_TABLE_NAME + ".failed_sync_attempts");
        sReceiptsProjectionMap.put("rid", "rid");
        sReceiptsProjectionMap.put("store_id", RECEIPTS_TABLE_NAME + ".store_id");
        sReceiptsProjectionMap.put("total", "total");
        sReceiptsProjectionMap.put("subtotal", "subtotal");
        sReceiptsProjectionMap.put("receipt_text", "receipt_text");
        sReceiptsProjectionMap.put("created", "created");
        sReceiptsProjectionMap.put("modified", "modified");
        sReceiptsProjectionMap.put("label", "label");
        sReceiptsProjectionMap.put("comment", "comment");
        sReceiptsProjectionMap.put("rating", "rating");
        sReceiptsProjectionMap.put("reminder_id", "reminder_id");
        sReceiptsProjectionMap.put("stamps", "stamps");
        sReceiptsProjectionMap.put("cashback", "cashback");
        sReceiptsProjectionMap.put("server_loyalty_id", "server_loyalty_id");
        sReceiptsProjectionMap.put("store_name", "store_name");
        sReceiptsProjectionMap.put("source", "source");
        sReceiptsProjectionMap.put("server_loyalty_id", "server_loyalty_id");
        sReceiptsProjectionMap.put("currency", "currency");
        sReceiptsProjectionMap.put("has_image", "has_image");
        sReceiptsProjectionMap.put("transaction_date", "transaction_date");
        sReceiptsProjectionMap.put("receipt_longitude", "receipt_longitude");
        sReceiptsProjectionMap.put("receipt_latitude", "receipt_latitude");
        // Store columns from the LEFT OUTER JOIN; for a receipt without a matching store they read
        // as null.
        sReceiptsProjectionMap.put("name", "name");
        sReceiptsProjectionMap.put("thumb", "thumb");
        sReceiptsProjectionMap.put("logo", "logo");
        sReceiptsProjectionMap.put("address", "address");
        sReceiptsProjectionMap.put("longitude", "longitude");
        sReceiptsProjectionMap.put("latitude", "latitude");

        sStoresProjectionMap = new HashMap<String, String>();
        sStoresProjectionMap.put("_id", "_id");
        sStoresProjectionMap.put("store_id", "store_id");
        sStoresProjectionMap.put("name", "name");
        sStoresProjectionMap.put("logo", "logo");
        sStoresProjectionMap.put("website", "website");
        sStoresProjectionMap.put("address", "address");
        sStoresProjectionMap.put("latitude", "latitude");
        sStoresProjectionMap.put("longitude", "longitude");

        // Every inbox column is qualified with the inbox table, and the last five entries pull the
        // store's name, thumb, logo and coordinates from the joined stores row.
        sInboxProjectionMap = new HashMap<String, String>();
        sInboxProjectionMap.put("_id", INBOX_TABLE_NAME + "._id");
        sInboxProjectionMap.put("server_id", INBOX_TABLE_NAME + ".server_id");
        sInboxProjectionMap.put("needs_sync", INBOX_TABLE_NAME + ".needs_sync");
        sInboxProjectionMap.put("is_deleted", INBOX_TABLE_NAME + ".is_deleted");
        sInboxProjectionMap.put("ver_num", INBOX_TABLE_NAME + ".ver_num");
        sInboxProjectionMap.put("failed_sync_attempts", INBOX_TABLE_NAME + ".failed_sync_attempts");
        sInboxProjectionMap.put("server_store_id", INBOX_TABLE_NAME + ".server_store_id");
        sInboxProjectionMap.put("subject", INBOX_TABLE_NAME + ".subject");
        sInboxProjectionMap.put("msg_url", INBOX_TABLE_NAME + ".msg_url");
        sInboxProjectionMap.put("created", INBOX_TABLE_NAME + ".created");
        sInboxProjectionMap.put("was_seen", INBOX_TABLE_NAME + ".was_seen");
        sInboxProjectionMap.put("barcode", INBOX_TABLE_NAME + ".barcode");
        sInboxProjectionMap.put("is_coupon", INBOX_TABLE_NAME + ".is_coupon");
        sInboxProjectionMap.put("coupon_url", INBOX_TABLE_NAME + ".coupon_url");
        sInboxProjectionMap.put("is_read", INBOX_TABLE_NAME + ".is_read");
        sInboxProjectionMap.put("is_starred", INBOX_TABLE_NAME + ".is_starred");
        sInboxProjectionMap.put("client_coupon_id", INBOX_TABLE_NAME + ".client_coupon_id");
        sInboxProjectionMap.put("reminder_id", INBOX_TABLE_NAME + ".reminder_id");
        sInboxProjectionMap.put("ad_token", INBOX_TABLE_NAME + ".ad_token");
        sInboxProjectionMap.put("cpc", INBOX_TABLE_NAME + ".cpc");
        sInboxProjectionMap.put("is_charged", INBOX_TABLE_NAME + ".is_charged");
        sInboxProjectionMap.put("ad_category_id", INBOX_TABLE_NAME + ".ad_category_id");
        sInboxProjectionMap.put("name", "name");
        sInboxProjectionMap.put("thumb", "thumb");
        sInboxProjectionMap.put("logo", "logo");
        sInboxProjectionMap.put("longitude", "longitude");
        sInboxProjectionMap.put("latitude", "latitude");

        // Only the store's name is exposed from the join, as stores.name; other store columns
        // cannot be requested through the ads URIs.
        sAdsProjectionMap = new HashMap<String, String>();
        sAdsProjectionMap.put("_id", ADS_TABLE_NAME + "._id");
        sAdsProjectionMap.put("ad_token", ADS_TABLE_NAME + ".ad_token");
        sAdsProjectionMap.put("server_store_id", ADS_TABLE_NAME + ".server_store_id");
        sAdsProjectionMap.put("show_now", ADS_TABLE_NAME + ".show_now");
        sAdsProjectionMap.put("created", ADS_TABLE_NAME + ".created");
        sAdsProjectionMap.put("image", ADS_TABLE_NAME + ".image");
        sAdsProjectionMap.put("click_url", ADS_TABLE_NAME + ".click_url");
        sAdsProjectionMap.put("is_coupon", ADS_TABLE_NAME + ".is_coupon");
        sAdsProjectionMap.put("barcode", ADS_TABLE_NAME + ".barcode");
        sAdsProjectionMap.put("server_coupon_id", ADS_TABLE_NAME + ".server_coupon_id");
        sAdsProjectionMap.put("subject", ADS_TABLE_NAME + ".subject");
        sAdsProjectionMap.put("cpc", ADS_TABLE_NAME + ".cpc");
        sAdsProjectionMap.put("expiration_date", ADS_TABLE_NAME + ".expiration_date");
        sAdsProjectionMap.put("name", STORES_TABLE_NAME + ".name");

        // User coupon columns are qualified with their table, and name comes from the joined
        // store. With a null projection, the query selects every column listed here.
        sUserCouponsProjectionMap = new HashMap<String, String>();
        sUserCouponsProjectionMap.put("_id", USER_COUPONS_TABLE_NAME + "._id");
        sUserCouponsProjectionMap.put("server_id", USER_COUPONS_TABLE_NAME + ".server_id");
        sUserCouponsProjectionMap.put("needs_sync", USER_COUPONS_TABLE_NAME + ".needs_sync");
        sUserCouponsProjectionMap.put("is_deleted", USER_COUPONS_TABLE_NAME + ".is_deleted");
        sUserCouponsProjectionMap.put("ver_num", USER_COUPONS_TABLE_NAME + ".ver_num");
        sUserCouponsProjectionMap.put("failed_sync_attempts", USER_COUPONS_TABLE_NAME + ".failed_sync_attempts");
        sUserCouponsProjectionMap.put("server_general_coupon_id", USER_COUPONS_TABLE_NAME + ".server_general_coupon_id");
        sUserCouponsProjectionMap.put("saved_date", USER_COUPONS_TABLE_NAME + ".saved_date");
        sUserCouponsProjectionMap.put("server_store_id", USER_COUPONS_TABLE_NAME + ".server_store_id");
        sUserCouponsProjectionMap.put("coupon_img_source", USER_COUPONS_TABLE_NAME + ".coupon_img_source");
        sUserCouponsProjectionMap.put("coupon_img_cached", USER_COUPONS_TABLE_NAME + ".coupon_img_cached");
        sUserCouponsProjectionMap.put("barcode", USER_COUPONS_TABLE_NAME + ".barcode");
        sUserCouponsProjectionMap.put("expiration_date", USER_COUPONS_TABLE_NAME + ".expiration_date");
        sUserCouponsProjectionMap.put("subject", USER_COUPONS_TABLE_NAME + ".subject");
        sUserCouponsProjectionMap.put("reminder_id", USER_COUPONS_TABLE_NAME + ".reminder_id");
        sUserCouponsProjectionMap.put("name", STORES_TABLE_NAME + ".name");
    }

}
