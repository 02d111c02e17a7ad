/*
 * Describes the local SQLite schema behind one content provider authority. Each nested abstract
 * class names a table's columns, its content URI and projection, and the SQL that creates it. For
 * bulk writes, a table's getInsertSql gives an INSERT with positional placeholders and its
 * bindValues fills them from ContentValues, so the two must list columns in exactly the same
 * order. Builders such as toContentValues, buildValues and addInsertOperation turn model objects
 * into ContentValues or ContentProviderOperation inserts. Where present, dropAndRecreate discards
 * a table's rows and rebuilds it through createTable.
 */
package com.mm.views.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.mm.views.model.CouponDetail;
import com.mm.views.model.DealData;
import com.mm.views.model.GroupList;
import com.mm.views.model.ItemList;
import com.mm.views.model.ItemNameHint;
import com.mm.views.model.MyCoupon;
import com.mm.views.model.NearbyMallInfo;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.model.OfferImage;
import com.mm.views.model.Offers;
import com.mm.views.model.StoreList;

import java.util.ArrayList;

import app.helper.UIUtils;
import dbhelper.IndexSqlHelper;

/**
 * The nested table classes extend this class, which puts AUTHORITY_URI in their scope, and
 * implement BaseColumns, which supplies the _ID column name ("_id") used as every table's
 * autoincrement primary key.
 */
public abstract class DataProviderContract {

    /**
     * Root of every table URI below: each table appends "/" and its own table name, so
     * StoreTable's URI ends in "/TBL_STORE" and CouponTable's in "/TBL_COUPON".
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.mm.views.data.provider.DataProvider");

    /**
     * Rows built from NearbyMallStore objects, one per store, with the offer count and title that
     * go with it. FAVORITE, STORE_CHOOSER and COUPON_COUNT are integer columns. All other columns,
     * coordinates and distance included, are text.
     */
    public static abstract class StoreTable extends DataProviderContract implements BaseColumns {

        public static final Uri STORE_URI = Uri.parse(AUTHORITY_URI + "/" + "TBL_STORE");

        public static final String STORE_ID = "STORE_ID";

        public static final String STORE_NAME = "STORE_NAME";

        public static final String ADDRESS = "ADDRESS";

        public static final String CITY = "CITY";

        public static final String STATE = "STATE";

        public static final String ZIP = "ZIP";

        public static final String PHONE = "PHONE";

        public static final String LAT = "LAT";

        public static final String LONG = "LONG";

        public static final String DISTANCE = "DISTANCE";

        public static final String CATEGORY = "CATEGORY";

        public static final String FAVORITE = "FAVORITE";

        public static final String STORE_URL = "STORE_URL";

        public static final String STORE_CHOOSER = "STORE_CHOOSER";

        public static final String STORE_TYPE = "STORE_TYPE";

        public static final String STORE_LOGO = "STORE_LOGO";

        public static final String SPONSORED_DESCRIPTION = "SPONSORED_DESCRIPTION";

        /**
         * Filled either from the store's own count or from a count the caller passes in;
         * addInsertOperation's insertOfferCount flag decides which.
         */
        public static final String COUPON_COUNT /*is offer count*/ = "COUPON_COUNT";

        public static final String COUPON_TITLE /*is offer title*/ = "COUPON_TITLE";

        public static final String HAS_NEW_OFFERS = "HAS_NEW_OFFERS";

        public static final String WEB_OFFER_URL = "WEB_OFFER_URL";

        public static final String STORE_OFFER_TABS/*store web offer tabs*/ = "STORE_OFFER_TABS";

        public static final String STORE_SECTION_TITLE /*Nearby store section title*/ = "STORE_SECTION_TITLE";

        public static final String STORE_WEB_IMAGE_URL /*Nearby store image url*/ = "STORE_WEB_IMAGE_URL";

        /**
         * Projection in table order with _ID first, so a cursor built from it has STORE_ID at
         * index 1 and STORE_WEB_IMAGE_URL at index 24.
         */
        public static final String[] STORE_COLUMNS = new String[]{
                BaseColumns._ID,
                STORE_ID, STORE_NAME, ADDRESS, CITY, STATE, ZIP, PHONE,
                LAT, LONG, DISTANCE, CATEGORY, FAVORITE, STORE_URL,
                STORE_CHOOSER, STORE_TYPE, STORE_LOGO, SPONSORED_DESCRIPTION,
                COUPON_COUNT, COUPON_TITLE, HAS_NEW_OFFERS, WEB_OFFER_URL,
                STORE_OFFER_TABS,STORE_SECTION_TITLE,STORE_WEB_IMAGE_URL
        };

        /**
         * Appends one insert for the store to operations and touches no database; nothing is
         * written until the caller applies the batch. storeChooser is concatenated with "" and so
         * is written as text, for example byte 3 becomes "3". insertOfferCount picks which pair of
         * values fills COUPON_COUNT and COUPON_TITLE.
         */
        public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operations,
                                              NearbyMallStore store, byte storeChooser, int offerCount, String offerMessage, boolean insertOfferCount) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(uri);
            // No _ID is given, so the row id is left to SQLite. DISTANCE is stored as the string
            // that UIUtils.truncateNumericString returns for the distance's text and the argument
            // 4. HAS_NEW_OFFERS holds the String.valueOf text of newcoupon.
            builder.withValue(STORE_ID, store.id)
                    .withValue(STORE_NAME, store.name)
                    .withValue(STORE_URL, store.url)
                    .withValue(CITY, store.city)
                    .withValue(ADDRESS, store.streetAddress)
                    .withValue(ZIP, store.zip)
                    .withValue(STATE, store.state)
                    .withValue(PHONE, store.phone)
                    .withValue(CATEGORY, store.category)
                    .withValue(LAT, store.lat)
                    .withValue(LONG, store.lon)
                    .withValue(STORE_CHOOSER, storeChooser + "")
                    .withValue(STORE_TYPE, store.type)
                    .withValue(STORE_LOGO, store.logo)
                    .withValue(SPONSORED_DESCRIPTION,store.description)
                    .withValue(DISTANCE, UIUtils.truncateNumericString(String.valueOf(store.distance),4))
                    .withValue(FAVORITE, store.mStoreFavoriteFlag)
                    .withValue(STORE_SECTION_TITLE, store.mStoreSectionTitle)
                    .withValue(HAS_NEW_OFFERS, String.valueOf(store.newcoupon))
                    .withValue(WEB_OFFER_URL, store.web_offer_url)
                    .withValue(STORE_OFFER_TABS, store.mStoreOfferTabs)
                    .withValue(STORE_WEB_IMAGE_URL, store.webImageUrl);
            // True takes the store's own count and tagLine. False takes the caller's pair instead,
            // so offerCount 5 with offerMessage "5 offers" stores 5 and "5 offers" whatever
            // store.count and store.tagLine hold.
            if(insertOfferCount) {
                builder.withValue(COUPON_COUNT, store.count);
                builder.withValue(COUPON_TITLE, store.tagLine);
            } else {
                builder.withValue(COUPON_COUNT, offerCount);
                builder.withValue(COUPON_TITLE, offerMessage);
            }
            // The list belongs to the caller and this only adds to its end, so the batch runs
            // inserts in the order of the calls.
            operations.add(builder.build());
        }

        /**
         * Lists all 24 columns except _ID, in the order bindValues binds them: STORE_ID is
         * placeholder 1 and STORE_WEB_IMAGE_URL placeholder 24. Leaving _ID out lets SQLite assign
         * it. Adding a column means changing createTable, this list, the placeholder count and
         * bindValues together, or values land in the wrong columns.
         */
        public static String getInsertSql() {
            StringBuffer stringBuffer = new StringBuffer("INSERT INTO ");
            stringBuffer.append("TBL_STORE");
            stringBuffer.append(" ( ");
            stringBuffer.append(STORE_ID).append(", ");
            stringBuffer.append(STORE_NAME).append(", ");
            stringBuffer.append(ADDRESS).append(", ");
            stringBuffer.append(CITY).append(", ");
            stringBuffer.append(STATE).append(", ");
            stringBuffer.append(ZIP).append(", ");
            stringBuffer.append(PHONE).append(", ");
            stringBuffer.append(LAT).append(", ");
            stringBuffer.append(LONG).append(", ");
            stringBuffer.append(DISTANCE).append(", ");
            stringBuffer.append(CATEGORY).append(", ");
            stringBuffer.append(FAVORITE).append(", ");
            stringBuffer.append(STORE_URL).append(", ");
            stringBuffer.append(STORE_CHOOSER).append(", ");
            stringBuffer.append(STORE_TYPE).append(", ");
            stringBuffer.append(STORE_LOGO).append(", ");
            stringBuffer.append(SPONSORED_DESCRIPTION).append(", ");
            stringBuffer.append(COUPON_COUNT).append(", ");
            stringBuffer.append(COUPON_TITLE).append(", ");
            stringBuffer.append(HAS_NEW_OFFERS).append(", ");
            stringBuffer.append(WEB_OFFER_URL).append(", ");
            stringBuffer.append(STORE_OFFER_TABS).append(", ");
            stringBuffer.append(STORE_SECTION_TITLE).append(", ");
            stringBuffer.append(STORE_WEB_IMAGE_URL);
            stringBuffer.append(" ) ");
            // One ? per listed column; if the counts differ, SQLite rejects the statement when it
            // is compiled.
            stringBuffer.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            return stringBuffer.toString();
        }

        /**
         * Fills a statement compiled from getInsertSql with one row's values, position by
         * position. A text column that is missing or null in values is bound as "", because
         * SQLiteStatement.bindString throws IllegalArgumentException on null; rows written this
         * way therefore hold empty strings rather than NULL in those columns.
         */
        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            String tempValue = values.getAsString(STORE_ID);
            statement.bindString(1, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(STORE_NAME);
            statement.bindString(2, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(ADDRESS);
            statement.bindString(3, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(CITY);
            statement.bindString(4, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(STATE);
            statement.bindString(5, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(ZIP);
            statement.bindString(6, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(PHONE);
            statement.bindString(7, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(LAT);
            statement.bindString(8, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(LONG);
            statement.bindString(9, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(DISTANCE);
            statement.bindString(10, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(CATEGORY);
            statement.bindString(11, tempValue == null ? "" : tempValue);

            // Integer columns have no fallback. FAVORITE, STORE_CHOOSER and COUPON_COUNT must be
            // present and numeric, because getAsInteger otherwise returns null and unboxing that
            // null for bindLong throws NullPointerException.
            statement.bindLong(12, values.getAsInteger(FAVORITE));

            tempValue = values.getAsString(STORE_URL);
            statement.bindString(13, tempValue == null ? "" : tempValue);

            // getAsInteger parses a String value, so the chooser text written by
            // addInsertOperation, such as "3", binds here as 3.
            statement.bindLong(14, values.getAsInteger(STORE_CHOOSER));

            tempValue = values.getAsString(STORE_TYPE);
            statement.bindString(15, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(STORE_LOGO);
            statement.bindString(16, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(SPONSORED_DESCRIPTION);
            statement.bindString(17, tempValue == null ? "" : tempValue);

            // Whichever source filled COUPON_COUNT in addInsertOperation, it must convert to an
            // integer here.
            statement.bindLong(18, values.getAsInteger(COUPON_COUNT));

            tempValue = values.getAsString(COUPON_TITLE);
            statement.bindString(19, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(HAS_NEW_OFFERS);
            statement.bindString(20, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(WEB_OFFER_URL);
            statement.bindString(21, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(STORE_OFFER_TABS);
            statement.bindString(22, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(STORE_SECTION_TITLE);
            statement.bindString(23, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(STORE_WEB_IMAGE_URL);
            statement.bindString(24, tempValue == null ? "" : tempValue);

        }

        /**
         * A plain "create table" fails if TBL_STORE already exists, which is why dropAndRecreate
         * drops it first. LAT, LONG and DISTANCE are text, so an ORDER BY on them compares
         * strings, and "10.5" sorts before "9.2" unless the query casts them.
         */
        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + "TBL_STORE" + " ("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + STORE_ID + " text, "
                    + STORE_NAME + " text, "
                    + ADDRESS + " text, "
                    + CITY + " text, "
                    + STATE + " text, "
                    + ZIP + " text, "
                    + PHONE + " text, "
                    + LAT + " text, "
                    + LONG + " text, "
                    + DISTANCE + " text, "
                    + CATEGORY + " text, "
                    + FAVORITE + " integer, "
                    + STORE_URL + " text, "
                    + STORE_CHOOSER + " integer, "
                    + STORE_TYPE + " text, "
                    + STORE_LOGO + " text, "
                    + SPONSORED_DESCRIPTION + " text, "
                    + COUPON_COUNT + " integer, "
                    + COUPON_TITLE + " text, "
                    + HAS_NEW_OFFERS + " text, "
                    + WEB_OFFER_URL + " text, "
                    + STORE_OFFER_TABS + " text, "
                    + STORE_SECTION_TITLE + " text, "
                    + STORE_WEB_IMAGE_URL + " text" + ");");
            // Runs after the table is created, with the statement IndexSqlHelper builds from the
            // table name and STORE_ID.
            db.execSQL(IndexSqlHelper.createIndexSql("TBL_STORE", STORE_ID));
        }

        /**
         * Discards every stored store row and rebuilds an empty table with the current columns,
         * whatever the two version numbers are.
         */
        static void dropAndRecreate(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                // There is no IF EXISTS, so on a database without the table this throws
                // SQLException, which the catch below absorbs.
                db.execSQL("drop table " + "TBL_STORE");
            } catch (android.database.SQLException e) {
                // Table may not exist yet
            }

            // Runs whether or not the drop succeeded; if the drop failed while the table still
            // exists, the create statement throws instead.
            createTable(db);
        }
    }

    /**
     * Rows built from Offers objects, each tagged with the store it belongs to. COUPON_ID,
     * FAVORITE, COUPON_CHOOSER, the like and dislike counts, REDEEM_TYPE and the two liked flags
     * are integer columns; the rest are text.
     */
    public static abstract class CouponTable extends DataProviderContract implements BaseColumns {

        public static final Uri COUPON_URI = Uri.parse(AUTHORITY_URI + "/" + "TBL_COUPON");

        public static final String STORE_ID = "STORE_ID";

        public static final String COUPON_ID = "COUPON_ID";

        public static final String COUPON_NAME = "COUPON_NAME";

        public static final String DESCRIPTION = "DESCRIPTION";

        public static final String THUMBNAIL_URL = "THUMBNAIL_URL";

        public static final String IMAGE_URL = "IMAGE_URL";

        public static final String RATING = "RATING";

        public static final String FAVORITE = "FAVORITE";

        public static final String COUPON_CODE = "COUPON_CODE";

        public static final String END_DATE = "END_DATE";

        public static final String COUPON_CHOOSER = "COUPON_CHOOSER";

        public static final String STORE_NAME = "STORE_NAME";

        public static final String COUPON_URL = "COUPON_URL";

        public static final String COUPON_IS_LATEST = "COUPON_IS_LATEST";

        public static final String STORE_CATEGORY = "STORE_CATEGORY";

        public static final String LIKES="COUPON_LIKES";

        public static final String DISLIKES="COUPON_DISLIKES";

        public static final String REDEEM_TYPE="COUPON_REDEEM_TYPE";

        public static final String IS_LIKED = "IS_COUPON_LIKED";

        public static final String IS_DISLIKED = "IS_COUPON_DISLIKED";

        /**
         * Projection with _ID at index 0, STORE_ID at 1 and IS_DISLIKED at 20, matching the column
         * order of createTable.
         */
        public static final String[] COUPON_COLUMNS = new String[] {
                BaseColumns._ID,
                STORE_ID,
                COUPON_ID,
                COUPON_NAME,
                DESCRIPTION,
                THUMBNAIL_URL,
                IMAGE_URL,
                RATING,
                FAVORITE,
                COUPON_CODE,
                END_DATE,
                COUPON_CHOOSER,
                STORE_NAME,
                COUPON_URL,
                COUPON_IS_LATEST,
                STORE_CATEGORY,
                LIKES,
                DISLIKES,
                REDEEM_TYPE,
                IS_LIKED,
                IS_DISLIKED
        };

        /**
         * Binds 20 placeholders in getInsertSql order, STORE_ID first and COUPON_ID second.
         * COUPON_ID and seven other integer columns go through getAsInteger and must be present
         * and numeric, since a null result cannot be unboxed for bindLong. Missing text values
         * bind as "".
         */
        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            String tempValue = values.getAsString(STORE_ID);
            statement.bindString(1, tempValue == null ? "" : tempValue);

            statement.bindLong(2, values.getAsInteger(COUPON_ID));

            tempValue = values.getAsString(COUPON_NAME);
            statement.bindString(3, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(DESCRIPTION);
            statement.bindString(4, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(THUMBNAIL_URL);
            statement.bindString(5, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(IMAGE_URL);
            statement.bindString(6, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(RATING);
            statement.bindString(7, tempValue == null ? "" : tempValue);

            statement.bindLong(8, values.getAsInteger(FAVORITE));

            tempValue = values.getAsString(COUPON_CODE);
            statement.bindString(9, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(END_DATE);
            statement.bindString(10, tempValue == null ? "" : tempValue);

            // addInsertOperation writes the chooser as text, for example "4" for byte 4, and
            // getAsInteger parses it back to 4.
            statement.bindLong(11, values.getAsInteger(COUPON_CHOOSER));

            tempValue = values.getAsString(STORE_NAME);
            statement.bindString(12, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(COUPON_URL);
            statement.bindString(13, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(COUPON_IS_LATEST);
            statement.bindString(14, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(STORE_CATEGORY);
            statement.bindString(15, tempValue == null ? "" : tempValue);

            statement.bindLong(16, values.getAsInteger(LIKES));

            statement.bindLong(17, values.getAsInteger(DISLIKES));

            statement.bindLong(18, values.getAsInteger(REDEEM_TYPE));

            statement.bindLong(19, values.getAsInteger(IS_LIKED));

            statement.bindLong(20, values.getAsInteger(IS_DISLIKED));
        }

        /**
         * Fails if TBL_COUPON already exists; dropAndRecreate removes it first. COUPON_ID is the
         * column handed to IndexSqlHelper after the table is made.
         */
        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + "TBL_COUPON" + " ("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + STORE_ID + " text, "
                    + COUPON_ID + " integer, "
                    + COUPON_NAME + " text, "
                    + DESCRIPTION + " text, "
                    + THUMBNAIL_URL + " text, "
                    + IMAGE_URL + " text, "
                    + RATING + " text, "
                    + FAVORITE + " integer, "
                    + COUPON_CODE + " text, "
                    + END_DATE + " text, "
                    + COUPON_CHOOSER + " integer, "
                    + STORE_NAME + " text, "
                    + COUPON_URL + " text, "
                    + COUPON_IS_LATEST + " text, "
                    + STORE_CATEGORY + " text, "
                    + LIKES + " integer, "
                    + DISLIKES + " integer, "
                    + REDEEM_TYPE + " integer, "
                    + IS_LIKED + " integer, "
                    + IS_DISLIKED + " integer); "
            );
            db.execSQL(IndexSqlHelper.createIndexSql("TBL_COUPON", COUPON_ID));
        }

        /**
         * All coupon rows are lost. An error from dropping a missing table is swallowed, and
         * createTable then runs.
         */
        static void dropAndRecreate(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.execSQL("drop table " + "TBL_COUPON");
            } catch (android.database.SQLException e1) {
                // Table may not exist yet
            }

            createTable(db);
        }

        /**
         * Column order here is the bind order in bindValues: STORE_ID is 1 and IS_DISLIKED is 20.
         * _ID is left for SQLite to assign.
         */
        public static String getInsertSql() {
            StringBuffer stringBuffer = new StringBuffer("INSERT INTO ");
            stringBuffer.append("TBL_COUPON");
            stringBuffer.append(" ( ");
            stringBuffer.append(STORE_ID).append(", ");
            stringBuffer.append(COUPON_ID).append(", ");
            stringBuffer.append(COUPON_NAME).append(", ");
            stringBuffer.append(DESCRIPTION).append(", ");
            stringBuffer.append(THUMBNAIL_URL).append(", ");
            stringBuffer.append(IMAGE_URL).append(", ");
            stringBuffer.append(RATING).append(", ");
            stringBuffer.append(FAVORITE).append(", ");
            stringBuffer.append(COUPON_CODE).append(", ");
            stringBuffer.append(END_DATE).append(", ");
            stringBuffer.append(COUPON_CHOOSER).append(", ");
            stringBuffer.append(STORE_NAME).append(", ");
            stringBuffer.append(COUPON_URL).append(", ");
            stringBuffer.append(COUPON_IS_LATEST).append(", ");
            stringBuffer.append(STORE_CATEGORY).append(", ");
            stringBuffer.append(LIKES).append(", ");
            stringBuffer.append(DISLIKES).append(", ");
            stringBuffer.append(REDEEM_TYPE).append(", ");
            stringBuffer.append(IS_LIKED).append(", ");
            stringBuffer.append(IS_DISLIKED);
            stringBuffer.append(" ) ");
            stringBuffer.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            return stringBuffer.toString();
        }

        /**
         * Appends one coupon insert for the caller to apply later. DESCRIPTION, THUMBNAIL_URL and
         * RATING are written as empty strings rather than taken from the coupon. The chooser byte
         * is written as text, for example 1 as "1".
         */
        public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operations,
                                              Offers coupon, byte couponChooser) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(uri);
            // COUPON_IS_LATEST stores the String.valueOf text of coupon.newcoupon, and IS_LIKED
            // and IS_DISLIKED take the liked and disliked fields as they are.
            builder.withValue(STORE_ID, coupon.mStoreId)
                    .withValue(COUPON_ID, coupon.id)
                    .withValue(COUPON_NAME, coupon.name)
                    .withValue(DESCRIPTION, "")
                    .withValue(THUMBNAIL_URL, "")
                    .withValue(IMAGE_URL, coupon.imageurl)
                    .withValue(RATING, "")
                    .withValue(FAVORITE, coupon.mCouponFavoriteFlag)
                    .withValue(COUPON_CODE, coupon.couponCode)
                    .withValue(END_DATE, coupon.enddate)
                    .withValue(COUPON_CHOOSER, couponChooser + "")
                    .withValue(STORE_NAME, coupon.mStoreName)
                    .withValue(COUPON_URL, coupon.couponurl)
                    .withValue(COUPON_IS_LATEST, String.valueOf(coupon.newcoupon))
                    .withValue(STORE_CATEGORY, coupon.mStoreCategory)
                    .withValue(LIKES, coupon.likes)
                    .withValue(DISLIKES, coupon.dislikes)
                    .withValue(REDEEM_TYPE, coupon.redeemType)
                    .withValue(IS_LIKED, coupon.liked)
                    .withValue(IS_DISLIKED, coupon.disliked);
            operations.add(builder.build());
        }
    }

    /**
     * One name per row. Rows inserted through getInsertSql or toContentValues get a new
     * autoincrement _ID. addInsertOperation instead sets _ID from the group's externalId.
     */
    public static abstract class ListTable extends DataProviderContract implements BaseColumns {

        public static final Uri LIST_URI = Uri.parse(AUTHORITY_URI + "/" + "TBL_LIST");

        /** Queried with raw SQL given as the selection. */
        public static final Uri LIST_RAW_URI = Uri.parse(AUTHORITY_URI + "/" + "TBL_LIST_RAW");

        public static final String GROUP_NAME = "GROUP_NAME";

        public static final String[] LIST_COLUMNS = new String[] {
                BaseColumns._ID,
                GROUP_NAME
        };

        /**
         * A single placeholder; a missing or null GROUP_NAME is stored as "".
         */
        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            String tempValue = values.getAsString(GROUP_NAME);
            statement.bindString(1, tempValue == null ? "" : tempValue);
        }

        /**
         * GROUP_NAME is both the only data column and the column passed to IndexSqlHelper. The
         * create fails if TBL_LIST already exists.
         */
        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + "TBL_LIST" + " ("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + GROUP_NAME + " text " + ");"
            );
            db.execSQL(IndexSqlHelper.createIndexSql("TBL_LIST", GROUP_NAME));
        }

        /**
         * Rebuilds TBL_LIST empty. Items keep whatever GROUP_ID they held, because this touches
         * only the list table.
         */
        static void dropAndRecreate(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.execSQL("drop table " + "TBL_LIST");
            } catch (android.database.SQLException e1) {
                // Table may not exist yet
            }

            createTable(db);
        }

        /**
         * No _ID column is listed, so SQLite picks the id. Only addInsertOperation carries a
         * specific id into the row.
         */
        public static String getInsertSql() {
            StringBuffer stringBuffer = new StringBuffer("INSERT INTO ");
            stringBuffer.append("TBL_LIST");
            stringBuffer.append(" ( ");
            stringBuffer.append(GROUP_NAME);
            stringBuffer.append(" ) ");
            stringBuffer.append(" VALUES (?)");

            return stringBuffer.toString();
        }

        /**
         * Leaves _ID out, so inserting these values gives the group a fresh id rather than its
         * externalId.
         */
        public static ContentValues toContentValues(GroupList group) {
            ContentValues values = new ContentValues();
            values.put(GROUP_NAME, group.name);
            return values;
        }

        /**
         * A group from the server keeps its externalId as its row id, the GROUP_ID of its items.
         */
        public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operations,
                                              GroupList group) {
            // The operation carries just _ID and GROUP_NAME, and it is appended to the caller's
            // list in call order.
            operations.add(ContentProviderOperation.newInsert(uri)
                    .withValue(BaseColumns._ID, group.externalId)
                    .withValue(GROUP_NAME, group.name)
                    .build());
        }
    }

    /**
     * Items that each belong to a group through GROUP_ID. A query with ITEM_LIST_COLUMNS returns
     * only _ID, ITEM_NAME, GROUP_ID and ITEM_QUANTITY. IS_ITEM_BOUGHT, ITEM_NOTE and
     * ITEM_IMAGE_PATH must be named in a projection to be read.
     */
    public static abstract class ItemListTable extends DataProviderContract implements BaseColumns {

        public static final Uri ITEM_LIST_URI = Uri.parse(AUTHORITY_URI + "/" + "TBL_ITEM_LIST");

        public static final Uri ITEM_LIST_SEARCH_URI = Uri.parse(AUTHORITY_URI + "/" + "TBL_ITEM_LIST_SEARCH");

        public static final String ITEM_NAME = "ITEM_NAME";

        public static final String GROUP_ID = "GROUP_ID";

        public static final String ITEM_QUANTITY = "ITEM_QUANTITY";

        public static final String IS_ITEM_BOUGHT = "IS_ITEM_BOUGHT";

        public static final String ITEM_NOTE = "ITEM_NOTE";

        public static final String ITEM_IMAGE_PATH = "ITEM_IMAGE_PATH";

        public static final String[] ITEM_LIST_COLUMNS = new String[] {
                BaseColumns._ID,
                ITEM_NAME,
                GROUP_ID,
                ITEM_QUANTITY
        };

        /**
         * Six placeholders in getInsertSql order. ITEM_NAME, ITEM_NOTE and ITEM_IMAGE_PATH fall
         * back to "". GROUP_ID, ITEM_QUANTITY and IS_ITEM_BOUGHT must hold numbers, because a null
         * from getAsInteger cannot be unboxed for bindLong.
         */
        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            String tempValue = values.getAsString(ITEM_NAME);
            statement.bindString(1, tempValue == null ? "" : tempValue);

            statement.bindLong(2, values.getAsInteger(GROUP_ID));

            statement.bindLong(3, values.getAsInteger(ITEM_QUANTITY));

            statement.bindLong(4, values.getAsInteger(IS_ITEM_BOUGHT));

            tempValue = values.getAsString(ITEM_NOTE);
            statement.bindString(5, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(ITEM_IMAGE_PATH);
            statement.bindString(6, tempValue == null ? "" : tempValue);

        }

        /**
         * IS_ITEM_BOUGHT is an integer column, filled from the item's status by toContentValues.
         * ITEM_NAME is the column passed to IndexSqlHelper.
         */
        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + "TBL_ITEM_LIST" + " ("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + ITEM_NAME + " text, "
                    + GROUP_ID + " integer, "
                    + ITEM_QUANTITY + " integer, "
                    + IS_ITEM_BOUGHT + " integer, "
                    + ITEM_NOTE + " text, "
                    + ITEM_IMAGE_PATH + " text" + ");"
            );
            db.execSQL(IndexSqlHelper.createIndexSql("TBL_ITEM_LIST",ITEM_NAME));
        }

        /**
         * Rebuilds TBL_ITEM_LIST empty. The drop error on a missing table is ignored, so this also
         * works on a fresh database.
         */
        static void dropAndRecreate(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.execSQL("drop table " + "TBL_ITEM_LIST");
            } catch (android.database.SQLException e1) {
                // Table may not exist yet
            }

            createTable(db);
        }

        /**
         * Six columns in bindValues order with _ID excluded; SQLite ignores the extra spaces
         * around some commas.
         */
        public static String getInsertSql() {
            StringBuffer stringBuffer = new StringBuffer("INSERT INTO ");
            stringBuffer.append("TBL_ITEM_LIST");
            stringBuffer.append(" ( ");
            stringBuffer.append(ITEM_NAME).append(", ");
            stringBuffer.append(GROUP_ID).append(" , ");
            stringBuffer.append(ITEM_QUANTITY).append(" , ");
            stringBuffer.append(IS_ITEM_BOUGHT).append(" , ");
            stringBuffer.append(ITEM_NOTE).append(" , ");
            stringBuffer.append(ITEM_IMAGE_PATH);
            stringBuffer.append(" ) ");
            stringBuffer.append(" VALUES ( ?, ?, ?, ?, ?, ?)");

            return stringBuffer.toString();
        }

        /**
         * Maps every insertable column from one ItemList, with IS_ITEM_BOUGHT taken from status.
         * _ID is never set here; only addInsertOperation adds it.
         */
        public static ContentValues toContentValues(ItemList item) {
            ContentValues values = new ContentValues();
            values.put(ITEM_NAME, item.name);
            values.put(GROUP_ID, item.mGroupId);
            values.put(ITEM_QUANTITY, item.quantity);
            values.put(IS_ITEM_BOUGHT, item.status);
            values.put(ITEM_NOTE, item.notes);
            values.put(ITEM_IMAGE_PATH, item.imagePath);
            return values;
        }

        /**
         * An item from the server keeps its externalId as its row id (its uploaded image is named
         * after it).
         */
        public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operations,
                                              ItemList item) {
            // withValue after withValues adds _ID beside the six mapped fields, so the operation
            // inserts seven values.
            operations.add(ContentProviderOperation.newInsert(uri)
                    .withValues(toContentValues(item))
                    .withValue(BaseColumns._ID, item.externalId)
                    .build());
        }
    }

    /**
     * Store names paired with a store type. The name column, whose text is "StoreName", is UNIQUE
     * on its own, so a name can appear only once even under different types.
     */
    public static abstract class StoreNameTable extends DataProviderContract implements BaseColumns {

        public static final Uri STORE_NAME_URI = Uri.parse(AUTHORITY_URI + "/" + "TBL_STORE_NAME");

        public static final String STORE_ID = "STORE_ID";

        public static final String STORE_NAME = "StoreName";

        public static final String STORE_TYPE = "STORE_TYPE";

        public static final String[] STORE_NAME_COLUMNS = new String[] {
                BaseColumns._ID,
                STORE_ID,
                STORE_NAME
        };

        /**
         * All three placeholders are text. A store whose toContentValues skipped STORE_ID binds ""
         * here: id 0 leaves no key, getAsString returns null, and "" is bound.
         */
        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            String tempValue = values.getAsString(STORE_ID);
            statement.bindString(1, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(STORE_NAME);
            statement.bindString(2, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(STORE_TYPE);
            statement.bindString(3, tempValue == null ? "" : tempValue);
        }

        /**
         * With the plain INSERT from getInsertSql, a name that is already in the table violates
         * the UNIQUE constraint and that insert fails.
         */
        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + "TBL_STORE_NAME" + " ("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + STORE_ID + " text, "
                    + STORE_NAME + " text UNIQUE,"
                    + STORE_TYPE + " text"
                    + ");"
            );
            db.execSQL(IndexSqlHelper.createIndexSql("TBL_STORE_NAME", STORE_ID));
        }

        /**
         * Rebuilds TBL_STORE_NAME empty, so names of every type, user-added ones too, are lost.
         */
        static void dropAndRecreate(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.execSQL("drop table " + "TBL_STORE_NAME");
            } catch (android.database.SQLException e1) {
                // Table may not exist yet
            }

            createTable(db);
        }

        public static String getInsertSql() {
            StringBuffer stringBuffer = new StringBuffer("INSERT INTO ");
            stringBuffer.append("TBL_STORE_NAME");
            stringBuffer.append(" ( ");
            stringBuffer.append(STORE_ID).append(", ");
            stringBuffer.append(STORE_NAME).append(", ");
            stringBuffer.append(STORE_TYPE);
            stringBuffer.append(" ) ");
            stringBuffer.append(" VALUES ( ?, ?, ?)");

            return stringBuffer.toString();
        }

        /**
         * Any id other than 0, negative values included, is kept. storeType is written exactly as
         * passed.
         */
        public static ContentValues toContentValues(StoreList store, String storeType) {
            ContentValues values = new ContentValues();
            // A name the user added has no store id, so a refresh of the server's names keeps it.
            if (store.id != 0) {
                values.put(STORE_ID, store.id);
            }
            values.put(STORE_NAME, store.name);
            values.put(STORE_TYPE, storeType);
            return values;
        }

        /**
         * Unlike toContentValues, this always writes STORE_ID. A store with id 0 is therefore
         * stored with "0" in that text column rather than an empty string.
         */
        public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operations,
                                              StoreList store, String storeType) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(uri);
            builder.withValue(STORE_ID, store.id)
                    .withValue(STORE_NAME, store.name)
                    .withValue(STORE_TYPE, storeType);
            operations.add(builder.build());
        }
    }

    /**
     * Distinct item names, one per row. The UNIQUE name column stops the same name from being
     * stored twice.
     */
    public static abstract class ItemNameHintTable extends DataProviderContract implements BaseColumns {

        public static final Uri ITEM_NAME_HINT_URI = Uri.parse(AUTHORITY_URI + "/" + "TBL_ITEM_NAME_HINT");

        public static final String ITEM_NAME = "ITEM_NAME";

        public static final String[] ITEM_NAME_HINT_COLUMNS = new String[] {
                BaseColumns._ID,
                ITEM_NAME
        };

        /**
         * A missing name binds as ""; because of UNIQUE, at most one such empty name can be
         * stored.
         */
        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            String tempValue = values.getAsString(ITEM_NAME);
            statement.bindString(1, tempValue == null ? "" : tempValue);
        }

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + "TBL_ITEM_NAME_HINT" + " ("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + ITEM_NAME + " text UNIQUE " + ");"
            );
            db.execSQL(IndexSqlHelper.createIndexSql("TBL_ITEM_NAME_HINT", ITEM_NAME));
        }

        /**
         * Rebuilds TBL_ITEM_NAME_HINT empty; the drop error on a missing table is swallowed.
         */
        static void dropAndRecreate(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.execSQL("drop table " + "TBL_ITEM_NAME_HINT");
            } catch (android.database.SQLException e1) {
                // Table may not exist yet
            }

            createTable(db);
        }

        public static String getInsertSql() {
            StringBuffer stringBuffer = new StringBuffer("INSERT INTO ");
            stringBuffer.append("TBL_ITEM_NAME_HINT");
            stringBuffer.append(" ( ");
            stringBuffer.append(ITEM_NAME);
            stringBuffer.append(" ) ");
            stringBuffer.append(" VALUES ( ?)");

            return stringBuffer.toString();
        }

        /**
         * Wraps one hint's text under ITEM_NAME, the only column bindValues reads.
         */
        public static ContentValues toContentValues(ItemNameHint hint) {
            ContentValues values = new ContentValues();
            values.put(ITEM_NAME, hint.mItemNameHint);
            return values;
        }
    }

    /**
     * Category rows in which every column but _ID is text, CATEGORY_COUNT included, so counts
     * compare as strings: "12" sorts before "9".
     */
    public static abstract class ProductCategoryTable extends DataProviderContract implements BaseColumns{

        public static final Uri PRODUCT_CATEGORY_URI = Uri.parse(AUTHORITY_URI+"/"+"TBL_PRODUCT_CATEGORY");

        /**
         * Its text "ID" names a column separate from BaseColumns._ID ("_id"). It is also the
         * column passed to IndexSqlHelper.
         */
        public static final String PRODUCT_ID = "ID";

        public static final String PRODUCT_NAME = "CATEGORY_NAME";

        public static final String PRODUCT_CATEGORY_ID = "CATEGORY_ID";

        public static final String PRODUCT_COUNT = "CATEGORY_COUNT";

        public static final String [] PRODUCT_CATEGORY_COLUMNS = new String[] {
                BaseColumns._ID,
                PRODUCT_ID,
                PRODUCT_NAME,
                PRODUCT_CATEGORY_ID,
                PRODUCT_COUNT
        };

        /**
         * Four text placeholders. PRODUCT_COUNT goes through getAsString, so an Integer count put
         * in values is bound as its decimal text, for example 12 as "12".
         */
        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            String tempValue = values.getAsString(PRODUCT_ID);
            statement.bindString(1, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(PRODUCT_NAME);
            statement.bindString(2, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(PRODUCT_CATEGORY_ID);
            statement.bindString(3, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(PRODUCT_COUNT);
            statement.bindString(4, tempValue == null ? "":tempValue);
        }

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + "TBL_PRODUCT_CATEGORY" + " ("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + PRODUCT_ID + " text, "
                    + PRODUCT_NAME + " text, "
                    + PRODUCT_CATEGORY_ID + " text,"
                    + PRODUCT_COUNT + " text"
                    + ");"
            );
            db.execSQL(IndexSqlHelper.createIndexSql("TBL_PRODUCT_CATEGORY",PRODUCT_ID));
        }

        /**
         * Discards all category rows and recreates the table; a failed drop on a missing table is
         * ignored.
         */
        static void dropAndRecreate(SQLiteDatabase db, int oldVersion, int newVersion) {
            try{
                db.execSQL("drop table "+"TBL_PRODUCT_CATEGORY");
            }catch (android.database.SQLException e){
                // Table may not exist yet
            }
            createTable(db);
        }

        /**
         * Four columns in bindValues order; _ID is assigned by SQLite.
         */
        public static String getInsertSql(){
            StringBuffer stringBuffer = new StringBuffer("INSERT INTO ");
            stringBuffer.append("TBL_PRODUCT_CATEGORY");
            stringBuffer.append(" ( ");
            stringBuffer.append(PRODUCT_ID).append(", ");
            stringBuffer.append(PRODUCT_NAME).append(", ");
            stringBuffer.append(PRODUCT_CATEGORY_ID).append(", ");
            stringBuffer.append(PRODUCT_COUNT);
            stringBuffer.append(" ) ");
            stringBuffer.append(" VALUES (?, ?, ?, ?)");

            return stringBuffer.toString();
        }
    }

    /**
     * Rows built from MyCoupon by buildValues. Every column but _ID is text, and MY_COUPON_NAME is
     * the column passed to IndexSqlHelper.
     */
    public static abstract class MyCouponTable extends DataProviderContract implements BaseColumns{

        public static final Uri MY_COUPON_URI = Uri.parse(AUTHORITY_URI+"/"+"TBL_MY_COUPON");

        public static final String MY_COUPON_ID = "MY_COUPON_ID";

        public static final String MY_COUPON_NAME = "MY_COUPON_NAME";

        public static final String MY_COUPON_STORE_NAME = "MY_COUPON_STORE_NAME";

        public static final String MY_COUPON_EXPIRY_DATE = "MY_COUPON_EXPIRY_DATE";

        public static final String MY_COUPON_CODE = "MY_COUPOON_COUPON_CODE";

        public static final String MY_COUPON_IMAGE_PATH = "MY_COUPON_IMAGE_PATH";

        public static final String MY_COUPON_IMAGE_NAME = "MY_COUPON_IMAGE_NAME";

        public static final String [] MY_COUPON_COLUMNS = new String[] {
                BaseColumns._ID,
                MY_COUPON_ID,
                MY_COUPON_NAME,
                MY_COUPON_STORE_NAME,
                MY_COUPON_EXPIRY_DATE,
                MY_COUPON_CODE,
                MY_COUPON_IMAGE_PATH,
                MY_COUPON_IMAGE_NAME
        };

        /**
         * Seven text placeholders in getInsertSql order. Numeric model values, if any, reach the
         * table as text, because getAsString converts them.
         */
        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            String tempValue = values.getAsString(MY_COUPON_ID);
            statement.bindString(1, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(MY_COUPON_NAME);
            statement.bindString(2, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(MY_COUPON_STORE_NAME);
            statement.bindString(3, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(MY_COUPON_EXPIRY_DATE);
            statement.bindString(4, tempValue == null ? "":tempValue);

            tempValue = values.getAsString(MY_COUPON_CODE);
            statement.bindString(5, tempValue == null ? "":tempValue);

            tempValue = values.getAsString(MY_COUPON_IMAGE_PATH);
            statement.bindString(6, tempValue == null ? "":tempValue);

            tempValue = values.getAsString(MY_COUPON_IMAGE_NAME);
            statement.bindString(7, tempValue == null ? "":tempValue);
        }

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + "TBL_MY_COUPON" + " "+
                    "(" + BaseColumns._ID + " integer primary key autoincrement, " +
                    MY_COUPON_ID + " text , " +
                    MY_COUPON_NAME + " text , " +
                    MY_COUPON_STORE_NAME + " text , " +
                    MY_COUPON_EXPIRY_DATE + " text , " +
                    MY_COUPON_CODE + " text , " +
                    MY_COUPON_IMAGE_PATH + " text , " +
                    MY_COUPON_IMAGE_NAME + " text" +
                    ");"
            );
            db.execSQL(IndexSqlHelper.createIndexSql("TBL_MY_COUPON",MY_COUPON_NAME));
        }

        /**
         * Rebuilds TBL_MY_COUPON empty; the drop error for a table that does not exist is
         * swallowed.
         */
        static void dropAndRecreate(SQLiteDatabase db, int oldVersion, int newVersion) {
            try{
                db.execSQL("drop table "+"TBL_MY_COUPON");
            }catch (android.database.SQLException e){
                // Table may not exist yet
            }
            createTable(db);
        }

        /**
         * The closing " )" is appended as a separate literal; the result still has seven
         * placeholders for the seven columns.
         */
        public static String getInsertSql(){
            StringBuffer stringBuffer = new StringBuffer("INSERT INTO ");
            stringBuffer.append("TBL_MY_COUPON");
            stringBuffer.append(" ( ");
            stringBuffer.append(MY_COUPON_ID).append(", ");
            stringBuffer.append(MY_COUPON_NAME).append(", ");
            stringBuffer.append(MY_COUPON_STORE_NAME).append(", ");
            stringBuffer.append(MY_COUPON_EXPIRY_DATE).append(", ");
            stringBuffer.append(MY_COUPON_CODE).append(", ");
            stringBuffer.append(MY_COUPON_IMAGE_PATH).append(", ");
            stringBuffer.append(MY_COUPON_IMAGE_NAME);
            stringBuffer.append(" ) ");
            stringBuffer.append(" VALUES ( ?, ?, ?, ?, ?, ?, ?" + " )");

            return stringBuffer.toString();
        }

        /**
         * Copies all seven MyCoupon fields under the keys bindValues reads, so the result can be
         * bound directly.
         */
        public static ContentValues buildValues(MyCoupon coupon){
            ContentValues contentValues = new ContentValues();
            contentValues.put(MyCouponTable.MY_COUPON_ID, coupon.mCouponId);
            contentValues.put(MyCouponTable.MY_COUPON_NAME, coupon.mCouponName);
            contentValues.put(MyCouponTable.MY_COUPON_STORE_NAME, coupon.mCouponStoreName);
            contentValues.put(MyCouponTable.MY_COUPON_EXPIRY_DATE, coupon.mCouponExpiryDate);
            contentValues.put(MyCouponTable.MY_COUPON_CODE, coupon.mCouponCode);
            contentValues.put(MyCouponTable.MY_COUPON_IMAGE_PATH, coupon.mCouponImagePath);
            contentValues.put(MyCouponTable.MY_COUPON_IMAGE_NAME, coupon.mCouponImageName);

            return contentValues;
        }
    }

    /**
     * Rows built from CouponDetail by toContentValues. SECTION is the only integer column besides
     * _ID.
     */
    public static abstract class SavedCouponTable extends DataProviderContract implements BaseColumns{


        public static final Uri SAVED_COUPON_URI = Uri.parse(AUTHORITY_URI+"/"+"TBL_SAVED_COUPON");

        public static final String PRODUCT_NAME = "PRODUCT_NAME";

        public static final String PRODUCT_EXPIRE_DATE = "EXPIRE_DATE";

        public static final String PRODUCT_VALUE = "COUPON_VALUE";

        public static final String EXTRA_INFO = "EXTRA_INFO";

        public static final String IMAGE_PATH = "IMAGE_PATH";

        public static final String SECTION_TITLE = "SECTION";

        /**
         * ORDER BY text "PRODUCT_NAME ASC". Under SQLite's default BINARY collation, "Apple" sorts
         * before "apple" and "10" before "9".
         */
        public static String PRODUCT_SORT_ORDER = PRODUCT_NAME + " " +"ASC";


        /**
         * SECTION_TITLE maps to the column "SECTION". _ID is at index 0 and SECTION at index 6.
         */
        public static final String[] SAVED_COUPON_COLUMNS = new String[]{
                BaseColumns._ID,
                PRODUCT_NAME,
                PRODUCT_EXPIRE_DATE,
                PRODUCT_VALUE,
                EXTRA_INFO,
                IMAGE_PATH,
                SECTION_TITLE
        };

        /**
         * Only the five text keys are read from values, so a SECTION key in values has no effect
         * on the row.
         */
        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            String tempValue = values.getAsString(PRODUCT_NAME);
            statement.bindString(1, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(PRODUCT_EXPIRE_DATE);
            statement.bindString(2, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(PRODUCT_VALUE);
            statement.bindString(3, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(EXTRA_INFO);
            statement.bindString(4, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(IMAGE_PATH);
            statement.bindString(5, tempValue == null ? "" : tempValue);

            // SECTION is always stored as 0
            statement.bindLong(6, 0);
        }

        /** The values of one saved coupon, without _ID and SECTION (bindValues stores 0). */
        public static ContentValues toContentValues(CouponDetail coupon) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(PRODUCT_NAME, coupon.mProductName);
            contentValues.put(PRODUCT_EXPIRE_DATE, coupon.mExpireDate);
            contentValues.put(PRODUCT_VALUE, coupon.mCouponValue);
            contentValues.put(EXTRA_INFO, coupon.mExtraInfo);
            contentValues.put(IMAGE_PATH, coupon.mImagePath);
            return contentValues;
        }

        /**
         * IndexSqlHelper receives BaseColumns._ID as the column. SECTION is declared integer,
         * matching the bindLong in bindValues.
         */
        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + "TBL_SAVED_COUPON" + " ("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + PRODUCT_NAME + " text , "
                    + PRODUCT_EXPIRE_DATE + " text, "
                    + PRODUCT_VALUE + " text, "
                    + EXTRA_INFO + " text, "
                    + IMAGE_PATH + " text, "
                    + SECTION_TITLE + " integer "
                    + ");"
            );
            db.execSQL(IndexSqlHelper.createIndexSql("TBL_SAVED_COUPON",BaseColumns._ID));
        }

        /**
         * Six placeholders, the last one for SECTION, which bindValues fills on its own.
         */
        public static String getInsertSql() {
            StringBuffer stringBuffer = new StringBuffer("INSERT INTO ");
            stringBuffer.append("TBL_SAVED_COUPON");
            stringBuffer.append(" ( ");
            stringBuffer.append(PRODUCT_NAME).append(", ");
            stringBuffer.append(PRODUCT_EXPIRE_DATE).append(", ");
            stringBuffer.append(PRODUCT_VALUE).append(", ");
            stringBuffer.append(EXTRA_INFO).append(", ");
            stringBuffer.append(IMAGE_PATH).append(", ");
            stringBuffer.append(SECTION_TITLE);
            stringBuffer.append(" ) ");
            stringBuffer.append(" VALUES ( ?, ?, ?, ?, ?, ?)");

            return stringBuffer.toString();
        }
    }

    /**
     * Rows built from DealData. Every column but _ID is text, prices and DEALS_CHOOSER included,
     * and DEAL_ID is the column passed to IndexSqlHelper.
     */
    public static abstract class DealDataTable extends DataProviderContract implements BaseColumns {

        public static final Uri DEAL_DATA_URI = Uri.parse(AUTHORITY_URI + "/" + "TBL_DEAL_DATA");

        public static final String DEAL_ID = "DEAL_ID";

        public static final String DEAL_IMAGE_URL = "DEAL_IMAGE_URL";

        public static final String DEAL_TITLE = "DEAL_TITLE";

        public static final String DEAL_PRICE = "DEAL_PRICE";

        public static final String DEAL_BUY_URL = "DEAL_BUY_URL";

        public static final String DEAL_LIKE_COUNT = "DEAL_LIKE_COUNT";

        public static final String DEAL_LIKE_URL = "DEAL_LIKE_URL";

        public static final String DEALS_CHOOSER = "DEALS_CHOOSER";

        public static final String SALE_PRICE = "DEAL_SALE_PRICE";

        public static final String DISCOUNT = "DEAL_DISCOUNT";

        public static final String RETAILER_NAME = "RETAILER_NAME";

        public static final String RETAILER_LOGO = "RETAILER_LOGO";

        /**
         * A query with this projection returns eleven columns, _ID through DISCOUNT; RETAILER_NAME
         * and RETAILER_LOGO must be named separately to be read.
         */
        public static final String[] DEAL_DATA_COLUMNS = new String[] {
                BaseColumns._ID,
                DEAL_ID,
                DEAL_IMAGE_URL,
                DEAL_TITLE,
                DEAL_PRICE,
                DEAL_BUY_URL,
                DEAL_LIKE_COUNT,
                DEAL_LIKE_URL,
                DEALS_CHOOSER,
                SALE_PRICE,
                DISCOUNT
        };

        /**
         * Twelve text placeholders in getInsertSql order. The chooser, put as a Byte by
         * addInsertOperation, is read back by getAsString as decimal text, for example 2 as "2".
         */
        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            String tempValue = values.getAsString(DEAL_ID);
            statement.bindString(1, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(DEAL_IMAGE_URL);
            statement.bindString(2, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(DEAL_TITLE);
            statement.bindString(3, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(DEAL_PRICE);
            statement.bindString(4, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(DEAL_BUY_URL);
            statement.bindString(5, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(DEAL_LIKE_COUNT);
            statement.bindString(6, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(DEAL_LIKE_URL);
            statement.bindString(7, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(DEALS_CHOOSER);
            statement.bindString(8, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(SALE_PRICE);
            statement.bindString(9, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(DISCOUNT);
            statement.bindString(10, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(RETAILER_NAME);
            statement.bindString(11, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(RETAILER_LOGO);
            statement.bindString(12, tempValue == null ? "" : tempValue);
        }

        /**
         * The create fails if TBL_DEAL_DATA already exists; dropAndRecreate drops it first.
         */
        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + "TBL_DEAL_DATA" + " ("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + DEAL_ID + " text, "
                    + DEAL_IMAGE_URL + " text, "
                    + DEAL_TITLE + " text,"
                    + DEAL_PRICE + " text, "
                    + DEAL_BUY_URL + " text, "
                    + DEAL_LIKE_COUNT + " text,"
                    + DEAL_LIKE_URL + " text, "
                    + DEALS_CHOOSER + " text,"
                    + SALE_PRICE + " text, "
                    + DISCOUNT + " text, "
                    + RETAILER_NAME + " text, "
                    + RETAILER_LOGO + " text"+ ");"
            );
            db.execSQL(IndexSqlHelper.createIndexSql("TBL_DEAL_DATA", DEAL_ID));
        }

        /**
         * All deal rows are lost. A missing table makes the drop throw, which is ignored before
         * createTable runs.
         */
        static void dropAndRecreate(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.execSQL("drop table " + "TBL_DEAL_DATA");
            } catch (android.database.SQLException e1) {
                // Table may not exist yet
            }

            createTable(db);
        }

        public static String getInsertSql() {
            StringBuffer stringBuffer = new StringBuffer("INSERT INTO ");
            stringBuffer.append("TBL_DEAL_DATA");
            stringBuffer.append(" ( ");
            stringBuffer.append(DEAL_ID).append(", ");
            stringBuffer.append(DEAL_IMAGE_URL).append(", ");
            stringBuffer.append(DEAL_TITLE).append(", ");
            stringBuffer.append(DEAL_PRICE).append(", ");
            stringBuffer.append(DEAL_BUY_URL).append(", ");
            stringBuffer.append(DEAL_LIKE_COUNT).append(", ");
            stringBuffer.append(DEAL_LIKE_URL).append(", ");
            stringBuffer.append(DEALS_CHOOSER).append(", ");
            stringBuffer.append(SALE_PRICE).append(", ");
            stringBuffer.append(DISCOUNT).append(", ");
            stringBuffer.append(RETAILER_NAME).append(", ");
            stringBuffer.append(RETAILER_LOGO);
            stringBuffer.append(" ) ");
            stringBuffer.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            return stringBuffer.toString();
        }

        /**
         * DEAL_LIKE_COUNT, DEAL_LIKE_URL, SALE_PRICE and DISCOUNT are always written as empty
         * strings. couponChooser is put as a Byte here, unlike the text chooser in StoreTable and
         * CouponTable.
         */
        public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operations,
                                              DealData coupon, byte couponChooser) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(uri);
            builder.withValue(DEAL_ID, coupon.id)
                    .withValue(DEAL_IMAGE_URL, coupon.imageUrl)
                    .withValue(DEAL_TITLE, coupon.title)
                    .withValue(DEAL_PRICE, coupon.price)
                    .withValue(DEAL_BUY_URL, coupon.buyUrl)
                    .withValue(DEAL_LIKE_COUNT, "")
                    .withValue(DEAL_LIKE_URL, "")
                    .withValue(DEALS_CHOOSER, couponChooser)
                    .withValue(SALE_PRICE, "")
                    .withValue(DISCOUNT, "")
                    .withValue(RETAILER_NAME, coupon.retailerName)
                    .withValue(RETAILER_LOGO, coupon.retailerLogo);
            operations.add(builder.build());
        }
    }

    /**
     * Rows built from OfferImage. Each row pairs a coupon id with two path strings and a time
     * stamp, and rows can be selected by age with CACHE_EXPIRY_FILTER.
     */
    public static abstract class CachedCouponTable extends DataProviderContract implements BaseColumns {

        public static final Uri CACHED_COUPON_URI = Uri.parse(AUTHORITY_URI + "/" + "TBL_CACHED_COUPON");

        public static final String CACHED_COUPON_ID = "COUPON_ID";

        public static final String CACHED_COUPON_PATH = "COUPON_PATH";

        /**
         * The time is stored as millisecond text. CACHE_EXPIRY_FILTER subtracts it from a number,
         * and SQLite converts the text to a number for that. Example: with the current time
         * at 1,000,300,000 and a stored "1000000000", the age is 300,000 / 60,000 = 5. A selection
         * ending "> 3" then matches. Integer division truncates, so 179,999 ms counts as 2
         * minutes.
         */
        public static final String CACHED_COUPON_TIME_STAMP = "TIME_STAMP";

        public static final String COUPON_SERVER_PATH = "COUPON_SERVER_PATH";

        // Selection prefix comparing the age in minutes of an entry, measured from query time
        public static final String CACHE_EXPIRY_FILTER = "(( strftime('%s','now') * 1000"
                + " - TIME_STAMP) " + "/ (60 * 1000)) >";

        /**
         * Projection with _ID at index 0 and COUPON_SERVER_PATH at index 4.
         */
        public static final String[] CACHED_COUPON_COLUMNS = new String[] {
                BaseColumns._ID,
                CACHED_COUPON_ID,
                CACHED_COUPON_PATH,
                CACHED_COUPON_TIME_STAMP,
                COUPON_SERVER_PATH
        };

        /**
         * Four text placeholders. A time stamp missing from values binds as "", which SQLite
         * arithmetic treats as 0; such a row's age then equals the current time in minutes, so any
         * "> n" expiry selection matches it.
         */
        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            String tempValue = values.getAsString(CACHED_COUPON_ID);
            statement.bindString(1, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(CACHED_COUPON_PATH);
            statement.bindString(2, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(CACHED_COUPON_TIME_STAMP);
            statement.bindString(3, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(COUPON_SERVER_PATH);
            statement.bindString(4, tempValue == null ? "" : tempValue);
        }

        public static String getInsertSql() {
            StringBuffer stringBuffer = new StringBuffer("INSERT INTO ");
            stringBuffer.append("TBL_CACHED_COUPON");
            stringBuffer.append(" ( ");
            stringBuffer.append(CACHED_COUPON_ID).append(", ");
            stringBuffer.append(CACHED_COUPON_PATH).append(", ");
            stringBuffer.append(CACHED_COUPON_TIME_STAMP).append(", ");
            stringBuffer.append(COUPON_SERVER_PATH);
            stringBuffer.append(" ) ");
            stringBuffer.append(" VALUES (?, ?, ?, ?)");

            return stringBuffer.toString();
        }

        /**
         * TIME_STAMP is a text column, so the expiry filter relies on SQLite converting digit
         * strings to numbers. CACHED_COUPON_ID is the column passed to IndexSqlHelper.
         */
        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + "TBL_CACHED_COUPON" + " ("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + CACHED_COUPON_ID + " text, "
                    + CACHED_COUPON_PATH + " text, "
                    + CACHED_COUPON_TIME_STAMP + " text,"
                    + COUPON_SERVER_PATH + " text"
                    + ");"
            );
            db.execSQL(IndexSqlHelper.createIndexSql("TBL_CACHED_COUPON", CACHED_COUPON_ID));
        }

        /**
         * Long.valueOf stores the id and the time as Long objects. bindValues reads them back with
         * getAsString, so the columns hold digit strings such as "1000000000".
         */
        public static ContentValues buildValues(OfferImage item) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(CACHED_COUPON_ID, Long.valueOf(item.mCouponId));
            contentValues.put(CACHED_COUPON_PATH, item.mCouponPath);
            contentValues.put(CACHED_COUPON_TIME_STAMP, Long.valueOf(item
                    .mOfferImageTimeStamp));
            contentValues.put(COUPON_SERVER_PATH,
                    item.mOfferImageServerPath);
            return contentValues;
        }
    }

    /**
     * Malls built from NearbyMallInfo and its location. Every column but _ID is text, numbers
     * included, and the mall's name is stored in the CATEGORY_NAME column.
     */
    public static abstract class NearbyMallTable extends DataProviderContract implements BaseColumns {

        public static final Uri NEARBY_MALL_URI = Uri.parse(AUTHORITY_URI + "/" + "TBL_NEARBY_MALLS");

        public static final String MALL_ID = "MALL_ID";

        public static final String CATEGORY_NAME = "CATEGORY_NAME";

        public static final String MALL_CITY = "MALL_CITY";

        public static final String MALL_STATE = "MALL_STATE";

        public static final String MALL_ZIPCODE = "MALL_ZIPCODE";

        public static final String MALL_LAT = "MALL_LAT";

        public static final String MALL_LON = "MALL_LON";

        public static final String MALL_ADDRESS = "MALL_ADDRESS";

        public static final String MALL_DISTANCE = "MALL_DISTANCE";

        public static final String MALL_CHOOSER = "MALL_CHOOSER";

        public static final String[] NEARBY_MALL_COLUMNS = new String[] {
                BaseColumns._ID,
                MALL_ID,
                CATEGORY_NAME,
                MALL_CITY,
                MALL_STATE,
                MALL_ZIPCODE,
                MALL_LAT,
                MALL_LON,
                MALL_ADDRESS,
                MALL_DISTANCE,
                MALL_CHOOSER
        };

        /**
         * Appends one mall insert. Numeric location fields are turned into strings with
         * String.valueOf, and the distance additionally passes through
         * UIUtils.truncateNumericString with 4. MALL_CHOOSER is put as given.
         */
        public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operations,
                                              NearbyMallInfo mall) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(uri);
            // The chain reads mall.location for six values before anything is added, so a null
            // location throws NullPointerException and operations is left unchanged.
            builder.withValue(MALL_ADDRESS, mall.location.address)
                    .withValue(CATEGORY_NAME, mall.name)
                    .withValue(MALL_ID, String.valueOf(mall.id))
                    .withValue(MALL_CITY, mall.location.city)
                    .withValue(MALL_DISTANCE, UIUtils.truncateNumericString(String.valueOf(mall.location.distance), 4))
                    .withValue(MALL_LAT, String.valueOf(mall.location.lat))
                    .withValue(MALL_LON, String.valueOf(mall.location.lon))
                    .withValue(MALL_ZIPCODE, String.valueOf(mall.location.zip))
                    .withValue(MALL_STATE, mall.location.state)
                    .withValue(MALL_CHOOSER, mall.mMallChooser);
            operations.add(builder.build());
        }

        /**
         * Ten text placeholders in getInsertSql order, MALL_ID first and MALL_CHOOSER last.
         * MALL_CHOOSER is read as a string whatever type was put, and missing values bind as "".
         */
        public static void bindValues(SQLiteStatement statement, ContentValues values) {
            String tempValue = values.getAsString(MALL_ID);
            statement.bindString(1, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(CATEGORY_NAME);
            statement.bindString(2, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(MALL_CITY);
            statement.bindString(3, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(MALL_STATE);
            statement.bindString(4, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(MALL_ZIPCODE);
            statement.bindString(5, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(MALL_LAT);
            statement.bindString(6, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(MALL_LON);
            statement.bindString(7, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(MALL_ADDRESS);
            statement.bindString(8, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(MALL_DISTANCE);
            statement.bindString(9, tempValue == null ? "" : tempValue);

            tempValue = values.getAsString(MALL_CHOOSER);
            statement.bindString(10, tempValue == null ? "" : tempValue);
        }

        /**
         * The create fails if TBL_NEARBY_MALLS already exists. MALL_DISTANCE is text, so an ORDER
         * BY on it compares strings unless the query casts it.
         */
        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + "TBL_NEARBY_MALLS" + " ("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + MALL_ID + " text, "
                    + CATEGORY_NAME + " text,"
                    + MALL_CITY + " text,"
                    + MALL_STATE + " text,"
                    + MALL_ZIPCODE + " text,"
                    + MALL_LAT + " text,"
                    + MALL_LON + " text,"
                    + MALL_ADDRESS + " text,"
                    + MALL_DISTANCE + " text,"
                    + MALL_CHOOSER + " text" + ");"
            );
            db.execSQL(IndexSqlHelper.createIndexSql("TBL_NEARBY_MALLS", MALL_ID));
        }

        /**
         * Ten columns in bindValues order with _ID excluded.
         */
        public static String getInsertSql() {
            StringBuffer stringBuffer = new StringBuffer("INSERT INTO ");
            stringBuffer.append("TBL_NEARBY_MALLS");
            stringBuffer.append(" ( ");
            stringBuffer.append(MALL_ID).append(", ");
            stringBuffer.append(CATEGORY_NAME).append(", ");
            stringBuffer.append(MALL_CITY).append(", ");
            stringBuffer.append(MALL_STATE).append(", ");
            stringBuffer.append(MALL_ZIPCODE).append(", ");
            stringBuffer.append(MALL_LAT).append(", ");
            stringBuffer.append(MALL_LON).append(", ");
            stringBuffer.append(MALL_ADDRESS).append(", ");
            stringBuffer.append(MALL_DISTANCE).append(", ");
            stringBuffer.append(MALL_CHOOSER);
            stringBuffer.append(" ) ");
            stringBuffer.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            return stringBuffer.toString();
        }

        /**
         * Discards every mall row and rebuilds the table. An error from dropping a missing table
         * is swallowed before createTable runs.
         */
        static void dropAndRecreate(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.execSQL("drop table " + "TBL_NEARBY_MALLS");
            } catch (android.database.SQLException e1) {
                // Table may not exist yet
            }

            createTable(db);
        }
    }
}
