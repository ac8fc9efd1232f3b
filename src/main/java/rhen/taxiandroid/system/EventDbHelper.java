/*
 * Keeps a pending client event, its event text and order id, in the SQLite table tblevent so it
 * can be restored later. saveEvent wipes the table before inserting, so saving leaves at most one
 * row. clearEvents wipes the table, and loadEvent reads it back. The open helper's create and
 * upgrade hooks do nothing. In this class the table is created only by loadEvent, when a probe
 * query fails, so saving depends on loadEvent having run on this database first.
 */
package rhen.taxiandroid.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import rhen.taxiandroid.packet.PacketClientEventRequest;

public class EventDbHelper extends SQLiteOpenHelper {

	private org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(getClass());

	public EventDbHelper(Context c) {
		super(c, "taxiandroidstatedb", null, 7);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	
	public void saveEvent(PacketClientEventRequest event)
	{
	  // Clearing first means passing null simply erases the stored event.
	  clearEvents();
	  if (event!=null)
	  {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues  values = new ContentValues();

		values.put("event", event.getEvent());
		values.put("orderid", event.getOrderId());

		db.insert("tblevent", null, values);
		log.info("Сохранение события : " + event);
	  }
	}

        public void clearEvents(){
       	    try {getWritableDatabase()
    	    	   .delete("tblevent", null, null);}
    	    catch (Throwable e) {}
            log.info("Удаление сохраненного события  " );
        }
	
	public PacketClientEventRequest loadEvent()
	{
		PacketClientEventRequest event = new PacketClientEventRequest();

		SQLiteDatabase db = getWritableDatabase();
		// recreate the table if it is missing or broken
		try {db.query("tblevent", new String[] {"event", "orderid"}, null, null, null, null, null).close();} catch (Exception e) {
			db.execSQL("DROP TABLE IF EXISTS tblevent");
			db.execSQL("create table tblevent ( event text, orderid integer );");
		}
		Cursor c = null;
		try {c=db.query("tblevent", new String[] {"event", "orderid"}, null, null, null, null, null);} catch (Exception e) {}
		if (c!=null && c.getCount()!=0) 
		{
		  if (c.moveToFirst()) 
		  {
		    // Each row overwrites the same object, so if there are several rows the last one wins.
		    do {
				event.setEvent(c.getString(c.getColumnIndex("event")));
				event.setOrderId(c.getInt(c.getColumnIndex("orderid")));

				log.info("Восстановление event : " + event);
				
			  } while (c.moveToNext());
		  }
		  if (c!=null && !c.isClosed()) c.close();
		} else
		{
		  if (c!=null) c.close();
		  // Null tells the caller that nothing is stored, or that the table could not be read.
		  event = null;
		}
		
		return event;
	}

}
