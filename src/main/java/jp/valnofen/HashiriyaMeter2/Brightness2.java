/*
 * Draws a brightness meter home-screen widget and lets a tap step the screen brightness through a
 * list of levels. myUpdate builds each widget from the current SCREEN_BRIGHTNESS value, with a
 * dial background from createBrightness and a needle from createArrow, and wires the dial image to
 * broadcast Meter2Service.brightfilter2. The static receiver brgbcr handles that broadcast: it
 * animates the needle with moveArrow and writes the next level. It also redraws the widgets on
 * battery changes. Brightness 0–255 maps to a needle angle of 0–220 degrees, the sweep of the dial
 * arc, and onEnabled plays a sweep-and-blink intro on its own thread before the first normal
 * redraw.
 */
package jp.valnofen.HashiriyaMeter2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

public class Brightness2 extends AppWidgetProvider {

	/**
	 * Holds only the most recently inflated overlay view, which is added and removed within the
	 * same call.
	 */
	private static View view = null;
	private static WindowManager window;

	/**
	 * 明るさの切り替えとバッテリー変化を受け取る
	 */
	static BroadcastReceiver brgbcr = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Picks the first entry of Meter2Service.brig above the current level. If the first
			// entry is not above the level and the last entry is at or below it, the second branch
			// fires at index 0, so the choice wraps to entry 0. With entries 50, 150, 255: a level
			// of 100 picks 150, and a level of 255 picks 50. An empty list or no match leaves
			// brightness unchanged.
			if (intent.getAction().equals(Meter2Service.brightfilter2)) {

				try {
					// These 200 by 200 toast-type window parameters carry the new level in
					// screenBrightness, so adding the view applies it to a window as well as to
					// the system setting.
					final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(200, 200, 0, 0,
							WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_SCALED,
							PixelFormat.RGBA_8888);
					window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

					int bright = Settings.System.getInt(context.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS);

					for (int a = 0; a < Meter2Service.brig.size(); ++a) {
						if (Meter2Service.brig.get(a).intValue() > bright) {
							// The animation runs before the setting is written, and moveArrow
							// sleeps between frames, so this call is held until the needle reaches
							// the target.
							Brightness2.moveArrow(context, bright, Meter2Service.brig.get(a).intValue());

							int subbright;
							if (Meter2Service.brig.get(a).intValue() == 0) {
								// 明るさ０は認められないので１にする
								subbright = 1;
							} else {
								subbright = Meter2Service.brig.get(a).intValue();
							}
							Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
									subbright);
							view = LayoutInflater.from(context).inflate(R.layout.brightness_clear, null);
							window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
							// Scales the 1–255 setting to the 0.0–1.0 range that screenBrightness
							// takes; for example, 128 gives about 0.502.
							lp.screenBrightness = (float) subbright / 255;
							window.addView(view, lp);
							// The view is removed right after being added, and nothing else keeps
							// it on screen.
							window.removeView(view);
							return;
						} else if (Meter2Service.brig.get(Meter2Service.brig.size() - 1).intValue() <= bright) {
							// This branch is only reached with a at 0, so it wraps to the first
							// entry and normally moves the needle down.
							Brightness2.moveArrow(context, bright, Meter2Service.brig.get(a).intValue());

							int subbright;
							if (Meter2Service.brig.get(a).intValue() == 0) {
								// 明るさ０は認められないので１にする
								subbright = 1;
							} else {
								subbright = Meter2Service.brig.get(a).intValue();
							}
							Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
									subbright);
							view = LayoutInflater.from(context).inflate(R.layout.brightness_clear, null);
							window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
							lp.screenBrightness = (float) subbright / 255;
							window.addView(view, lp);
							window.removeView(view);
							return;
						}
					}
				} catch (Settings.SettingNotFoundException e) {
					// Only getInt throws this, so a missing setting leaves both the brightness and
					// the widget unchanged.
					e.printStackTrace();
				}
			} else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				// Repeats myUpdate's rendering, because this receiver is static and has no
				// provider instance to call the non-static method on.
				final AppWidgetManager awm = AppWidgetManager.getInstance(context);
				final ComponentName cn = new ComponentName(context, Brightness2.class);
				int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);

				for (int id = 0; id < widgetids.length; id++) {
					final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness2);
					try {
						int bright = Settings.System.getInt(context.getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS);
						// Maps 0–255 to 0–220 degrees: 255 gives 220, and 128 gives about 110.4.
						float arc = (bright / 2.55f) * 2.2f;
						rv.setImageViewBitmap(R.id.imageView2, createArrow(context, arc));
						rv.setTextViewText(R.id.textView1,
								Html.fromHtml("<font color=#000000>" + Meter2Service.myHalfUp(bright / 2.55) + "%"
										+ "</font>"));
						rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
					} catch (Exception e) {
					}

					// 表示画像をクリックしたら実行するイベントを設定
					Intent intent2 = new Intent(Meter2Service.brightfilter2);
					// Request code 0 with the same action yields the same PendingIntent on every
					// pass.
					PendingIntent pen = PendingIntent.getBroadcast(context, 0, intent2, 0);
					rv.setOnClickPendingIntent(R.id.imageView1, pen);
					awm.updateAppWidget(widgetids[id], rv);
				}
			}
		}
	};

	/**
	 * 最初の起動
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		// The intro runs on a separate thread because it sleeps for seconds. Each frame sends only
		// the changed image with partiallyUpdateAppWidget and leaves the rest of the layout as
		// set. An exception skips the rest of the intro but still reaches the final myUpdate.
		new Thread(){ @Override public void run(){
		try {
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, Brightness2.class);

			// 基本のウィジェット
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness2);
			rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
			// Sleeps on its own thread for about 4.9 s: 1000 ms, plus 46 frames at 20 ms for the
			// sweep up and down, plus 3000 ms of lamp blinking.
			Thread.sleep(1000);
			// Steps of 10 degrees from 0 to 220 give 23 frames in each direction.
			for (int a = 0; a <= 220; a = a + 10) {
				Thread.sleep(20);
				rv = new RemoteViews(context.getPackageName(), R.layout.brightness2);
				rv.setImageViewBitmap(R.id.imageView2, createArrow(context, a));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
			}
			for (int a = 220; a >= 0; a = a - 10) {
				Thread.sleep(20);
				rv = new RemoteViews(context.getPackageName(), R.layout.brightness2);
				rv.setImageViewBitmap(R.id.imageView2, createArrow(context, a));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
			}

			// deviceをチカチカさせる
			for (int a = 0; a < 3; a++) {
				rv = new RemoteViews(context.getPackageName(), R.layout.brightness2);
				rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);

				Thread.sleep(500);

				rv = new RemoteViews(context.getPackageName(), R.layout.brightness2);
				rv.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);

				Thread.sleep(500);
			}

		} catch (Exception e) {
		}
		// The intro ends on the needle at 0, so redraw the current reading.
		myUpdate(context);
		}}.start();
	}

	/**
	 * アップデートされた時に実行
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		myUpdate(context);
	}

	/**
	 * ブロードキャストを受けた時
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// super dispatches update broadcasts to onUpdate, which also calls myUpdate, so those
		// broadcasts rebuild the widgets twice; every other broadcast received here redraws once.
		super.onReceive(context, intent);

		myUpdate(context);

	}

	/**
	 * 表示の更新を行う
	 */
	@SuppressWarnings("deprecation")
	public void myUpdate(Context context) {
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, Brightness2.class);
		int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);

		// updateAppWidget replaces each widget's whole view set, so the click handler is set again
		// on every pass. If reading the setting throws, the widget is still sent with only the
		// click handler.
		for (int id = 0; id < widgetids.length; id++) {
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness2);
			try {
				int bright = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				float arc = (bright / 2.55f) * 2.2f;
				rv.setImageViewBitmap(R.id.imageView2, createArrow(context, arc));
				rv.setTextViewText(R.id.textView1,
						Html.fromHtml("<font color=#000000>" + Meter2Service.myHalfUp(bright / 2.55) + "%" + "</font>"));
				rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
			} catch (Exception e) {
			}

			// 表示画像をクリックしたら実行するイベントを設定
			Intent intent2 = new Intent(Meter2Service.brightfilter2);
			PendingIntent pen = PendingIntent.getBroadcast(context, 0, intent2, 0);
			rv.setOnClickPendingIntent(R.id.imageView1, pen);
			awm.updateAppWidget(widgetids[id], rv);
		}

	}

	/**
	 * 針を動かす
	 */
	@SuppressWarnings("deprecation")
	private static void moveArrow(Context context, int now, int next) {
		// Sends a needle frame every 20 brightness units from now toward next, then a final frame
		// exactly at next, so a target between steps is still hit. For example, from 50 to 125 the
		// frames fall at 50, 70, 90 and 110, then 125. Rising frames wait 20 ms and falling ones
		// 10 ms, and the text shows the target percentage throughout the sweep.
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, Brightness2.class);

		// Equal levels take the falling branch, which sends one frame at now before the final one.
		if (now < next) {// 上がる場合
			for (int a = now; a <= next; a = a + 20) {
				try {
					Thread.sleep(20);
					float arc = (a / 2.55f) * 2.2f;

					RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness2);
					rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
					rv.setImageViewBitmap(R.id.imageView2, createArrow(context, arc));
					rv.setTextViewText(R.id.textView1, Html.fromHtml(
							"<font color=#000000>" + Meter2Service.myHalfUp(next / 2.55) + "%" + "</font>"));
					awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
				} catch (Exception e) {
				}
			}

			float arc = (next / 2.55f) * 2.2f;

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness2);
			rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
			rv.setImageViewBitmap(R.id.imageView2, createArrow(context, arc));
			rv.setTextViewText(R.id.textView1,
					Html.fromHtml("<font color=#000000>" + Meter2Service.myHalfUp(next / 2.55) + "%" + "</font>"));

			// Targets of 128 or more show blue_fog on the lamp and lower ones show blue_lamp; the
			// falling branch uses the same rule.
			if (next >= 128) {
				rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
			} else {
				rv.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
			}
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
		} else {// 下がる場合
			for (int a = now; a >= next; a = a - 20) {
				try {
					Thread.sleep(10);

					float arc = (a / 2.55f) * 2.2f;

					RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness2);
					rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
					rv.setImageViewBitmap(R.id.imageView2, createArrow(context, arc));
					rv.setTextViewText(R.id.textView1, Html.fromHtml(
							"<font color=#000000>" + Meter2Service.myHalfUp(next / 2.55) + "%" + "</font>"));
					awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
				} catch (Exception e) {
				}
			}

			float arc = (next / 2.55f) * 2.2f;

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness2);
			rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
			rv.setImageViewBitmap(R.id.imageView2, createArrow(context, arc));
			rv.setTextViewText(R.id.textView1,
					Html.fromHtml("<font color=#000000>" + Meter2Service.myHalfUp(next / 2.55) + "%" + "</font>"));

			if (next >= 128) {
				rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
			} else {
				rv.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
			}
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
		}

		return;
	}

	/**
	 * メーターの背景を作成
	 */
	private static Bitmap createBrightness(Context context) {
		// Paints on the scaled 150 by 150 copy of meterback. The dial arc has radius 55 around
		// 75,75 and runs clockwise from 160 degrees through 220, ending at 20 degrees.
		Resources res = context.getResources();
		Bitmap battmap = BitmapFactory.decodeResource(res, R.drawable.meterback);
		battmap = Bitmap.createScaledBitmap(battmap, 150, 150, true);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);

		Canvas back = new Canvas(battmap);
		paint.setARGB(255, 0, 0, 0);
		back.drawCircle(75, 75, 60, paint);

		paint.setARGB(Meter2Service.lineA, Meter2Service.lineR, Meter2Service.lineG, Meter2Service.lineB);
		paint.setStyle(Paint.Style.STROKE); // 線
		paint.setStrokeWidth(6);
		back.drawArc(new RectF(20, 20, 130, 130), 160, 220, false, paint);

		// 文字の表示
		paint.setStyle(Paint.Style.FILL); // 塗りつぶし
		paint.setTextSize(16);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		back.drawText("BRIGHT", 46, 94, paint);
		back.drawText("NESS", 57, 105, paint);
		paint.setTextSize(14);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setARGB(255, 255, 255, 255);
		back.drawText("0", 30, 87, paint);
		back.drawText("25", 39, 60, paint);
		back.drawText("50", 67, 44, paint);
		back.drawText("75", 95, 60, paint);
		back.drawText("100", 102, 87, paint);

		// Each tick starts as a rectangle left of the centre, at 180 degrees, and is turned
		// clockwise about 74.5,74.5. A rotation of -20 puts it at 160, the 0 mark, and steps of 55
		// reach the 100 mark at 380, which is 20 degrees.
		float x = 74.5f;
		float y = 74.5f;
		float recx = 16;
		float recy = 71.5f;
		float rec2x = 30;
		float rec2y = 77.5f;
		paint.setARGB(200, 255, 255, 255);

		// A fresh Canvas has no transform, so each rotation applies alone instead of adding to the
		// previous one.
		Canvas back1 = new Canvas(battmap);
		back1.rotate(-20, x, y);
		back1.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back2 = new Canvas(battmap);
		back2.rotate(35, x, y);
		back2.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back3 = new Canvas(battmap);
		back3.rotate(90, x, y);
		back3.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back4 = new Canvas(battmap);
		back4.rotate(145, x, y);
		back4.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back5 = new Canvas(battmap);
		back5.rotate(200, x, y);
		back5.drawRect(recx, recy, rec2x, rec2y, paint);

		// Minor ticks are shorter and sit halfway between major ones: a rotation of 7.5 puts one
		// at 187.5 degrees, 27.5 past the 0 mark.
		float sx = 74.5f;
		float sy = 74.5f;
		float recsx = 16;
		float recsy = 72f;
		float recs2x = 27;
		float recs2y = 77f;
		paint.setARGB(200, 255, 255, 255);

		Canvas back6 = new Canvas(battmap);
		back6.rotate(7.5f, sx, sy);
		back6.drawRect(recsx, recsy, recs2x, recs2y, paint);

		Canvas back7 = new Canvas(battmap);
		back7.rotate(62.5f, sx, sy);
		back7.drawRect(recsx, recsy, recs2x, recs2y, paint);

		Canvas back8 = new Canvas(battmap);
		back8.rotate(117.5f, sx, sy);
		back8.drawRect(recsx, recsy, recs2x, recs2y, paint);

		Canvas back9 = new Canvas(battmap);
		back9.rotate(172.5f, sx, sy);
		back9.drawRect(recsx, recsy, recs2x, recs2y, paint);

		paint.setARGB(215, 255, 255, 255);

		Canvas back10 = new Canvas(battmap);
		// Draws a translucent white rounded panel below the centre labels.
		back10.drawRoundRect(new RectF(45, 105, 105, 128), 3, 3, paint);

		return battmap;
	}

	/**
	 * メーターの針を作成
	 */
	private static Bitmap createArrow(Context context, float mat) {
		// Arrowの作成
		Bitmap arrowmap = Bitmap.createBitmap(146, 146, Bitmap.Config.ARGB_4444);
		Canvas can = new Canvas(arrowmap);

		// 処理用のマトリックス
		Matrix matrix = new Matrix();
		// The needle path points straight down from the pivot at 73,73, and the extra 70 degrees
		// turns it to 160. So mat 0 lands on the 0 mark and mat 220 on the 100 mark at 20 degrees.
		matrix.postRotate(mat + 70, 73, 73);

		// 描写
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);

		paint.setARGB(Meter2Service.arrowA, Meter2Service.arrowR, Meter2Service.arrowG, Meter2Service.arrowB);
		// The path runs from a short tail above the pivot to a narrow tip near y 132, about 59
		// pixels out, and closes when filled.
		Path path = new Path();
		path.moveTo(73.5f, 73f);
		path.lineTo(78.5f, 60.38f);
		path.lineTo(74.6f, 132.38f);
		path.lineTo(72.42f, 132.38f);
		path.lineTo(68.5f, 60.38f);

		can.concat(matrix);
		can.drawPath(path, paint);

		return arrowmap;
	}
}
