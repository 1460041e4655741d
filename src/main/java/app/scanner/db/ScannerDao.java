/*
 * Opens the scanner database through ScannerDbHelper and adds any columns that an existing
 * DOT_INFO or DOT_SCAN_HISTORY table lacks, then closes it on request. migrate opens the
 * connection and stores it in the shared database field, and close later shuts that same
 * connection, so migrate must run first. When enabled is false, both methods return true and do
 * nothing.
 */
package app.scanner.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ScannerDao
{
    /**
     * Built once in the constructor; migrate asks it for a readable or writable connection, which
     * ends up in database.
     */
    public ScannerDbHelper dbHelper        = null;
    public SQLiteDatabase  database        = null;

    /**
     * Turns migrate and close into no-ops that report success.
     */
    public boolean         enabled         = true;

    public ScannerDao(Context context)
    {
        this.dbHelper = new ScannerDbHelper(context);
    }

    /**
     * 현 데이터베이스를 닫아요.
     *
     * @return 결과
     */
    public final boolean close()
    {
        if(!enabled) return true;

        // A null connection means migrate never ran or never got one, so there is nothing to
        // close.
        if(database == null) return true;

        if(database.isOpen())
            database.close();

        return true;
    }

    /**
     * 데이터베이스를 열고 누락된 컬럼을 추가해요.
     *
     * @param writable			열기 모드
     *
     * @return 결과
     */
    public final boolean migrate(boolean writable)
    {
        if(!enabled) return true;

        // A read-only connection can still run the ALTER statements below only if the helper hands
        // back a writable one; otherwise the failure is caught and logged.
        database = writable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
        // This is the only path that returns false; failures inside either migration block still
        // return true.
        if(database == null) return false;

        try {
            // sqlite_master keeps the table's CREATE text, which is checked below for column
            // names; if the table does not exist, getCount is 0 and nothing is altered.
            Cursor cursor = database.rawQuery("SELECT sql FROM sqlite_master WHERE name='DOT_INFO'", null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                String tableSql = "";

                while (!cursor.isAfterLast()) {

                    // The query selects only sql, so this is 1 and the inner loop reads that one
                    // text.
                    int columnCount = cursor.getColumnCount();

                    for (int i = 0; i < columnCount; i++) {

                        if (cursor.getColumnName(i) != null) {

                            tableSql = cursor.getString(i);

                            // This is a plain substring search on the CREATE text, so a name that
                            // appears inside any longer name also counts as present. For example,
                            // with "CREATE TABLE DOT_INFO (ID INTEGER, PROJECT_NM TEXT)", only
                            // PROJECT_NM is found and the other five columns are added.
                            if (tableSql.indexOf("DISPLAY_ORIENTATION") == -1) {
                                database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN DISPLAY_ORIENTATION TEXT");
                                // The UPDATE must follow the ALTER; rows that already exist get
                                // 'P' instead of null. The columns added further down are left
                                // null.
                                database.execSQL("UPDATE DOT_INFO SET DISPLAY_ORIENTATION='P'");
                            }

                            if (tableSql.indexOf("ADD_METADATA_INFO") == -1) {
                                database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN ADD_METADATA_INFO TEXT");
                                database.execSQL("UPDATE DOT_INFO SET ADD_METADATA_INFO=''");
                            }

                            if (tableSql.indexOf("USE_PASSWD_YN") == -1) {
                                database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN USE_PASSWD_YN TEXT");
                            }

                            if (tableSql.indexOf("MAX_RECOG_CNT") == -1) {
                                database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN MAX_RECOG_CNT TEXT");
                            }

                            if (tableSql.indexOf("PROJECT_NM") == -1) {
                                database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN PROJECT_NM TEXT");
                            }

                            if (tableSql.indexOf("SAMPLE_IMG_PATH") == -1) {
                                database.execSQL("ALTER TABLE DOT_INFO ADD COLUMN SAMPLE_IMG_PATH TEXT");
                            }
                        }
                    }

                    cursor.moveToNext();
                }

                cursor.close();
            }

        } catch (Exception e) {
            // The error is logged and not rethrown, so the DOT_SCAN_HISTORY block still runs after
            // a DOT_INFO failure.
            Log.e("ScannerDAO", e.toString());
        }

        // This is a separate try for the history table, which only needs ADD_METADATA_INFO.
        try {
            Cursor cursor = database.rawQuery("SELECT sql FROM sqlite_master WHERE name='DOT_SCAN_HISTORY'", null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                String tableSql = "";

                while (!cursor.isAfterLast()) {

                    int columnCount = cursor.getColumnCount();

                    for (int i = 0; i < columnCount; i++) {

                        if (cursor.getColumnName(i) != null) {

                            tableSql = cursor.getString(i);

                            if (tableSql.indexOf("ADD_METADATA_INFO") == -1) {
                                database.execSQL("ALTER TABLE DOT_SCAN_HISTORY ADD COLUMN ADD_METADATA_INFO TEXT");
                                database.execSQL("UPDATE DOT_SCAN_HISTORY SET ADD_METADATA_INFO=''");
                            }
                        }
                    }

                    cursor.moveToNext();
                }

                cursor.close();
            }

        } catch (Exception e) {
            Log.e("ScannerDAO", e.toString());
        }

        return true;
    }
}
