/*
 * Holds one geological entry with its location, declination, image reference and comment, plus a
 * list of GeoData dip/strike readings that EntryDAO stores as child rows of the entry.
 */
package nz.tormetec.android.geologicalinspector;

import java.util.ArrayList;

public class GeoRecord {

    /**
     * -1 means not yet stored: EntryDAO.updateEntry inserts instead of updating when it sees it,
     * and createEntry replaces it with the new row id.
     */
    long entryId = -1;
    String name = "";
    double lati = -1;
    double longi = -1;
    double alti = -1;
    float mag_dec = 0;
    String image;
    String comment;
    ArrayList<GeoData> mGeoDatas = new ArrayList<GeoData>();

    public GeoRecord() {
    }

    public GeoRecord(double lati, double longi, double alti, String image, float magdec, String comment ) {

        this();

        this.lati = lati;
        this.longi = longi;
        this.alti = alti;
        this.image = image;
        this.mag_dec = magdec;
        this.comment = comment;

    }

    public GeoRecord(double lati, double longi, double alti, String image, float magdec, String comment, double dip, double strike) {

        this(lati, longi, alti, image, magdec, comment);

        // Starts the list with one GeoData built from the given dip and strike.
        mGeoDatas.add(new GeoData(dip, strike));


    }

    public GeoRecord(String name, double lati, double longi, double alti, String image, float magdec, String comment ) {

        this(lati, longi, alti, image, magdec, comment);

        this.name = name;

    }

    public GeoRecord(String name, double lati, double longi, double alti, String image, float magdec, String comment, double dip, double strike) {

        this(lati, longi, alti, image, magdec, comment, dip, strike);

        this.name = name;

    }

    public long getId() {
        return entryId;
    }

    public void setId(long id) {
        this.entryId = id;
    }

    public static class GeoData {

        // The record row's own id, set when it is stored or read; -1 until then.
        long recordId = -1;
        /**
         * Defaults to 0; EntryDAO.createEntry sets it to the parent's id before each insert.
         */
        long entryId;
        double dip;
        double strike;

        public GeoData(double dip, double strike) {
            this.dip = dip;
            this.strike = strike;
        }

        /**
         * A record read from a cursor keeps these -1 values when the dip or strike column is
         * absent.
         */
        public GeoData(){
            dip = -1;
            strike = -1;
        }

        @Override
        public String toString(){
            StringBuilder sb = new StringBuilder();
            sb.append("GeoData ");
            sb.append("EntryID ");
            sb.append(entryId + " ");
            sb.append("Dip: "+ dip +" ");
            sb.append("Strike: "+ strike);
            return sb.toString();
        }
    }

}
