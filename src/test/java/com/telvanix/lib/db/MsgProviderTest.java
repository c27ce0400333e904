package com.telvanix.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.telvanix.lib.PushApis;
import com.telvanix.lib.PushManager;
import com.telvanix.lib.conf.ServiceConstants;
import com.telvanix.lib.receiver.PushEventReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MsgProviderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String pkg = app.getPackageName();
	private final ContentResolver resolver = app.getContentResolver();

	@Before
	public void started() {
		PushManager.state = 0;
		new LocalSettings(app);
		LocalSettings.setLibState(2);
	}

	private long insert(String msgId, byte[] msg) {
		ContentValues v = new ContentValues();
		v.put("package", pkg);
		if (msgId != null)
			v.put("msgid", msgId);
		v.put("msg", msg);
		v.put("sender", "s");
		v.put("msgtype", 0);
		v.put("title", "t");
		v.put("msgformat", 0);
		v.put("category", 0);
		return ContentUris.parseId(resolver.insert(Uri.parse("content://" + pkg + "_SPNS/message_insert"), v));
	}

	@Test
	public void storedMessagesAreDeliveredOnceAndRemoved() {
		// format 0 body: little-endian count, (key length, value length) pairs, then the bytes
		ByteBuffer body = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
		body.putShort((short) 1).putShort((short) 5).putShort((short) 2).put("alerthi".getBytes());
		assertTrue(insert("m1", body.array()) > 0);
		assertTrue(insert("m2", body.array()) > 0);
		LocalSettings settings = new LocalSettings(app);
		settings.isDuplicated("m1");
		settings.saveMessageId("m1");

		Intent stored = new Intent(ServiceConstants.pushReceiveAction + pkg).putExtra("ID", pkg)
				.putExtra("data_type", 1).putExtra("push_db_saved", true).putExtra("push_msg_type", 0);
		new PushEventReceiver().onReceive(app, stored);

		List<Intent> delivered = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (PushApis.INTENT.ACTION_RECEIVE.equals(i.getAction()))
				delivered.add(i);
		assertEquals(1, delivered.size());
		Bundle msg = delivered.get(0).getExtras();
		assertEquals("m2", msg.getString("push_msg_id"));
		assertEquals("hi", msg.getString("alert"));
		assertEquals("t", msg.getString("push_msg_title"));
		assertEquals(0, new MsgStore(app, pkg).getMessages(pkg).size());
		assertTrue(settings.isDuplicated("m2"));
	}

	@Test
	public void insertAndDeleteReportFailures() {
		assertEquals(-1001, insert("", new byte[1]));
		assertEquals(-1000, insert(null, new byte[1]));
		MsgStore store = new MsgStore(app, pkg);
		assertTrue(insert("m3", new byte[1]) > 0);
		assertEquals(-1001, store.deleteMessage(pkg, ""));
		assertEquals(0, store.deleteMessage(pkg, "m3"));
		assertEquals(-1003, store.deleteMessage(pkg, "m3"));
		assertEquals(-1006, store.deleteMessage("no.such.app", "m3"));
		// a selection the table cannot answer fails alone and keeps the stored messages
		assertTrue(insert("m4", new byte[1]) > 0);
		assertEquals(-1000, resolver.delete(Uri.parse("content://" + pkg + "_SPNS/message_delete"), "nosuch = 1", null));
		assertEquals(1, store.getMessages(pkg).size());
	}

	@Test
	public void aNewerNoticeSchemaIsRebuilt() {
		SQLiteDatabase newer = app.openOrCreateDatabase("client_notice.db", 0, null);
		newer.execSQL("CREATE TABLE client_notices (_id INTEGER PRIMARY KEY)");
		newer.setVersion(4);
		newer.close();
		assertEquals(3, new NoticeDbHelper(app).getWritableDatabase().getVersion());
	}

	@Test
	public void appStateTellsWhetherTheLibraryIsStarted() {
		MsgStore store = new MsgStore(app, pkg);
		assertEquals("2", resolver.getType(Uri.parse("content://" + pkg + "_SPNS/app_state")));
		assertTrue(store.isStarted(pkg));
		LocalSettings.setLibState(4);
		assertFalse(store.isStarted(pkg));
	}
}
