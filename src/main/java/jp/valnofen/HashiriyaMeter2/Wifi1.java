/*
 * Draws a home-screen widget shaped like a round gauge. The needle shows whether Wi-Fi is off
 * (left end of the arc) or on (right end), beside an ON/OFF label and a lamp image. createWifi
 * paints the fixed dial, and createArrow paints the needle on its own transparent bitmap, so a
 * state change only resends the needle layer through partial updates. myUpdate and the static
 * receiver's battery branch redraw every instance from WifiManager's current state. A tap on the
 * dial broadcasts Meter2Service.wififilter, which the static receiver answers by toggling Wi-Fi
 * and sweeping the needle.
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

/**
 * All drawing targets the views of layout wifi1: imageView1 holds the dial and takes taps,
 * imageView2 the needle, textView1 the ON/OFF label and imageView4 the lamp.
 */
public class Wifi1 extends AppWidgetProvider {
	/**
	 * Being static, this receiver has no Wifi1 instance and cannot call myUpdate, so its battery
	 * branch repeats that method's body. Intents with any other action are ignored.
	 */
	static BroadcastReceiver wifibcr = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// On a tap, the whole dial and its click intent are first resent to every instance by
			// ComponentName, then Wi-Fi is switched and the needle animated toward the new end.
			if (intent.getAction().equals(Meter2Service.wififilter)){
				AppWidgetManager awm = AppWidgetManager.getInstance(context);
				ComponentName cn = new ComponentName(context, Wifi1.class);
				RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wifi1);
				Intent intent2 = new Intent(Meter2Service.wififilter);
				// Built the same way here, in the battery branch and in myUpdate, so every refresh
				// gives the dial an equal PendingIntent that broadcasts the tap action.
				PendingIntent pen = PendingIntent.getBroadcast(context, 0, intent2, 0);
				rv.setOnClickPendingIntent(R.id.imageView1, pen);
				rv.setImageViewBitmap(R.id.imageView1, createWifi(context));
				awm.updateAppWidget(cn, rv);

				WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				// isWifiEnabled is true only in the ENABLED state. A tap while DISABLING falls to
				// the else branch and turns Wi-Fi back on, while a tap during ENABLING only
				// redraws the dial.
				if(wifi.isWifiEnabled()){
					wifi.setWifiEnabled(false);					
					// Any exception inside the frames jumps to the empty catch, so the OFF label
					// and lamp below are then never set.
					try{
						// 23 frames from 220 down to 0 in steps of 10, 20 ms apart, about 460 ms
						// in all, spent on the thread that called onReceive. Each frame is a fresh
						// RemoteViews holding only the needle, so the dial and label stay
						// untouched.
						for(int a = 220; a >= 0; a -= 10){
							Thread.sleep(20);
							RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.wifi1);
							rv1.setImageViewBitmap(R.id.imageView2, createArrow(context, a));
							awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv1);
						}
						RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.wifi1);
						rv1.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>OFF</font>"));
						rv1.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
						awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv1);
					}catch(Exception e){}
				}else if(wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLING){
					wifi.setWifiEnabled(true);
					try{
						for(int a = 0; a <= 220; a += 10){
							Thread.sleep(20);
							RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.wifi1);
							rv2.setImageViewBitmap(R.id.imageView2, createArrow(context, a));
							awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);						
						}				
						// Reuses rv from the tap's full update, so this partial update resends the
						// dial bitmap and click intent together with the ON label and lamp.
						rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>ON</font>"));
						rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
						awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
					}catch(Exception e){}
				}
			}else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				AppWidgetManager awm = AppWidgetManager.getInstance(context);
				ComponentName cn = new ComponentName(context, Wifi1.class);				
				int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
				for(int id=0; id < widgetids.length; id++){
					RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wifi1);
					Intent intent2 = new Intent(Meter2Service.wififilter);
					PendingIntent pen = PendingIntent.getBroadcast(context, 0, intent2, 0);
					rv.setOnClickPendingIntent(R.id.imageView1, pen);
					rv.setImageViewBitmap(R.id.imageView1, createWifi(context));
					awm.updateAppWidget(widgetids[id], rv);
					
					if(wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
						rv = new RemoteViews(context.getPackageName(), R.layout.wifi1);
						rv.setImageViewBitmap(R.id.imageView2, createArrow(context, 220));
						rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>ON</font>"));
						rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);					
					}else if(wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
						rv = new RemoteViews(context.getPackageName(), R.layout.wifi1);
						rv.setImageViewBitmap(R.id.imageView2, createArrow(context, 0));
						rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>OFF</font>"));
						rv.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
					}
					
					awm.partiallyUpdateAppWidget(widgetids[id], rv);					
				}
			}
		}
				
	};
	/**
	 * Runs when the first instance is placed. The 1 s pause, two sweeps of 23 frames at 20 ms and
	 * three 1 s blinks take about 4.9 s, on a thread of their own.
	 */
	public void onEnabled(Context context){
		super.onEnabled(context);		
		// The thread captures context. It uses partial updates only, so any click intent the
		// instances already hold is kept.
		new Thread(){ @Override public void run(){
		try{
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, Wifi1.class);
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wifi1);
			rv.setImageViewBitmap(R.id.imageView1, createWifi(context));
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
			Thread.sleep(1000);
			// Sweep the needle up and back down, then blink the lamp
			int a = 0;			
			for(; a <= 220; a += 10){
				Thread.sleep(20);
				RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.wifi1);
				rv2.setImageViewBitmap(R.id.imageView2, createArrow(context, a));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
			}
			
			for(a = 220; a >= 0; a -= 10){
				Thread.sleep(20);
				RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.wifi1);
				rv2.setImageViewBitmap(R.id.imageView2, createArrow(context, a));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
			}
			// Three blinks, each 500 ms on blue_fog then 500 ms on blue_lamp, ending on blue_lamp.
			for(a=0; a < 3; a++){
				RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.wifi1);
				rv2.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);				
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
				Thread.sleep(500);
				RemoteViews rv3 = new RemoteViews(context.getPackageName(), R.layout.wifi1);
				rv3.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv3);
				Thread.sleep(500);
			}
		}catch(Exception e){}
		// The intro ends on the needle at 0, so redraw the current reading.
		myUpdate(context);
		}}.start();
	}
	
	/**
	 * Redraws all instances of this provider, not just the ids passed in.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);			
		myUpdate(context);		
	}
	/**
	 * super.onReceive hands the standard widget broadcasts to onUpdate, onEnabled and the rest.
	 * myUpdate then runs for every intent delivered here, so an update broadcast redraws twice,
	 * and an enable draws the real state while the intro thread starts overwriting it.
	 */
	public void onReceive(Context context, Intent intent){
		super.onReceive(context, intent);
		myUpdate(context);		
	}
	
	/**
	 * Redraws each instance in two passes: a full update that replaces the views with the dial and
	 * click intent, then a partial update with the needle, label and lamp. The needle is set to
	 * 220 for ENABLED and 0 for DISABLED. In ENABLING, DISABLING or UNKNOWN, rv is still the
	 * full-update views, so the second call only resends the dial and the other views keep what
	 * the wifi1 layout itself sets.
	 */
	public void myUpdate(Context context){
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, Wifi1.class);				
		int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
		for(int id=0; id < widgetids.length; id++){
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wifi1);
			Intent intent2 = new Intent(Meter2Service.wififilter);
			PendingIntent pen = PendingIntent.getBroadcast(context, 0, intent2, 0);
			rv.setOnClickPendingIntent(R.id.imageView1, pen);
			rv.setImageViewBitmap(R.id.imageView1, createWifi(context));
			awm.updateAppWidget(widgetids[id], rv);
			
			if(wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
				rv = new RemoteViews(context.getPackageName(), R.layout.wifi1);
				rv.setImageViewBitmap(R.id.imageView2, createArrow(context, 220));
				rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>ON</font>"));
				rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);					
			}else if(wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
				rv = new RemoteViews(context.getPackageName(), R.layout.wifi1);
				rv.setImageViewBitmap(R.id.imageView2, createArrow(context, 0));
				rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>OFF</font>"));
				rv.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
			}
			
			awm.partiallyUpdateAppWidget(widgetids[id], rv);
		}		
	}
	
	/**
	 * Paints the dial on the meterback image scaled to 150x150: a black face of radius 60 centred
	 * at (75,75), a red 220° arc running clockwise from 160° to 20°, the Wi-Fi title, and the OFF
	 * and ON end labels.
	 */
	private static Bitmap createWifi(Context context){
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
		paint.setARGB(255, 255, 255, 255);
		back.drawText("OFF", 28, 87, paint);
		back.drawText("ON", 102, 87, paint);

		// Major scale ticks
		float x = 74.5f;
		float y = 74.5f;	
		// Each tick is a bar lying left of the centre, at 180° on screen, and a rotation by r
		// moves it to 180+r degrees clockwise. Rotations of -20, 35, 90, 145 and 200 give 160,
		// 215, 270, 325 and 20, which are five major ticks 55° apart from the arc's start to its
		// end.
		float recx = 16;
		float recy = 71.5f;
		float rec2x = 30;
		float rec2y = 77.5f;
		paint.setARGB(200, 255, 255, 255);
		// A new Canvas per tick starts with no rotation, so each angle is absolute rather than
		// added to the one before.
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

		// Minor scale ticks
		x = 74.5f;
		y = 74.5f;	
		recx = 16;
		recy = 72.0f;
		rec2x = 27;
		rec2y = 77.0f;
		paint.setARGB(200, 255, 255, 255);
		Canvas back6 = new Canvas(battmap);								
		// Minor ticks fall halfway between the majors; for example, 7.5 gives 187.5, which is 160
		// plus 27.5.
		back6.rotate(7.5f, x, y);
		back6.drawRect(recx, recy, rec2x, rec2y, paint);
		
		Canvas back7 = new Canvas(battmap);								
		back7.rotate(62.5f, x, y);
		back7.drawRect(recx, recy, rec2x, rec2y, paint);
		
		Canvas back8 = new Canvas(battmap);								
		back8.rotate(117.5f, x, y);
		back8.drawRect(recx, recy, rec2x, rec2y, paint);
		
		Canvas back9 = new Canvas(battmap);								
		back9.rotate(172.5f, x, y);
		back9.drawRect(recx, recy, rec2x, rec2y, paint);
		
		paint.setARGB(215, 255, 255, 255);
		Canvas back10 = new Canvas(battmap);
		// Translucent rounded box below the Wi-Fi title, spanning y 105 to 128.
		back10.drawRoundRect(new RectF(45, 105, 105, 128), 3, 3, paint);
		return battmap;
	}

	/**
	 * Draws only the needle, on a transparent 146x146 bitmap, pivoting on its centre (73,73). mat
	 * counts degrees along the arc from OFF. The path's long end points straight down, at 90° on
	 * screen, and the +70 offset turns it to 160° for mat 0 and to 380°, which is 20°, for mat
	 * 220, matching the dial's arc ends.
	 */
	private static Bitmap createArrow(Context context, float mat){		
		Bitmap arrowmap = Bitmap.createBitmap(146, 146, Bitmap.Config.ARGB_4444);

		Canvas can = new Canvas(arrowmap);
		Matrix matrix = new Matrix();
		matrix.postRotate(mat + 70, 73, 73);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		// The needle colour is read from Meter2Service's static fields on every draw, so a change
		// to them shows on the next frame.
		paint.setARGB(255, Meter2Service.arrowR, Meter2Service.arrowG, Meter2Service.arrowB);

		Path path = new Path();
		// From the pivot, a short tail reaches up to y 60.38 and the long blade runs down to y
		// 132.38, narrowing to about 2.2 px wide at the tip.
		path.moveTo(73.5f,73);
		path.lineTo(78.5f,60.38f);
		path.lineTo(74.6f,132.38f);
		path.lineTo(72.42f,132.38f);
		path.lineTo(68.5f,60.38f);

		// The rotation has to be concatenated before drawPath, because the path coordinates are
		// given in unrotated space.
		can.concat(matrix);
		can.drawPath(path, paint);

		return arrowmap;
	}
}
