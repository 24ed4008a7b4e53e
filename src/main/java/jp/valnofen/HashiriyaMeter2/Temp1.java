/*
 * Draws a battery temperature gauge as a home-screen app widget. Each redraw builds a dial bitmap
 * in createTemp and a needle bitmap in createArrow, then sets a text reading, a warning background
 * and a tap action for each instance returned by getAppWidgetIds. Both myUpdate and the static
 * receiver tempbcr do this from the shared Meter2Service fields temp, c_f and arrowR/G/B; tempbcr
 * first stores the temperature carried by a battery-change broadcast. onEnabled plays a needle
 * sweep and lamp blink on a background thread, then redraws the current reading.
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
import android.os.BatteryManager;
import android.text.Html;
import android.widget.RemoteViews;

import java.math.BigDecimal;

public class Temp1 extends AppWidgetProvider{
	
	@SuppressWarnings("deprecation")
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// The intro runs on its own thread, so onEnabled returns at once while the frames keep
		// arriving.
		new Thread(){ @Override public void run(){
		// Any exception here ends the intro early, but the closing myUpdate after the try still
		// runs.
		try{
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, Temp1.class);
			// The first frame sends only the dial; partiallyUpdateAppWidget merges it into the
			// views already shown instead of replacing them.
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.temp1);
			rv.setImageViewBitmap(R.id.imageView1, createTemp(context));
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
			// These sleeps hold up only the intro's own thread: about 1 s, then 46 frames of
			// 20 ms, then three 1 s blinks, roughly 5 s in all.
			Thread.sleep(1000);
			// The sweep goes from 0 to 220 in steps of 10 and lands exactly on 220. The return
			// loop starts by repeating 220.
			for(int angle = 0; angle <= 220; angle = angle + 10){
				Thread.sleep(20);
				// A fresh RemoteViews per frame means each partial update carries only this
				// frame's bitmap, not every earlier frame's actions.
				rv = new RemoteViews(context.getPackageName(), R.layout.temp1);
				rv.setImageViewBitmap(R.id.imageView2, createArrow(context, angle));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
			}
			for(int angle = 220; angle >= 0; angle = angle - 10){
				Thread.sleep(20);
				rv = new RemoteViews(context.getPackageName(), R.layout.temp1);
				rv.setImageViewBitmap(R.id.imageView2, createArrow(context, angle));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
			}
			// Each cycle shows blue_fog and then blue_lamp for 500 ms each, so the blink ends on
			// blue_lamp.
			for(int i = 0; i < 3; i++){
				rv = new RemoteViews(context.getPackageName(), R.layout.temp1);
				rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
				Thread.sleep(500);
				rv = new RemoteViews(context.getPackageName(), R.layout.temp1);
				rv.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
				Thread.sleep(500);
			}
		}catch(Exception e){
		}
		// The intro ends on the needle at 0, so redraw the current reading.
		myUpdate(context);
		}}.start();
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The appWidgetIds passed in are ignored; myUpdate looks up every id itself.
		myUpdate(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// For an update broadcast, super.onReceive already reaches onUpdate and so myUpdate; the
		// call below redraws again, and it also redraws for any other action delivered here.
		super.onReceive(context, intent);
        myUpdate(context);
	}

	/**
	 * Builds a complete view set per instance, because updateAppWidget replaces everything rather
	 * than merging like the intro's partial updates.
	 */
	public void myUpdate(Context context){
		RemoteViews rv;
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, Temp1.class);
        // With no instance placed the array is empty and nothing is drawn.
        int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn); 
        for(int id = 0; id < widgetids.length; id++){
            rv = new RemoteViews(context.getPackageName(), R.layout.temp1);
            rv.setImageViewBitmap(R.id.imageView1, createTemp(context));
            float temp_sub = Meter2Service.temp;
            // Only values at or beyond -1 and 51 are clamped, so 50.5 still gives 222.2 degrees. A
            // reading of 25 gives 110 degrees, the middle of the sweep.
            if(temp_sub <= -1f){temp_sub = 0.0f;}
            else if(temp_sub >= 51.0f){temp_sub = 50.0f;}
            // 4.4 degrees per unit spreads 0-50 over the 220 degree scale
            if(Meter2Service.c_f == 0){
            	// The angle always comes from the Celsius value. This is also true in Fahrenheit
            	// mode, where the dial labels are simply those Celsius points converted.
            	rv.setImageViewBitmap(R.id.imageView2, createArrow(context, 4.4f * temp_sub));
                // The text shows the unclamped reading, so 55 reads 55C while the needle stays at
                // the 50 end.
                rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>"+Meter2Service.temp+"C</font>"));
            }else{
            	rv.setImageViewBitmap(R.id.imageView2, createArrow(context, 4.4f * temp_sub));
            	float temp_f = 1.8f * Meter2Service.temp + 32.0f;
            	// Rounds half up to a whole degree: 37 gives 98.6, shown as 99F.
            	int inttemp_f = new BigDecimal(temp_f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>"+inttemp_f+"F</font>"));
            }
            // Only 15 to 44 for whole readings get the clear background; for example, 14 and 45
            // both show blue_fog.
            if(Meter2Service.temp > 14 && Meter2Service.temp < 45){rv.setImageViewResource(R.id.imageView5, R.drawable.clearback);}
            else{rv.setImageViewResource(R.id.imageView5, R.drawable.blue_fog);}
            Intent intent = new Intent(context, Meter2Activity.class);
            // Tapping the dial opens Meter2Activity.
            PendingIntent pen = PendingIntent.getActivity(context, 0, intent, 0);
            rv.setOnClickPendingIntent(R.id.imageView1, pen);
            awm.updateAppWidget(widgetids[id], rv);
        }
	}
	/**
	 * Repeats myUpdate's redraw steps line for line, so a change to one must be copied to the
	 * other or the two paths will show different results.
	 */
	static BroadcastReceiver tempbcr = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				// EXTRA_TEMPERATURE is in tenths of a degree Celsius, and int division truncates
				// toward zero: 367 becomes 36, -15 becomes -1, and a missing extra gives 0.
				Meter2Service.temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
				RemoteViews rv;
	            AppWidgetManager awm = AppWidgetManager.getInstance(context);
	            ComponentName cn = new ComponentName(context, Temp1.class);
	            int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn); 
	            for(int id = 0; id < widgetids.length; id++){
	                rv = new RemoteViews(context.getPackageName(), R.layout.temp1);
	                // The dial is redrawn each time because its labels depend on c_f.
	                rv.setImageViewBitmap(R.id.imageView1, createTemp(context));
	                float temp_sub = Meter2Service.temp;
	                if(temp_sub <= -1f){temp_sub = 0.0f;}
	                else if(temp_sub >= 51.0f){temp_sub = 50.0f;}
	                if(Meter2Service.c_f == 0){
	                	rv.setImageViewBitmap(R.id.imageView2, createArrow(context, 4.4f * temp_sub));
	                    rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>"+Meter2Service.temp+"C</font>"));
	                }else{
	                	rv.setImageViewBitmap(R.id.imageView2, createArrow(context, 4.4f * temp_sub));
	                	float temp_f = 1.8f * Meter2Service.temp + 32.0f;
	                	int inttemp_f = new BigDecimal(temp_f).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
	                    rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>"+inttemp_f+"F</font>"));
	                }
	                if(Meter2Service.temp > 14 && Meter2Service.temp < 45){rv.setImageViewResource(R.id.imageView5, R.drawable.clearback);}
	                else{rv.setImageViewResource(R.id.imageView5, R.drawable.blue_fog);}
	                Intent intent2 = new Intent(context, Meter2Activity.class);
	                PendingIntent pen = PendingIntent.getActivity(context, 0, intent2, 0);
	                rv.setOnClickPendingIntent(R.id.imageView1, pen);
	                awm.updateAppWidget(widgetids[id], rv);
	            }
			}
		}
	};
    /**
     * Returns a new 150x150 dial: a black disc, a red scale arc, labels, tick marks and a pale
     * box, drawn in that order over meterback.
     */
    private static Bitmap createTemp(Context context) {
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
        paint.setStrokeWidth(6.0f);
        // Angles run clockwise from three o'clock; 160 plus 220 ends at 20, covering lower left
        // over the top to lower right, the same range the needle sweeps.
        back.drawArc(new RectF(20, 20, 130, 130), 160, 220, false, paint);
        
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(18f);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        back.drawText("TEMP", 51.0f, 100.0f, paint);
        if(Meter2Service.c_f == 0){
            paint.setTextSize(14f);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setARGB(255, 255, 255, 255);
            back.drawText("0", 30.0f, 87.0f, paint);
            back.drawText("10", 35.0f, 65.0f, paint);
            back.drawText("20", 53.0f, 45.0f, paint);
            back.drawText("30", 81.0f, 45.0f, paint);
            back.drawText("40", 98.0f, 65.0f, paint);
            back.drawText("50", 105.0f, 87.0f, paint);
        }else{
            paint.setTextSize(14f);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setARGB(255, 255, 255, 255);
            // These are 0 to 50 Celsius converted (C times 1.8 plus 32), so Celsius-based needle
            // angles still point at the right label. The three-digit labels start further left.
            back.drawText("32", 30.0f, 87.0f, paint);
            back.drawText("50", 35.0f, 65.0f, paint);
            back.drawText("68", 53.0f, 45.0f, paint);
            back.drawText("86", 81.0f, 45.0f, paint);
            back.drawText("104", 93.0f, 65.0f, paint);
            back.drawText("122", 100.0f, 87.0f, paint);
        }
        // Major ticks are a 14x6 bar left of centre, at 180 degrees before rotation. Rotating by
        // -20, 24, 68 and so on gives 160, 204 and up to 380 (that is, 20). They sit 44 degrees
        // apart, one per 10 units.
        float x  = 74.5f;
        float y = 74.5f;
        float recx = 16.0f;
        float recy = 71.5f;
        float rec2x = 30.0f;
        float rec2y = 77.5f;
        paint.setARGB(200, 255, 255, 255);
        // Each tick gets a fresh Canvas on the same bitmap so every rotation starts from none
        // instead of adding to the previous one.
        Canvas back1 = new Canvas(battmap);
        back1.rotate(-20.0f, x, y);
        back1.drawRect(recx, recy, rec2x, rec2y, paint);
        Canvas back2 = new Canvas(battmap);
        back2.rotate(24.0f, x, y);
        back2.drawRect(recx, recy, rec2x, rec2y, paint);
        Canvas back3 = new Canvas(battmap);
        back3.rotate(68.0f, x, y);
        back3.drawRect(recx, recy, rec2x, rec2y, paint);
        Canvas back4 = new Canvas(battmap);
        back4.rotate(112.0f, x, y);
        back4.drawRect(recx, recy, rec2x, rec2y, paint);
        Canvas back5 = new Canvas(battmap);
        back5.rotate(156.0f, x, y);
        back5.drawRect(recx, recy, rec2x, rec2y, paint);
        Canvas back6 = new Canvas(battmap);
        back6.rotate(200.0f, x, y);
        back6.drawRect(recx, recy, rec2x, rec2y, paint);
        
        // Minor ticks are shorter (11 long) and land at 182, 226, 270, 314 and 358, halfway
        // between the majors, that is, every 5 units.
        float sx  = 74.5f;
        float sy = 74.5f;
        float recsx = 16.0f;
        float recsy = 72.0f;
        float recs2x = 27.0f;
        float recs2y = 77.0f;
        paint.setARGB(200, 255, 255, 255);
        Canvas back7 = new Canvas(battmap);
        back7.rotate(2.0f, sx, sy);
        back7.drawRect(recsx, recsy, recs2x, recs2y, paint);
        Canvas back8 = new Canvas(battmap);
        back8.rotate(46.0f, sx, sy);
        back8.drawRect(recsx, recsy, recs2x, recs2y, paint);
        Canvas back9 = new Canvas(battmap);
        back9.rotate(90.0f, sx, sy);
        back9.drawRect(recsx, recsy, recs2x, recs2y, paint);
        Canvas back10 = new Canvas(battmap);
        back10.rotate(134.0f, sx, sy);
        back10.drawRect(recsx, recsy, recs2x, recs2y, paint);
        Canvas back11 = new Canvas(battmap);
        back11.rotate(178.0f, sx, sy);
        back11.drawRect(recsx, recsy, recs2x, recs2y, paint);
        
        paint.setARGB(215, 255, 255, 255);
        back = new Canvas(battmap);
        // Drawn last, so this box covers anything beneath it in the area just below the TEMP
        // baseline at y 100.
        back.drawRoundRect(new RectF(45, 105, 105, 128), 3, 3, paint);
        return battmap;
    }
    
    /**
     * Returns a transparent 146x146 needle bitmap. The path points straight down (90 degrees) and
     * is turned by mat plus 70 about the centre, so mat 0 points at 160, the arc start, and mat
     * 220 points at 380, the arc end.
     */
    private static Bitmap createArrow(Context context, float mat) {
    	// create the bitmap
    	Bitmap arrowmap = Bitmap.createBitmap(146, 146, Bitmap.Config.ARGB_4444);
    	Canvas can = new Canvas(arrowmap);
    	Matrix matrix = new Matrix();
        matrix.postRotate(mat + 70, 73, 73);
    	Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        
        // The needle colour is read from Meter2Service each time a needle is drawn.
        paint.setARGB(255, Meter2Service.arrowR, Meter2Service.arrowG, Meter2Service.arrowB);
        
     
        Path path = new Path();
        path.moveTo(73.5f, 73.0f);      // used for first point
        
        // A short tail above the centre, a long tip near y 132, then back. The path is left open,
        // and the default fill style closes it when painting.
        path.lineTo(78.5f, 60.38f);
        path.lineTo(74.6f, 132.38f);
        path.lineTo(72.42f, 132.38f);
        path.lineTo(68.5f, 60.38f);
        
        	// Rotating the canvas rather than the path keeps the path coordinates fixed for every
        	// angle.
        	can.concat(matrix);
        	can.drawPath(path, paint);
    	

        return arrowmap;
    }
}
