/*
 * Builds index-creation SQL text; callers run it themselves.
 */
package dbhelper;

/**
 * SQL for the indexes of the provider's tables.
 */
public final class IndexSqlHelper {

    private IndexSqlHelper() {
    }

    /** The statement that creates an index on {@code column} of {@code table}, once. */
    public static String createIndexSql(String table, String column) {
        // Example: ("coupons", "store_id") gives CREATE INDEX IF NOT EXISTS idx_coupons_store_id
        // ON coupons(store_id).
        return "CREATE INDEX IF NOT EXISTS idx_" + table + "_" + column + " ON " + table + "(" + column + ")";
    }
}
