/*
 * Drives the settings screen under Robolectric and checks that each choice reaches the service,
 * the widgets, the notification or the saved preferences. Each test opens a fresh screen, clicks a
 * view and idles the main looper so that broadcasts are delivered before the asserts.
 */
package jp.valnofen.HashiriyaMeter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.provider.Settings;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Meter2ActivityTest extends MeterTestBase {

	private Meter2Activity open() {
		// setup runs create, start and resume, so onCreate has loaded the settings and attached
		// the listeners.
		return Robolectric.buildActivity(Meter2Activity.class).setup().get();
	}

	/** 設定画面でラジオボタンを選ぶ。 */
	private void choose(Meter2Activity screen, int group, int index) {
		((RadioGroup) screen.findViewById(group)).getChildAt(index).performClick();
		// Idling delivers the ACTION_NOTIFI_CHANGED broadcast sent by the radio listener.
		idle();
	}

	@Test
	public void fahrenheitReachesTheTempWidgetOnTheNextBroadcast() {
		startService();
		int id = place(Temp1.class, R.layout.temp1);
		sendBattery(57, 100, 367, 4000);
		assertEquals("36C", text(id));
		// The unit changes at once, but the widget text only changes on the next battery
		// broadcast.
		choose(open(), R.id.radioGroup1, 1);
		sendBattery(57, 100, 367, 4000);
		assertEquals("97F", text(id));
	}

	@Test
	public void notificationIsHiddenAndShownAtOnceAndTakesTheChosenIconSet() {
		startService();
		sendBattery(57, 100, 367, 4000);
		Meter2Activity screen = open();
		// Index 1 of radioGroup2 hides the notification and index 0 posts it again, with no
		// battery broadcast in between.
		choose(screen, R.id.radioGroup2, 1);
		assertNull(posted());
		choose(screen, R.id.radioGroup2, 0);
		assertNotNull(posted());
		choose(screen, R.id.radioGroup3, 1);
		assertEquals("notifi_batt2_57", notificationIcon());
	}

	@Test
	public void untickedBrightnessStepIsSkippedByTheNextTap() throws Exception {
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
		startService();
		int id = place(Brightness1.class, R.layout.brightness1);
		// Unticking step 4 (153) leaves 0, 51, 102, 204, 255. A tap from 102 then goes to 204.
		open().findViewById(R.id.checkBox4).performClick();
		assertEquals(Arrays.asList(0, 51, 102, 204, 255), Meter2Service.brig);
		click(id);
		assertEquals(204, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void valuesSetOnTheScreenAreBackWhenTheServiceIsCreatedAnew() {
		Meter2Activity screen = open();
		choose(screen, R.id.radioGroup1, 1);
		choose(screen, R.id.radioGroup3, 2);
		screen.findViewById(R.id.checkBox2).performClick();
		((SeekBar) screen.findViewById(R.id.seekBar3)).setProgress(90);
		((SeekBar) screen.findViewById(R.id.seekBar8)).setProgress(7);
		((SeekBar) screen.findViewById(R.id.seekBar12)).setProgress(9);
		// resetState clears the static fields as a new process would, so the asserts below can
		// only pass if the values come back from the preferences.
		resetState();

		startService();
		assertEquals(1, Meter2Service.c_f);
		assertEquals(2, Meter2Service.notifiicon);
		assertEquals(false, Meter2Service.check2);
		assertEquals(90, Meter2Service.seek3);
		assertEquals(7, Meter2Service.arrowG);
		assertEquals(9, Meter2Service.lineB);
		// 画面を開き直すと保存した値が見える
		assertEquals(90, ((SeekBar) open().findViewById(R.id.seekBar3)).getProgress());
	}
}
