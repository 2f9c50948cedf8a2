/*
 * Stores geological entries and their dip/strike records in two SQLite tables, entry and record,
 * linked by record.entry_id. Callers must call open() before any read or write, since every method
 * uses the database handle it sets, and close() when done. Writes copy GeoRecord and GeoData
 * fields into ContentValues; createEntry inserts the entry first so its new row id can be written
 * into each GeoData before those rows are inserted. Reads go the other way: fetchAllEntitis turns
 * each entry row into a GeoRecord through cursorToEntity, which calls getGeoDatas to query that
 * entry's records and cursorToRecord to build each GeoData.
 */
package nz.tormetec.android.geologicalinspector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import nz.tormetec.android.geologicalinspector.GeoRecord.GeoData;

import java.util.ArrayList;

public class EntryDAO {

    /**
     * Null until open() runs; every query and write goes through this handle.
     */
    private SQLiteDatabase database;
    private RecordsDBHelper dbHelper;
    String [] idColumn = {"_id"};

    public EntryDAO(Context context){
        dbHelper = new RecordsDBHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close(){
        dbHelper.close();
    }

    /**
     * Inserts the entry row, stores its new id in gr, then inserts each GeoData under that id.
     * Returns gr, or null as soon as one record insert returns -1; the loop stops there, and the
     * entry row and any records already inserted stay in the database.
     */
    public GeoRecord createEntry(GeoRecord gr){

        ContentValues values = new ContentValues();
        values.put("name", gr.name);
        values.put("latitude", gr.lati);
        values.put("longitude", gr.longi);
        values.put("altitude", gr.alti);
        values.put("mag_dec", gr.mag_dec);
        values.put("image", gr.image);
        values.put("comment", gr.comment);

        //insert an entry
        long insertId = database.insert("entry", null, values);
        Log.d(EntryDAO.class.getName(),"Inserted GeoRecord to database... and insertId was :" + insertId);

        // SQLiteDatabase.insert returns -1 on failure, so a failed entry insert leaves gr with id
        // -1 and tags its records with entry_id -1.
        gr.setId(insertId);
        Log.d(EntryDAO.class.getName(),"Set GeoRecord ID to :" + insertId);

        //insert records
        for(GeoData gd : gr.mGeoDatas){
            // Each child must carry the new entry id before createRecord copies it into the
            // entry_id column.
            gd.entryId = insertId;
            if(createRecord(gd) == -1){
                Log.e(EntryDAO.class.getName(),"Error while insert GeoData:" + gd.toString());
                gr = null;
                break;
            }

        }
        return gr;
    }

    /**
     * Returns the new row id, or -1 if the insert failed, and also stores it in gd.recordId.
     */
    public long createRecord(GeoData gd){
        ContentValues values = new ContentValues();

        values.put("dip", gd.dip);
        values.put("strike", gd.strike);
        values.put("entry_id", gd.entryId);

        //insert an record
        gd.recordId = database.insert("record", null, values);
        return gd.recordId;
    }

    /**
     * Records are removed first so none are left pointing at the entry; the returned count covers
     * only entry rows matching _id, and the record count from deletRecord is discarded.
     */
    public int deleteEntry(long entryId){

        // delete all records with foreign key as entryId
        deletRecord(entryId);
        int j = database.delete("entry", "_id=?",
                new String[]{""+entryId});
        return j;
    }

    /**
     * The argument is an entry id, not a record id: it removes every record row of that entry.
     */
    public int deletRecord(long id){
        return database.delete("record", "entry_id=?",
                new String[]{""+id});
    }

    /**
     * An id of -1 marks a record never stored, so it is inserted and the new id returned.
     * Otherwise only the entry columns are updated, record rows are left unchanged, and the update
     * count is returned; if no row matched, the record and its GeoData are inserted but the
     * returned value is still 0.
     */
    public long updateEntry(GeoRecord gr){

        long result;

        // ID not set, insert it into database
        if( gr.getId() == -1){
            result = createEntry(gr).getId();
        } else {
            ContentValues values = new ContentValues();

            values.put("name", gr.name);
            values.put("latitude", gr.lati);
            values.put("longitude", gr.longi);
            values.put("altitude", gr.alti);
            values.put("mag_dec", gr.mag_dec);
            values.put("image", gr.image);
            values.put("comment", gr.comment);

            result = database.update("entry", values,
                    "_id=?", new String[]{String.valueOf(gr.getId())});
            Log.d(EntryDAO.class.getName(),"Update Result: ="+ result);
            if (result < 1){
                createEntry(gr);
            }
        }
        return result;
    }

    /**
     * Updates the one record row of this GeoData, by its row id; other records of the same entry
     * keep their dip and strike.
     */
    public long updateRecord(GeoData gd){

        ContentValues values = new ContentValues();

        values.put("entry_id", gd.entryId);
        values.put("dip", gd.dip);
        values.put("strike", gd.strike);

        long result = database.update("record", values,
                "_id=?", new String[]{String.valueOf(gd.recordId)});
        Log.d(EntryDAO.class.getName(),"Update GeoData Result: ="+ result);

        //no row updated for this record ID, insert it instead
        if (result < 1){
            createRecord(gd);
        }

        // Returns the update count, so 0 when the fallback insert ran; the new row id is then in
        // gd.recordId.
        return result;

    }


    /**
     * Each entry row also triggers one record query through cursorToEntity. Adding at index 0
     * reverses the cursor's order: rows with ids 1, 2, 3 come back as 3, 2, 1.
     */
    public ArrayList<GeoRecord> fetchAllEntitis(){
        ArrayList<GeoRecord> entries=new ArrayList<>();
        //get all entries from database, newest first
        Cursor cursor=database.query("entry",
                new String[]{"_id", "name", "latitude", "longitude", "altitude", "image", "comment", "mag_dec"},
                null,null,null,null,null);

        if(cursor!=null){
            cursor.moveToFirst();
            while(cursor.isAfterLast()==false){
                GeoRecord entry=cursorToEntity(cursor);
                entries.add(0, entry);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return entries;
    }

    /**
     * Copies only the columns present in the cursor; a missing column leaves the GeoRecord
     * default, such as -1 for the coordinates.
     */
    GeoRecord cursorToEntity(Cursor cursor) {
        GeoRecord gr = new GeoRecord();

        if (cursor != null) {
            // _id must be read before getGeoDatas runs below, since that query filters on
            // gr.entryId; without it the id stays -1.
            if (cursor.getColumnIndex("_id") != -1) {
                int idindex=cursor.getColumnIndexOrThrow("_id");
                gr.entryId =cursor.getLong(idindex);
            }
            if (cursor.getColumnIndex("name") != -1) {
                int nameindex=cursor.getColumnIndexOrThrow("name");
                gr.name = cursor.getString(nameindex);
            }
            if (cursor.getColumnIndex("latitude") != -1){
                int colIndex = cursor.getColumnIndexOrThrow("latitude");
                gr.lati = cursor.getDouble(colIndex);
            }
            if (cursor.getColumnIndex("longitude") != -1){
                int colIndex = cursor.getColumnIndexOrThrow("longitude");
                gr.longi = cursor.getDouble(colIndex);
            }
            if (cursor.getColumnIndex("altitude") != -1){
                int colIndex = cursor.getColumnIndexOrThrow("altitude");
                gr.alti = cursor.getDouble(colIndex);
            }
            if (cursor.getColumnIndex("mag_dec") != -1){
                int colIndex = cursor.getColumnIndexOrThrow("mag_dec");
                gr.mag_dec = cursor.getFloat(colIndex);
            }
            if (cursor.getColumnIndex("image") != -1){
                int colIndex = cursor.getColumnIndexOrThrow("image");
                gr.image = cursor.getString(colIndex);
            }
            if (cursor.getColumnIndex("comment") != -1){
                int colIndex = cursor.getColumnIndexOrThrow("comment");
                gr.comment = cursor.getString(colIndex);
            }
            //query related dip & strike table.
            gr.mGeoDatas = getGeoDatas(gr);

        }
        return gr;
    }

    ArrayList<GeoData> getGeoDatas(GeoRecord gr){
        ArrayList<GeoData> gds=new ArrayList<>();
        // Keeps the record rows whose joined entry._id equals gr.entryId, in cursor order;
        // cursorToRecord then reads the record id under the column name _id.
        Cursor cursor=database.query("record left OUTER join entry on record.entry_id=entry._id",
                new String[]{"record._id", "dip", "strike", "entry_id"},
                "entry._id="+ gr.entryId,null,null,null,null);

        if(cursor!=null){
            cursor.moveToFirst();
            while(cursor.isAfterLast()==false){
                GeoData gd = cursorToRecord(cursor);
                gds.add(gd);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return gds;
    }


    /**
     * As in cursorToEntity, absent columns keep the GeoData defaults: recordId -1, dip and strike
     * -1, entryId 0.
     */
    GeoData cursorToRecord(Cursor cursor) {

        GeoData gd = new GeoData();

        if (cursor != null) {
            if (cursor.getColumnIndex("_id") != -1) {
                gd.recordId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
            if (cursor.getColumnIndex("entry_id") != -1) {
                int idindex = cursor.getColumnIndexOrThrow("entry_id");
                gd.entryId =cursor.getLong(idindex);
                Log.d(EntryDAO.class.getName(),"EntryID: "+ gd.entryId);
            }
            if (cursor.getColumnIndex("dip") != -1) {
                int colIndex = cursor.getColumnIndexOrThrow("dip");
                gd.dip = cursor.getDouble(colIndex);
                Log.d(EntryDAO.class.getName(),"DIP: "+ gd.dip);
            }
            if (cursor.getColumnIndex("strike") != -1) {
                int colIndex = cursor.getColumnIndexOrThrow("strike");
                gd.strike = cursor.getDouble(colIndex);
                Log.d(EntryDAO.class.getName(),"Strike: "+ gd.strike);
            }
        }
        return gd;
    }

}
