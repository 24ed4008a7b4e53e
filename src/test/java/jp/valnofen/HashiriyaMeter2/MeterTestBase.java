/*
 * Shared base for the tests. Before each test it puts Meter2Service's static state back to fixed
 * defaults. It also gives helpers to start the service, send battery broadcasts, place and tap
 * widgets, and read what the widgets, the notification and the database hold. Subclasses call
 * these in order: start the service, place widgets, send input, idle the looper, then read the
 * results.
 */
package jp.valnofen.HashiriyaMeter2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * テストの共通部分：Meter2Service の static な状態を戻し、電池の放送とウィジェットを扱う。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MeterTestBase {
	/**
	 * Both are set again in every resetState call, which is why tests may also call resetState
	 * mid-test.
	 */
	Application app;
	AppWidgetManager awm;

	@Before
	public void resetState() {
		app = RuntimeEnvironment.getApplication();
		awm = AppWidgetManager.getInstance(app);
		// Robolectric は最初に置いたウィジェットで APPWIDGET_ENABLED（約 5 秒の演出）を送る：演出は自分で送るテストだけにする
		ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled", true);
		// Readings and their previous values are cleared, so the first broadcast in a test always
		// counts as a change.
		Meter2Service.batt = Meter2Service.oldbatt = Meter2Service.temp = Meter2Service.oldtemp = Meter2Service.volt = 0;
		// Helpers and the notification are cleared, so nothing from an earlier test carries over.
		Meter2Service.helper = null;
		BootBroadcast.helper = null;
		Meter2Service.notification = null;
		Meter2Service.c_f = Meter2Service.notifi = Meter2Service.notifiicon = 0;
		Meter2Service.check1 = Meter2Service.check2 = Meter2Service.check3 = true;
		Meter2Service.check4 = Meter2Service.check5 = Meter2Service.check6 = true;
		// Default steps run 0, 51, 102, 153, 204, 255, all enabled. setMyArrayList then rebuilds
		// brig from them, because the list is not derived on its own.
		Meter2Service.seek1 = 0;
		Meter2Service.seek2 = 51;
		Meter2Service.seek3 = 102;
		Meter2Service.seek4 = 153;
		Meter2Service.seek5 = 204;
		Meter2Service.seek6 = 255;
		Meter2Service.setMyArrayList();
		// Default needle colour is 255, 130, 0 and scale colour is 255, 0, 0.
		Meter2Service.arrowR = Meter2Service.lineR = 255;
		Meter2Service.arrowG = 130;
		Meter2Service.arrowB = Meter2Service.lineG = Meter2Service.lineB = 0;
	}

	/** Android と同じく、サービスを生成して開始する。 */
	Meter2Service startService() {
		// Calls onStartCommand with flags 0 and startId 1 after onCreate.
		return Robolectric.buildService(Meter2Service.class).create().startCommand(0, 1).get();
	}

	/**
	 * Extras use the names the service reads from ACTION_BATTERY_CHANGED. The temperature is given
	 * in tenths of a degree, e.g. 367.
	 */
	static Intent battery(int level, int scale, int temperature, int voltage, int status) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
				.putExtra("temperature", temperature).putExtra("voltage", voltage).putExtra("status", status);
	}

	void sendBattery(int level, int scale, int temperature, int voltage) {
		// Sent as sticky, so a receiver that registers later still gets the last reading. Status
		// is fixed at 2.
		app.sendStickyBroadcast(battery(level, scale, temperature, voltage, 2));
		idle();
	}

	static void idle() {
		// Runs all tasks waiting on the main looper, so broadcasts and posted work are finished
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	int place(Class<? extends AppWidgetProvider> provider, int layout) {
		// Returns the new widget id, which the other helpers use.
		return shadowOf(awm).createWidget(provider, layout);
	}

	View view(int widgetId, int viewId) {
		return shadowOf(awm).getViewFor(widgetId).findViewById(viewId);
	}

	/** ウィジェットの文字盤（imageView1）をタップする。 */
	void click(int widgetId) {
		view(widgetId, R.id.imageView1).performClick();
		idle();
	}

	/** ImageView が表示しているリソースの名前。ビットマップなら "bitmap"、何もなければ null。 */
	String shown(int widgetId, int viewId) {
		Drawable d = ((ImageView) view(widgetId, viewId)).getDrawable();
		if (d == null) {
			return null;
		}
		int res = shadowOf(d).getCreatedFromResId();
		// A drawable built from a resource gives its entry name. Any other drawable, such as one
		// from setImageViewBitmap, gives "bitmap".
		return res > 0 ? app.getResources().getResourceEntryName(res) : "bitmap";
	}

	/** ホーム画面がウィジェットを作り直したときと同じく、最後に覚えた RemoteViews から描き直し、文字盤と針が残るか確かめる。 */
	void rebuild(int widgetId) {
		// This only passes if partial updates were merged into the stored RemoteViews, which
		// WidgetHostShadow does.
		shadowOf(awm).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
		assertEquals("bitmap", shown(widgetId, R.id.imageView1));
		assertEquals("bitmap", shown(widgetId, R.id.imageView2));
	}

	/** ウィジェットの演出のスレッド（このパッケージの Thread）が終わるのを待つ。 */
	static void awaitIntros() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads whose class belongs to the app package are joined, so a plain
			// java.lang.Thread is not awaited.
			if (t.getClass().getName().startsWith(R.class.getPackage().getName())) {
				t.join();
			}
		}
	}

	/** ホーム画面と同じく、置かれたウィジェットに APPWIDGET_UPDATE を送る。 */
	void update(Class<? extends AppWidgetProvider> provider) {
		// Sends the ids of every placed widget of that provider in one broadcast.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, awm.getAppWidgetIds(new ComponentName(app, provider))));
		idle();
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	String text(int widgetId) {
		return ((TextView) view(widgetId, R.id.textView1)).getText().toString();
	}

	/** 通知 ID 1 で出ている通知。なければ null。 */
	Notification posted() {
		// Returns null when notification 1 was never posted or has been cancelled.
		return shadowOf(notifications()).getNotification(1);
	}

	String notificationIcon() {
		return app.getResources().getResourceEntryName(posted().icon);
	}

	String notificationText(int id) {
		// Inflates the notification's RemoteViews to read one of its text views.
		return ((TextView) posted().contentView.apply(app, null).findViewById(id)).getText().toString();
	}

	/** 表の行を "値,値;" の形で返す（TIME は除く）。 */
	String rows(String table, String column) {
		// Only the named column is selected, and rows are ordered by _id, so the result is the
		// values in insert order, e.g. "53;52;".
		SQLiteDatabase db = new DataBase(app).getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		Cursor c = db.rawQuery("SELECT " + column + " FROM " + table + " ORDER BY _id", null);
		while (c.moveToNext()) {
			sb.append(c.getInt(0)).append(';');
		}
		c.close();
		db.close();
		return sb.toString();
	}
}
