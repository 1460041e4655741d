package app.scanner.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens ScannerManager.db and creates the tables that ScannerDao reads and extends.
 */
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
        // Raising databaseVersion makes SQLiteOpenHelper call onUpgrade on the next open, with the
        // stored version as oldVersion.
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
        // Builds all four tables. DOT_INFO already has every column that ScannerDao.migrate
        // checks, so migrate adds nothing on a fresh database. IF NOT EXISTS makes a repeat call
        // harmless. DOT_SCAN_HISTORY numbers its rows through H_SEQ AUTOINCREMENT. The other
        // tables key on DOT_SEQ, with LANG_CD or DOT_OFFLINE_SEQ as the second key part.
        try {
            // 스캔 정보 테이블 정의
            db.execSQL("CREATE TABLE IF NOT EXISTS DOT_INFO ("
                    + "DOT_SEQ INTEGER, DOT_ID TEXT, DOT_TITLE TEXT , DOT_DESC TEXT, DOT_MNG_TITLE TEXT , "
                    + "DOT_MNG_DESC TEXT, DOT_TY TEXT , USE_YN TEXT DEFAULT 'Y', OFFLINE_YN TEXT DEFAULT 'N', "
                    + "LOOKUP_CNT INTEGER DEFAULT 0, NEXT_DOT_ID TEXT , MAX_RECOG_CNT INTEGER DEFAULT 1, "
                    + "DELAY_TM INTEGER DEFAULT 0, SERVICE_TARGET TEXT , DOWNLOAD_URL TEXT , DEFAULT_LANG_CD TEXT DEFAULT 'ko', "
                    + "MULTI_LANG_YN TEXT DEFAULT 'N', START_DT TEXT DEFAULT '00000000000000', FINISH_DT TEXT DEFAULT '99991231235959', "
                    + "SERVICE_TY TEXT , ODROID_SIGNAL_YN TEXT DEFAULT 'N', ORG_SERVICE_ID TEXT, CMPNY_CD TEXT, "
                    + "CREAT_USER_CD TEXT, CREAT_DT TEXT, UPDT_USER_CD TEXT, UPDT_DT TEXT, "
                    + "DISPLAY_ORIENTATION TEXT DEFAULT 'P', ADD_METADATA_INFO TEXT, USE_PASSWD_YN TEXT, "
                    + "PROJECT_NM TEXT, SAMPLE_IMG_PATH, "
                    + "PRIMARY KEY (DOT_SEQ))");

            // 메타데이터 테이블 정의

            db.execSQL("CREATE TABLE IF NOT EXISTS DOT_METADATA ("
                    + "DOT_SEQ INTEGER, LANG_CD TEXT, DOT_TITLE TEXT, DOT_METADATA_DESC TEXT, "
                    + "CREAT_USER_CD TEXT, CREAT_DT TEXT, UPDT_USER_CD TEXT, UPDT_DT TEXT, "
                    + "PRIMARY KEY (DOT_SEQ, LANG_CD))");

            // 오프라인 정보 테이블 정의
            db.execSQL("CREATE TABLE IF NOT EXISTS DOT_OFFLINE_INFO ("
                    + "DOT_SEQ INTEGER, DOT_OFFLINE_SEQ INTEGER, DOT_FILE_PATH TEXT, FILE_NAME TEXT, "
                    + "ORG_FILE_NAME TEXT, FILE_CONNECT_URI TEXT, FILE_DESC TEXT, CONTENT_TY TEXT, "
                    + "DOWNLOAD_FILE_YN TEXT DEFAULT 'N', ACTION_TY TEXT, "
                    + "CREAT_USER_CD TEXT, CREAT_DT TEXT, UPDT_USER_CD TEXT, UPDT_DT TEXT, "
                    + "PRIMARY KEY (DOT_SEQ, DOT_OFFLINE_SEQ))");

            // 스캔 이력정보 테이블 정의
            db.execSQL("CREATE TABLE IF NOT EXISTS DOT_SCAN_HISTORY ("
                    + "H_SEQ INTEGER PRIMARY KEY AUTOINCREMENT, DOT_SEQ INTEGER, DOT_TY TEXT, DOT_ID TEXT, DOT_TITLE TEXT, "
                    + "DOT_SUBTITLE TEXT, DOT_DESC TEXT, SERVICE_TARGET TEXT, READ_YN TEXT, "
                    + "CONTENT_TY TEXT, ACTION_TY TEXT, FILE_CONNECT_URI TEXT, "
                    + "DISPLAY_ORIENTATION TEXT DEFAULT 'P', ODROID_SIGNAL_YN TEXT DEFAULT 'N', FILE_NAME TEXT, "
                    + "SCAN_DATE TEXT, THUMBNAIL TEXT)");

            Log.e("DEBUG-LOG", "QUERY onCreate");
        } catch(Exception e) {
            // A failing statement skips the ones after it. The error is only logged, onCreate
            // returns normally, and the database still records the new version.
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

        // Only an oldVersion of 2 has steps here. Any other value leaves the schema as it is, and
        // missing columns are left to ScannerDao.migrate.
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
