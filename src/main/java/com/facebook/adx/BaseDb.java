package com.facebook.adx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds a single push-notification flag in a one-column table.
 */
public class BaseDb extends SQLiteOpenHelper {
    private static BaseDb sBaseDb;

    //database
    private static final String DB_NAME = "monster_ad";
    private static final int DB_VERSION = 1;

    //table

    public static final String TABLE_NOTIFICATION = "notification";

    //column

    public static final String COLUMN_PUSH_NOTIFICATION = "push_notification";

    /**
     * Synchronized so concurrent first calls share one helper.
     */
    public static synchronized BaseDb getInstance(Context context) {
        if (sBaseDb == null) {
            sBaseDb = new BaseDb(context);
        }

        return sBaseDb;
    }

    private BaseDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TABLE_NOTIFICATION + "(" +
                        COLUMN_PUSH_NOTIFICATION + " INTEGER" +
                        ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * Deleting every row before inserting keeps the table at one row at most. A true value is
     * stored as 1, false as 0.
     */
    public void setPushNotification(boolean pushNotification) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NOTIFICATION,null,null);
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_PUSH_NOTIFICATION,pushNotification?1:0);
        db.insert(TABLE_NOTIFICATION,COLUMN_PUSH_NOTIFICATION,contentValues);
    }

    public boolean canPushNotification(){
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NOTIFICATION,null);

        try {
            // With no stored row, pushing counts as allowed.
            if(cursor.getCount() <= 0){
                return true;
            }
            cursor.moveToFirst();
            int canPushNotification = cursor.getInt(cursor.getColumnIndex(COLUMN_PUSH_NOTIFICATION));

            // Only a stored 1 allows pushing. Any other value means not allowed.
            return canPushNotification == 1;
        } finally {
            cursor.close();
        }

    }


}
