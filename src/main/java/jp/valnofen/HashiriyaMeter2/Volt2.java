/*
 * Draws a battery-voltage gauge widget from several layers: a dial face with a 3.5 to 4.5 V scale,
 * a needle bitmap turned to the reading, a text label, and a fog overlay shown outside a middle
 * band. The reading is kept in millivolts in the static Meter2Service.volt. voltbcr writes it from
 * ACTION_BATTERY_CHANGED and redraws at once, while onUpdate and onReceive redraw from whatever
 * value is stored. createVolt and createArrow share one geometry: the arc and ticks run clockwise
 * from 160° to 380°, and the needle turns 70° plus its offset, so an offset of 0 points at the 3.5
 * mark.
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
import android.text.Html;
import android.widget.RemoteViews;

import java.math.BigDecimal;

public class Volt2 extends AppWidgetProvider {
				
	/**
	 * Static field, so it needs no provider instance. It stores the raw reading before it draws,
	 * which means later myUpdate calls see the same value. It repeats myUpdate's drawing inline
	 * because myUpdate is an instance method.
	 */
	static BroadcastReceiver voltbcr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	        // Other actions are ignored and leave the stored reading as it was.
	        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
	        	Meter2Service.volt = intent.getIntExtra("voltage",0);
	        	// Example: 4187 mV gives 4.187f, and the truncation below makes it 4.18.
	        	// String.valueOf hands BigDecimal the float's short decimal text rather than its
	        	// binary expansion.
	        	float voltage = (float) (Meter2Service.volt / 1000.0);
	        	// truncate to two decimal places
	        	BigDecimal d = new BigDecimal(String.valueOf(voltage));
	        	voltage = d.setScale(2, BigDecimal.ROUND_DOWN).floatValue();

	        	AppWidgetManager awm = AppWidgetManager.getInstance(context);
	    		ComponentName cn = new ComponentName(context,Volt2.class);	    		
	    		int[] widgetids = 
	    	    	AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
		        // Each id gets its own RemoteViews and a full updateAppWidget, which replaces the
		        // whole view set, including what the intro's partial updates left behind.
		        for(int id=0;id<widgetids.length;id++){
		        	RemoteViews rv = new RemoteViews(context.getPackageName(),
		        			R.layout.volt2);
		        	rv.setImageViewBitmap(R.id.imageView1, createVolt(context));
		        	rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>" + 
		        			voltage + "V</font>"));
		        	
		        	// Clamps a local copy to the 3500..4500 mV printed scale for the needle and the
		        	// fog, so a missing extra (read as 0) becomes 3500. Meter2Service.volt keeps the
		        	// reading that the label and the notification show.
		        	int volt = Meter2Service.volt;
		        	if(volt <= 3499){
		        		volt = 3500;
		        	}else if(volt >= 4501){
		        		volt = 4500;
		        	}
		        	// The integer division runs before the float conversion, so the needle moves
		        	// in 10 mV steps. For 4187 mV: 687 / 10 = 68, and 2.2 × 68 = 149.6°. Steps 0
		        	// to 100 cover 0 to 220°, the span of the dial arc.
		        	float voltscale = (volt - 3500) / 10;		        	
		        	rv.setImageViewBitmap(R.id.imageView2,
		        			createArrow(context, 2.2f * voltscale));
		        	
		        	// Only 3751 to 4199 mV clears the overlay; 3750, 4200 and the clamped ends all
		        	// get the fog.
		        	if(volt > 3750 && volt < 4200){
			        	rv.setImageViewResource(R.id.imageView5,
			        			R.drawable.clearback);
		        	}else{
		        		rv.setImageViewResource(R.id.imageView5,
		        				R.drawable.blue_fog);		        		
		        	}

		        	Intent intent2
	 				= new Intent(context, Meter2Activity.class);
	        	    // Request code 0 and flags 0 give the same PendingIntent for every widget id;
	        	    // a tap on the face opens Meter2Activity.
	        	    PendingIntent pen
	    	    		= PendingIntent.getActivity(context, 0, intent2, 0);
		        	rv.setOnClickPendingIntent(R.id.imageView1, pen);
		
		        	awm.updateAppWidget(widgetids[id], rv);
		        	
		        }
	        }
		}
		};
	@Override
	public void onEnabled(Context context){
		super.onEnabled(context);		
		// Start-up sweep: a 1 s pause, then the needle goes 0 to 220 and back in 10-degree steps
		// (23 frames each way, 20 ms apart). The lamp then blinks three times at 500 ms per state.
		// This takes about 4.9 s, and the sleeps run on its own thread.
		new Thread(){ @Override public void run(){
		try{
			// The thread keeps the Context given to onEnabled and goes on using it after onEnabled
			// has returned.
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, Volt2.class);		
    		RemoteViews rv = new RemoteViews(context.getPackageName(),
       			R.layout.volt2);
    		rv.setImageViewBitmap(R.id.imageView1, createVolt(context));
    		// A partial update changes only the views it sets, so the face drawn here stays while
    		// later frames swap the needle and the lamp. The ids are read again for each frame.
    		awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
    		Thread.sleep(1000);
    		for(int i=0;i<=220;i+=10){
    			Thread.sleep(20);
    			rv = new RemoteViews(context.getPackageName(),
       				R.layout.volt2);
	        	rv.setImageViewBitmap(R.id.imageView2, createArrow(context, i));
	    		awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
    		}
    		for(int i=220;i>=0;i-=10){
    			Thread.sleep(20);
    			rv = new RemoteViews(context.getPackageName(),
       				R.layout.volt2);
	        	rv.setImageViewBitmap(R.id.imageView2, createArrow(context, i));
	    		awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
    		}
        	for(int i=0;i<3;i++){
        		rv = new RemoteViews(context.getPackageName(),
           				R.layout.volt2);
        		// imageView4 alternates between blue_fog and blue_lamp and ends on blue_lamp.
        		rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
        		awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
        		Thread.sleep(500);
        		rv = new RemoteViews(context.getPackageName(),
           				R.layout.volt2);
        		rv.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
        		awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
        		Thread.sleep(500);
        	}
    	}catch(Exception e){
    		// failures during the start-up animation are ignored
    	}
		// The intro ends on the needle at 0, so redraw the current reading.
		myUpdate(context);
		}}.start();
	}
	 @Override
	 public void onUpdate(Context context,AppWidgetManager appWidgetManager,
			 int[] appWidgetIds){
		 super.onUpdate(context, appWidgetManager, appWidgetIds);
		 // The ids passed in are not used, because myUpdate fetches every Volt2 id itself.
		 myUpdate(context);
	 }
	 @Override
	 public void onReceive(Context context,Intent intent){
		 super.onReceive(context,intent);
		 // super.onReceive routes the framework widget broadcasts to onUpdate, onEnabled and the
		 // other callbacks; myUpdate then runs for every intent this provider receives, whatever
		 // its action.
		 myUpdate(context);
	 }
    /**
     * Builds the same views as voltbcr but reads no broadcast; it draws Meter2Service.volt as it
     * was last stored.
     */
    public void myUpdate(Context context){
    	float voltage = (float) (Meter2Service.volt / 1000.0);
    	// truncate to two decimal places
    	BigDecimal d = new BigDecimal(String.valueOf(voltage));
    	voltage = d.setScale(2, BigDecimal.ROUND_DOWN).floatValue();
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, Volt2.class);		
		int[] widgetids = 
	    	AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
    	for(int id=0;id<widgetids.length;id++){
        	RemoteViews rv = new RemoteViews(context.getPackageName(),
        	R.layout.volt2);
        	rv.setImageViewBitmap(R.id.imageView1, createVolt(context));
        	rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>" + 
        			 voltage + "V</font>"));
        	// Clamped as in voltbcr. For example, 3300 mV is labelled 3.3V, but the needle sits at
        	// 0° and the fog shows.
        	int volt = Meter2Service.volt;
        	if(volt <= 3499){
        		volt = 3500;
        	}else if(volt >= 4501){
        		volt = 4500;
        	}
        	float voltscale = (volt - 3500) / 10;
        	rv.setImageViewBitmap(R.id.imageView2,
        			createArrow(context, 2.2f * voltscale));
        	if(volt > 3750 && volt < 4200){
        		rv.setImageViewResource(R.id.imageView5, R.drawable.clearback);
        	}else{
        		rv.setImageViewResource(R.id.imageView5, R.drawable.blue_fog);
        	}

        	Intent intent = new Intent(context, Meter2Activity.class);
    	    PendingIntent pen
    	    	= PendingIntent.getActivity(context, 0, intent, 0);
        	rv.setOnClickPendingIntent(R.id.imageView1, pen);
    		awm.updateAppWidget(widgetids[id], rv);
    	}
    }

    /**
     * Returns a new 150×150 face drawn over the scaled meterback resource: a black disc, a red
     * arc, labels, six major and five minor ticks, and a plate. It keeps no state, so each call
     * decodes and draws again.
     */
    private static Bitmap createVolt(Context context){
		Resources res = context.getResources();
		Bitmap battmap = BitmapFactory.decodeResource(res,
				R.drawable.meterback);
		battmap=Bitmap.createScaledBitmap(battmap, 150, 150, true);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
	
		Canvas back = new Canvas(battmap);
		paint.setARGB(255,0,0,0);
		back.drawCircle(75, 75, 60, paint);
		
		paint.setARGB(255,255,0,0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		RectF rectf = new RectF(20,20,130,130);
		// Canvas angles grow clockwise from +x because y points down. The arc therefore runs from
		// 160° through the top to 380°, which is 20°. Its radius is 55 around (75, 75), inside the
		// radius-60 disc.
		back.drawArc(rectf, 160, 220, false, paint);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(18);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		back.drawText("VOLT", 54, 100, paint);
		
		paint.setTextSize(14);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setARGB(255,255,255,255);
		// One label for each 0.2 V, at fixed pixel positions next to the major ticks drawn below.
		back.drawText("3.5", 30, 87, paint);
		back.drawText("3.7", 35, 65, paint);
		back.drawText("3.9", 53, 45, paint);
		back.drawText("4.1", 81, 45, paint);
		back.drawText("4.3", 98, 65, paint);
		back.drawText("4.5", 100, 87, paint);
		
		// Each tick is a rectangle left of the centre (x 16 to 30, so at 180°), then rotated about
		// (74.5, 74.5). Every new Canvas starts with no transform, so each rotation is absolute
		// rather than added to the one before.
		float x = 74.5f;
		float y = 74.5f;
		float recx = 16;
		float recy = 71.5f;
		float rec2x = 30;
		float rec2y = 77.5f;
		paint.setARGB(200,255,255,255);
		
		Canvas back1 = new Canvas(battmap);
		// -20 puts the first tick at 160°, the start of the arc. The following ticks step by 44°,
		// which is 220° / 5, and 200 lands on 20°, the end of the arc.
		back1.rotate(-20,x,y);
		back1.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back2 = new Canvas(battmap);
		back2.rotate(24,x,y);
		back2.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back3 = new Canvas(battmap);
		back3.rotate(68,x,y);
		back3.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back4 = new Canvas(battmap);
		back4.rotate(112,x,y);
		back4.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back5 = new Canvas(battmap);
		back5.rotate(156,x,y);
		back5.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back6 = new Canvas(battmap);
		back6.rotate(200,x,y);
		back6.drawRect(recx, recy, rec2x, rec2y, paint);
		
		x = 74.5f;
		y = 74.5f;
		recx = 16;
		// Minor ticks are shorter and thinner and sit 22° after each major tick: 2 gives 182°, and
		// 178 gives 358°.
		recy = 72f;
		rec2x = 27;
		rec2y = 77f;
		paint.setARGB(200,255,255,255);

		Canvas back7 = new Canvas(battmap);
		back7.rotate(2,x,y);
		back7.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back8 = new Canvas(battmap);
		back8.rotate(46,x,y);
		back8.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back9 = new Canvas(battmap);
		back9.rotate(90,x,y);
		back9.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back10 = new Canvas(battmap);
		back10.rotate(134,x,y);
		back10.drawRect(recx, recy, rec2x, rec2y, paint);

		Canvas back11 = new Canvas(battmap);
		back11.rotate(178,x,y);
		back11.drawRect(recx, recy, rec2x, rec2y, paint);
		
		paint.setARGB(215,255,255,255);
		Canvas back12 = new Canvas(battmap);
		// Translucent rounded plate just below the VOLT text.
		back12.drawRoundRect(new RectF(45,105,105,128),3,3,paint);
			
		return battmap;
    }
    /**
     * Returns a transparent 146×146 bitmap holding only the needle, coloured from
     * Meter2Service.arrowR/G/B. ARGB_4444 keeps an alpha channel, so the layers behind show
     * through.
     */
    private static Bitmap createArrow(Context context, float mat){
		Bitmap arrowmap = Bitmap.createBitmap(146,146,Bitmap.Config.ARGB_4444);

		Canvas can = new Canvas(arrowmap);	
		Matrix matrix = new Matrix();
		// The path points straight down, at 90°. Adding 70 makes mat 0 point at 160°, the start of
		// the arc, and mat 220 point at 20°, its end. That gives 44° per 0.2 V label, matching the
		// ticks.
		matrix.postRotate((70+mat),73,73);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setARGB(255,Meter2Service.arrowR,
				Meter2Service.arrowG,Meter2Service.arrowB);

		Path path = new Path();
		// The pivot is at (73.5, 73), with a short tail up to y 60.38 and a long tip down to y
		// 132.38; filling closes the open outline.
		path.moveTo(73.5f,  73  );
		path.lineTo(78.5f,  60.38f  );
		path.lineTo(74.6f,  132.38f  );
		path.lineTo(72.42f,  132.38f  );
		path.lineTo(68.5f,  60.38f  );
		// The matrix has to be applied before drawPath, because a canvas transform affects only
		// drawing done after it.
		can.concat(matrix);            
		can.drawPath(path, paint);    		
    		
		return arrowmap;
    }
}
