/*
 * Runs a home-screen widget that shows Wi-Fi state as an analog gauge and toggles Wi-Fi when the
 * dial is tapped. createWifi paints the fixed dial face and createArrow paints the needle on a
 * separate bitmap, so a state change resends only the needle, the ON/OFF label and the lamp image.
 * myUpdate and the battery-change branch of the static receiver redraw every widget instance from
 * the current WifiManager state, always with a full update first and partial updates after it. The
 * tap broadcast, action Meter2Service.wififilter2, is handled by the receiver's first branch,
 * which flips Wi-Fi and animates the needle between 0 and 220.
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
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.text.Html;
import android.widget.RemoteViews;

public class Wifi2 extends AppWidgetProvider {

	/**
	 * Handles two actions: the tap broadcast toggles Wi-Fi with a needle sweep, and the
	 * battery-change broadcast only triggers a redraw, its extras never read. It uses only static
	 * helpers, so it works without a provider instance.
	 */
	static BroadcastReceiver wifibcr = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Meter2Service.wififilter2)) {
				//Wifi処理実行
				AppWidgetManager awm = AppWidgetManager.getInstance(context);
				ComponentName cn = new ComponentName(context, Wifi2.class);
				RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wifi2);
				Intent intent2 = new Intent(Meter2Service.wififilter2);
				// Request code 0 and flags 0 with an identical intent return the same
				// PendingIntent each time, so repeated redraws reuse it.
				PendingIntent pen = PendingIntent.getBroadcast(context, 0, intent2, 0);
				rv.setOnClickPendingIntent(R.id.imageView1, pen);
				rv.setImageViewBitmap(R.id.imageView1, createWifi(context));
				// Full update first: it replaces the widget's stored views, so any partial update
				// sent before it would be lost.
				awm.updateAppWidget(cn, rv);
				WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				// The sweep runs on the thread delivering this broadcast: 23 frames of 20 ms,
				// about 0.46 s, before the label changes.
				if(wifi.isWifiEnabled()) {
					wifi.setWifiEnabled(false);
					try {
						// Sweeps from the ON end down to the OFF end in 10-degree steps: 220, 210,
						// ... 0.
						for(int i=220;i>=0;i-=10) {
							Thread.sleep(20);
							RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.wifi2);
							rv1.setImageViewBitmap(R.id.imageView2, createArrow(context, i));
							awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv1);
						}
						// Fresh views, so only the label and lamp change; the needle stays on the
						// last frame, 0.
						RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.wifi2);
						rv1.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>OFF</font>"));
						rv1.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
						awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv1);
					}catch(Exception e) {}	
				}else if(wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
					wifi.setWifiEnabled(true);
					try {
						for(int i=0;i<=220;i+=10) {
							Thread.sleep(20);
							RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.wifi2);
							rv2.setImageViewBitmap(R.id.imageView2, createArrow(context, i));
							awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
						}
						// Reuses rv, which still carries the dial and tap intent, so this partial
						// update resends them with the ON label and lamp.
						rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>ON</font>"));
						rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
						awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
					}catch(Exception e) {}	
				}				
			}else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				WifiManager wifi =(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				AppWidgetManager awm = AppWidgetManager.getInstance(context);
				ComponentName cn = new ComponentName(context, Wifi2.class);
				// myUpdate is an instance method, so this static receiver repeats its steps
				// inline.
				int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
				for(int i=0;i<widgetids.length;i++) {
					RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wifi2);
					Intent intent2 = new Intent(Meter2Service.wififilter2);
					PendingIntent pen = PendingIntent.getBroadcast(context, 0, intent2, 0);
					rv.setOnClickPendingIntent(R.id.imageView1, pen);
					rv.setImageViewBitmap(R.id.imageView1, createWifi(context));
					awm.updateAppWidget(widgetids[i], rv);
					if(wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
						rv = new RemoteViews(context.getPackageName(), R.layout.wifi2);
						rv.setImageViewBitmap(R.id.imageView2, createArrow(context, 220));
						rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>ON</font>"));
						rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
					}else if(wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
						rv = new RemoteViews(context.getPackageName(), R.layout.wifi2);
						rv.setImageViewBitmap(R.id.imageView2, createArrow(context, 0));
						rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>OFF</font>"));
						rv.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
					}
					awm.partiallyUpdateAppWidget(widgetids[i], rv);	
				}					
			}
		}
		
	};
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Runs off the broadcast thread; onEnabled returns at once while this thread draws.
		new Thread(){ @Override public void run(){
		try {
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, Wifi2.class);
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wifi2);
			rv.setImageViewBitmap(R.id.imageView1, createWifi(context));
			// Only the dial face is set here, with no tap intent; the closing myUpdate adds the
			// intent.
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
			// Startup show: a 1 s pause, a needle sweep up and back (46 frames × 20 ms), then
			// three 1 s lamp blinks, about 4.9 s in all on its own thread.
			Thread.sleep(1000);
			for(int i=0;i<=220;i+=10) {
				Thread.sleep(20);
				RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.wifi2);
				rv2.setImageViewBitmap(R.id.imageView2, createArrow(context, i));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
			}
			for(int i=220;i>=0;i-=10) {
				Thread.sleep(20);
				RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.wifi2);
				rv2.setImageViewBitmap(R.id.imageView2, createArrow(context, i));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
			}
			// Each pass shows blue_fog for 500 ms, then blue_lamp for 500 ms, ending on blue_lamp.
			for(int i=0;i<3;i++) {
				RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.wifi2);
				rv2.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
				Thread.sleep(500);
				rv2 = new RemoteViews(context.getPackageName(), R.layout.wifi2);
				rv2.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
				Thread.sleep(500);
			}			
		}catch(Exception e) {}	
		// The intro ends on the needle at 0, so redraw the current reading.
		myUpdate(context);
		}}.start();
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		myUpdate(context);
	}

	/**
	 * super dispatches to onUpdate, onEnabled and the other callbacks, then every broadcast,
	 * whatever its action, triggers a redraw; for an update broadcast onUpdate has already redrawn
	 * once.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		myUpdate(context);
	}
	
	/**
	 * Redraws each instance in two steps: a full update that sets the dial and tap intent, then a
	 * partial update adding needle, label and lamp. Only ENABLED and DISABLED are drawn; in
	 * ENABLING, DISABLING or UNKNOWN neither branch runs and the partial update just resends the
	 * first views.
	 */
	public void myUpdate(Context context) {
		WifiManager wifi =(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, Wifi2.class);
		int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
		for(int i=0;i<widgetids.length;i++) {
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wifi2);
			Intent intent2 = new Intent(Meter2Service.wififilter2);
			PendingIntent pen = PendingIntent.getBroadcast(context, 0, intent2, 0);
			rv.setOnClickPendingIntent(R.id.imageView1, pen);	
			rv.setImageViewBitmap(R.id.imageView1, createWifi(context));
			awm.updateAppWidget(widgetids[i], rv);
			if(wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
				rv = new RemoteViews(context.getPackageName(), R.layout.wifi2);
				rv.setImageViewBitmap(R.id.imageView2, createArrow(context, 220));
				rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>ON</font>"));
				rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
			}else if(wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
				rv = new RemoteViews(context.getPackageName(), R.layout.wifi2);
				rv.setImageViewBitmap(R.id.imageView2, createArrow(context, 0));
				rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>OFF</font>"));
				rv.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
			}
			awm.partiallyUpdateAppWidget(widgetids[i], rv);	
		}	
	}
	
	/**
	 * Paints the fixed dial on meterback scaled to 150 by 150: a black disc of radius 60 at the
	 * centre, a red arc from 160 degrees round to 380, that is 20, measured clockwise from the
	 * right, the labels, the ticks and a plate for the ON/OFF text. The bitmap is decoded and
	 * drawn anew on every call.
	 */
	private static Bitmap createWifi(Context context) {
		Resources res = context.getResources();
		Bitmap battmap = BitmapFactory.decodeResource(res, R.drawable.meterback);
		battmap = Bitmap.createScaledBitmap(battmap, 150, 150, true);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		Canvas back = new Canvas(battmap);
		paint.setARGB(255, 0, 0, 0);
		back.drawCircle(75, 75, 60, paint);
		paint.setARGB(255, 255, 0, 0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		back.drawArc(new RectF(20, 20, 130, 130), 160, 220, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(18);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		back.drawText("Wi-Fi", 52, 102, paint);
		paint.setTextSize(14);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setARGB(255,255,255,255);
		back.drawText("OFF", 28, 87, paint);
		back.drawText("ON", 102, 87, paint);
		// Each tick is a rectangle just left of the centre, at 180 degrees, then rotated about the
		// centre; rotations from -20 to 200 in 55-degree steps put the major ticks at 160, 215,
		// 270, 325 and 20, covering both arc ends, the top and the quarters.
		float x=74.5f,y=74.5f;
		float recx=16, recy=71.5f,rec2x=30,rec2y=77.5f;
		paint.setARGB(200,255,255,255);
		// A new Canvas per tick starts with no rotation, so the angles don't add up.
		Canvas back1 = new Canvas(battmap);
		back1.rotate(-20, x, y);
		back1.drawRect(recx, recy, rec2x, rec2y, paint);
		back1 = new Canvas(battmap);
		back1.rotate(35, x, y);
		back1.drawRect(recx, recy, rec2x, rec2y, paint);
		back1 = new Canvas(battmap);
		back1.rotate(90, x, y);
		back1.drawRect(recx, recy, rec2x, rec2y, paint);
		back1 = new Canvas(battmap);
		back1.rotate(145, x, y);
		back1.drawRect(recx, recy, rec2x, rec2y, paint);
		back1 = new Canvas(battmap);
		back1.rotate(200, x, y);
		back1.drawRect(recx, recy, rec2x, rec2y, paint);	
		// Minor ticks, shorter and thinner, sit halfway between majors: 7.5 is -20 plus 27.5.
		float sx=74.5f,sy=74.5f;
		float recsx=16, recsy=72,recs2x=27,recs2y=77;
		paint.setARGB(200,255,255,255);
		back1 = new Canvas(battmap);
		back1.rotate(7.5f, sx, sy);
		back1.drawRect(recsx, recsy, recs2x, recs2y, paint);
		back1 = new Canvas(battmap);
		back1.rotate(62.5f, sx, sy);
		back1.drawRect(recsx, recsy, recs2x, recs2y, paint);
		back1 = new Canvas(battmap);
		back1.rotate(117.5f, sx, sy);
		back1.drawRect(recsx, recsy, recs2x, recs2y, paint);
		back1 = new Canvas(battmap);
		back1.rotate(172.5f, sx, sy);
		back1.drawRect(recsx, recsy, recs2x, recs2y, paint);
		paint.setARGB(215,255,255,255);
		back1 = new Canvas(battmap);
		back1.drawRoundRect(new RectF(45, 105, 105, 128), 3, 3, paint);
		return battmap;
	}

	/**
	 * Draws the needle alone on a transparent 146 by 146 bitmap, coloured from Meter2Service's
	 * arrowR, arrowG and arrowB. mat is the reading in degrees along the dial: the unrotated
	 * needle points straight down, at 90, so rotating by mat + 70 turns mat 0 to 160, the OFF end
	 * of the arc, and mat 220 to 380, that is 20, the ON end.
	 */
	private static Bitmap createArrow(Context context, float mat) {
		//ここで矢印の傾きを操作する
		
		Bitmap arrowmap = Bitmap.createBitmap(146, 146, Bitmap.Config.ARGB_4444);
		Canvas can = new Canvas(arrowmap);
		Matrix matrix = new Matrix();
		matrix.postRotate(mat + 70, 73, 73);
		//以下の255は透明度
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setARGB(255, Meter2Service.arrowR, Meter2Service.arrowG, Meter2Service.arrowB);
		Path path = new Path();
		//ここで針の形状を設定する
		path.moveTo(73.5f, 73);
		path.lineTo(78.5f, 60.38f);
		path.lineTo(74.6f, 132.38f);
		path.lineTo(72.42f, 132.38f);
		path.lineTo(68.5f, 60.38f);
		// The matrix goes on the canvas before drawing, so the path keeps its unrotated
		// coordinates.
		can.concat(matrix);
		can.drawPath(path, paint);	
		return arrowmap;
	}	
	
}
