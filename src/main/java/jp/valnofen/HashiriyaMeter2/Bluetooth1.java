/*
 * Renders a home-screen widget that shows whether Bluetooth is on as a gauge, and switches the
 * adapter when its dial is tapped. The dial face comes from createBluetooth and the needle from
 * createArrow, whose angle runs from 0 (the OFF end of the red arc) to 220 (the ON end). Each
 * refresh first replaces the whole layout and then partially updates the needle, the lamp image
 * and the ON/OFF text. Provider callbacks and the BATTERY_CHANGED branch of the static bluebcr
 * receiver redraw from the adapter's current state. The broadcast a tap sends
 * (Meter2Service.bluetoothfilter) flips the adapter and sweeps the needle in 10-degree steps, 20
 * ms apart.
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

public class Bluetooth1 extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Runs on its own thread, so the sleeps below do not hold up the main thread.
		new Thread(){ @Override public void run(){
		// Any exception, including an interrupt during a sleep, ends the intro early but still
		// falls through to myUpdate.
		try {
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context,Bluetooth1.class);
			RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
			rv.setImageViewBitmap(R.id.imageView1,createBluetooth(context));
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
			Thread.sleep(1000);
			// 0 to 220 in steps of 10 is 23 frames at 20 ms, about half a second each way; rv2
			// sets only imageView2, so the face set above stays.
			for(int i=0 ; i<=220 ; i=i+10){
				Thread.sleep(20);
				RemoteViews rv2 = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
				rv2.setImageViewBitmap(R.id.imageView2,createArrow(context,i));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
			}
			for(int i=220 ; i>=0 ; i=i-10){
				Thread.sleep(20);
				RemoteViews rv2 = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
				rv2.setImageViewBitmap(R.id.imageView2,createArrow(context,i));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
			}
			// Alternates the lamp between blue_fog and blue_lamp three times, one second per
			// cycle, ending on blue_lamp.
			for(int j=0 ; j<3 ; j++){
				RemoteViews rv2 = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
				rv2.setImageViewResource(R.id.imageView4,R.drawable.blue_fog);
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
				Thread.sleep(500);
				RemoteViews rv3 = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
				rv3.setImageViewResource(R.id.imageView4,R.drawable.blue_lamp);
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv3);
				Thread.sleep(500);
			}
		}catch(Exception e){}
		// The intro ends on the needle at 0, so redraw the current reading.
		myUpdate(context);
		}}.start();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		myUpdate(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches the standard widget actions to onUpdate, onEnabled and the
		// rest; myUpdate then runs for every broadcast, whatever its action.
		super.onReceive(context, intent);
		myUpdate(context);
	}

	/**
	 * Redraws each instance from the adapter's current state without animation, also rebinding the
	 * tap broadcast on the dial image.
	 */
	public void myUpdate(Context context){
		BluetoothAdapter myBTAdapter = BluetoothAdapter.getDefaultAdapter();
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context,Bluetooth1.class);
		int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
		for(int id=0 ; id<widgetids.length ;id++){
		RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
		Intent intent2 = new Intent(Meter2Service.bluetoothfilter);	
		// Request code 0 gives every instance the same broadcast, and the receiver acts on all
		// instances, not just the tapped one.
		PendingIntent pen = PendingIntent.getBroadcast(context,0,intent2,0);
		rv.setOnClickPendingIntent(R.id.imageView1,pen);
		rv.setImageViewBitmap(R.id.imageView1,createBluetooth(context));
		// updateAppWidget replaces the whole view set, so it must come before the partial update
		// below, which it would otherwise wipe.
		awm.updateAppWidget(widgetids[id], rv);
		// With no adapter, only the face and the tap target are set; needle, lamp and text stay as
		// the layout defines them.
		if(myBTAdapter!=null){
			if(myBTAdapter.isEnabled()){
				RemoteViews rv1 = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
				// 220 puts the needle on the ON end of the arc: createArrow turns it to 90 + 290 =
				// 380, i.e. 20 degrees, where the arc ends.
				rv1.setImageViewBitmap(R.id.imageView2,createArrow(context,220));
				rv1.setImageViewResource(R.id.imageView4,R.drawable.blue_fog);
				rv1.setTextViewText(R.id.textView1,Html.fromHtml("<font color=#000000>ON</font>"));
				awm.partiallyUpdateAppWidget(widgetids[id], rv1);
			}else{
				RemoteViews rv1 = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
				rv1.setImageViewBitmap(R.id.imageView2,createArrow(context,0));
				rv1.setImageViewResource(R.id.imageView4,R.drawable.blue_lamp);
				rv1.setTextViewText(R.id.textView1,Html.fromHtml("<font color=#000000>OFF</font>"));
				awm.partiallyUpdateAppWidget(widgetids[id], rv1);
			}
		}
		}
	}

	/**
	 * Static, so it keeps no widget state and rereads the adapter and instance ids on each
	 * broadcast; it expects a non-null action.
	 */
	static BroadcastReceiver bluebcr = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Meter2Service.bluetoothfilter)){
				BluetoothAdapter myBTAdapter = BluetoothAdapter.getDefaultAdapter();
				AppWidgetManager awm = AppWidgetManager.getInstance(context);
				ComponentName cn = new ComponentName(context,Bluetooth1.class);
				int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
				// Read once before the loop, so every instance switches the adapter the same way.
				boolean enabled = myBTAdapter!=null && myBTAdapter.isEnabled();
					for(int id=0 ; id<widgetids.length ;id++){
					RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
					rv.setImageViewBitmap(R.id.imageView1,createBluetooth(context));
					awm.partiallyUpdateAppWidget(widgetids[id], rv);
					if(myBTAdapter!=null){
							if(enabled){
								// disable() and enable() only start the change, so the needle and
								// text show the requested state right away, not a confirmed one.
								myBTAdapter.disable();
								try{
									// Each instance gets its own sweep, so n instances take about
									// n times 460 ms; an exception skips that instance's final
									// lamp and text.
									for(int i=220 ; i>=0 ; i=i-10){
										Thread.sleep(20);
										RemoteViews rv1 = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
										rv1.setImageViewBitmap(R.id.imageView2,createArrow(context,i));
										awm.partiallyUpdateAppWidget(widgetids[id], rv1);
									}
								RemoteViews rv1 = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
								rv1.setImageViewResource(R.id.imageView4,R.drawable.blue_lamp);
								rv1.setTextViewText(R.id.textView1,Html.fromHtml("<font color=#000000>OFF</font>"));
								awm.partiallyUpdateAppWidget(widgetids[id], rv1);
								}catch(Exception e){}
							}else{
								myBTAdapter.enable();
								try{
									for(int i=0 ; i<=220 ; i=i+10){
										Thread.sleep(20);
										RemoteViews rv1 = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
										rv1.setImageViewBitmap(R.id.imageView2,createArrow(context,i));
										awm.partiallyUpdateAppWidget(widgetids[id], rv1);
									}
								RemoteViews rv1 = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
								rv1.setImageViewResource(R.id.imageView4,R.drawable.blue_fog);
								rv1.setTextViewText(R.id.textView1,Html.fromHtml("<font color=#000000>ON</font>"));
								awm.partiallyUpdateAppWidget(widgetids[id], rv1);
								}catch(Exception e){}
							}
					}
					}
			}else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				BluetoothAdapter myBTAdapter = BluetoothAdapter.getDefaultAdapter();
				AppWidgetManager awm = AppWidgetManager.getInstance(context);
				ComponentName cn = new ComponentName(context,Bluetooth1.class);
				int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
					for(int id=0 ; id<widgetids.length ;id++){
					RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
					Intent intent2 = new Intent(Meter2Service.bluetoothfilter);	
					PendingIntent pen = PendingIntent.getBroadcast(context,0,intent2,0);
					rv.setOnClickPendingIntent(R.id.imageView1,pen);
					rv.setImageViewBitmap(R.id.imageView1,createBluetooth(context));
					// Unlike myUpdate, the full update goes to every instance of the component at
					// once, while the partial update below targets one id.
					awm.updateAppWidget(cn, rv);
					if(myBTAdapter!=null){
							if(myBTAdapter.isEnabled()){
								RemoteViews rv1 = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
								rv1.setImageViewBitmap(R.id.imageView2,createArrow(context,220));
								rv1.setImageViewResource(R.id.imageView4,R.drawable.blue_fog);
								rv1.setTextViewText(R.id.textView1,Html.fromHtml("<font color=#000000>ON</font>"));
								awm.partiallyUpdateAppWidget(widgetids[id], rv1);
							}else{
								RemoteViews rv1 = new RemoteViews(context.getPackageName(),R.layout.bluetooth1);
								rv1.setImageViewBitmap(R.id.imageView2,createArrow(context,0));
								rv1.setImageViewResource(R.id.imageView4,R.drawable.blue_lamp);
								rv1.setTextViewText(R.id.textView1,Html.fromHtml("<font color=#000000>OFF</font>"));
								awm.partiallyUpdateAppWidget(widgetids[id], rv1);
							}
					}
					}
			}
		}
	};

	/**
	 * Builds the 150 by 150 dial face on a scaled copy of the meterback drawable: disc, red arc,
	 * labels, ticks and a plate.
	 */
	private static Bitmap createBluetooth(Context context){
		float ox,oy,ow;
		Resources res = context.getResources();
		Bitmap battmap = BitmapFactory.decodeResource(res,R.drawable.meterback);
		battmap = Bitmap.createScaledBitmap(battmap,150,150,true);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
			Canvas back = new Canvas(battmap);
			paint.setARGB(255, 0, 0, 0);
			// Black disc of radius 60 about 75,75; the arc below sits in the box from 20 to 130
			// (radius 55), starts at 160 degrees clockwise from three o'clock and sweeps 220 to
			// end at 20, the same span the needle covers.
			back.drawCircle(75,75,60,paint);
			paint.setARGB(255,255,0,0);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
			ox = 20;
			oy = 20;
			ow = 110;
			back.drawArc(new RectF(ox,oy,ox+ow,oy+ow),160,220,false,paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(18);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			back.drawText("BLUE",54,94,paint);
			back.drawText("TOOTH",45,105,paint);
			paint.setTextSize(14);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setARGB(255,255,255,255);
			back.drawText("OFF",28,87,paint);
			back.drawText("ON",102,87,paint);
			// Each tick is a bar left of the centre (x 16 to 30), pointing at 180 degrees;
			// rotating it by -20 moves it to 160, the arc start. The major ticks at -20, 35, 90,
			// 145 and 200 are 55 apart, matching needle angles 0, 55, 110, 165 and 220.
			float x = 74.5f;
			float y = 74.5f;
			float recx = 16f;
			float recy = 71.5f;
			float rec2x = 30f;
			float rec2y = 77.5f;
			paint.setARGB(200,255,255,255);
			// A fresh Canvas per tick starts with no transform, so each rotate is absolute rather
			// than added to the one before.
			Canvas back1 = new Canvas(battmap);
			back1.rotate(-20,x,y);
			back1.drawRect(recx, recy, rec2x, rec2y, paint);
			Canvas back2 = new Canvas(battmap);
			back2.rotate(35,x,y);
			back2.drawRect(recx, recy, rec2x, rec2y, paint);
			Canvas back3 = new Canvas(battmap);
			back3.rotate(90,x,y);
			back3.drawRect(recx, recy, rec2x, rec2y, paint);
			Canvas back4 = new Canvas(battmap);
			back4.rotate(145,x,y);
			back4.drawRect(recx, recy, rec2x, rec2y, paint);
			Canvas back5 = new Canvas(battmap);
			back5.rotate(200,x,y);
			back5.drawRect(recx, recy, rec2x, rec2y, paint);
			// Minor ticks are shorter and thinner and sit halfway between the majors: 7.5 is -20
			// plus 27.5.
			x = 74.5f;
			y = 74.5f;
			recx = 16f;
			recy = 72f;
			rec2x = 27f;
			rec2y = 77f;
			paint.setARGB(200,255,255,255);
			Canvas back6 = new Canvas(battmap);
			back6.rotate(7.5f,x,y);
			back6.drawRect(recx, recy, rec2x, rec2y, paint);
			Canvas back7 = new Canvas(battmap);
			back7.rotate(62.5f,x,y);
			back7.drawRect(recx, recy, rec2x, rec2y, paint);
			Canvas back8 = new Canvas(battmap);
			back8.rotate(117.5f,x,y);
			back8.drawRect(recx, recy, rec2x, rec2y, paint);
			Canvas back9= new Canvas(battmap);
			back9.rotate(172.5f,x,y);
			back9.drawRect(recx, recy, rec2x, rec2y, paint);
			paint.setARGB(215,255,255,255);
			Canvas back10 = new Canvas(battmap);
			// Translucent rounded plate spanning y 105 to 128, below the label text.
			back10.drawRoundRect(new RectF(45,105,105,128),3,3, paint);
		return battmap;
	}
	/**
	 * Returns a transparent 146 by 146 bitmap holding only the needle, coloured from
	 * Meter2Service.arrowR/G/B and turned about the centre 73,73.
	 */
	private static Bitmap createArrow(Context context,float angle){
        Bitmap arrowmap = Bitmap.createBitmap(146, 146, Bitmap.Config.ARGB_4444);
		Canvas can = new Canvas(arrowmap);
		Matrix matrix = new Matrix();
		// Unrotated, the needle points straight down (90 degrees); the extra 70 lines angle 0 up
		// with the arc start, since 90 + 70 = 160.
		matrix.postRotate(angle+70,73,73);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setARGB(255,Meter2Service.arrowR,Meter2Service.arrowG,Meter2Service.arrowB);
		Path path = new Path();
        
        // A tail 10 px wide reaching about 13 px above the pivot, then a tip about 59 px below it,
        // about 2 px wide.
        path.moveTo(73.5f,73);
        path.lineTo(78.5f,60.38f);
        path.lineTo(74.6f,132.38f);
        path.lineTo(72.42f,132.38f);
        path.lineTo(68.5f,60.38f);
        
        // The matrix is applied to the canvas before drawing, so the path's fixed coordinates come
        // out rotated.
        can.concat(matrix);
		can.drawPath(path, paint);
		return arrowmap;
	}

}
