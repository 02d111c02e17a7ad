/*
 * Serves the app's local SQLite database through the Android content-provider interface: each
 * content uri names a table, and query, insert, update, delete, bulkInsert and applyBatch become
 * SQLite calls on it. A static UriMatcher turns the uri path into a match code, and that code
 * shifted right by three indexes the table name array. Each operation then branches on
 * whole-table, single-row or raw-SQL forms. All operations share one lazily opened database held
 * in a field, which getDatabase opens through the inner helper at schema version 28. Queries may
 * register on one authority-wide uri for change notification, while update notifies only when the
 * caller sets a flag in the values.
 */
package com.mm.views.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import app.core.AppConfig;
import app.core.AppLog;

import com.mm.views.data.provider.DataProviderContract.CachedCouponTable;
import com.mm.views.data.provider.DataProviderContract.CouponTable;
import com.mm.views.data.provider.DataProviderContract.DealDataTable;
import com.mm.views.data.provider.DataProviderContract.ItemListTable;
import com.mm.views.data.provider.DataProviderContract.ItemNameHintTable;
import com.mm.views.data.provider.DataProviderContract.ListTable;
import com.mm.views.data.provider.DataProviderContract.MyCouponTable;
import com.mm.views.data.provider.DataProviderContract.NearbyMallTable;
import com.mm.views.data.provider.DataProviderContract.ProductCategoryTable;
import com.mm.views.data.provider.DataProviderContract.SavedCouponTable;
import com.mm.views.data.provider.DataProviderContract.StoreNameTable;
import com.mm.views.data.provider.DataProviderContract.StoreTable;

/**
 * Class acts as interface for getting data from or putting data to the
 * database. Currently only handles local storage.
 */
public class DataProvider extends ContentProvider {

    /**
     * This uri is not registered with uriMatcher, so passing it to this provider's query, insert,
     * update, delete or getType reaches their unknown-URI branch.
     */
    public static final Uri integrityCheckUri = Uri.parse("content://"
            + "com.mm.views.data.provider.DataProvider" + "/integrityCheck");
    /**
     * The position of each name is fixed by the match codes: index n belongs to codes 8n to 8n+7.
     * For example NEARBY_MALL is 96, and 96 >> 3 = 12 picks "TBL_NEARBY_MALLS", the thirteenth
     * entry. Reordering or inserting a name here shifts every code after it.
     */
    private static final String[] tableNames = { "TBL_STORE", "TBL_COUPON",
            "TBL_CACHED_COUPON", "TBL_LIST", "TBL_ITEM_LIST", "TBL_STORE_NAME", "TBL_SAVED_COUPON", "TBL_ITEM_NAME_HINT", "TBL_MY_COUPON", "TBL_ITEM_LIST_SEARCH", "TBL_DEAL_DATA", "TBL_PRODUCT_CATEGORY", "TBL_NEARBY_MALLS"};

    // The upper bits of a match code (code >> 3) index into tableNames
    private static final int STORE = 0;
    /**
     * The low three bits mark the variant of a table's uri: 0 is the whole table, 1 is a single
     * row by _id (or the raw form for the list table). 1 >> 3 = 0 still selects "TBL_STORE".
     */
    private static final int STORE_ID = 1;

    /**
     * Each table's codes start at a multiple of 8, so 8 >> 3 = 1 and 9 >> 3 = 1 both select
     * "TBL_COUPON".
     */
    private static final int COUPON = 8;
    private static final int COUPON_ID = 9;
    private static final int CACHED_COUPON = 16;
    private static final int CACHED_COUPON_ID = 17;

    private static final int LIST = 24;
    /**
     * 25 >> 3 = 3 would select "TBL_LIST", but this code is only served by query, which runs the
     * caller's SQL directly and never reads the table name.
     */
    private static final int LIST_RAW = 25;

    private static final int ITEM_LIST = 32;

    private static final int STORE_NAME_LIST = 40;
    private static final int SAVED_COUPON = 48;
    private static final int ITEM_NAME_HINT = 56;
    private static final int MY_COUPON = 64;
    /**
     * 72 >> 3 = 9 selects "TBL_ITEM_LIST_SEARCH"; like LIST_RAW it is only handled as a raw query,
     * so insert, update and delete reject it.
     */
    private static final int ITEM_LIST_SEARCH = 72;

    private static final int DEAL_DATA = 80;
    private static final int PRODUCT_CATEGORY = 88;
    private static final int NEARBY_MALL = 96;

    /**
     * A uri that matches none of the patterns yields NO_MATCH (-1). Every operation sends that to
     * its default branch, which throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {

        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_STORE", STORE);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_COUPON",
                COUPON);
        // The "#" segment matches digits only, so "TBL_STORE/12" gives STORE_ID while
        // "TBL_STORE/abc" gives no match. Deeper paths such as "TBL_STORE/12/x" also give no
        // match.
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_STORE/#", STORE_ID);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_COUPON/#", COUPON_ID);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_CACHED_COUPON", CACHED_COUPON);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_CACHED_COUPON/#", CACHED_COUPON_ID);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_LIST_RAW",
                LIST_RAW);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_LIST",
                LIST);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_ITEM_LIST",
                ITEM_LIST);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_STORE_NAME",
                STORE_NAME_LIST);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_SAVED_COUPON",
            SAVED_COUPON);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_ITEM_LIST_SEARCH",
            ITEM_LIST_SEARCH);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_ITEM_NAME_HINT",
                ITEM_NAME_HINT);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_MY_COUPON",
                MY_COUPON);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_DEAL_DATA",
                DEAL_DATA);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_PRODUCT_CATEGORY",
                PRODUCT_CATEGORY);
        uriMatcher.addURI("com.mm.views.data.provider.DataProvider", "TBL_NEARBY_MALLS",
                NEARBY_MALL);
    }
    private final String logTag = "DataProvider";

    /**
     * Shared by every operation and replaced only inside getDatabase. All calls, including those
     * from applyBatch, therefore work on the same connection.
     */
    private SQLiteDatabase database;

    /**
     * Builds the WHERE clause that limits a single-row operation to one _id. The id comes from a
     * "#" path segment, so it is digits only. The caller's selection is wrapped in parentheses so
     * an OR inside it cannot escape the id test. Example: id "42" and selection "used = ?" give
     * "_id = 42 AND (used = ?)". A null selection gives just "_id = 42".
     */
    private String buildIdSelection(final String id, final String selection) {
        final StringBuilder builder = new StringBuilder(256);

        builder.append("_id");
        builder.append(" = ");
        builder.append(id);

        if(selection != null) {
            builder.append(" AND (");
            builder.append(selection);
            builder.append(')');
        }

        return builder.toString();
    }

    /**
     * Returns the open database only if its version is 28. Otherwise it opens a new one through
     * DatabaseHelper, which on first open creates the tables and on a version mismatch runs
     * onUpgrade or onDowngrade. The check is repeated inside the lock so two threads that both
     * missed the fast path open the helper only once.
     */
    public SQLiteDatabase getDatabase(final Context context) {
        // The open database's version is read outside the lock: a thread inside a transaction
        // holds the connection, and a thread waiting for it must not hold the lock meanwhile.
        final SQLiteDatabase open = database;
        if (open != null && open.getVersion() == 28) {
            return open;
        }
        synchronized (this) {
            if (database == null || database.getVersion() != 28) {
                final DatabaseHelper helper = new DatabaseHelper(context, "GEO_COUPONS");
                database = helper.getWritableDatabase();
            }
            return database;
        }
    }

    /**
     * Runs every operation inside one transaction. Each operation calls back into this provider's
     * insert, update or delete, which obtains the same database from getDatabase. Passing the
     * growing results array lets an operation use earlier results as back-references. If any
     * operation throws, setTransactionSuccessful is skipped and endTransaction rolls the whole
     * batch back.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final Context context = getContext();
        AppLog.log("DataProvider", "Inside apply batch");
        final SQLiteDatabase database = getDatabase(context);

        database.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Inserts all rows for one table in one transaction through a single compiled statement, which
     * is faster than calling insert once per row. Only whole-table codes are handled. For any
     * other code the switch falls through, the finally block ends the transaction without marking
     * it successful, and the exception below is thrown. The return value is the number of rows
     * passed in, not a count read back from SQLite.
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        final int code = uriMatcher.match(uri);
        final SQLiteDatabase database = getDatabase(getContext());

        database.beginTransaction();

        try {
            switch (code) {
                case STORE: {
                    final SQLiteStatement statement = database
                            .compileStatement(StoreTable.getInsertSql());
                    // clearBindings after each execute resets every parameter to null. A column
                    // the next row's values leave unbound is then inserted as null rather than
                    // repeating the previous row's value.
                    for (ContentValues value : values) {
                        StoreTable.bindValues(statement, value);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    // Marked successful only after every row has executed. An exception from any
                    // execute skips this line, so endTransaction rolls back all rows of the batch.
                    database.setTransactionSuccessful();
                    return values.length;
                }

                case COUPON: {
                    final SQLiteStatement statement = database
                            .compileStatement(CouponTable.getInsertSql());
                    for (ContentValues value : values) {
                        CouponTable.bindValues(statement, value);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    database.setTransactionSuccessful();
                    return values.length;
                }
                case CACHED_COUPON: {
                    final SQLiteStatement statement = database
                        .compileStatement(CachedCouponTable.getInsertSql());
                    for (ContentValues value : values) {
                        CachedCouponTable.bindValues(statement, value);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    database.setTransactionSuccessful();
                    return values.length;
                }
                case LIST: {
                    final SQLiteStatement statement = database
                            .compileStatement(ListTable.getInsertSql());
                    for (ContentValues value : values) {
                        ListTable.bindValues(statement, value);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    database.setTransactionSuccessful();
                    return values.length;
                }
                case ITEM_LIST: {
                    final SQLiteStatement statement = database
                            .compileStatement(ItemListTable.getInsertSql());
                    for (ContentValues value : values) {
                        ItemListTable.bindValues(statement, value);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    database.setTransactionSuccessful();
                    return values.length;
                }
                case STORE_NAME_LIST: {
                    final SQLiteStatement statement = database
                            .compileStatement(StoreNameTable.getInsertSql());
                    for (ContentValues value : values) {
                        StoreNameTable.bindValues(statement, value);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    database.setTransactionSuccessful();
                    return values.length;
                }
                case SAVED_COUPON: {
                    final SQLiteStatement statement = database
                            .compileStatement(SavedCouponTable.getInsertSql());
                    for (ContentValues value : values) {
                        SavedCouponTable.bindValues(statement, value);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    database.setTransactionSuccessful();
                    return values.length;
                }
                case ITEM_NAME_HINT: {
                    final SQLiteStatement statement = database
                            .compileStatement(ItemNameHintTable.getInsertSql());
                    for (ContentValues value : values) {
                        ItemNameHintTable.bindValues(statement, value);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    database.setTransactionSuccessful();
                    return values.length;
                }
                case MY_COUPON: {
                    final SQLiteStatement statement = database
                            .compileStatement(MyCouponTable.getInsertSql());
                    for (ContentValues value : values) {
                        MyCouponTable.bindValues(statement, value);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    database.setTransactionSuccessful();
                    return values.length;
                }
                case DEAL_DATA: {
                    final SQLiteStatement statement = database
                            .compileStatement(DealDataTable.getInsertSql());
                    for (ContentValues value : values) {
                        DealDataTable.bindValues(statement, value);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    database.setTransactionSuccessful();
                    return values.length;
                }
                case PRODUCT_CATEGORY: {
                    final SQLiteStatement statement = database
                            .compileStatement(ProductCategoryTable.getInsertSql());
                    for (ContentValues value : values) {
                        ProductCategoryTable.bindValues(statement, value);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    database.setTransactionSuccessful();
                    return values.length;
                }
                case NEARBY_MALL: {
                    final SQLiteStatement statement = database
                            .compileStatement(NearbyMallTable.getInsertSql());
                    for (ContentValues value : values) {
                        NearbyMallTable.bindValues(statement, value);
                        statement.execute();
                        statement.clearBindings();
                    }
                    statement.close();
                    database.setTransactionSuccessful();
                    return values.length;
                }
            }
        } finally {
            database.endTransaction();
        }
        //default case
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Returns the number of rows deleted. Whole-table codes delete rows matching the caller's
     * selection. The three _id codes also restrict the delete to the row named in the uri. Raw and
     * search codes are not accepted here and throw.
     */
    @Override
    public int delete(final Uri uri, final String selection,
            final String[] selectionArgs) {
        final int code = uriMatcher.match(uri);
        final SQLiteDatabase database = getDatabase(getContext());

        // Computed before the switch. For an unmatched uri it is -1, but the default branch throws
        // before any array access.
        final int table = code >> 3;
        String id;

        switch (code) {
            case STORE:
            case COUPON:
            case CACHED_COUPON:
            case LIST:
            case ITEM_LIST:
            case STORE_NAME_LIST:
            case SAVED_COUPON:
            case ITEM_NAME_HINT:
            case MY_COUPON:
            case DEAL_DATA:
            case PRODUCT_CATEGORY:
            case NEARBY_MALL:{
                return database.delete(tableNames[table], selection,
                        selectionArgs);
            }

            case STORE_ID: {
                // Path segment 0 is the table name and segment 1 the number matched by "#". For
                // "TBL_STORE/7" this gives "7".
                id = uri.getPathSegments().get(1);
                return database.delete(tableNames[table], buildIdSelection(id, selection),
                    selectionArgs);
            }

            case COUPON_ID: {
                id = uri.getPathSegments().get(1);
                return database.delete(tableNames[table],
                        buildIdSelection(id, selection), selectionArgs);
            }
            case CACHED_COUPON_ID: {
                id = uri.getPathSegments().get(1);
                return database.delete(tableNames[table],
                        buildIdSelection(id, selection), selectionArgs);
            }
            //Default case
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
    }

    /**
     * Returns "dir" MIME types for whole-table and raw uris and "item" types for the single-row
     * _id uris. LIST and LIST_RAW share one type, as do ITEM_LIST and ITEM_LIST_SEARCH.
     */
    @Override
    public String getType(final Uri uri) {
        final int code = uriMatcher.match(uri);

        switch (code) {
            case STORE: {
                return "vnd.android.cursor.dir/com.mm.views.data.provider.store";
            }

            case STORE_ID: {
                return "vnd.android.cursor.item/com.mm.views.data.provider.store";
            }

            case COUPON: {
                return "vnd.android.cursor.dir/com.mm.views.data.provider.coupon";
            }

            case COUPON_ID: {
                return "vnd.android.cursor.item/com.mm.views.data.provider.coupon";
            }

            case CACHED_COUPON: {
                return "vnd.android.cursor.dir/com.mm.views.data.provider.offer_image";
            }
            case LIST_RAW: {
                return "vnd.android.cursor.dir/com.mm.views.data.provider.list";
            }
            case CACHED_COUPON_ID: {
                return "vnd.android.cursor.item/com.mm.views.data.provider.offer_image";
            }

            case LIST:{
                return "vnd.android.cursor.dir/com.mm.views.data.provider.list";
            }
            case ITEM_LIST:{
                return "vnd.android.cursor.dir/com.mm.views.data.provider.itemlist";
            }
            case ITEM_LIST_SEARCH:{
                return "vnd.android.cursor.dir/com.mm.views.data.provider.itemlist";
            }

            case STORE_NAME_LIST:{
                return "vnd.android.cursor.dir/com.mm.data.provider.itemlist";
            }

            case SAVED_COUPON:
                return "vnd.android.cursor.dir/com.mm.views.data.provider.savedcoupon";

            case ITEM_NAME_HINT:{
                return "vnd.android.cursor.dir/com.mm.data.provider.itemNameHint";
            }

            case MY_COUPON:
                return "vnd.android.cursor.dir/com.mm.data.provider.myCoupon";

            case DEAL_DATA:{
                return "vnd.android.cursor.dir/com.mm.views.data.provider.deal_data";
            }

            case PRODUCT_CATEGORY:{
                return "vnd.android.cursor.dir/com.mm.views.data.provider.product_categories";
            }
            case NEARBY_MALL:{
                return "vnd.android.cursor.dir/com.mm.views.data.provider.nearby_malls";
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
    }

    /**
     * Returns the table uri with the new row id appended. For store, coupon and cached coupon,
     * that result such as "TBL_COUPON/15" matches the _id pattern and can be passed straight back
     * to query, update or delete. SQLite reports a failed insert as -1, so the returned uri then
     * ends in "/-1".
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final int code = uriMatcher.match(uri);
        final SQLiteDatabase database = getDatabase(getContext());

        final int table = code >> 3;
        long id;

        switch (code) {
            case STORE_NAME_LIST:
            case ITEM_NAME_HINT: {
                // With CONFLICT_IGNORE, a row that would break a constraint on these two tables is
                // skipped without an exception, and the id is -1 in that case.
                id = database.insertWithOnConflict(tableNames[table], "foo", values,
                    SQLiteDatabase.CONFLICT_IGNORE);
                return ContentUris.withAppendedId(uri, id);
            }
            case STORE:
            case COUPON:
            case CACHED_COUPON:
            case LIST:
            case ITEM_LIST:
            case SAVED_COUPON:
            case MY_COUPON:
            case DEAL_DATA:
            case PRODUCT_CATEGORY:
            case NEARBY_MALL:{
                id = database.insert(tableNames[table], "foo", values);
                return ContentUris.withAppendedId(uri, id);
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
    }

    /**
     * Does no work here; the database is opened lazily on the first call that goes through
     * getDatabase.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Whole-table and _id codes go through SQLiteDatabase.query. The raw and search codes treat
     * selection as a complete SQL statement. The returned cursor is registered for change
     * notification unless the sort order turns that off.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection,
            final String selection, final String[] selectionArgs,
            final String sortOrder) {

        // Every cursor watches this single authority uri rather than the uri it queried.
        final Uri notifyUri = DataProviderContract.AUTHORITY_URI;
        Cursor cursor;
        String sortOrderNew = sortOrder;
        final int code = uriMatcher.match(uri);
        final SQLiteDatabase database = getDatabase(getContext());

        boolean shouldNotify = true;

        // The sort order may carry a "true"/"false" flag telling whether the
        // cursor should be registered for change notifications
        if (!TextUtils.isEmpty(sortOrder)) {
            if (sortOrder.equalsIgnoreCase("true")) {
                sortOrderNew = null;
                shouldNotify = true;
            } else if (sortOrder.equalsIgnoreCase("false")) {
                sortOrderNew = null;
                shouldNotify = false;
            } else {
                if (sortOrder.contains("true")) {
                    sortOrderNew = sortOrder.replace("true", "");
                    shouldNotify = true;
                } else if (sortOrder.contains("false")) {
                    sortOrderNew = sortOrder.replace("false", "");
                    shouldNotify = false;
                }
            }
        }

        final int table = code >> 3;
        String id;

        switch (code) {
            case STORE:
            case COUPON:
            case STORE_NAME_LIST:
            case ITEM_NAME_HINT:
            case SAVED_COUPON:
            case MY_COUPON:
            case CACHED_COUPON:
            case LIST:
            case ITEM_LIST:
            case DEAL_DATA: {
                cursor = database.query(tableNames[table], projection,
                        selection, selectionArgs, null, null, sortOrderNew);
                break;
            }
            case PRODUCT_CATEGORY:
            case NEARBY_MALL: {
                cursor = database.query(tableNames[table], projection,
                        selection, selectionArgs, null, null, sortOrderNew);
                break;
            }
            case LIST_RAW: {
                AppLog.log("DataProvider", "raw query");
                // The whole SQL statement is taken from selection. projection, selectionArgs and
                // the sort order are ignored, and null bind arguments mean the statement must
                // contain no "?" placeholders.
                cursor = database.rawQuery(selection,null);
                break;
            }

            case CACHED_COUPON_ID:
            {
                id = uri.getPathSegments().get(1);
                cursor = database.query(tableNames[table], projection,
                        buildIdSelection(id, selection), selectionArgs, null,
                        null, sortOrderNew);
                break;
            }

            case COUPON_ID: {
                id = uri.getPathSegments().get(1);
                cursor = database.query(tableNames[table], projection,
                        buildIdSelection(id, selection), selectionArgs, null,
                        null, sortOrderNew);
                break;
            }
            case STORE_ID:{
                id = uri.getPathSegments().get(1);
                cursor = database.query(tableNames[table], projection,
                    buildIdSelection(id, selection), selectionArgs, null,
                    null, sortOrderNew);
                break;
            }
            case ITEM_LIST_SEARCH: {
                AppLog.log("DataProvider", "raw query");
                cursor = database.rawQuery(selection,null);
                break;
            }
            //Default case
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // isTemporary is true only while a ContentProviderOperation is being applied against this
        // provider directly. Cursors from those calls are not registered.
        if (cursor != null && !isTemporary() && shouldNotify) {
            cursor.setNotificationUri(getContext().getContentResolver(),
                    notifyUri);
        }

        return cursor;
    }

    /**
     * Returns the number of rows changed. Change observers are notified only when the values carry
     * the NOTIFY_CHANGE flag set to true, and then only on the updated uri, not on the
     * authority-wide uri the query cursors watch.
     */
    @Override
    public int update(final Uri uri, final ContentValues values,
            final String selection, final String[] selectionArgs) {
        final int code = uriMatcher.match(uri);
        final SQLiteDatabase database = getDatabase(getContext());

        final int table = code >> 3;
        String id;
        boolean shouldNotify = false;

        // A missing flag leaves shouldNotify false. A non-boolean value that ContentValues cannot
        // convert also reads as null here.
        Boolean notifyChange = values.getAsBoolean(AppConfig.NOTIFY_CHANGE);
        if (notifyChange != null) {
            shouldNotify = notifyChange.booleanValue();
        }
        // The flag must come out before the update, or SQLite would be asked to set a column named
        // after it. This removes the key from the caller's own ContentValues object. If the flag
        // was the only entry, values is now empty, and SQLiteDatabase.update rejects empty values
        // with an IllegalArgumentException.
        values.remove(AppConfig.NOTIFY_CHANGE);

        int rowsAffected;

        switch (code) {
            case STORE:
            case COUPON:
            case LIST:
            case ITEM_LIST:
            case SAVED_COUPON:
            case MY_COUPON:
            case PRODUCT_CATEGORY:
            case NEARBY_MALL:
            case CACHED_COUPON:{
                rowsAffected = database.update(tableNames[table], values,
                        selection, selectionArgs);
                break;
            }

            case CACHED_COUPON_ID: {
                id = uri.getPathSegments().get(1);
                rowsAffected = database.update(tableNames[table], values,
                        buildIdSelection(id, selection), selectionArgs);
                break;
            }
            case DEAL_DATA:{
                rowsAffected = database.update(tableNames[table], values,
                        selection, selectionArgs);
                break;
            }
            case COUPON_ID: {
                id = uri.getPathSegments().get(1);
                rowsAffected = database.update(tableNames[table], values,
                        buildIdSelection(id, selection), selectionArgs);
                break;
            }

            case STORE_ID: {
                id = uri.getPathSegments().get(1);
                rowsAffected = database.update(tableNames[table], values,
                    buildIdSelection(id, selection), selectionArgs);
                break;
            }
            case STORE_NAME_LIST:
            case ITEM_NAME_HINT: {
                // With CONFLICT_IGNORE, a row whose new values would break a constraint keeps its
                // old values and is left out of the count instead of failing the whole update.
                rowsAffected = database.updateWithOnConflict(tableNames[table],
                        values, selection, selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;
            }

            //Default
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        if (shouldNotify) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsAffected;
    }

    /**
     * Opens the "GEO_COUPONS" database at version 28, the same number getDatabase checks. A
     * different version in one place without the other would make getDatabase reopen the helper on
     * every call.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(final Context context, final String path) {
            super(context, path, null, 28);
            AppLog.log("UpdateManager", "Inside data helper 28");
        }

        @Override
        public void onCreate(final SQLiteDatabase database) {
            // Runs only when the database file has no schema yet. It creates all twelve tables,
            // each table class supplying its own SQL.
            AppLog.log("DataProvider", "Creating database");
            AppLog.log("DataProvider", "PoCProvider | createStoreTable start");
            StoreTable.createTable(database);
            AppLog.log("DataProvider", "PoCProvider | createStoreTable end");
            AppLog.log("DataProvider", "PoCProvider | createCouponTable start");
            CouponTable.createTable(database);
            AppLog.log("DataProvider", "PoCProvider | createCouponsTable end");
            AppLog.log("DataProvider", "PoCProvider | createoffertable Start");
            CachedCouponTable.createTable(database);
            AppLog.log("DataProvider", "PoCProvider | createoffertable end");
            AppLog.log("DataProvider", "PoCProvider | createlisttable start");
            ListTable.createTable(database);
            AppLog.log("DataProvider", "PoCProvider | createlisttable end");
            AppLog.log("DataProvider", "PoCProvider | createlistitemtable start");
            ItemListTable.createTable(database);
            AppLog.log("DataProvider", "PoCProvider | createlistitemtable end");
            AppLog.log("DataProvider", "PoCProvider | StoreNameListDao start");
            StoreNameTable.createTable(database);
            AppLog.log("DataProvider", "PoCProvider | StoreNameListDao end");
            AppLog.log("DataProvider", "PoCProvider | CouponDetailDao start");
            SavedCouponTable.createTable(database);
            AppLog.log("DataProvider", "PoCProvider | CouponDetailDao end");
            AppLog.log("DataProvider", "PoCProvider | ItemNameHintDao start");
            ItemNameHintTable.createTable(database);
            AppLog.log("DataProvider", "PoCProvider | ItemNameHintDao end");
            AppLog.log("DataProvider", "PoCProvider | MyCouponDao start");
            MyCouponTable.createTable(database);
            AppLog.log("DataProvider", "PoCProvider | MyCouponDao end");
            AppLog.log("DataProvider", "PoCProvider | DealDataDao start");
            DealDataTable.createTable(database);
            AppLog.log("DataProvider", "PoCProvider | DealDataDao end");
            ProductCategoryTable.createTable(database);
            AppLog.log("DataProvider", "PoCProvider | ProductCategoryDataDao end");
            NearbyMallTable.createTable(database);
            AppLog.log("DataProvider", "PoCProvider | NearbyMallDataDao end");
        }

        /**
         * Called when the file's stored version is higher than 28. Each table class receives both
         * versions and decides how to rebuild its table. The cached-coupon and saved-coupon tables
         * are not passed here, so this method leaves them as they are.
         */
        @Override
        public void onDowngrade(final SQLiteDatabase database,final int oldVersion, final int newVersion) {
            AppLog.log("DataProvider", "onDowngrade " + oldVersion + " to " + newVersion);
            StoreTable.dropAndRecreate(database, oldVersion, newVersion);
            CouponTable.dropAndRecreate(database, oldVersion, newVersion);
            ListTable.dropAndRecreate(database, oldVersion, newVersion);
            ItemListTable.dropAndRecreate(database,oldVersion,newVersion);
            ItemNameHintTable.dropAndRecreate(database,oldVersion,newVersion);
            StoreNameTable.dropAndRecreate(database,oldVersion,newVersion);
            MyCouponTable.dropAndRecreate(database,oldVersion,newVersion);
            DealDataTable.dropAndRecreate(database,oldVersion,newVersion);
            ProductCategoryTable.dropAndRecreate(database,oldVersion,newVersion);
            NearbyMallTable.dropAndRecreate(database,oldVersion,newVersion);
        }
        /**
         * Called when the stored version is below 28, with the same ten tables as onDowngrade.
         * Each table class receives both versions and decides how to rebuild its table.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase database,final int oldVersion, final int newVersion) {
            StoreTable.dropAndRecreate(database, oldVersion, newVersion);
            CouponTable.dropAndRecreate(database, oldVersion, newVersion);
            ListTable.dropAndRecreate(database, oldVersion, newVersion);
            ItemListTable.dropAndRecreate(database,oldVersion,newVersion);
            ItemNameHintTable.dropAndRecreate(database,oldVersion,newVersion);
            StoreNameTable.dropAndRecreate(database,oldVersion,newVersion);
            MyCouponTable.dropAndRecreate(database,oldVersion,newVersion);
            DealDataTable.dropAndRecreate(database,oldVersion,newVersion);
            ProductCategoryTable.dropAndRecreate(database,oldVersion,newVersion);
            NearbyMallTable.dropAndRecreate(database,oldVersion,newVersion);
        }

        @Override
        public void onOpen(final SQLiteDatabase database) {
            //Do nothing
        }
    }
}
