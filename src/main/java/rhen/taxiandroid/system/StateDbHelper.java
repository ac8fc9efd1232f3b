/*
 * Persists the client's current state and order in a one-row SQLite table so it can be restored
 * later. saveState clears the table and then flattens a ClientStateChangedRequest and its
 * OrderRecord into columns. loadState rebuilds a new request from whatever row is there. Schema
 * version 7 is created whole by onCreate, and older databases are brought up one version at a time
 * by onUpgrade, which adds the columns each step introduced.
 */
package rhen.taxiandroid.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.sql.Date;

import rhen.taxiandroid.packet.AddressItem;
import rhen.taxiandroid.packet.ClientStateChangedRequest;
import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.packet.Tariff;

public class StateDbHelper extends SQLiteOpenHelper {

	private org.slf4j.Logger log=org.slf4j.LoggerFactory.getLogger(this.getClass());

	public StateDbHelper(Context context) {
		// Version 7 must match the schema: adding a column means adding it to onCreate, raising
		// this number and adding an onUpgrade branch for the previous version.
		super(context, "taxiandroidstatedb", null, 7);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL("create table tblstateclient "
				+ "(idx integer primary key " +
				"autoincrement, stateclient integer, orderid integer, commenttxt TEXT, " +
				"fromtxt TEXT, totxt TEXT, tariff TEXT, tariff_encrypted TEXT, fio TEXT, " +
				"phonecat TEXT, namelogo TEXT, summatarifgrid2 double, waiting integer, " +
				"distance integer, endtime TEXT, finishordertime long, statuscomplete TEXT," +
				" substateclient integer, notsendevent TEXT,maxcredit double," +
				" maxcredit_percent double,phone TEXT, addresslist TEXT," +
				" isbonustrip integer, paymenttype integer, idxdistrict integer " + ");");

	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Each step i moves the schema from version i to i+1; e.g. from 4 to 7 it adds
		// addresslist, then isbonustrip and paymenttype, then idxdistrict. Each statement's error
		// is caught and printed, so a column that already exists does not stop the remaining
		// steps.
		for (int i = oldVersion; i < newVersion; i++){
			if (i == 1)
				try {
					sqLiteDatabase.execSQL("alter table tblstateclient add tariff_encrypted TEXT;");
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (i == 2)
				try {
					sqLiteDatabase.execSQL("alter table tblstateclient add phone TEXT;");
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (i == 3)
				try {
					sqLiteDatabase.execSQL("alter table tblstateclient add summatarifgrid2 double;");
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (i == 4)
				try {
					sqLiteDatabase.execSQL("alter table tblstateclient add addresslist TEXT;");
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (i == 5) {
				try {
					sqLiteDatabase.execSQL("alter table tblstateclient add isbonustrip integer;");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					sqLiteDatabase.execSQL("alter table tblstateclient add paymenttype integer;");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (i == 6) {
				try {
					sqLiteDatabase.execSQL("alter table tblstateclient add idxdistrict integer;");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void saveState(ClientStateChangedRequest state){

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Emptying the table first keeps a single row, so loadState reads back only this
			// state; a failed delete is ignored.
			db.delete("tblstateclient", null, null);
		} catch (Exception e) {
		}
		// A missing order is replaced by an empty OrderRecord on the passed-in state itself, so
		// the getters below have an object to read.
		if (state.getOrderRecord() == null)
			state.setOrderRecord(new OrderRecord());
		ContentValues values = new ContentValues();
		values.put("stateclient", state.getState());
		values.put("orderid", state.getOrderRecord().getId());
		values.put("commenttxt", state.getOrderRecord().getComment());
		values.put("fromtxt", state.getOrderRecord().getFrom());
		values.put("totxt", state.getOrderRecord().getTo());
		// The tariff is written only in hex-encoded serialized form; the plain tariff column is
		// never filled here.
		values.put("tariff_encrypted", Tariff.toHex(Tariff.serialize(state.getOrderRecord().getTariff())));
		values.put("fio", state.getOrderRecord().getFio());
		values.put("phonecat", state.getOrderRecord().getPhoneCat());
		values.put("namelogo", state.getOrderRecord().getNameLogo());
		// Money amounts go through double: a BigDecimal such as 150.50 comes back from loadState
		// as 150.5, so the scale is not kept.
		values.put("summatarifgrid2", state.getOrderRecord().getSummaTarifGrid().doubleValue());
		values.put("waiting", state.getOrderRecord().getWaiting());
		values.put("distance", state.getOrderRecord().getDistance());
		// A null time is stored as 0, which loadState turns into a Date at epoch zero rather than
		// null.
		if (state.getOrderRecord().getEndTime() == null)
			values.put("endtime", 0);
		else
			values.put("endtime", state.getOrderRecord().getEndTime().getTime());
		if (state.getOrderRecord().getFinishOrderTime() == null)
			values.put("finishordertime", 0);
		else
			values.put("finishordertime", state.getOrderRecord().getFinishOrderTime().getTime());
		values.put("statuscomplete", state.getOrderRecord().getStatusComplete());
		values.put("substateclient", state.getSubState());
		values.put("notsendevent", state.getNotSendEvent());
		values.put("maxcredit", state.getOrderRecord().getMaxCredit().doubleValue());
		values.put("maxcredit_percent", state.getOrderRecord().getMaxCreditPercent().doubleValue());
		values.put("phone", state.getOrderRecord().getPhone());
		values.put("addresslist", AddressItem.encodeList(state.getOrderRecord().getAddressList(), Base64Codec.getInstance()));
		// The boolean is stored as 1 or 0 and is read back as true only for 1.
		values.put("isbonustrip", state.getOrderRecord().isBonusTrip());
		values.put("paymenttype", state.getOrderRecord().getPaymentType());
		values.put("idxdistrict", state.getOrderRecord().getDistrictIdx());
		db.insert("tblstateclient", null, values);
		log.info("Сохранение cтатуса : " + state.toString());


	}

	public ClientStateChangedRequest loadState() {

		ClientStateChangedRequest retResult = new ClientStateChangedRequest();
		retResult.setState(-1);
		// Opening the database here also runs onCreate or onUpgrade when needed. The state stays
		// -1 if the query fails or the table is empty, and in that case this method sets no order
		// record.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cr = null;
		try {
			cr = db.query("tblstateclient", new String[]{"stateclient", "orderid", "commenttxt", "fromtxt", "totxt", "tariff", "tariff_encrypted",
							"fio", "phonecat", "namelogo", "summatarifgrid2", "waiting", "distance", "endtime", "finishordertime", "statuscomplete",
							"substateclient", "notsendevent", "maxcredit", "maxcredit_percent", "phone", "addresslist", "isbonustrip", "paymenttype", "idxdistrict"},
					null, null, null, null, null);
		} catch (Exception ex){

		}
		if (cr!=null && cr.getCount()!=0) {
			if (cr.moveToFirst()) {
				// Every row overwrites the result, so with several rows the last one read wins;
				// saveState keeps just one.
				do {
					OrderRecord orderRecord = new OrderRecord();
					retResult.setState(cr.getInt(cr.getColumnIndex("stateclient")));
					orderRecord.setId(cr.getInt(cr.getColumnIndex("orderid")));
					orderRecord.setComment(cr.getString(cr.getColumnIndex("commenttxt")));
					orderRecord.setFrom(cr.getString(cr.getColumnIndex("fromtxt")));
					orderRecord.setTo(cr.getString(cr.getColumnIndex("totxt")));
					String tariffTxt = cr.getString(cr.getColumnIndex("tariff"));
					// A non-empty plain tariff column takes precedence; otherwise the hex value
					// from tariff_encrypted is decoded to bytes and turned into a String with the
					// platform default charset.
					if (tariffTxt == null || "".equals(tariffTxt))
						orderRecord.setTariff(new String(Tariff.fromHex(cr.getString(cr.getColumnIndex("tariff_encrypted")))));
					else
						orderRecord.setTariff(tariffTxt);
					orderRecord.setFio(cr.getString(cr.getColumnIndex("fio")));
					orderRecord.setPhoneCat(cr.getString(cr.getColumnIndex("phonecat")));
					orderRecord.setNameLogo(cr.getString(cr.getColumnIndex("namelogo")));
					orderRecord.setSummaTarifGrid(BigDecimal.valueOf(cr.getDouble(cr.getColumnIndex("summatarifgrid2"))));
					orderRecord.setWaiting(cr.getInt(cr.getColumnIndex("waiting")));
					orderRecord.setDistance(cr.getInt(cr.getColumnIndex("distance")));
					orderRecord.setEndTime(new Date(cr.getLong(cr.getColumnIndex("endtime"))));
					orderRecord.setFinishOrderTime(new Date(cr.getLong(cr.getColumnIndex("finishordertime"))));
					orderRecord.setStatusComplete(cr.getString(cr.getColumnIndex("statuscomplete")));
					retResult.setSubState(cr.getInt(cr.getColumnIndex("substateclient")));
					retResult.setNotSendEvent(cr.getString(cr.getColumnIndex("notsendevent")));
					orderRecord.setMaxCredit(BigDecimal.valueOf(cr.getDouble(cr.getColumnIndex("maxcredit"))));
					orderRecord.setMaxCreditPercent(BigDecimal.valueOf(cr.getDouble(cr.getColumnIndex("maxcredit_percent"))));
					orderRecord.setPhone(cr.getString(cr.getColumnIndex("phone")));
					orderRecord.setAddressList(AddressItem.decodeList(cr.getString(cr.getColumnIndex("addresslist")), Base64Codec.getInstance()));
					orderRecord.setBonusTrip(cr.getInt(cr.getColumnIndex("isbonustrip")) == 1);
					orderRecord.setPaymentType(cr.getInt(cr.getColumnIndex("paymenttype")));
					orderRecord.setDistrictIdx(cr.getInt(cr.getColumnIndex("idxdistrict")));
					retResult.setOrderRecord(orderRecord);
					log.info("Восстановление cтатуса : " + retResult.toString());
				} while (cr.moveToNext());
			}
		}
		if ((cr != null) && (!cr.isClosed())) cr.close();
		return retResult;
	}
}
