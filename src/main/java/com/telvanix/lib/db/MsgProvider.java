/*
 * Exposes one SQLite table of push messages, pushmsg, through a ContentProvider whose authority is
 * the host package name plus "_SPNS". It has paths for insert, delete and query, and an app state
 * read served by getType. onCreate opens the database through MsgDbHelper and registers the paths,
 * and query, insert and delete then do their database work inside a lock on the provider instance.
 * Insert and delete notify the query URI, which query registers on each cursor it returns, so
 * observers can reload. Failures come back as sentinel numbers instead of exceptions, and on some
 * failures the database file is deleted and recreated empty, losing stored messages.
 */
package com.telvanix.lib.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.telvanix.lib.common.AppIdentity;
import com.telvanix.lib.util.AppLog;

public abstract class MsgProvider extends ContentProvider {

	protected static final String dbFileName = AppIdentity.getStoragePrefix() + "_msg.db";

	protected static final String authoritySuffix = "_SPNS";

	/**
	 * Names every column of pushmsg except _id.
	 */
	public static final String[] ALL_COLUMNS = { "package", "msgid", "msg",
			"sender", "msgtype", "title", "msgformat", "category" };

	private static final int MESSAGE_INSERT = 1;

	private static final int MESSAGE_DELETE = 2;

	private static final int MESSAGE_QUERY = 3;

	private static final int APP_STATE = 4;

	/**
	 * Being static, the matcher is shared by every provider instance in the process, and each
	 * onCreate adds its own authority's paths to it.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * Relative base for insert results: a new row 42 yields result/42, and a failed insert yields
	 * result/-1000.
	 */
	private static Uri resultUri = Uri.parse("result/");

	private String authority = "";

	private String packageName;

	private MsgDbHelper dbHelper = null;

	/**
	 * Held around all database work in query, insert and delete, including the recovery that
	 * replaces dbHelper.
	 */
	private Object lock = new Object();

	final class MsgDbHelper extends SQLiteOpenHelper {

		public MsgDbHelper(Context context) {
			// Schema version 5: opening a file with a lower version runs onUpgrade, and a higher
			// one runs onDowngrade.
			super(context, dbFileName, null, 5);
		}

		@Override
		public final synchronized SQLiteDatabase getReadableDatabase() {
			AppLog.debug("MsgDbHelper::getReadableDatabase()");
			return super.getReadableDatabase();
		}

		@Override
		public final synchronized SQLiteDatabase getWritableDatabase() {
			AppLog.debug("MsgDbHelper::getWritableDatabase()");
			return super.getWritableDatabase();
		}

		@Override
		public final void onCreate(SQLiteDatabase database) {
			AppLog.debug("MsgDbHelper::onCreate()");

			// All columns except _id are NOT NULL, so a ContentValues missing any of them cannot
			// be inserted.
			String createSql = "CREATE TABLE pushmsg "
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "package TEXT NOT NULL, " + "msgid TEXT NOT NULL, "
					+ "msg BLOB NOT NULL, " + "sender TEXT NOT NULL, "
					+ "msgtype INTEGER NOT NULL, "
					+ "title TEXT NOT NULL, "
					+ "msgformat INTEGER NOT NULL, "
					+ "category INTEGER NOT NULL" + ");";

			database.execSQL(createSql);
		}

		@Override
		public final void onOpen(SQLiteDatabase database) {
			AppLog.debug("MsgDbHelper::onOpen()");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			AppLog.debug("MsgDbHelper::onUpgrade() " + oldVersion + ", "
					+ newVersion);

			// each step falls through to apply all later schema changes
			switch (oldVersion) {
			case 1:
				database.execSQL("ALTER TABLE pushmsg "
						+ "ADD sender TEXT DEFAULT('PushBox') not null;");
				database.execSQL("ALTER TABLE pushmsg "
						+ "ADD msgtype INTEGER DEFAULT(1) not null;");

			case 2:
				database.execSQL("ALTER TABLE pushmsg "
						+ "ADD title TEXT DEFAULT('PushBox') not null;");
				database.execSQL("ALTER TABLE pushmsg "
						+ "ADD msgformat INTEGER DEFAULT(0) not null;");

			case 3:
				database.execSQL("ALTER TABLE pushmsg "
						+ "ADD category INTEGER DEFAULT(0) not null;");
				break;
			default:
				break;
			}
		}

		@Override
		public final void onDowngrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			AppLog.debug("MsgDbHelper::onDowngrade() " + oldVersion + ", "
					+ newVersion);

			// Dropping the table discards every stored message before the current schema is
			// rebuilt.
			database.execSQL("DROP TABLE IF EXISTS pushmsg");
			onCreate(database);
		}
	}

	@Override
	public boolean onCreate() {
		// packageName must be set first, since createDatabase logs it and deleteDatabaseFile
		// builds the file path from it.
		packageName = getContext().getPackageName();
		AppLog.debug("[" + packageName + "] MsgProvider::onCreate()");

		createDatabase();

		// The authority is only known here, so queryUri and the matcher work only after onCreate.
		authority = packageName + authoritySuffix;

		uriMatcher.addURI(authority, "message_insert", MESSAGE_INSERT);
		uriMatcher.addURI(authority, "message_delete", MESSAGE_DELETE);
		uriMatcher.addURI(authority, "message_query", MESSAGE_QUERY);
		uriMatcher.addURI(authority, "app_state", APP_STATE);

		return true;
	}

	private Uri queryUri() {
		return Uri.parse("content://" + authority + "/message_query");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		AppLog.debug("[" + packageName + "] MsgProvider::query() uri="
				+ uri.getPath() + ",selection=" + selection);

		// Only the message_query path is served; any other URI throws IllegalArgumentException.
		switch (uriMatcher.match(uri)) {
		case MESSAGE_QUERY:
			Cursor cursor = null;

			synchronized (lock) {
				SQLiteDatabase database = dbHelper.getReadableDatabase();

				try {
					// The sortOrder argument is not passed on, so rows always come back in _id
					// order, which is insertion order.
					cursor = database.query("pushmsg", projection, selection, selectionArgs,
							null, null, "_id ASC");
					if (cursor != null) {
						cursor.setNotificationUri(getContext()
								.getContentResolver(), uri);
					}
				} catch (Exception e) {
					// A failed query is logged and null is returned to the caller.
					AppLog.warn("[" + packageName + "] MsgProvider::query() "
							+ e.toString());
				}
			}

			return cursor;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		AppLog.debug("[" + packageName + "] MsgProvider::insert() uri="
				+ uri.getPath() + ",values="
				+ ((values != null) ? values.toString() : ""));

		switch (uriMatcher.match(uri)) {
		case MESSAGE_INSERT:
			Uri insertUri;

			// result ids: -1000 when the insert failed, -1001 when there is no message id
			if (values != null) {
				// Only an empty msgid gives -1001 here. A missing msgid reads as null, passes this
				// test, then fails the NOT NULL constraint and gives -1000.
				if (!"".equals(values.getAsString("msgid"))) {

					long rowId = -1;

					synchronized (lock) {
						SQLiteDatabase database = dbHelper
								.getWritableDatabase();

						try {
							database.beginTransaction();
							// SQLiteDatabase.insert catches SQL errors such as constraint failures
							// itself and returns -1, so those end in -1000 without the recovery
							// below.
							rowId = database.insert("pushmsg", null, values);
							database.setTransactionSuccessful();
						} catch (Exception e) {
							AppLog.warn("[" + packageName
									+ "] MsgProvider::insert() " + e.toString());
							if (database != null) {
								try {
									database.close();
								} catch (Exception ex) {
								}
							}

							// Recovery for any exception thrown above deletes the file and
							// replaces dbHelper with a fresh empty database, so every earlier
							// message is gone. Errors during recovery are swallowed, and rowId
							// stays -1.
							try {
								deleteDatabaseFile();
								createDatabase();
							} catch (Exception ex) {
							}
						} finally {
							// endTransaction can fail once the catch has closed the database, so
							// its error is swallowed.
							if (database != null) {
								try {
									database.endTransaction();
								} catch (Exception ex) {
								}
							}
						}

						if (rowId >= 0) {
							insertUri = ContentUris.withAppendedId(resultUri,
									rowId);
							// The result URI and the query URI that open cursors watch are notified.
							getContext().getContentResolver().notifyChange(
									insertUri, null);
							getContext().getContentResolver().notifyChange(queryUri(), null);
						} else {
							insertUri = ContentUris.withAppendedId(resultUri,
									-1000L);
						}
					}

				} else {
					insertUri = ContentUris.withAppendedId(resultUri,
							-1001L);
				}
			} else {
				insertUri = ContentUris.withAppendedId(resultUri,
						-1001L);
			}

			return insertUri;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		AppLog.debug("[" + packageName + "] MsgProvider::delete() uri="
				+ uri.getPath() + ",selection=" + selection);

		// stays -1000 when the delete fails
		int count = -1000;

		switch (uriMatcher.match(uri)) {
		case MESSAGE_DELETE:
			synchronized (lock) {
				// A delete that fails on a corrupt file goes through the same delete-and-recreate
				// recovery as insert; a bad selection only fails.
				SQLiteDatabase database = dbHelper.getWritableDatabase();

				try {
					database.beginTransaction();
					// A null selection deletes every row, and count becomes the number of rows
					// removed.
					count = database.delete("pushmsg", selection, selectionArgs);
					database.setTransactionSuccessful();
				} catch (Exception e) {
					AppLog.warn("[" + packageName
							+ "] MsgProvider::delete() " + e.toString());
					if (e instanceof SQLiteDatabaseCorruptException) {
						if (database != null) {
							try {
								database.close();
							} catch (Exception ex) {
							}
						}

						try {
							deleteDatabaseFile();
							createDatabase();
						} catch (Exception ex) {
						}
					}
				} finally {
					if (database != null) {
						try {
							database.endTransaction();
						} catch (Exception ex) {
						}
					}
				}

				// Zero rows and the -1000 failure value both skip notification.
				if (count > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
					getContext().getContentResolver().notifyChange(queryUri(), null);
				}
			}

			return count;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// No row is ever changed, and 0 is always returned.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		AppLog.debug("[" + packageName + "] MsgProvider::getType() uri="
				+ uri.getPath());

		switch (uriMatcher.match(uri)) {
		case APP_STATE:
			// For app_state this returns the app state number as text instead of a MIME type.
			// LocalSettings is constructed with this context before its static getLibState is
			// read.
			Context context = getContext();
			new LocalSettings(context);

			int state = LocalSettings.getLibState();
			AppLog.debug("[" + context.getPackageName()
					+ "] MsgProvider::getType() state = " + state);
			return Integer.toString(state);

		default:
			// Every other URI, including the message paths, reports no MIME type.
			return null;
		}
	}

	private void createDatabase() {
		AppLog.debug("[" + packageName + "] MsgProvider::createDatabase()");
		dbHelper = new MsgDbHelper(getContext());
		// Opening for writing creates the file or runs onUpgrade or onDowngrade right away,
		// instead of waiting for the first request.
		dbHelper.getWritableDatabase(); // create and open
	}

	public boolean deleteDatabaseFile() {
		// The path assumes the standard app data directory for packageName; deleteDatabase returns
		// false when no such file existed.
		String dbPath = "/data/data/" + packageName + "/databases/";
		AppLog.debug("database file directory > " + dbPath);
		boolean result = getContext().deleteDatabase(dbPath + dbFileName);
		AppLog.debug("[" + packageName
				+ "] MsgProvider::deleteDatabaseFile() return " + result);

		return result;
	}

	@Override
	public void onLowMemory() {
		// Nothing is released under memory pressure; the call is only logged.
		AppLog.debug("[" + packageName + "] MsgProvider::onLowMemory()");
	}
}
