/*
 * Draws a home-screen widget that shows Bluetooth on/off as an analogue meter: a dial bitmap, a
 * needle bitmap rotated between the dial's OFF and ON ends, a lamp image and an ON/OFF label. The
 * provider callbacks all lead to myUpdate, which rebuilds every instance from the adapter's
 * current state. onEnabled first plays a needle-sweep intro on a background thread. The static
 * receiver bluebcr switches the adapter on a tap broadcast while animating the needle, and redraws
 * on battery-change broadcasts.
 */
package jp.valnofen.HashiriyaMeter2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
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
import android.text.Html;
import android.widget.RemoteViews;

public class Bluetooth2 extends AppWidgetProvider {
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// The intro sleeps between frames, so it runs on its own thread instead of blocking the
		// callback.
		new Thread(){ @Override public void run(){
		try {
			// Sleeps on its own thread for about 4.9 s: a 1 s pause, two 23-frame sweeps at 20 ms
			// each, then three 1 s lamp blinks. Any exception, including an interrupt, silently
			// ends the intro.
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			ComponentName cn=new ComponentName(context, Bluetooth2.class);
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
			rv.setImageViewBitmap(R.id.imageView1, createBluetooth(context));
			// Partial updates change only the image views set here and keep the rest of each
			// instance's layout.
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
			Thread.sleep(1000);
			// Needle values 0, 10, …, 220 run from the dial's OFF end to its ON end; see
			// createArrow.
			for (int i=0;i<=220;i+=10) {
				Thread.sleep(20);
				RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
				rv1.setImageViewBitmap(R.id.imageView2, createArrow(context,i));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv1);
			}
			for (int i=220;i>=0;i-=10) {
				Thread.sleep(20);
				RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
				rv2.setImageViewBitmap(R.id.imageView2, createArrow(context,i));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
			}
			for (int i=0;i<3;i++) {
			RemoteViews rv3 = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
			// Alternates the lamp between blue_fog and blue_lamp, 500 ms each, ending on
			// blue_lamp.
			rv3.setImageViewResource(R.id.imageView4,R.drawable.blue_fog);
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv3);
			Thread.sleep(500);			
			RemoteViews rv4 = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
			rv4.setImageViewResource(R.id.imageView4,R.drawable.blue_lamp);
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv4);
			Thread.sleep(500);}

		} catch (Exception e) {}
		// The intro ends on the needle at 0, so redraw the current reading.
		myUpdate(context);
		}}.start();
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Runs for every broadcast the provider gets, so an update broadcast reaches myUpdate
		// twice, once through onUpdate and once here.
		myUpdate(context);	
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		myUpdate(context);
	}
	
	/**
	 * Redraws each instance without animation: needle at 220 with blue_fog and ON when enabled,
	 * needle at 0 with blue_lamp and OFF otherwise. With no adapter, only the dial and click
	 * target are set.
	 */
	public void myUpdate(Context context) {
		BluetoothAdapter myBTAdapter;
		myBTAdapter = BluetoothAdapter.getDefaultAdapter();

		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn=new ComponentName(context, Bluetooth2.class);
		int[] widgetids=AppWidgetManager.getInstance(context).getAppWidgetIds(cn); 
		for (int id=0;id<widgetids.length;id++) {
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
			Intent intent = new Intent(Meter2Service.bluetoothfilter2);
			// Request code 0 and the same action give every instance one shared PendingIntent, so
			// a tap on any instance sends the same broadcast, which bluebcr applies to all
			// instances.
			PendingIntent pen = PendingIntent.getBroadcast(context,0,intent, 0);
			rv.setOnClickPendingIntent(R.id.imageView1, pen);
			
			rv.setImageViewBitmap(R.id.imageView1, createBluetooth(context));
			// This full update replaces the instance's views, so the needle, lamp and label must
			// come from the partial update after it.
			awm.updateAppWidget(widgetids[id], rv);
			if (myBTAdapter!=null){
			if (myBTAdapter.isEnabled()){
				RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
				rv1.setImageViewBitmap(R.id.imageView2,createArrow(context,220));
				rv1.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
				rv1.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>ON</font>"));
				awm.partiallyUpdateAppWidget(widgetids[id], rv1);
			} else {
				RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
				rv1.setImageViewBitmap(R.id.imageView2,createArrow(context,0));
				rv1.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
				rv1.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>OFF</font>"));
				awm.partiallyUpdateAppWidget(widgetids[id], rv1);
			}}
		}		
	}

	/**
	 * Being static, it has no provider instance to call myUpdate on, so the battery branch repeats
	 * that work inline.
	 */
	static BroadcastReceiver bluebcr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Meter2Service.bluetoothfilter2)){
				BluetoothAdapter myBTAdapter;
				myBTAdapter = BluetoothAdapter.getDefaultAdapter();
				AppWidgetManager awm = AppWidgetManager.getInstance(context);
				ComponentName cn=new ComponentName(context, Bluetooth2.class);
				int[] widgetids=AppWidgetManager.getInstance(context).getAppWidgetIds(cn); 
				// Read once before the loop, so every instance switches the adapter the same way.
				boolean enabled = myBTAdapter!=null && myBTAdapter.isEnabled();
				for (int id=0;id<widgetids.length;id++) {
					RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
					rv.setImageViewBitmap(R.id.imageView1, createBluetooth(context));
					awm.partiallyUpdateAppWidget(widgetids[id], rv);
				if (myBTAdapter!=null){
				// enable or disable is called again on each instance's pass, and each sweep sleeps
				// about 23 × 20 ms = 460 ms, one instance after another.
				if (!enabled) {
					//	電源オフ
					myBTAdapter.enable();
					try {
						// The lamp and label switch only after the sweep; an exception during the
						// sleeps skips them.
						for (int i=0;i<=220;i+=10) {
							Thread.sleep(20);
							RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
							rv1.setImageViewBitmap(R.id.imageView2, createArrow(context,i));
							awm.partiallyUpdateAppWidget(widgetids[id], rv1);
						}
						RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
						rv1.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
						rv1.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>ON</font>"));
						awm.partiallyUpdateAppWidget(widgetids[id], rv1);
					} catch (Exception e) {
					}
				}else{
					//	電源オン
					myBTAdapter.disable();
					try {
						for (int i=220;i>=0;i-=10) {
							Thread.sleep(20);
							RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
							rv1.setImageViewBitmap(R.id.imageView2, createArrow(context,i));
							awm.partiallyUpdateAppWidget(widgetids[id], rv1);
						}
						RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
						rv1.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
						rv1.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>OFF</font>"));
						awm.partiallyUpdateAppWidget(widgetids[id], rv1);
					} catch (Exception e) {
					}
				}
				}
				}
			}else
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				// A battery-change broadcast acts as a redraw trigger, doing the same per-instance
				// rebuild as myUpdate.
				BluetoothAdapter myBTAdapter;
				myBTAdapter = BluetoothAdapter.getDefaultAdapter();

				AppWidgetManager awm = AppWidgetManager.getInstance(context);
				ComponentName cn=new ComponentName(context, Bluetooth2.class);
				int[] widgetids=AppWidgetManager.getInstance(context).getAppWidgetIds(cn); 
				for (int id=0;id<widgetids.length;id++) {
					RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
					Intent intent2 = new Intent(Meter2Service.bluetoothfilter2);
					PendingIntent pen = PendingIntent.getBroadcast(context,0,intent2, 0);
					rv.setOnClickPendingIntent(R.id.imageView1, pen);
					
					rv.setImageViewBitmap(R.id.imageView1, createBluetooth(context));
					awm.updateAppWidget(widgetids[id], rv);
					if (myBTAdapter!=null){
					if (myBTAdapter.isEnabled()){
						RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
						rv1.setImageViewBitmap(R.id.imageView2,createArrow(context,220));
						rv1.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
						rv1.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>ON</font>"));
						awm.partiallyUpdateAppWidget(widgetids[id], rv1);
					} else {
						RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.bluetooth2);
						rv1.setImageViewBitmap(R.id.imageView2,createArrow(context,0));
						rv1.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
						rv1.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>OFF</font>"));
						awm.partiallyUpdateAppWidget(widgetids[id], rv1);
					}}
				}		

			}
		}
	};
	
	/**
	 * Scales meterback to 150×150, then draws a black disc of radius 60 at the centre and a red
	 * arc in a 110-px box, starting at 160° and sweeping 220° clockwise. The arc therefore runs
	 * from the lower left over the top to 20° at the lower right.
	 */
	private static Bitmap createBluetooth(Context context) {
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
	    back.drawArc(new RectF(20,20,130,130),160, 220, false, paint);
	    paint.setStyle(Paint.Style.FILL);
	    paint.setTextSize(18);
	    paint.setTypeface(Typeface.DEFAULT_BOLD);
	    back.drawText("BLUE", 54, 94, paint);
	    back.drawText("TOOTH", 45, 105, paint);
	    paint.setTextSize(14);
	    paint.setTypeface(Typeface.DEFAULT);
	    paint.setARGB(255, 255, 255, 255);
	    back.drawText("OFF", 28, 87, paint);
	    back.drawText("ON", 102, 87, paint);
	    
	    // Major ticks: a bar left of centre (180°) is rotated about the centre. rotate(-20) puts
	    // it at 160°, the arc start, and each later angle adds 55° (220° / 4 gaps), so 200 lands
	    // at 380°, i.e. 20°, the arc end.
	    float x = 74.5f;
	    float y = 74.5f;
	    float recx = 16f;
	    float recy = 71.5f;
	    float rec2x = 30f;
	    float rec2y = 77.5f;
	    paint.setARGB(200, 255, 255, 255);
	    // Each tick gets a new Canvas on the same bitmap, so the rotations do not add up.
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

	    // Minor ticks are 11 px long against 14 for major ones and sit halfway between them: 180 +
	    // 7.5 = 187.5 = 160 + 27.5.
	    float sx = 74.5f;
	    float sy = 74.5f;
	    float recsx = 16f;
	    float recsy = 72f;
	    float recs2x = 27f;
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
		back10.drawRoundRect(new RectF(45, 105, 105, 128), 3, 3, paint);
	return battmap;
	}	
	/**
	 * Unrotated, the path points straight down from the centre, which is 90°. The canvas turns
	 * clockwise by mat + 70, so mat 0 gives 160°, the OFF end, and mat 220 gives 380°, i.e. 20°,
	 * the ON end.
	 */
	private static Bitmap createArrow(Context context, float mat) {

		Bitmap arrowmap = Bitmap.createBitmap(146, 146, Bitmap.Config.ARGB_4444);
		Canvas can = new Canvas(arrowmap);
		Matrix matrix = new Matrix();
		float angle = mat + 70;
		
		matrix.postRotate(angle, 73f, 73f);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		// The colour is read from Meter2Service on each call, so a change there shows on the next
		// redraw.
		paint.setARGB(255, Meter2Service.arrowR, Meter2Service.arrowG, Meter2Service.arrowB);
		
		// A narrow kite with shoulders just above the centre and a 2-px-wide tip at y 132.38; the
		// open path is closed implicitly when filled.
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
