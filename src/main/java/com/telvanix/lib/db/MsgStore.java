/*
 * Talks to message content providers that packages expose under the authority package name plus
 * MsgProvider.authoritySuffix, to delete one message by id, read all stored messages into
 * MsgRecord objects, or read an app state returned through getType. Deleting and reading first
 * require the target to be the own package or an installed one; isStarted makes no such check.
 */
package com.telvanix.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telvanix.lib.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public final class MsgStore {
	private Context context = null;
	private String ownPackageName = "";
	
	public MsgStore(Context context, String packageName) {
		this.context = context;
		this.ownPackageName = packageName;
	}
	
	/**
	 * getPackageInfo throws when the package is not installed; any exception is reported as not
	 * installed.
	 */
	private boolean isPackageInstalled(String packageName) {
		boolean retVal = true;
		
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			AppLog.warn("MsgStore::isPackageInstalled() " + e.toString());
			retVal = false;
		}
		
		AppLog.debug("MsgStore::isPackageInstalled(" + packageName + ") return " + retVal);
		return retVal;
	}
	
	/**
	 * Returns 0 on success, -1001 for a null or empty msgId, -1006 when the package is neither the
	 * own package nor installed, -1007 when the resolver throws IllegalArgumentException, and
	 * -1003 when no row was deleted. packageName must be non-null.
	 */
	public final int deleteMessage(String packageName, String msgId) {
		int ret = 0;
		int count = 0;
		
		AppLog.debug("MsgStore::delete() pkgName=" + packageName + ",msgId=" + msgId);
		
		if (msgId == null || msgId.equals("")) {
			ret = -1001;
		} else if (packageName.equals(ownPackageName) || isPackageInstalled(packageName)) {
			Uri uri = Uri.parse("content://" + packageName + MsgProvider.authoritySuffix + "/message_delete");
			
			try {
				count = context.getContentResolver().delete(uri, "msgid=?", new String[] { msgId });
			} catch (RuntimeException e) {
				// Other runtime exceptions fall through with count still 0, so they end as -1003.
				if (e instanceof IllegalArgumentException) {
					return -1007;
				}
			}
			
			AppLog.debug("delete: count = " + count);
			
			if (count <= 0) {
				ret = -1003;
			}
		} else {
			ret = -1006;
		}
		
		return ret;
	}
	
	public final List<MsgRecord> getMessages(String packageName) {
		AppLog.debug("MsgStore::get() pkgName=" + packageName);
		
		// Stays null for an empty name or an unavailable package; once the package passes, an
		// empty list means no rows or a failed query, and a failure partway through the cursor
		// returns the rows read so far.
		List<MsgRecord> ret = null;
		Cursor cursor = null;
		
		if (packageName == null || packageName.equals("")) {
			AppLog.error("get: invalid param.");
		} else if (packageName.equals(ownPackageName) || isPackageInstalled(packageName)) {
			ret = new ArrayList<MsgRecord>();
			final Uri uri = Uri.parse("content://" + packageName + MsgProvider.authoritySuffix + "/message_query");
			
			try {
				cursor = context.getContentResolver().query(uri, MsgProvider.ALL_COLUMNS, null, null, "_id ASC");
				
				if (cursor.moveToFirst()) {
					MsgRecord record = null;
					do {
						record = new MsgRecord();
						// Column positions follow the order of MsgProvider.ALL_COLUMNS passed to
						// query.
						record.packageName = cursor.getString(0);					// pkgName
						record.msgId       = cursor.getString(1); 					// id
						record.msgBody     = cursor.getBlob(2);						// message
						record.senderPhone = cursor.getString(3);					// senderPhone
						record.msgType	   = cursor.getInt(4);  					// msgType
						record.title	   = cursor.getString(5);				    // title
						record.msgFormat   = cursor.getInt(6);  					// msgFormat	
						AppLog.debug("get: package > " + record.packageName);
						AppLog.debug("get: id      > " + record.msgId);
						AppLog.debug("get: msg     > " + new String(record.msgBody));
						AppLog.debug("get: sphone  > " + record.senderPhone);
						AppLog.debug("get: msgType  > " + record.msgType);
						AppLog.debug("get: title  > " + record.title);
						AppLog.debug("get: msgFomat  > " + record.msgFormat);
						ret.add(record);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				AppLog.warn("MsgStore::getCursor() " + e.toString());
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		
		return ret;
	}
	
	public final boolean isStarted(String packageName) {
		AppLog.debug("MsgStore::isStarted() pkgName=" + packageName);
		
		boolean retVal = false;
		
		if (packageName == null || packageName.equals("")) {			
			AppLog.error("get: invalid param.");
		} else {
			try {
				Uri uri = Uri.parse("content://" + packageName + MsgProvider.authoritySuffix + "/app_state");
				AppLog.debug("MsgStore::isStarted() getType Uri = " + uri.toString());

				String type  = context.getContentResolver().getType(uri);
				// getType returns the state as text; a null or non-numeric value makes parseInt
				// throw, which leaves the result false.
				int state = Integer.parseInt(type); // 값이 int type으로 넘어오므로 parsing!!
				AppLog.debug("MsgStore::isStarted() state = " + state);

				// Only state 2 counts as started; every other value returns false.
				switch (state) {
				case 2:
					retVal = true;
					break;
				}
			} catch (Exception e) {
				AppLog.warn("MsgStore::isStarted() " + e.toString());
			}
		}
		return retVal;
	}
}
