/*
 * Persists a snapshot of a running GpsTripMeter so a trip in progress can be restored after the
 * app restarts. saveTaxSum writes the meter's counters, tariff, serialized routes and session key
 * as a new row, and restoreTaxSum reads the newest row back into a meter and its trip tracker.
 * Each save first deletes every row but the newest, and restore picks the row with the highest
 * idx.
 */
package rhen.taxiandroid.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.Vector;

import rhen.taxiandroid.meter.GpsTripMeter;
import rhen.taxiandroid.packet.Tariff;
import rhen.taxiandroid.packet.TripInfo;

public class TaxSumDatabase extends SQLiteOpenHelper{
    private org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass());
    /**
     * Schema version 3; onCreate already includes timemoveinfo and sessionkey, so onUpgrade only
     * runs for databases created at version 1 or 2.
     */
    public TaxSumDatabase(Context context) {
        super(context,"taxiandroidtaxsumdb2", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table tbltaxsum (idx integer primary key autoincrement, orderid integer, cost double, " +
                                    "distance double, alldistance double, idleperiod long, timetrip long, namelogo TEXT, " +
                                    "starttime long, endtime long, differencetime long, allfreestandtime long, freestandtime long, " +
                                    "tariff TEXT, tripminfo TEXT, timemoveinfo long, sessionkey TEXT );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Applies each step from the old version upward, e.g. 1 to 3 runs the idx 2 alter and then
        // the idx 3 alter; a failed alter, such as one for a column that already exists, is
        // printed and the next step still runs.
        for (int idx = oldVersion+1; idx <= newVersion; idx++) {
            if (idx == 2) {
                try {
                    sqLiteDatabase.execSQL("alter table tbltaxsum add column timemoveinfo long;");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (idx == 3) {
                try {
                    sqLiteDatabase.execSQL("alter table tbltaxsum add column sessionkey TEXT;");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void saveTaxSum(GpsTripMeter gpsTripMeter){
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Keeps only the row with the highest idx, so after the insert below the table holds
            // the previous snapshot and the new one instead of growing with each save.
            db.delete("tbltaxsum", "idx != (select max(idx) from tbltaxsum)", null);
        }
        catch (Exception e){
        }

        try {

            ContentValues cv = new ContentValues();
            cv.put("orderid",gpsTripMeter.getOrderNumber());
            cv.put("cost",gpsTripMeter.getCost().doubleValue());
            cv.put("distance",gpsTripMeter.getDistance());
            cv.put("alldistance",gpsTripMeter.getAllDistance());
            // idleperiod stores the idle time of the current segment; the trip's stand time goes to
            // allfreestandtime.
            cv.put("idleperiod",gpsTripMeter.getIdleTime());
            cv.put("timetrip",gpsTripMeter.getTripTime());
            cv.put("namelogo",gpsTripMeter.getOrderId());
            cv.put("differencetime",ServerClock.getTimeOffset());
            try {
                // A start time that cannot be read, for example a null date, is saved as 0.
                cv.put("starttime",gpsTripMeter.getStartTime().getTime());
            }
            catch (Exception e){
                cv.put("starttime",0);
            }
            // A missing end time is saved as 0, which restoreTaxSum turns back into a Date at
            // epoch 0, not null.
            if(gpsTripMeter.getEndTime()==null) cv.put("endtime",0);
            else cv.put("endtime",gpsTripMeter.getEndTime().getTime());
            cv.put("allfreestandtime",gpsTripMeter.getStandTime());
            cv.put("freestandtime",gpsTripMeter.getFreeStanding());
            cv.put("tariff",gpsTripMeter.getSerializedTariff());
            cv.put("tripminfo", TripInfo.serializeList(gpsTripMeter.getTripTracker().getTrips()));
            cv.put("timemoveinfo",gpsTripMeter.getMoveTime());
            String currentSessionKey = gpsTripMeter.getPrefs().getSessionKey();
            // With an empty key the column stays null, and restore then passes that null to
            // setSessionKey.
            if (!TextUtils.isEmpty(currentSessionKey)) {
                cv.put("sessionkey", currentSessionKey);
            }
            db.insert("tbltaxsum",null,cv);
            logger.debug("Сохранение таксометра : OrderIdx="+gpsTripMeter.getOrderNumber());


        }
        catch (Throwable e){
            logger.error("setTaxometrSum: ",e);
        }
    }

    public void clearTaxSums(){
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete("tbltaxsum", null, null);

        }
        catch (Exception e){
        }

    }

    /**
     * Leaves the meter untouched when the query fails or the table is empty; otherwise the "limit
     * 1" in the order clause yields only the newest row, so the loop body runs once.
     */
    public void restoreTaxSum(GpsTripMeter gpsTripMeter){
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = null;
        try {


            cursor = db.query("tbltaxsum", new String[]{"orderid", "cost", "distance", "alldistance", "idleperiod",
                    "timetrip", "namelogo", "starttime", "endtime", "differencetime",
                            "allfreestandtime", "freestandtime", "tariff", "tripminfo", "timemoveinfo","sessionkey"}
                    , null, null, null, null, "idx desc limit 1");
        }
        catch (Exception e){
            logger.error("Ошибка чтения состояния таксометра2 ",e);
        }
        if (cursor != null) {
            if(cursor.getCount()==0) {
                cursor.close();
                return;
            }
            if (cursor.moveToFirst()) {
                do {
                    Vector<TripInfo> trips = TripInfo.parseList(cursor.getString(cursor.getColumnIndex("tripminfo")));

                    // Routes and tariff go into the tracker first because the stand time and
                    // distance offset set below are derived from the tracker's routes.
                    gpsTripMeter.getTripTracker().setTrips(trips);
                    gpsTripMeter.getTripTracker().setTariffConfigSilently(Tariff.parse(cursor.getString(cursor.getColumnIndex("tariff"))));

                    gpsTripMeter.setCost(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("cost"))));
                    gpsTripMeter.setOrderNumber(cursor.getInt(cursor.getColumnIndex("orderid")));
                    gpsTripMeter.setDistance(cursor.getDouble(cursor.getColumnIndex("distance")));
                    gpsTripMeter.setAllDistance(cursor.getDouble(cursor.getColumnIndex("alldistance")));
                    gpsTripMeter.setIdleTime(cursor.getLong(cursor.getColumnIndex("idleperiod")));
                    gpsTripMeter.setTripTime(cursor.getLong(cursor.getColumnIndex("timetrip")));
                    gpsTripMeter.setOrderId(cursor.getString(cursor.getColumnIndex("namelogo")));
                    gpsTripMeter.setStartTime(new java.util.Date(cursor.getLong(cursor.getColumnIndex("starttime"))));
                    gpsTripMeter.setEndTime(new java.util.Date(cursor.getLong(cursor.getColumnIndex("endtime"))));
                    gpsTripMeter.setStandTime(cursor.getLong(cursor.getColumnIndex("allfreestandtime")));
                    gpsTripMeter.setFreeStanding(cursor.getLong(cursor.getColumnIndex("freestandtime")));
                    gpsTripMeter.getPrefs().setSessionKey(cursor.getString(cursor.getColumnIndex("sessionkey")));
                    // Replaces the stand time just read from allfreestandtime with the tracker's
                    // idle total over the restored routes.
                    gpsTripMeter.setStandTime(gpsTripMeter.getTripTracker().getTotalIdleTime());
                    // The distance offset is set only when at least one route exists; it comes from the
                    // last route's tariff freeDistance.
                    if (trips != null && trips.size() > 0) {
                        gpsTripMeter.setDistanceOffset((trips.elementAt(trips.size() - 1).getTariff()).freeDistance.doubleValue());
                    }

                    gpsTripMeter.setMoveTime(cursor.getLong(cursor.getColumnIndex("timemoveinfo")));

                    logger.info("Восстановление таксометра при загрузке: OrderIdx="+gpsTripMeter.getOrderNumber());




                }
                while ((cursor.moveToNext()));
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

    }
}
