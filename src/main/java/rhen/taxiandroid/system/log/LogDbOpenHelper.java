package rhen.taxiandroid.system.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

@Metadata(d1 = "\0D\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u000e\n\0\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0010\t\n\u0002\b\u0005\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0010\b\n\u0002\b\u0002\n\u0002\u0010 \n\u0002\u0018\u0002\n\u0002\b\u0003\u0018\0 \u001b2\u00020\u0001:\u0001\u001bB\r\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004J\u0016\u0010\u0007\u001a\u00020\b2\u0006\u0010\t\u001a\u00020\u00062\u0006\u0010\n\u001a\u00020\u000bJ\u000e\u0010\f\u001a\u00020\b2\u0006\u0010\r\u001a\u00020\u000bJ\u0006\u0010\u000e\u001a\u00020\bJ\u0010\u0010\u000f\u001a\u00020\b2\u0006\u0010\u0010\u001a\u00020\u0011H\u0016J \u0010\u0012\u001a\u00020\b2\u0006\u0010\u0013\u001a\u00020\u00112\u0006\u0010\u0014\u001a\u00020\u00152\u0006\u0010\u0016\u001a\u00020\u0015H\u0016J\u0014\u0010\u0017\u001a\b\u0012\u0004\u0012\u00020\u00190\u00182\u0006\u0010\u001a\u001a\u00020\u0015R\u000e\u0010\u0005\u001a\u00020\u0006X\u0082D\u00a2\u0006\u0002\n\0\u00a8\u0006\u001c", d2 = {"Lrhen/taxiandroid/system/log/LogDbOpenHelper;", "Landroid/database/sqlite/SQLiteOpenHelper;", "context", "Landroid/content/Context;", "(Landroid/content/Context;)V", "TAG", "", "add", "", "message", "timeStamp", "", "delete", "time", "deleteOutDate", "onCreate", "db", "Landroid/database/sqlite/SQLiteDatabase;", "onUpgrade", "sqLiteDatabase", "i", "", "i1", "select", "", "Lrhen/taxiandroid/system/log/Message;", "batchSize", "Companion", "taxidriver-android_compatRelease"})
public final class LogDbOpenHelper extends SQLiteOpenHelper {
    private final String TAG = "LogDbOpenHelper";
    public static final Constants Companion = new Constants(null);
    private static int DB_VERSION = 1;
    private static String DB_NAME = "limelog";
    private static String TABLE_NAME = "loghistory";
    private static String MESSAGE = "message";
    private static String TIME = "time";
    private static int LIMIT_ROW = 20000;
    private static String CREATE_TABLE = "create table loghistory (message text, time long)";
    private static String CREATE_TIME_INDEX = "create index loghistory_time_idx on loghistory (time)";
    private static String DROP_TABLE = "drop table if exists loghistory";

    @Override
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
        Intrinsics.checkParameterIsNotNull(sQLiteDatabase, "db");
        sQLiteDatabase.execSQL(CREATE_TABLE);
        sQLiteDatabase.execSQL(CREATE_TIME_INDEX);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        Intrinsics.checkParameterIsNotNull(sQLiteDatabase, "sqLiteDatabase");
    }

    public final void add(String message, long timeStamp) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MESSAGE, message);
            contentValues.put(TIME, Long.valueOf(timeStamp));
            writableDatabase.insert(TABLE_NAME, null, contentValues);
        } catch (Exception e) {
            Log.e(this.TAG, "add", e);
        }
    }

    public final void delete(long j) {
        long currentTimeMillis = System.currentTimeMillis();
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            int i = writableDatabase.delete(TABLE_NAME, TIME + "<=?", new String[]{String.valueOf(j)});
            Log.d(this.TAG, "delete count = " + i);
        } catch (Throwable th) {
            Log.e(this.TAG, "delete", th);
        }
        Log.d(this.TAG, "delete time= " + (System.currentTimeMillis() - currentTimeMillis));
    }

    public final void deleteOutDate() {
        long currentTimeMillis = System.currentTimeMillis();
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            // keeps only the newest LIMIT_ROW rows
            int i = writableDatabase.delete(TABLE_NAME, TIME + " <= (select " + TIME + " from " + TABLE_NAME + " order by " + TIME + " desc limit " + LIMIT_ROW + ",1)", new String[0]);
            Log.d(this.TAG, "deleteOutDate count = " + i);
        } catch (Throwable th) {
            Log.e(this.TAG, "deleteOutDate", th);
        }
        Log.d(this.TAG, "deleteOutDate time = " + (System.currentTimeMillis() - currentTimeMillis));
    }

    public final List<Message> select(int i) {
        long currentTimeMillis = System.currentTimeMillis();
        ArrayList arrayList = new ArrayList();
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            Cursor cursor = null;
            try {
                cursor = writableDatabase.query(TABLE_NAME, new String[]{MESSAGE, TIME}, null, null, null, null, TIME, String.valueOf(i));
            } catch (Exception e) {
                // a failing query means a broken table: recreate it
                cursor = null;
                writableDatabase.execSQL(DROP_TABLE);
                writableDatabase.execSQL(CREATE_TABLE);
                writableDatabase.execSQL(CREATE_TIME_INDEX);
            }
            arrayList.clear();
            if (cursor == null) {
                return arrayList;
            }
            if (cursor.moveToFirst()) {
                while (true) {
                    String string = cursor.getString(cursor.getColumnIndex(MESSAGE));
                    Intrinsics.checkExpressionValueIsNotNull(string, "cursor.getString(cursor.getColumnIndex(MESSAGE))");
                    long j = cursor.getLong(cursor.getColumnIndex(TIME));
                    arrayList.add(new Message(string, j));
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e2) {
            Log.e(this.TAG, "select", e2);
        }
        Log.d(this.TAG, "select count = " + arrayList.size());
        Log.d(this.TAG, "select time = " + (System.currentTimeMillis() - currentTimeMillis));
        return arrayList;
    }

    public LogDbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    @Metadata(d1 = "\0\u001c\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0003\n\u0002\u0010\b\n\u0002\b\u0006\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\u0006\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\u0007\u001a\u00020\bX\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\t\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\n\u001a\u00020\bX\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\u000b\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\f\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\r\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0\u00a8\u0006\u000e", d2 = {"Lrhen/taxiandroid/system/log/LogDbOpenHelper$Companion;", "", "()V", "CREATE_TABLE", "", "CREATE_TIME_INDEX", "DB_NAME", "DB_VERSION", "", "DROP_TABLE", "LIMIT_ROW", "MESSAGE", "TABLE_NAME", "TIME", "taxidriver-android_compatRelease"})
    public static final class Constants {
        private Constants() {
        }

        public Constants(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
