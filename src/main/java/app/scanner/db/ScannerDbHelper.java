/*
 * Defines the scanner database file name and schema version for SQLiteOpenHelper, which calls
 * onCreate for a new file and onUpgrade when the stored version is lower than databaseVersion.
 */
package app.scanner.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.scan.util.ScanDbSchema;

public class ScannerDbHelper extends SQLiteOpenHelper
{
    // Database Version
    private final static int databaseVersion    = 2;

    // 데이터베이스 명칭
    public final static String dbFileName       = "ScannerManager.db";

    /**
     * 생성자
     *
     * @param context 컨텍스트
     */
    public ScannerDbHelper(Context context)
    {
        super(context, dbFileName, null, databaseVersion);
    }

    /**
     * 테이블을 생성해요.
     *
     * @param db		데이터베이스 인스턴스
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try {
            // Runs the shared schema statements in array order. If one throws, the rest are
            // skipped and the error is only logged, so tables from earlier statements stay.
            for (String statement : ScanDbSchema.createStatements) {
                db.execSQL(statement);
            }

            Log.e("DEBUG-LOG", "QUERY onCreate");
        } catch(Exception e) {
            Log.e("ERROR-LOG", e.toString());
        }
    }

    /**
     * 테이블을 업그레이드해요.
     *
     * @param db			데이터베이스 인스턴스
     * @param oldVersion	이전 버젼
     * @param newVersion	신규 버젼
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

        // Only an old version of exactly 2 runs these ALTER statements; any other old version
        // matches no case and leaves the schema unchanged.
        switch(oldVersion) {

            case 2 :
                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN DISPLAY_ORIENTATION TEXT");
                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN ADD_METADATA_INFO TEXT");
                db.execSQL("UPDATE DOT_INFO SET DISPLAY_ORIENTATION='P'");

                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN DISPLAY_ORIENTATION TEXT");
                db.execSQL("UPDATE DOT_INFO SET DISPLAY_ORIENTATION='P'");
                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN ADD_METADATA_INFO TEXT");
                db.execSQL("UPDATE DOT_INFO SET ADD_METADATA_INFO=''");

                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN USE_PASSWD_YN TEXT");
                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN MAX_RECOG_CNT TEXT");
                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN PROJECT_NM TEXT");
                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN SAMPLE_IMG_PATH TEXT");
                break;
        }
    }
}
