/*
 * Robolectric tests for the home-screen meter widgets, driven through helpers inherited from
 * MeterTestBase. Each test starts Meter2Service, places widgets, then feeds readings with
 * sendBattery (level, scale, temperature in tenths of a degree, millivolts) and checks the text
 * and background each widget draws. Switch widgets are tapped and rebuilt to show that the dial,
 * text and tap survive a home-screen rebuild. Static fields on Meter2Service (c_f, brig, volt) are
 * shared state that the tests set and read directly.
 */
package jp.valnofen.HashiriyaMeter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class WidgetsTest extends MeterTestBase {

	/**
	 * getNextStartedService takes the service off the shadow's queue, so each call returns the
	 * next one started and the calls must follow the order of starts.
	 */
	private String startedService() {
		return shadowOf(app).getNextStartedService().getComponent().getClassName();
	}

	private String startedActivity() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void batteryWidgetsShowPercentAndFogAndOpenTheScreen() {
		// Placing a widget must itself start Meter2Service, so the started service is checked
		// straight after each placement and before startService adds its own start.
		int one = place(Battery1.class, R.layout.battery1);
		assertEquals(Meter2Service.class.getName(), startedService());
		int two = place(Battery2.class, R.layout.battery2);
		assertEquals(Meter2Service.class.getName(), startedService());
		startService();

		// 53 of 100 is shown as "53%" with a clear background, while 20 of 100 turns the
		// background to blue fog.
		sendBattery(53, 100, 300, 4000);
		for (int id : new int[] { one, two }) {
			assertEquals("53%", text(id));
			assertEquals("clearback", shown(id, R.id.imageView5));
		}
		sendBattery(20, 100, 300, 4000);
		for (int id : new int[] { one, two }) {
			assertEquals("20%", text(id));
			assertEquals("blue_fog", shown(id, R.id.imageView5));
			click(id);
			assertEquals(Meter2Activity.class.getName(), startedActivity());
		}
	}

	@Test
	public void tempWidgetsShowCelsiusOrFahrenheitAndFogOutsideRange() {
		startService();
		int one = place(Temp1.class, R.layout.temp1);
		int two = place(Temp2.class, R.layout.temp2);
		// 367 tenths of a degree is shown as "36C", so the tenth is dropped rather than rounded
		// up.
		sendBattery(57, 100, 367, 4000);
		for (int id : new int[] { one, two }) {
			assertEquals("36C", text(id));
			assertEquals("clearback", shown(id, R.id.imageView5));
		}
		// c_f is static and switches every temperature widget to Fahrenheit; it is set back to 0
		// so the range checks below run in Celsius.
		Meter2Service.c_f = 1;
		sendBattery(57, 100, 367, 4000);
		assertEquals("97F", text(one));
		assertEquals("97F", text(two));
		Meter2Service.c_f = 0;
		// 149 (14.9 degrees) and 450 (45.0 degrees) both fall outside the clear range and turn the
		// background to fog.
		for (int tenths : new int[] { 149, 450 }) {
			sendBattery(57, 100, tenths, 4000);
			assertEquals("blue_fog", shown(one, R.id.imageView5));
			assertEquals("blue_fog", shown(two, R.id.imageView5));
		}
	}

	@Test
	public void voltWidgetsShowVoltsAndKeepTheReading() {
		startService();
		int one = place(Volt1.class, R.layout.volt1);
		int two = place(Volt2.class, R.layout.volt2);
		// Millivolts are shown as volts with trailing zeros dropped: 4123 gives "4.12V" and 4200
		// gives "4.2V"; 4200 and 3420 are fogged, 4123 and 3800 are not.
		String[][] cases = { { "4123", "4.12V", "clearback" }, { "4200", "4.2V", "blue_fog" },
				{ "3800", "3.8V", "clearback" }, { "3420", "3.42V", "blue_fog" } };
		for (String[] c : cases) {
			sendBattery(57, 100, 300, Integer.parseInt(c[0]));
			for (int id : new int[] { one, two }) {
				assertEquals(c[1], text(id));
				assertEquals(c[2], shown(id, R.id.imageView5));
			}
		}
		// The last reading, 3420, must also reach the notification, and a plain widget update must
		// redraw from the kept value rather than blank it.
		assertEquals("Volt3.42V", notificationText(R.id.textView4));
		update(Volt1.class);
		update(Volt2.class);
		assertEquals("3.42V", text(one));
		assertEquals("3.42V", text(two));
		assertEquals(3420, Meter2Service.volt);
	}

	/** データ領域の大きさ（MB）を StatFs に与える。ブロックは 4096 バイト。 */
	private void storage(int totalMb, int availableMb) {
		// 256 blocks of 4096 bytes make one megabyte, so 800 MB becomes 204800 blocks; free and
		// available blocks are set equal.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), totalMb * 256, availableMb * 256, availableMb * 256);
	}

	@Test
	public void memWidgetsShowStorageInUse() {
		startService();
		int one = place(Mem1.class, R.layout.mem1);
		int two = place(Mem2.class, R.layout.mem2);
		// The space in use is total minus available: 800 minus 400 leaves 400 MB, shown as "400M";
		// 4000 minus 500 leaves 3500 MB, shown as "3.42G" with fog.
		Object[][] cases = { { 800, 400, "400M", "clearback" }, { 4000, 500, "3.42G", "blue_fog" },
				{ 12000, 4000, "7.8G", "clearback" } };
		for (Object[] c : cases) {
			storage((Integer) c[0], (Integer) c[1]);
			// Widgets are only redrawn on a battery reading, so one is sent after each storage
			// change.
			sendBattery(57, 100, 300, 4000);
			for (int id : new int[] { one, two }) {
				assertEquals(c[2], text(id));
				assertEquals(c[3], shown(id, R.id.imageView5));
			}
		}
	}

	@Test
	public void wifiWidgetsSwitchWifiOnTap() {
		startService();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		int one = place(Wifi1.class, R.layout.wifi1);
		int two = place(Wifi2.class, R.layout.wifi2);
		assertEquals("ON", text(one));
		assertEquals("ON", text(two));
		// Each tap flips the real Wi-Fi state, and the widget's text follows it.
		click(one);
		assertEquals(false, wifi.isWifiEnabled());
		assertEquals("OFF", text(one));
		click(two);
		assertEquals(true, wifi.isWifiEnabled());
		assertEquals("ON", text(two));
		// ホーム画面が作り直しても、文字盤・針・文字が残り、タップで切り替わる
		rebuild(one);
		assertEquals("OFF", text(one));
		rebuild(two);
		click(two);
		rebuild(two);
		assertEquals("OFF", text(two));
		click(one);
		rebuild(one);
		assertEquals("ON", text(one));
		// A battery reading, a plain update and more rebuilds must not lose the Wi-Fi widget's
		// state or its tap handler.
		sendBattery(57, 100, 300, 4000);
		rebuild(one);
		rebuild(two);
		update(Wifi2.class);
		rebuild(two);
		assertEquals("ON", text(two));
		click(two);
		assertEquals(false, wifi.isWifiEnabled());
	}

	@Test
	public void bluetoothWidgetsSwitchBluetoothOnTap() {
		startService();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.disable();
		// 二つずつ置いても一度だけ切り替わり、どれも同じ状態を示す。作り直しても文字盤・針・タップが残る
		int[] ones = { place(Bluetooth1.class, R.layout.bluetooth1), place(Bluetooth1.class, R.layout.bluetooth1) };
		int[] twos = { place(Bluetooth2.class, R.layout.bluetooth2), place(Bluetooth2.class, R.layout.bluetooth2) };
		assertEquals("OFF", text(ones[0]));
		assertEquals("OFF", text(twos[0]));
		click(ones[0]);
		assertEquals(true, adapter.isEnabled());
		for (int id : ones) {
			rebuild(id);
			assertEquals("ON", text(id));
		}
		click(twos[1]);
		assertEquals(false, adapter.isEnabled());
		for (int id : twos) {
			rebuild(id);
			assertEquals("OFF", text(id));
		}
		sendBattery(57, 100, 300, 4000);
		rebuild(ones[1]);
		assertEquals("OFF", text(ones[1]));
		click(ones[1]);
		assertEquals(true, adapter.isEnabled());
	}

	private int brightness() throws Exception {
		return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
	}

	@Test
	public void brightnessWidgetsStepThroughBrig() throws Exception {
		ContentResolver cr = app.getContentResolver();
		// 102 of 255 is the 40% step.
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 102);
		startService();
		int one = place(Brightness1.class, R.layout.brightness1);
		int two = place(Brightness2.class, R.layout.brightness2);
		assertEquals("40%", text(one));
		assertEquals("40%", text(two));
		// 既定の段階は 0, 51, 102, 153, 204, 255
		click(one);
		assertEquals(153, brightness());
		assertEquals("60%", text(one));
		click(two);
		assertEquals(204, brightness());
		assertEquals("80%", text(two));
		// ホーム画面が作り直しても、文字盤・針が残り、タップで次の段階へ進む
		rebuild(one);
		rebuild(two);
		// 上の段階がなければ最初の段階（0 は 1 として書く）に戻る
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 255);
		click(one);
		assertEquals(1, brightness());
		assertEquals("0%", text(one));
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 255);
		click(two);
		assertEquals(1, brightness());
		// 段階がなければ何も変わらない
		Meter2Service.brig.clear();
		click(one);
		click(two);
		assertEquals(1, brightness());
	}

	@Test
	public void introsRunBesideTheMainThreadAndEndOnTheReading() throws Exception {
		startService();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
		sendBattery(57, 100, 367, 4000);
		int[] ids = new int[PhoneRun.WIDGETS.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = place(PhoneRun.WIDGETS.get(i), PhoneRun.LAYOUTS[i]);
		}
		// Before the intro runs, the lamp image of the third widget is not set yet.
		assertNull(shown(ids[2], R.id.imageView4));
		// 演出は一つ約 5 秒眠る：放送はすぐに戻り、演出は別のスレッドで流れる
		long start = System.currentTimeMillis();
		for (int i = 0; i < ids.length; i++) {
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, PhoneRun.WIDGETS.get(i)));
		}
		idle();
		assertTrue(System.currentTimeMillis() - start < 3000);
		awaitIntros();
		assertEquals("blue_lamp", shown(ids[2], R.id.imageView4));
		// 演出の後は今の状態で描き直す：Wi-Fi は入っている
		assertEquals("blue_fog", shown(ids[8], R.id.imageView4));
		for (int id : ids) {
			rebuild(id);
		}
		// After the rebuild the third widget shows the current 367 reading as "36C".
		assertEquals("36C", text(ids[2]));
	}

	@Test
	public void scaleZeroAndUnreadableBrightnessFailQuietly() throws Exception {
		startService();
		int batt = place(Battery1.class, R.layout.battery1);
		int bright = place(Brightness1.class, R.layout.brightness1);
		// A scale of 0 must not divide by zero; it shows "0%", and 3 of 4 shows "75%".
		sendBattery(0, 0, 300, 4000);
		assertEquals("0%", text(batt));
		sendBattery(3, 4, 300, 4000);
		assertEquals("75%", text(batt));
		// 明るさが読めなければ文字盤は描かれないが、タップは受け付ける
		assertNull(shown(bright, R.id.imageView1));
		assertEquals("", text(bright));
		click(bright);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
		// Once the setting reads 102, a tap moves it to the next step, 153.
		click(bright);
		assertEquals(153, brightness());
	}
}
