/*
 * Reads and empties the trips table of an older trip store, turning each row into a TripSummary
 * with defaults for the fields that store lacks. onCreate and onUpgrade do nothing, so the table
 * exists only if an earlier install made it; when it is missing the query fails, the error is
 * swallowed and selectTrips returns an empty vector.
 */
package rhen.taxiandroid.system;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.util.Vector;

import rhen.taxiandroid.packet.Tariff;
import rhen.taxiandroid.packet.TripSummary;

// Old format for trips storage, read so that trips still stored in it can be sent
public class LegacyTripDatabase extends SQLiteOpenHelper {
    private org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass());

    /**
     * Version 1 under its own file name; with empty create and upgrade hooks, opening this helper
     * never changes the schema.
     */
    public LegacyTripDatabase(Context context) {
        super(context,"taxiandroidtripdb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Errors, including a missing table, are swallowed, so this is a silent no-op on a database
     * without the trips table.
     */
    public void clearTrips(){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("trips", null, null);
        }
        catch (Throwable ex){
        }
    }

    public Vector selectTrips(){

        Vector<TripSummary> trips = new Vector();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("trips", new String[]{"orderId", "cost", "distance",
                            "alldistance", "idleperiod", "timetrip", "idtariff", "starttime",
                            "endtime", "freestand"}
                    , null, null, null, null, null);
        }
        catch(Exception ex){
        }

        trips.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Each row gets a placeholder tariff built from its stored idtariff; that
                    // tariff's name and index fill the tariff name and id slots of the summary.
                    Tariff tariffNew = new Tariff(cursor.getInt(cursor.getColumnIndex("idtariff")),"НЕ УКАЗАН",null,false,false,"RUB",BigDecimal.ONE,BigDecimal.ONE,false);
                    // Routes are empty, fixed and tax costs zero and move time 0, as this table
                    // has none of those columns; stored epoch milliseconds become java.sql.Date
                    // values.
                    TripSummary meter = new TripSummary(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("cost"))),
                            cursor.getDouble(cursor.getColumnIndex("distance")),
                            cursor.getDouble(cursor.getColumnIndex("alldistance")),
                            cursor.getLong(cursor.getColumnIndex("idleperiod")),
                            cursor.getLong(cursor.getColumnIndex("timetrip")),
                            new java.sql.Date(cursor.getLong(cursor.getColumnIndex("starttime"))),
                            new java.sql.Date(cursor.getLong(cursor.getColumnIndex("endtime"))),
                            cursor.getInt(cursor.getColumnIndex("orderId")),
                            cursor.getInt(cursor.getColumnIndex("freestand")),
                            "",
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            tariffNew.name,
                            tariffNew.index,
                            0L);
                    
                    trips.add(meter);
                    logger.debug("selectTrip: "+meter.toString());
                }
                while ((cursor.moveToNext()));
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return trips;
    }
}
