/*
 * Stores finished trips as TripSummary rows until they are sent, in a table that gained columns
 * across schema versions 1 to 4. addTrip writes one row per summary, selectTrips rebuilds every
 * row into a summary, and clearTrips empties the table. When the query fails, selectTrips drops
 * and recreates the table, so later adds go into a table with the current layout.
 */
package rhen.taxiandroid.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Vector;

import rhen.taxiandroid.packet.TripSummary;

public class TripDatabase extends SQLiteOpenHelper{

    private org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass());

    public TripDatabase(Context context) {
        // Version 4; a new database gets every column from onCreate, while older ones are brought
        // up to date by onUpgrade.
        super(context,"taxiandroidtripdb2", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table trips2 " +
                "(idx integer primary key autoincrement, orderId integer, cost double, distance double, " +
                "alldistance double, idleperiod long, timetrip long, idtariff integer," +
                " tariffname text, starttime long, endtime long, freestand long,tripminfo text,fixsum integer,startsum integer,costfix double, costtax double,timemove long )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Steps run in order from oldVersion+1, e.g. 2 to 4 adds costfix and costtax, then
        // timemove; each alter is tried on its own, so one failure such as an existing column does
        // not stop the rest.
        for (int idx = oldVersion+1; idx <= newVersion; idx++) {
            if (idx == 2) {
                try {
                    sqLiteDatabase.execSQL("alter table trips2 add column fixsum integer;");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    sqLiteDatabase.execSQL("alter table trips2 add column startsum integer;");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (idx == 3) {
                try {
                    sqLiteDatabase.execSQL("alter table trips2 add column costfix double;");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    sqLiteDatabase.execSQL("alter table trips2 add column costtax double;");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (idx == 4) {
                try {
                    sqLiteDatabase.execSQL("alter table trips2 add column timemove long;");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Any failure, such as a null start or end date or a database that cannot be opened, is logged
     * at info level and the trip is not stored; the caller is not told.
     */
    public void addTrip(TripSummary meter) {
        logger.debug("addTrip: "+meter.toString());

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put("orderId",meter.getOrderId());
            cv.put("cost",meter.getCost().doubleValue());
            cv.put("distance",meter.getDistance());
            cv.put("alldistance",meter.getAllDistance());
            cv.put("idleperiod",meter.getIdleTime());
            cv.put("timetrip",meter.getTripTime());
            cv.put("idtariff",meter.getGroupCost());
            cv.put("tariffname",meter.getTariffData());
            cv.put("starttime",meter.getStart().getTime());
            cv.put("endtime",meter.getEnd().getTime());
            cv.put("freestand",meter.getFreeStanding());
            // Routes are stored as serialized text and handed back as that same text by
            // selectTrips.
            cv.put("tripminfo",meter.serializeRoutes());
            cv.put("costfix",meter.getCostFix().doubleValue());
            cv.put("costtax",meter.getCostTax().doubleValue());
            cv.put("timemove",meter.getMoveTime());
            db.insert("trips2",null,cv);
        }
        catch (Exception ex){
           logger.info("addTrip: "+ex.getMessage());
        }
    }

    /**
     * Throwable is caught, so even an Error while opening the database leaves the call silent and
     * the trips still stored.
     */
    public void clearTrips(){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("trips2", null, null);
        }
        catch (Throwable ex){
        }
    }

    /**
     * Returns a new vector on each call, empty when the table has no rows or could not be read.
     */
    public Vector selectTrips(){
        Vector<TripSummary> trips = new Vector<TripSummary>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("trips2", new String[]{"orderId", "cost", "distance",
                            "alldistance", "idleperiod", "timetrip", "idtariff", "tariffname","starttime",
                            "endtime", "freestand","tripminfo","fixsum","startsum","costfix","costtax","timemove"}
                    , null, null, null, null, null);
        }
        catch(Exception ex){
            // A failed query, e.g. one naming a column that an earlier failed alter never added,
            // drops the table with all its trips and recreates it in the onCreate layout; the
            // cursor stays null, so an empty vector is returned.
            logger.error("selectTrip: "+ex.getMessage());
            db.execSQL("drop table if exists trips2");
            db.execSQL("create table trips2 " +
                    "(idx integer primary key autoincrement, orderId integer, cost double, distance double, " +
                    "alldistance double, idleperiod long, timetrip long, idtariff integer," +
                    " tariffname text, starttime long, endtime long, freestand long,tripminfo text,fixsum integer,startsum integer,costfix double, costtax double,timemove long )");
            logger.info("RecreateTable ");

        }

        trips.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Start and end dates are rebuilt from the stored epoch milliseconds.
                    TripSummary meter = new TripSummary(
                            BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("cost"))),
                            cursor.getDouble(cursor.getColumnIndex("distance")),
                            cursor.getDouble(cursor.getColumnIndex("alldistance")),
                            cursor.getLong(cursor.getColumnIndex("idleperiod")),
                            cursor.getLong(cursor.getColumnIndex("timetrip")),
                            new Date(cursor.getLong(cursor.getColumnIndex("starttime"))),
                            new Date(cursor.getLong(cursor.getColumnIndex("endtime"))),
                            cursor.getInt(cursor.getColumnIndex("orderId")),
                            cursor.getLong(cursor.getColumnIndex("freestand")),
                            cursor.getString(cursor.getColumnIndex("tripminfo")),
                            BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("costfix"))),
                            BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("costtax"))),
                            cursor.getString(cursor.getColumnIndex("tariffname")),
                            cursor.getInt(cursor.getColumnIndex("idtariff")),
                            cursor.getLong(cursor.getColumnIndex("timemove"))
                            );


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
