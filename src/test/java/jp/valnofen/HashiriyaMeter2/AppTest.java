/*
 * Checks end to end that one battery broadcast reaches the widget text, both log tables and the
 * notification's icon and texts.
 */
package jp.valnofen.HashiriyaMeter2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppTest extends MeterTestBase {

	@Test
	public void batteryBroadcastReachesWidgetDatabaseAndNotification() {
		startService();
		int id = place(Battery1.class, R.layout.battery1);
		// A temperature of 367 is expected to show as 36 and 4123 as 4.123 V.
		sendBattery(57, 100, 367, 4123);

		assertEquals("57%", text(id));
		assertEquals("57;", rows("BATTERY_1", "BATTERY"));
		assertEquals("36;", rows("TEMP_1", "TEMP"));
		assertEquals("notifi_batt1_57", notificationIcon());
		assertEquals("Batt57%", notificationText(R.id.textView2));
		assertEquals("Temp36C", notificationText(R.id.textView3));
		assertEquals("Volt4.123V", notificationText(R.id.textView4));
	}
}
