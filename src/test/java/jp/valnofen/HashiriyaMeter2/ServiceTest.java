/*
 * Tests Meter2Service and its helpers directly: logging of battery and temperature changes,
 * stopping and restarting, the ongoing notification and its settings, the boot receiver, creating
 * and upgrading the database, and saving and loading settings. They also cover the sorted step
 * list and the running-service check. Settings are usually set straight on the static fields and
 * pushed with broadcasts, with no settings screen.
 */
package jp.valnofen.HashiriyaMeter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServiceTest extends MeterTestBase {

	@Test
	public void batteryLogWritesARowOnlyWhenTheWholeValueChanges() {
		// Levels 53, 53, 52, 52 log 53 and 52. Temperatures 367, 367, 369, 351 are whole degrees
		// 36, 36, 36, 35, so only 36 and 35 are logged.
		startService();
		sendBattery(53, 100, 367, 4000);
		sendBattery(53, 100, 367, 4000);
		sendBattery(52, 100, 369, 4000);
		sendBattery(52, 100, 351, 4000);
		assertEquals("53;52;", rows("BATTERY_1", "BATTERY"));
		assertEquals("36;35;", rows("TEMP_1", "TEMP"));
	}

	@Test
	public void stoppedServiceNoLongerLogsAndAStartedOneDoesAgain() {
		// Creating, starting and then destroying the service leaves no receiver, so the next
		// broadcast writes no row and posts nothing.
		Robolectric.buildService(Meter2Service.class).create().startCommand(0, 1).destroy();
		sendBattery(53, 100, 367, 4000);
		assertEquals("", rows("BATTERY_1", "BATTERY"));
		assertNull(posted());
		// 開始し直すと受信を登録し直し、残っている電池の放送から記録する
		startService();
		sendBattery(52, 100, 367, 4000);
		// 53 comes from the sticky broadcast sent while stopped, and 52 from the new one.
		assertEquals("53;52;", rows("BATTERY_1", "BATTERY"));
		assertEquals("notifi_batt1_52", notificationIcon());
	}

	@Test
	public void notificationShowsReadingsAndFollowsItsSettings() {
		startService();
		sendBattery(53, 100, 367, 4123);
		Notification n = posted();
		// The notification must carry the ongoing flag.
		assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals("notifi_batt1_53", notificationIcon());
		assertEquals("Batt53%", notificationText(R.id.textView2));
		assertEquals("Temp36C", notificationText(R.id.textView3));
		assertEquals("Volt4.123V", notificationText(R.id.textView4));
		// Tapping the notification must open the settings screen.
		assertEquals(new ComponentName(app, Meter2Activity.class), shadowOf(n.contentIntent).getSavedIntent().getComponent());

		// The new unit and icon set only take effect on the next broadcast: 36 C shows as 97F, and
		// set 2 gives the notifi_batt3 icons.
		Meter2Service.c_f = 1;
		Meter2Service.notifiicon = 2;
		sendBattery(53, 100, 367, 4123);
		assertEquals("notifi_batt3_53", notificationIcon());
		assertEquals("Temp97F", notificationText(R.id.textView3));
		// 設定変更の放送ですぐに描き直す
		Meter2Service.notifiicon = 1;
		app.sendBroadcast(new Intent(Meter2Service.ACTION_NOTIFI_CHANGED));
		idle();
		assertEquals("notifi_batt2_53", notificationIcon());
		assertEquals("Temp97F", notificationText(R.id.textView3));
		// 非表示にすると消え、電池の放送でも戻らない
		Meter2Service.notifi = 1;
		app.sendBroadcast(new Intent(Meter2Service.ACTION_NOTIFI_CHANGED));
		idle();
		assertNull(posted());
		sendBattery(53, 100, 367, 4123);
		assertNull(posted());
	}

	@Test
	public void bootReceiverLogsBootAndShutdownAndStartsTheServiceOnUnlock() {
		// BOOT_COMPLETED logs 0 and SHUTDOWN logs 1, and neither starts the service; only
		// USER_PRESENT does.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle();
		assertEquals("0;1;", rows("BOOT_1", "BOOT"));
		assertNull(shadowOf(app).getNextStartedService());
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertEquals(new ComponentName(app, Meter2Service.class), shadowOf(app).getNextStartedService().getComponent());
	}

	/**
	 * Lists the user tables by name, leaving out android_metadata, which Android adds on its own.
	 */
	private String tables() {
		SQLiteDatabase db = new DataBase(app).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name <> ? ORDER BY name",
				new String[] { "table", "android_metadata" });
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append(';');
		}
		c.close();
		db.close();
		return sb.toString();
	}

	@Test
	public void databaseIsCreatedWithThreeTablesAndUpgradedFromVersionOne() {
		// Opening the database for the first time creates all three tables.
		assertEquals("BATTERY_1;BOOT_1;TEMP_1;", tables());
		app.deleteDatabase("HayshiriyaMeter2");
		// Builds a version 1 database under the same name, with only the battery and temperature
		// tables and one battery row.
		SQLiteOpenHelper version1 = new SQLiteOpenHelper(app, "HayshiriyaMeter2", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE BATTERY_1 (_id INTEGER PRIMARY KEY, TIME INTEGER, BATTERY INTEGER)");
				db.execSQL("CREATE TABLE TEMP_1 (_id INTEGER PRIMARY KEY, TIME INTEGER, TEMP INTEGER)");
				db.execSQL("INSERT INTO BATTERY_1 (TIME, BATTERY) VALUES (?, ?)", new Object[] { 1, 80 });
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		version1.getWritableDatabase().close();
		// Opening it again through DataBase must add BOOT_1 and keep the old row with value 80.
		assertEquals("BATTERY_1;BOOT_1;TEMP_1;", tables());
		assertEquals("80;", rows("BATTERY_1", "BATTERY"));
	}

	@Test
	public void settingsAreSavedAndReadBackWhenTheServiceIsCreated() {
		SharedPreferences share = app.getSharedPreferences("HashiriyaMeter2", Context.MODE_PRIVATE);
		Meter2Service.c_f = 1;
		Meter2Service.notifi = 1;
		Meter2Service.notifiicon = 2;
		Meter2Service.check2 = false;
		Meter2Service.seek3 = 90;
		Meter2Service.arrowG = 7;
		Meter2Service.lineB = 9;
		Meter2Service.setConfigC_F(share);
		Meter2Service.setConfigNotifi(share);
		Meter2Service.setConfigNotifiIcon(share);
		Meter2Service.setConfigCheck(share);
		Meter2Service.setConfigSeek(share);
		Meter2Service.setConfigArrow(share);
		Meter2Service.setConfigLine(share);
		// resetState clears the fields, so the values checked below can only come from the saved
		// preferences read when the service is created.
		resetState();

		startService();
		assertEquals(1, Meter2Service.c_f);
		assertEquals(1, Meter2Service.notifi);
		assertEquals(2, Meter2Service.notifiicon);
		assertFalse(Meter2Service.check2);
		assertEquals(90, Meter2Service.seek3);
		assertEquals(7, Meter2Service.arrowG);
		assertEquals(9, Meter2Service.lineB);
		// With check2 still true and seek2 reset to 51 by resetState, step 2 is off and step 3 is
		// 90, so the list is 0, 90, 153, 204, 255.
		assertEquals(Arrays.asList(0, 90, 153, 204, 255), Meter2Service.brig);

		// 数でない値やないキーは、フィールドをそのままにする
		share.edit().putString("c_f", "F").remove("notifiicon").commit();
		Meter2Service.getConfigC_F(share);
		Meter2Service.getConfigNotifiIcon(share);
		assertEquals(1, Meter2Service.c_f);
		assertEquals(2, Meter2Service.notifiicon);
	}

	@Test
	public void stepListIsSortedAndEmptyWhenNoStepIsEnabled() {
		// Steps 2 and 5 are off and seek1 is 200, leaving 200, 102, 153, 255, sorted to 102, 153,
		// 200, 255.
		Meter2Service.check2 = Meter2Service.check5 = false;
		Meter2Service.seek1 = 200;
		Meter2Service.setMyArrayList();
		assertEquals(Arrays.asList(102, 153, 200, 255), Meter2Service.brig);
		Meter2Service.check1 = Meter2Service.check3 = Meter2Service.check4 = Meter2Service.check6 = false;
		Meter2Service.setMyArrayList();
		// With every step off the list is empty, not null.
		assertEquals(Collections.emptyList(), Meter2Service.brig);
	}

	private void running(Class<?> service) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		// Replaces the running services with a single entry naming the given class.
		info.service = new ComponentName(app, service.getName());
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	@Test
	public void isServiceRunningTellsMeter2ServiceFromOthers() {
		// An empty list, or only another service running, both give false; only Meter2Service's
		// own class gives true.
		assertFalse(Meter2Service.isServiceRunning(app));
		running(BootBroadcast.class);
		assertFalse(Meter2Service.isServiceRunning(app));
		running(Meter2Service.class);
		assertTrue(Meter2Service.isServiceRunning(app));
	}
}
