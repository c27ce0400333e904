/*
 * Process-wide singleton that opens the notice database once and inserts Notice rows under one
 * static lock, so getInstance and insert never overlap. If an insert throws, it closes the
 * connection, tries to delete the database file and builds a new helper; callers see only a status
 * code.
 */
package com.telvanix.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.util.AppLog;
import com.telvanix.lib.util.DeviceUtil;

public final class NoticeStore 
{
	private NoticeDbHelper dbHelper;
	
	private static NoticeStore instance = null;
	private static Object lock = new Object();
	
	/**
	 * Constructor
	 * 
	 * @param context Context information
	 */
	private NoticeStore(Context context)
	{
		AppLog.debug("NoticeStore::NoticeStore()");
		this.createDatabase(context);
	}
	
	/**
	 * 
	 * @param context Context information
	 * @return NoticeStore instance
	 */
	public static NoticeStore getInstance(Context context)
	{
		synchronized(lock)
		{
			if (instance == null)
			{
				// Only the first caller's context is kept; contexts passed later are ignored.
				instance = new NoticeStore(context);
			}
			return instance;
		}
	}
	
	/**
	 * Create database, if need
	 */
	private void createDatabase(Context context)
	{
		AppLog.debug("NoticeStore::createDatabase()");
		this.dbHelper = new NoticeDbHelper(context);
		// Opening the database here runs onCreate or onUpgrade at construction instead of at the
		// first insert.
		this.dbHelper.getWritableDatabase();
	}
	
	/**
	 * Add Notice info to DB
	 * 
	 * @param noticeinfo Notice
	 * @return 0: success, -1000: insert failed
	 */
	public final int insert(Notice noticeinfo)
 	{
		SQLiteDatabase db = null;
		long rowId = -1;
		
		int returnValue = 0;
		
		AppLog.debug("NoticeStore::insert()");
		
		synchronized(lock)
		{
			try
			{
				// get writable database
				db = this.dbHelper.getWritableDatabase();
				
				// insert record to database
				ContentValues values = new ContentValues();
				// Nulls are replaced because these columns are NOT NULL. A null noticeinfo throws
				// here and goes down the recovery path.
				values.put("PACKAGE_NAME", (noticeinfo.packageName != null) ? noticeinfo.packageName : "");
				values.put("ID_NAME", (noticeinfo.notificationId != null) ? noticeinfo.notificationId : "");
				values.put("URI_NAME", (noticeinfo.uri != null) ? noticeinfo.uri : "");
				values.put("MSG_NAME", (noticeinfo.message != null) ? noticeinfo.message : new byte[0]);
				values.put("LIFESPAN_NAME", noticeinfo.lifespan);
				values.put("SENDER_NAME", (noticeinfo.sender != null) ? noticeinfo.sender : "");
				values.put("TITLE_NAME", (noticeinfo.title != null) ? noticeinfo.title : "");
				values.put("CATEGORY_NAME", noticeinfo.category);
				values.put("MSGTYPE_NAME", noticeinfo.msgType);
				values.put("MSGFORMAT_NAME", noticeinfo.msgFormat);
				
				db.beginTransaction();
				
				// SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so
				// that case yields -1000 without deleting the database.
				rowId = db.insert("client_notices", null, values);
				
				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				// error
				AppLog.warn("NoticeStore::" + e.toString());
				
				// close db, then remove db file and recreate it
				if (db != null)
				{
					try
					{
						db.close();
					}
					catch (Exception ignore) {}
				}
				
				try
				{
					// Uses the app-wide context, not the one given to getInstance.
					Context context = DeviceUtil.getAppContext();
					
					// reinit db data before create a connection
					String path = "/data/data/" + AppSettings.packageName + "/databases/";
					
					AppLog.debug("NoticeStore::database file directory > " + path);
					
					String dbFilePath = path + "client_notice.db";
					// The delete result is only logged; a new helper is created either way.
					boolean result = context.deleteDatabase(dbFilePath);
					AppLog.debug("NoticeStore::deleteDatabaseFile() return " + result);
					
					createDatabase(context);
				}
				catch (Exception ignore)
				{
				}
			}
			finally
			{
				if (db != null)
				{
					try
					{
						// Commits only if setTransactionSuccessful ran, otherwise rolls back;
						// errors are swallowed, for example when the catch block already closed
						// db.
						db.endTransaction();
					}
					catch (Exception ignore) {}
					
					try
					{
						// Each insert closes the connection, so the next insert reopens it through
						// getWritableDatabase.
						db.close();
					}
					catch (Exception ignore) {}
				}
			}
			
			// rowId is still -1 after a failed insert or any exception, so both cases return
			// -1000.
			if (rowId < 0)
			{
				returnValue = -1000;
			}
		}
			
		return returnValue;
	}
}
