/*
 * Draws a battery-temperature gauge for a home-screen widget and pushes it to every placed
 * instance. Each redraw builds a fresh meter face with createTemp and lays over it a needle from
 * createArrow, turned by the reading. It also sets a Celsius or Fahrenheit text readout, a lamp
 * image and a tap action that opens Meter2Activity. The reading and the unit flag are static
 * fields of Meter2Service that this class reads and, in tempbcr, writes, so each redraw shows
 * whatever was last stored there. Redraws come from widget updates, from any broadcast this
 * provider receives, from battery-change broadcasts through tempbcr, and at the end of the intro
 * animation started in onEnabled.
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

//Create TEMP Widget
public class Temp2 extends AppWidgetProvider {
	
	//Startup animation
	@Override
	public void onEnabled(Context context) {
		// Called when the first instance of this provider is placed; the intro runs off the main
		// thread because it sleeps between frames.
		super.onEnabled(context);
		// All sleeps run on the intro's own thread for about 5 s in total: 1 s, then 46 frames of 20
		// ms, then 3 s of blinking. Any exception, including an interrupted sleep, silently ends
		// the animation at the last frame pushed.
		new Thread(){ @Override public void run(){
		try{
	        // Animation(1)
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
 	        ComponentName cn = new ComponentName(context, Temp2.class);

	        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.temp2);
	        rv.setImageViewBitmap(R.id.imageView1, createTemp(context));
	        // Partial updates change only the views set on rv and keep the rest of each widget's
	        // current views, so each frame can touch a single image without redrawing the face.
	        awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
	        Thread.sleep(1000);
	        
	        // Animation(2)
	        for (int cnt_2 = 0; cnt_2 <= 220; cnt_2 += 10){
	        	// Each pass turns the needle 10 degrees, from the 0 mark up to 220, the 50 mark;
	        	// the next loop brings it back down.
	        	Thread.sleep(20);
		        rv = new RemoteViews(context.getPackageName(), R.layout.temp2);
		        rv.setImageViewBitmap(R.id.imageView2, createArrow(context, cnt_2));
		        awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
	        }
	        for (int cnt_2 = 220; cnt_2 >= 0; cnt_2 -= 10){
	        	Thread.sleep(20);
		        rv = new RemoteViews(context.getPackageName(), R.layout.temp2);
		        rv.setImageViewBitmap(R.id.imageView2, createArrow(context, cnt_2));
		        awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
	        }
	        
	        // Animation(3)
	        int cnt = 0;
	        while (cnt < 3) {
	        	rv = new RemoteViews(context.getPackageName(), R.layout.temp2);
		        // Switches the lamp on imageView4 between the two images every 500 ms, three
		        // times.
		        rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
		        awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
		        Thread.sleep(500);
		        rv = new RemoteViews(context.getPackageName(), R.layout.temp2);
		        rv.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
		        awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
		        Thread.sleep(500);
		        cnt++;
	        }
		}
        catch(Exception e){
        }
		// The intro ends on the needle at 0, so redraw the current reading.
		myUpdate(context);
		}}.start();
	}
	
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// onUpdate is given only the ids being updated, but myUpdate looks up and redraws every
		// instance itself.
		myUpdate(context);
	}
	    
	//For Reload
	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);
		// super.onReceive routes standard widget broadcasts to onUpdate, onEnabled and the like;
		// whatever the action, all instances are then redrawn here, so an update broadcast draws
		// them twice.
		myUpdate(context);
	}

	//MyUpdate
	public void myUpdate(final Context context){
		// Update Widget
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, Temp2.class);
		
		int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
		
		// One fresh RemoteViews per instance; an empty id list draws nothing.
		for (int cnt = 0; cnt < widgetids.length; cnt++) {
	        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.temp2);

	        rv.setImageViewBitmap(R.id.imageView1, createTemp(context));
	        float temp_sub = Meter2Service.temp;
	        // Clamps only the needle input to the 0-50 dial, so -3 becomes 0 and 60 becomes 50;
	        // values between -1 and 51 pass unchanged, and the text keeps the unclamped reading.
	        if (temp_sub <= -1){
	        	temp_sub = 0;
	        }else if (temp_sub >= 51){
	        	temp_sub = 50;
	        }
	        
	        if(Meter2Service.c_f == 0){
	        	// At 4.4 degrees per unit, 50 maps to 220, the sweep of the red arc; for example,
	        	// 25 turns the needle 110 degrees past the 0 mark.
	        	rv.setImageViewBitmap(R.id.imageView2, createArrow(context, (temp_sub * 4.4f)));
	        	rv.setTextViewText(R.id.textView1, (Html.fromHtml("<font color=#000000>" + Meter2Service.temp + "C</font>")));
	        }else{
	        	// The needle still uses the Celsius value; only the dial labels and the text
	        	// switch units.
	        	rv.setImageViewBitmap(R.id.imageView2, createArrow(context, (temp_sub * 4.4f)));
	        	float temp_f;
	        	temp_f = 32 + (1.8f * Meter2Service.temp);
	        	// Rounds half up to a whole degree: 36 gives 96.8, shown as 97F.
	        	int inttemp_f = new BigDecimal(temp_f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
	        	rv.setTextViewText(R.id.textView1, (Html.fromHtml("<font color=#000000>" + inttemp_f + "F</font>")));
	        }
	      	// Only readings strictly between 14 and 45 clear imageView5; 14, 45 and anything
	      	// outside that range show blue_fog.
	      	if (Meter2Service.temp > 14 && Meter2Service.temp < 45){
	      	  	rv.setImageViewResource(R.id.imageView5, R.drawable.clearback);
	      	}else{
	      		rv.setImageViewResource(R.id.imageView5, R.drawable.blue_fog);
	      	}
	      	
	        Intent intent = new Intent(context, Meter2Activity.class);
	        PendingIntent pen = PendingIntent.getActivity(context, 0, intent, 0);
	        // Tapping the meter face opens Meter2Activity.
	        rv.setOnClickPendingIntent(R.id.imageView1, pen);
	        
	        // A full update replaces this instance's whole view, so views not set here, such as
	        // imageView4, go back to the layout's defaults.
	        awm.updateAppWidget(widgetids[cnt], rv);
		}
	}
	
	//Battery temperature receiver
	static BroadcastReceiver tempbcr = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				// The extra is in tenths of a degree, and integer division drops the fraction: 356
				// becomes 35; a missing extra gives 0.
				Meter2Service.temp = (intent.getIntExtra("temperature", 0)) / 10;
				
				// Update Widget
				AppWidgetManager awm = AppWidgetManager.getInstance(context);
		 	    ComponentName cn = new ComponentName(context, Temp2.class);
		 	    
		 	    int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
		 	    
		 	    for (int cnt = 0; cnt < widgetids.length; cnt++) {
			        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.temp2);
			        
				    // Repeats myUpdate's drawing step for step; myUpdate is an instance method,
				    // and this static receiver holds no Temp2 instance.
				    rv.setImageViewBitmap(R.id.imageView1, createTemp(context));
				    float temp_sub = Meter2Service.temp;
				    if (temp_sub <= -1){
				        temp_sub = 0;
				    }else if (temp_sub >= 51){
				        temp_sub = 50;
				    }

				    if(Meter2Service.c_f == 0){
				       	rv.setImageViewBitmap(R.id.imageView2, createArrow(context, (temp_sub * 4.4f)));
				       	rv.setTextViewText(R.id.textView1, (Html.fromHtml("<font color=#000000>" + Meter2Service.temp + "C</font>")));
				    }else{
				       	rv.setImageViewBitmap(R.id.imageView2, createArrow(context, (temp_sub * 4.4f)));
				       	float temp_f;
				       	temp_f = 32 + (1.8f * Meter2Service.temp);
				       	int inttemp_f = new BigDecimal(temp_f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				       	rv.setTextViewText(R.id.textView1, (Html.fromHtml("<font color=#000000>" + inttemp_f + "F</font>")));
				    }
			      	if (Meter2Service.temp > 14 && Meter2Service.temp < 45){
			      	  	rv.setImageViewResource(R.id.imageView5, R.drawable.clearback);
			      	}else{
			      		rv.setImageViewResource(R.id.imageView5, R.drawable.blue_fog);
			      	}
					
			        Intent intent2 = new Intent(context, Meter2Activity.class);
			        PendingIntent pen = PendingIntent.getActivity(context, 0, intent2, 0);
			        rv.setOnClickPendingIntent(R.id.imageView1, pen);
					
					awm.updateAppWidget(widgetids[cnt], rv);
		 	    }
			}
		}
	};
	
	//Create meter face
	private static Bitmap createTemp(Context context) {
		Resources res = context.getResources();
		Bitmap battmap = BitmapFactory.decodeResource(res, R.drawable.meterback);
		// The face is scaled to 150 by 150, so every coordinate below assumes a center near 75,75.
		battmap = Bitmap.createScaledBitmap(battmap, 150, 150, true);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		
		// Display the background
		Canvas back = new Canvas(battmap);
		paint.setARGB(255, 0, 0, 0);
		back.drawCircle(75, 75, 60, paint);
		
		// Display the outer frame
		paint.setARGB(255, 255, 0, 0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);

		// The oval from 20 to 130 gives a 55 px radius; the arc starts at 160 degrees and sweeps
		// 220 clockwise across the top to 20, the same span the needle covers.
		back.drawArc(new RectF(20, 20, 130, 130), 160, 220, false, paint);
		
		// Display text
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(18);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// The paint is still red here, so TEMP is drawn red and bold; white is set only for the
		// labels.
		back.drawText("TEMP", 51, 100, paint);
		if(Meter2Service.c_f ==0){
			paint.setTextSize(14);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setARGB(255, 255, 255, 255);
			back.drawText("0", 30, 87, paint);
			back.drawText("10", 35, 65, paint);
			back.drawText("20", 53, 45, paint);
			back.drawText("30", 81, 45, paint);
			back.drawText("40", 98, 65, paint);
			back.drawText("50", 105, 87, paint);
		}else{
			paint.setTextSize(14);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setARGB(255, 255, 255, 255);
			// The Fahrenheit labels are the Celsius marks converted, so 0, 10 and so on up to 50
			// become 32, 50 and so on up to 122; the last two sit further left to fit their third
			// digit.
			back.drawText("32", 30, 87, paint);
			back.drawText("50", 35, 65, paint);
			back.drawText("68", 53, 45, paint);
			back.drawText("86", 81, 45, paint);
			back.drawText("104", 93, 65, paint);
			back.drawText("122", 100, 87, paint);
		}
		// Display scale line
		float x  = 74.5f;//変形する画像の幅の中心点
	  	float y  = 74.5f;//変形する画像の高さの中心点
	  	float recx  = 16.0f;//始点のｘ座標
	  	float rec2x  = 30.0f;//終点のｘ座標
	  	float recy  = 71.5f;//始点のｙ座標
	  	float rec2y  = 77.5f;//終点のｙ座標
	  	
	  	paint.setARGB(200, 255, 255, 255); 
		// Each tick is a bar from x 16 to 30, left of center and pointing at 180 degrees; rotating
		// by r moves it to 180+r, so -20 puts it at 160 (the 0 mark), and each 44-degree step (10
		// units times 4.4) reaches the next label, up to 200 for the 50 mark. A new Canvas for
		// each tick keeps the rotations from adding up.
		Canvas back1 = new Canvas(battmap);
	  	back1.rotate(-20, x, y);
	 	back1.drawRect(recx, recy, rec2x, rec2y, paint);
	 	
	 	Canvas back2 = new Canvas(battmap);
	  	back2.rotate(24, x, y);
	 	back2.drawRect(recx, recy, rec2x, rec2y, paint);
	 	
	 	Canvas back3 = new Canvas(battmap);
	  	back3.rotate(68, x, y);
	 	back3.drawRect(recx, recy, rec2x, rec2y, paint);
	 	
	 	Canvas back4 = new Canvas(battmap);
	  	back4.rotate(112, x, y);
	 	back4.drawRect(recx, recy, rec2x, rec2y, paint);
	 	
	 	Canvas back5 = new Canvas(battmap);
	  	back5.rotate(156, x, y);
	 	back5.drawRect(recx, recy, rec2x, rec2y, paint);
	 	
	 	Canvas back6 = new Canvas(battmap);
	  	back6.rotate(200, x, y);
	 	back6.drawRect(recx, recy, rec2x, rec2y, paint);
	 	
	 	// The shorter half ticks, rotated by 2, 46, 90, 134 and 178, land at 182 through 358,
	 	// midway at 5, 15, 25, 35 and 45.
	 	x  = 74.5f;//半分線
	  	y  = 74.5f;
	  	recx  = 16.0f;
	  	rec2x  = 27.0f;
	  	recy  = 72.0f;
	  	rec2y  = 77.0f;
	  	
	  	paint.setARGB(200, 255, 255, 255); 
		Canvas back7 = new Canvas(battmap);
	  	back7.rotate(2, x, y);
	 	back7.drawRect(recx, recy, rec2x, rec2y, paint);
	 	
	 	Canvas back8 = new Canvas(battmap);
	  	back8.rotate(46, x, y);
	 	back8.drawRect(recx, recy, rec2x, rec2y, paint);
	 	
	 	Canvas back9 = new Canvas(battmap);
	  	back9.rotate(90, x, y);
	 	back9.drawRect(recx, recy, rec2x, rec2y, paint);
	 	
	 	Canvas back10 = new Canvas(battmap);
	  	back10.rotate(134, x, y);
	 	back10.drawRect(recx, recy, rec2x, rec2y, paint);
	 	
	 	Canvas back11 = new Canvas(battmap);
	  	back11.rotate(178, x, y);
	 	back11.drawRect(recx, recy, rec2x, rec2y, paint);
	 	
	 	paint.setARGB(215, 255, 255, 255); 
	 	back = new Canvas(battmap);
	 	// A lighter rounded panel across the bottom, below the TEMP text, whose baseline is at y
	 	// 100.
	 	back.drawRoundRect(new RectF(45,105,105,128), 3, 3, paint);

		return battmap;
	}
	
	//Create ShortLine
	private static Bitmap createArrow(Context context, final float mat) {
	    // 146 by 146 with its pivot at 73,73; ARGB_4444 uses half the memory per pixel of
	    // ARGB_8888, at the cost of color depth.
	    Bitmap arrowmap = Bitmap.createBitmap(146, 146, Bitmap.Config.ARGB_4444);
	    Canvas can = new Canvas(arrowmap);
	  
	    Matrix matrix = new Matrix();
	    // The path points straight down, at 90 degrees, so the base turn of 70 aims it at 160, the
	    // start of the arc; mat 220 reaches 380, which is 20, the end of the arc.
	    matrix.postRotate((70 + mat), 73, 73);
	    
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setSubpixelText(true);
	    
	    // The needle color comes from Meter2Service's arrowR, arrowG and arrowB.
	    paint.setARGB(255, Meter2Service.arrowR, Meter2Service.arrowG , Meter2Service.arrowB);
	    
	    //Create Line to ArrowMap
	    Path path = new Path();
	    // A thin spike running from just above the pivot to y 132.38, about 59 px below it, with
	    // its wide end near the top.
	    path.moveTo(73.5f, 73.0f);
	    path.lineTo(78.5f, 60.38f);
	    path.lineTo(74.6f, 132.38f);
	    path.lineTo(72.42f, 132.38f);
	    path.lineTo(68.5f, 60.38f);
	    
	    // Concatenating before drawing turns the path itself about the pivot, while the bitmap
	    // stays unrotated.
	    can.concat(matrix);
	    can.drawPath(path, paint);
	    
    	return arrowmap;
	}
}
