/*
 * Runs the whole app on Robolectric the way a phone would, taking device state and input from -D
 * properties and printing what the phone shows. It sets Wi-Fi, Bluetooth, brightness and storage,
 * launches the app, sends boot and unlock, places all fourteen widgets, sends one battery reading,
 * taps the widgets named in -Dtap, and then prints every widget, the notification, the log tables
 * and the device state. serve is called after every step: it plays the part of the system by
 * creating and starting any service the app asked for and opening any activity it launched. Each
 * widget is also drawn into a 150 by 150 PNG under target/phone.
 */
package jp.valnofen.HashiriyaMeter2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app on Robolectric as a phone would, with input from -D properties, and prints what
 * the phone shows. Not a test: it asserts nothing.
 *
 * mvn -q test -Dtest=PhoneRun -Dlevel=57 -Dscale=100 -Dtemperature=367 -Dvoltage=4123 -Dstatus=2
 *     -Dwifi=on -Dbluetooth=off -Dbrightness=102 -Dstorage=32000 -Dfree=12000 -Dintro=false
 *     -Dtap=Wifi1,Brightness2
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {
	/**
	 * WIDGETS and LAYOUTS are paired by index, so both must keep the same order and length.
	 */
	static final List<Class<? extends AppWidgetProvider>> WIDGETS = Arrays.asList(Battery1.class, Battery2.class,
			Temp1.class, Temp2.class, Volt1.class, Volt2.class, Mem1.class, Mem2.class, Wifi1.class, Wifi2.class,
			Bluetooth1.class, Bluetooth2.class, Brightness1.class, Brightness2.class);
	static final int LAYOUTS[] = { R.layout.battery1, R.layout.battery2, R.layout.temp1, R.layout.temp2,
			R.layout.volt1, R.layout.volt2, R.layout.mem1, R.layout.mem2, R.layout.wifi1, R.layout.wifi2,
			R.layout.bluetooth1, R.layout.bluetooth2, R.layout.brightness1, R.layout.brightness2 };

	Application app;
	ServiceController<Meter2Service> service;

	static int property(String name, int value) {
		// Integer.parseInt throws NumberFormatException when the property is set to something that
		// is not a number.
		return Integer.parseInt(System.getProperty(name, String.valueOf(value)));
	}

	static boolean on(String name, boolean value) {
		// Only the exact text "on" counts as on; any other set value means off.
		return "on".equals(System.getProperty(name, value ? "on" : "off"));
	}

	/** Android と同じく、アプリが頼んだサービスを生成・開始し、画面を開く。 */
	void serve() {
		// Idling first lets pending broadcasts run, so any startService or startActivity they make
		// is queued before the loops read them.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The service is built only once. Later start requests reuse it, as Android does with
			// a running service.
			if (service == null) {
				service = Robolectric.buildService(Meter2Service.class, intent).create();
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = intent.getComponent();
				// Registering it as running makes Meter2Service.isServiceRunning true, so later
				// openings of the settings screen do not ask to start it again.
				shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
				System.out.println("started " + intent.getComponent().getShortClassName());
			}
			service.startCommand(0, 1);
			// Idling after each start can queue more start requests, which this same loop then
			// drains.
			shadowOf(Looper.getMainLooper()).idle();
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			open(intent);
			System.out.println("opened " + intent.getComponent().getShortClassName());
		}
	}

	void open(Intent intent) {
		try {
			// Opens whatever activity class the intent names, running create, start and resume
			// with that intent.
			Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		serve();
	}

	static String drawable(ImageView view) {
		if (view.getDrawable() == null) {
			// "-" marks an empty ImageView in the printed table.
			return "-";
		}
		int res = shadowOf(view.getDrawable()).getCreatedFromResId();
		return res > 0 ? view.getResources().getResourceEntryName(res) : "bitmap";
	}

	String rows(String table) {
		SQLiteDatabase db = new DataBase(app).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM " + table + " ORDER BY _id", null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// Column 1 is printed as TIME and column 2 as the value, which relies on each table's
			// column order being _id, TIME, value.
			sb.append(" (").append(c.getLong(1)).append(", ").append(c.getInt(2)).append(')');
		}
		c.close();
		db.close();
		return sb.toString();
	}

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// Boolean.getBoolean is true only when -Dintro=true.
		boolean intro = Boolean.getBoolean("intro");
		// Robolectric は最初のウィジェットで APPWIDGET_ENABLED を送る：-Dintro のときだけ送る
		ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled", true);

		// 端末の状態
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(on("wifi", true));
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if (on("bluetooth", false)) {
			bluetooth.enable();
		} else {
			bluetooth.disable();
		}
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, property("brightness", 102));
		int free = property("free", 12000);
		// The storage and free counts are each multiplied by 256 before being registered; free
		// also serves as the available count.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), property("storage", 32000) * 256, free * 256, free * 256);

		// 1. ホーム画面のアイコンからアプリを開く
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent opens the app's launcher activity. If that is Meter2Activity, its
		// onCreate asks for the service, and serve then starts it.
		open(launch);
		System.out.println("launched " + launch.getComponent().getShortClassName());
		serve();

		// 2. 起動と画面ロック解除
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));

		// 3. ウィジェットを置く
		int ids[] = new int[WIDGETS.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = shadowOf(awm).createWidget(WIDGETS.get(i), LAYOUTS[i]);
			// With -Dintro, each widget gets its own ENABLED broadcast, and the run waits for the
			// intro threads before the update.
			if (intro) {
				broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, WIDGETS.get(i)));
				MeterTestBase.awaitIntros();
			}
			// Each update names only the widget just placed.
			broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WIDGETS.get(i))
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { ids[i] }));
		}

		// 4. 電池の状態
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", property("level", 57)).putExtra("scale", property("scale", 100))
				.putExtra("temperature", property("temperature", 367)).putExtra("voltage", property("voltage", 4123))
				.putExtra("status", property("status", 2)));
		// The reading is sent as sticky and then served, so the service started earlier receives
		// it.
		serve();

		// 5. タップ
		for (String name : System.getProperty("tap", "").split(",")) {
			// An empty -Dtap splits into one empty name, which is skipped. An unknown name is
			// still printed as tapped but clicks nothing.
			if (!name.isEmpty()) {
				for (int i = 0; i < ids.length; i++) {
					if (WIDGETS.get(i).getSimpleName().equals(name)) {
						shadowOf(awm).getViewFor(ids[i]).findViewById(R.id.imageView1).performClick();
					}
				}
				System.out.println("tapped " + name);
				serve();
			}
		}

		// 6. 表示
		File folder = new File("target/phone");
		folder.mkdirs();
		for (int i = 0; i < ids.length; i++) {
			View view = shadowOf(awm).getViewFor(ids[i]);
			// lamp is imageView4 and fog is imageView5; each prints a resource name, "bitmap" or
			// "-".
			System.out.printf("%-12s text=%-8s lamp=%-10s fog=%s%n", WIDGETS.get(i).getSimpleName(),
					((TextView) view.findViewById(R.id.textView1)).getText(),
					drawable((ImageView) view.findViewById(R.id.imageView4)), drawable((ImageView) view.findViewById(R.id.imageView5)));
			// 7. 絵にする
			view.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
			// An exact 150 by 150 measure and layout is needed before draw, or the view would have
			// no size to draw into.
			view.layout(0, 0, 150, 150);
			Bitmap picture = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream(new File(folder, WIDGETS.get(i).getSimpleName() + ".png"))) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// Notification id 1 is the one the service posts. It is null when the notification was
		// hidden by the settings.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		if (n == null) {
			System.out.println("notification: none");
		} else {
			View content = n.contentView.apply(app, null);
			System.out.println("notification: " + ((TextView) content.findViewById(R.id.textView2)).getText() + " "
					+ ((TextView) content.findViewById(R.id.textView3)).getText() + " "
					+ ((TextView) content.findViewById(R.id.textView4)).getText() + " icon="
					+ app.getResources().getResourceEntryName(n.icon));
		}
		System.out.println("BATTERY_1 (TIME, BATTERY):" + rows("BATTERY_1"));
		System.out.println("TEMP_1 (TIME, TEMP):" + rows("TEMP_1"));
		System.out.println("BOOT_1 (TIME, BOOT):" + rows("BOOT_1"));
		// Prints the state after any taps, so a Wi-Fi, Bluetooth or brightness tap shows up here.
		System.out.println("wifi=" + (wifi.isWifiEnabled() ? "on" : "off") + " bluetooth=" + (bluetooth.isEnabled() ? "on" : "off")
				+ " brightness=" + Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		System.out.println("pictures: " + folder.getAbsolutePath());
	}
}
