/*
 * Defines the client_notices table through SQLiteOpenHelper at schema version 3. onCreate builds
 * the full table, onUpgrade adds the columns that older versions lack, and onDowngrade drops and
 * recreates the table, discarding every stored row.
 */
package com.telvanix.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvanix.lib.util.AppLog;

final class NoticeDbHelper extends SQLiteOpenHelper
{
    public NoticeDbHelper(Context context)
    {
        // A stored version below 3 triggers onUpgrade and one above 3 triggers onDowngrade; the
        // null factory selects the default cursor.
        super(context, "client_notice.db", (SQLiteDatabase.CursorFactory)null, 3);
    }
    
    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        AppLog.debug("NoticeDbHelper::onCreate()");
        // Every NOT NULL column without a default must be supplied on each insert; LIFESPAN_NAME
        // alone may be null.
        String s = "CREATE TABLE client_notices ( _id INTEGER PRIMARY KEY AUTOINCREMENT, PACKAGE_NAME TEXT NOT NULL, ID_NAME TEXT NOT NULL, URI_NAME TEXT NOT NULL, MSG_NAME BLOB NOT NULL, LIFESPAN_NAME INTEGER, SENDER_NAME text not null default ('알림톡'), TITLE_NAME text not null default ('알림톡'), CATEGORY_NAME INTEGER not null, MSGTYPE_NAME INTEGER not null, MSGFORMAT_NAME INTEGER not null);";
        db.execSQL(s);
    }
    
    @Override
    public final void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        AppLog.debug("NoticeDbHelper::onDowngrade() " + oldVersion + ", " + newVersion);
        database.execSQL("DROP TABLE IF EXISTS client_notices");
        onCreate(database);
    }
    
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        AppLog.debug("NoticeDbHelper::onUpgrade()");
        // each case falls through so older schemas receive all later columns
        switch(oldVersion)
        {
            // From version 1, execution falls through cases 2 and 3 and adds all five columns;
            // from version 2, it adds TITLE_NAME, MSGFORMAT_NAME and CATEGORY_NAME.
            case 1:
                String s = "ALTER TABLE client_notices ADD SENDER_NAME text default ('알림톡') not null";
                db.execSQL(s);
                // Rows that existed before the upgrade get message type 4, while a freshly created
                // table has no default for this column.
                s = "ALTER TABLE client_notices ADD MSGTYPE_NAME INTEGER default (4) not null";
                db.execSQL(s);
            case 2:
                s = "ALTER TABLE client_notices ADD TITLE_NAME text default ('알림톡') not null";
                db.execSQL(s);
                s = "ALTER TABLE client_notices ADD MSGFORMAT_NAME INTEGER default (0) not null";
                db.execSQL(s);
            case 3:
                s = "ALTER TABLE client_notices ADD CATEGORY_NAME INTEGER default (0) not null";
                db.execSQL(s);
                break;
                
            default:
                break;
        }
    }
}
