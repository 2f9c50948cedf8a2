/*
 * Defines and opens the local SQLite database of entries and their records. An entry holds a named
 * point with position, image, comment and magnetic declination, and each record holds dip and
 * strike readings linked to an entry through entry_id. SQLiteOpenHelper calls onCreate on first
 * use and onUpgrade when DATABASE_VERSION is above the stored version, and then calls onOpen,
 * which turns on foreign key checks.
 */
package nz.tormetec.android.geologicalinspector;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class RecordsDBHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 6;
    public static final String DATABASE_NAME = "GeoEntries.db";

    static final String TAG = "RecordsDBHelper";


    public RecordsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating Database...");
        db.execSQL(Entry.SQL_CREATE_ENTRIES);
        db.execSQL(Record.SQL_CREATE_ENTRIES);
    }

    /**
     * Both tables are dropped, so every stored entry and record is lost. onCreate then rebuilds
     * them empty, which means a schema change only needs new CREATE strings and a higher
     * DATABASE_VERSION.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards the data and starts over
        Log.d(TAG, "Database upgraded from Version "+oldVersion+" to Version "+newVersion);
        db.execSQL(Entry.SQL_DELETE_ENTRIES);
        db.execSQL(Record.SQL_DELETE_ENTRIES);
        onCreate(db);

    }

    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);
        // SQLite leaves foreign key enforcement off on each new connection, so this is needed for
        // the record table's reference to entry to be checked. It runs after onCreate and
        // onUpgrade, so those steps run without the check.
        db.execSQL("PRAGMA foreign_keys=ON");
        Log.d(TAG, "Opening Database...");
    }

    public static class Entry implements BaseColumns {
        public static final String TABLE_NAME = "entry";

        public static final String COLUMN_NAME_ID = "_id";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_LAT = "latitude";
        public static final String COLUMN_NAME_LON = "longitude";
        public static final String COLUMN_NAME_ALT = "altitude";
        public static final String COLUMN_NAME_IMG = "image";
        public static final String COLUMN_NAME_COMMENT = "comment";
        public static final String COLUMN_NAME_MAGDEC = "mag_dec";

        /**
         * Declaring _id as INTEGER PRIMARY KEY makes it the rowid alias, so an insert without an
         * id gets a new one that may reuse a deleted value.
         */
        private static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + Entry.TABLE_NAME + " (" +
                        Entry.COLUMN_NAME_ID +" INTEGER PRIMARY KEY," +
                        Entry.COLUMN_NAME_NAME + " TEXT," +
                        Entry.COLUMN_NAME_LAT + " REAL," +
                        Entry.COLUMN_NAME_LON + " REAL," +
                        Entry.COLUMN_NAME_ALT + " REAL," +
                        Entry.COLUMN_NAME_IMG + " TEXT," +
                        Entry.COLUMN_NAME_COMMENT + " TEXT,"+
                        Entry.COLUMN_NAME_MAGDEC + " REAL)";

        private static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + Entry.TABLE_NAME;
    }

    public static class Record implements BaseColumns{
        public static final String TABLE_NAME = "record";
        public static final String COLUMN_NAME_ID = "_id";
        public static final String COLUMN_NAME_DIP = "dip";
        public static final String COLUMN_NAME_STRIKE = "strike";

        public static final String COLUMN_NAME_ENTRY_ID = "entry_id";

        /**
         * AUTOINCREMENT stops record ids from being reused after deletes. entry_id has no NOT
         * NULL, so a record may belong to no entry at all.
         */
        private static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + Record.TABLE_NAME + " (" +
                        Record.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        Record.COLUMN_NAME_DIP + " REAL," +
                        Record.COLUMN_NAME_STRIKE + " REAL," +
                        Record.COLUMN_NAME_ENTRY_ID + " INTEGER," +
                        "FOREIGN KEY (" + COLUMN_NAME_ENTRY_ID + ") REFERENCES " +
                        Entry.TABLE_NAME + "(" + Entry.COLUMN_NAME_ID + "))";

        private static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + Record.TABLE_NAME;
    }

}
