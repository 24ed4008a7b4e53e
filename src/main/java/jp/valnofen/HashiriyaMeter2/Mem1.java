/*
 * Shows internal data-partition usage on a home-screen widget as an analog gauge. Both the static
 * battery-change receiver and myUpdate read free and total blocks through StatFs and store
 * megabyte figures in Meter2Service's shared static fields. They then rebuild every Mem1 widget:
 * createMem draws the dial, createArrow draws the needle turned by the used fraction, and a text
 * label and an 80% warning image are set. createMem reads totalmem for its scale labels, so the
 * sizes must be stored before the dial is drawn. onEnabled plays an intro sweep on a background
 * thread before drawing the real reading.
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
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.widget.RemoteViews;

import java.io.File;
import java.math.BigDecimal;

public class Mem1 extends AppWidgetProvider {
	
	/**
	 * Repeats myUpdate's measuring and redrawing on every battery-changed broadcast it receives;
	 * any other action is ignored.
	 */
	static BroadcastReceiver membcr = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				
				//動作変数
				//RAMの最大実装状態は不明のため内部ストレージのサイズを表示させる。

				//現在使用可能な空き容量
		        File internalMemPath = Environment.getDataDirectory();       
		        if (internalMemPath != null){
		        	StatFs fs = new StatFs(internalMemPath.getPath()); 
		            long bkSize = fs.getBlockSize(); 
		            long bkAvail = fs.getAvailableBlocks(); 
		            // Block size times available blocks gives bytes, and the two divisions turn
		            // that into whole MiB, truncating any remainder.
		            Meter2Service.freemem = bkSize * bkAvail / 1024 / 1024;
		        }

		        //全メモリ実装状態
		        if (internalMemPath != null){
		        	StatFs fs = new StatFs(internalMemPath.getPath()); 
		            long bkSize = fs.getBlockSize(); 
		            long bkCount = fs.getBlockCount(); 
		            Meter2Service.totalmem = bkSize * bkCount / 1024 / 1024;
		        }
                // Used space is derived rather than read, so it depends on both fields having been
                // refreshed first.
                Meter2Service.usemem = Meter2Service.totalmem - Meter2Service.freemem;
	            
	            AppWidgetManager awm = AppWidgetManager.getInstance(context);
	            ComponentName cn  = new ComponentName(context,Mem1.class);
	            int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
	            // Builds a fresh RemoteViews for each placed widget id; if no widgets exist the
	            // array is empty and nothing is sent.
	            for (int id = 0; id < widgetids.length; id++){
	               RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mem1);
	               
	   			   rv.setImageViewBitmap(R.id.imageView1,createMem(context));		    		   
		    		   
           		   if(Meter2Service.totalmem >= 1000 && Meter2Service.totalmem <= 9999){
           			   rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>"+  roundHalf(Meter2Service.usemem/1024f,2) + "G" +"</font>"));
           		   }else if(Meter2Service.totalmem >= 10000){
           			   rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>"+ roundHalf(Meter2Service.usemem/1024f,1) + "G" +"</font>"));
           		   }else if(Meter2Service.totalmem <= 999){
               		   rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>"+Meter2Service.usemem+ "M" +"</font>"));
           		   }
           		   //針指示
      	    	   float floatmem = (Meter2Service.usemem / (float)Meter2Service.totalmem) * 220;	    		   
     		   	   rv.setImageViewBitmap(R.id.imageView2,createArrow(context,floatmem));

     		   	   if((((Meter2Service.usemem / (float)Meter2Service.totalmem)*100)>= 80)){
		    		   rv.setImageViewResource(R.id.imageView5,R.drawable.blue_fog);
				   }else{
					   rv.setImageViewResource(R.id.imageView5,R.drawable.clearback);
				   }
               
	    		   Intent intent2 = new Intent(context,Meter2Activity.class);
	    		   // Request code 0 with no flags, so every widget shares one PendingIntent that
	    		   // opens Meter2Activity when the dial is tapped.
	    		   PendingIntent pen = PendingIntent.getActivity(context, 0, intent2, 0);
	    		   rv.setOnClickPendingIntent(R.id.imageView1, pen);
	    		   awm.updateAppWidget(widgetids[id], rv);
	            }
			}
		}
	};

	
		@Override
		public  void onEnabled(Context context){
			super.onEnabled(context);
			
			// The opening animation runs on its own thread: 1 s, then 23 frames up and 23
			// down at 20 ms each, then three 1 s fog/lamp blinks. That is about 4.9 s in all. Any
			// exception, including an interrupt during sleep, ends it silently.
			new Thread(){ @Override public void run(){
			try{
				AppWidgetManager awm = AppWidgetManager.getInstance(context);
				ComponentName cn  = new ComponentName(context,Mem1.class);
		   		//起動時画面
		   		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mem1);	
					rv.setImageViewBitmap(R.id.imageView1,createMem(context));
				// A partial update applies only the views set on this RemoteViews and leaves the
				// rest of the widget's current state as it is.
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
	       		
	       		
	       		//1s待ち
	       		Thread.sleep(1000);
	       		//針指示動作
	       		//針　振り上げ
	       		for(int i = 0; i <= 220; i+= 10){
	       			//0.02s秒待ち
	       		   Thread.sleep(20);
	       		   // A new RemoteViews is built each frame, so only the needle bitmap for angle i
	       		   // is sent and the other views are untouched.
	       		   RemoteViews rv90 = new RemoteViews(context.getPackageName(), R.layout.mem1);
		    	   	
		    	   rv90.setImageViewBitmap(R.id.imageView2,createArrow(context,i));	
				   awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv90);
	    		   } 
	       		//針　戻し
	       		for(int a = 220; a >= 0; a -= 10){
	       		//0.02s秒待ち
	   			Thread.sleep(20);
	  		 
	   			RemoteViews rv220 = new RemoteViews(context.getPackageName(), R.layout.mem1);
	      	   	rv220.setImageViewBitmap(R.id.imageView2,createArrow(context,a));	
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv220);
				
	    	    } 
	    	   	
	       		// Alternates imageView4 between the fog and lamp drawables; the final frame leaves
	       		// the lamp showing.
	       		for(int a = 0; a <3; a++ ){
	       		    //フォグ表示
	       			RemoteViews rvFogGray = new RemoteViews(context.getPackageName(), R.layout.mem1);
	       			rvFogGray.setImageViewResource(R.id.imageView4,R.drawable.blue_fog);
					awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rvFogGray);
	       		
					//0.5秒待ち
					Thread.sleep(500);
					
					//ランプ表示
					RemoteViews rvFogGrayNull = new RemoteViews(context.getPackageName(), R.layout.mem1);
					rvFogGrayNull.setImageViewResource(R.id.imageView4,R.drawable.blue_lamp);
					awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rvFogGrayNull);
					
					//0.5秒待ち
					Thread.sleep(500);
				}
			}catch(Exception e){
				 
		    }
			// The intro ends on the needle at 0, so redraw the current reading.
			myUpdate(context);
			}}.start();
		}
		
		@Override
		public void onUpdate(Context context,AppWidgetManager appWidgetManager, int[] appWidgetIds) {
			super.onUpdate(context, appWidgetManager, appWidgetIds);
			myUpdate(context);
		}
		
		/**
		 * super.onReceive dispatches update and enable broadcasts to onUpdate and onEnabled.
		 * myUpdate then runs again for every broadcast, so an update redraws twice, and enabling
		 * shows the reading at once while the intro thread starts.
		 */
		@Override
		public void onReceive(Context context, Intent intent){
			super.onReceive(context, intent);
			myUpdate(context);
		}
		

		
		/**
		 * Measures the data partition, stores freemem, totalmem and usemem in Meter2Service, then
		 * replaces each widget's full view.
		 */
		public  void myUpdate(Context context){
							
			//動作変数
			//RAMの最大実装状態は不明のため内部ストレージのサイズを表示させる。

			//現在使用可能な空き容量
	        File internalMemPath = Environment.getDataDirectory();       
	        if (internalMemPath != null){
	        	StatFs fs = new StatFs(internalMemPath.getPath()); 
	            long bkSize = fs.getBlockSize(); 
	            long bkAvail = fs.getAvailableBlocks(); 
	            // Example: 4096-byte blocks with 1,000,000 available give 4,096,000,000 bytes, and
	            // 4,096,000,000 / 1024 / 1024 = 3906 MiB after truncation.
	            Meter2Service.freemem = bkSize * bkAvail / 1024 / 1024;
	        }

	        //全メモリ実装状態
	        if (internalMemPath != null){
	        	StatFs fs = new StatFs(internalMemPath.getPath()); 
	            long bkSize = fs.getBlockSize(); 
	            long bkCount = fs.getBlockCount(); 
	            Meter2Service.totalmem = bkSize * bkCount / 1024 / 1024;
	        }
            Meter2Service.usemem = Meter2Service.totalmem - Meter2Service.freemem;
            
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            ComponentName cn  = new ComponentName(context,Mem1.class);
            int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
            for (int id = 0; id < widgetids.length; id++){
               RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mem1);
               
   			   rv.setImageViewBitmap(R.id.imageView1,createMem(context));		    		   
	    		   
       		   // Every long value falls in exactly one branch. Sizes of 1000–9999 MiB show GiB
       		   // with two decimals: usemem 2500 gives 2500/1024 = 2.44140625, which becomes
       		   // "2.44G". Sizes of 10000 MiB and up keep one decimal, and smaller sizes show whole
       		   // MiB.
       		   if(Meter2Service.totalmem >= 1000 && Meter2Service.totalmem <= 9999){
       			   rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>"+  roundHalf(Meter2Service.usemem/1024f,2) + "G" +"</font>"));
       		   }else if(Meter2Service.totalmem >= 10000){
       			   rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>"+ roundHalf(Meter2Service.usemem/1024f,1) + "G" +"</font>"));
       		   }else if(Meter2Service.totalmem <= 999){
           		   rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>"+Meter2Service.usemem+ "M" +"</font>"));
       		   }
       		   //針指示
  	    	   float floatmem = (Meter2Service.usemem / (float)Meter2Service.totalmem) * 220;	    		   
 		   	   rv.setImageViewBitmap(R.id.imageView2,createArrow(context,floatmem));

 		   	   // Shows the fog image on imageView5 at 80% usage or more and clears it below that.
 		   	   // 6400 of 8000 MiB is exactly 80% and already triggers it.
 		   	   if((((Meter2Service.usemem / (float)Meter2Service.totalmem)*100)>= 80)){
	    		   rv.setImageViewResource(R.id.imageView5,R.drawable.blue_fog);
			   }else{
				   rv.setImageViewResource(R.id.imageView5,R.drawable.clearback);
			   }
           
    		   Intent intent = new Intent(context,Meter2Activity.class);
    		   PendingIntent pen = PendingIntent.getActivity(context, 0, intent, 0);
    		   rv.setOnClickPendingIntent(R.id.imageView1, pen);
    		   awm.updateAppWidget(widgetids[id], rv);
            }
	
	}
		/**
		 * 目盛描画
		 * @param context
		 * @return
		 */
		private static Bitmap createMem(Context context){

		// The scale spans 220 degrees. The 70-degree offset plus 90 starts it at 160 degrees in
		// Canvas terms, where 0 is three o'clock and angles run clockwise.
		float rotation = 220;
		float rotationOffset = 70;

		Resources res = context.getResources();
		Bitmap battmap = BitmapFactory.decodeResource(res, R.drawable.meterback);
		battmap = Bitmap.createScaledBitmap(battmap, 150, 150, true);

		Paint paint;
		Canvas back;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);

		back = new Canvas(battmap);
		paint.setARGB(255, 0, 0, 0);
		//円形
		back.drawCircle(75, 75, 60, paint);
		//円弧

		paint.setARGB(255, 255, 0, 0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6.0f);

		// The arc starts at 160 degrees and sweeps 220 degrees to end at 20 degrees. The radius is
		// 55 around the bitmap center (75, 75), just inside the black disc of radius 60.
		back.drawArc(new RectF(20, 20, 130, 130), rotationOffset+90, rotation, false, paint);

		paint.setStyle(Paint.Style.FILL);
		//メモリ
		paint.setTextSize(18);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		back.drawText("MEMORY", 35, 100, paint);
		//目盛
		if(Meter2Service.totalmem >= 1000 && Meter2Service.totalmem <= 9999){
			paint.setTextSize(14);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setARGB(255, 255, 255, 255);
			back.drawText("0", 30, 87, paint);
			// Example with totalmem 8000: 7.8125 GiB gives labels 1.953→2.0, 3.906→3.91, 5.859→5.9
			// and 7.81.
			back.drawText(String.valueOf(roundHalf((Meter2Service.totalmem/1024f)*0.25f,1)), 30, 62, paint);
			back.drawText(String.valueOf(roundHalf((Meter2Service.totalmem/1024f)*0.5f,2)), 63, 42, paint);
			back.drawText(String.valueOf(roundHalf((Meter2Service.totalmem/1024f)*0.75f,1)), 98, 62, paint);
			back.drawText(String.valueOf(roundHalf((Meter2Service.totalmem/1024f),2)), 98, 87, paint);
		}else if(Meter2Service.totalmem >= 10000){
			paint.setTextSize(14);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setARGB(255, 255, 255, 255);
			back.drawText("0", 30, 87, paint);
			back.drawText(String.valueOf(roundHalf((Meter2Service.totalmem/1024f)*0.25f,1)), 30, 62, paint);
			back.drawText(String.valueOf(roundHalf((Meter2Service.totalmem/1024f)*0.5f,1)), 65, 42, paint);
			back.drawText(String.valueOf(roundHalf((Meter2Service.totalmem/1024f)*0.75f,1)), 98, 62, paint);
			back.drawText(String.valueOf(roundHalf((Meter2Service.totalmem/1024f),1)), 98, 87, paint);
		}else if(Meter2Service.totalmem <= 999){
			paint.setTextSize(14);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setARGB(255, 255, 255, 255);
			back.drawText("0", 30, 87, paint);		
			// Below 1000 MiB the quarter labels are plain MiB values truncated by the int cast,
			// e.g. 999 gives 249, 499 and 749.
			back.drawText(String.valueOf((int)(Meter2Service.totalmem*0.25)), 30, 62, paint);
			back.drawText(String.valueOf((int)(Meter2Service.totalmem*0.5)), 63, 42, paint);
			back.drawText(String.valueOf((int)(Meter2Service.totalmem*0.75)), 95, 62, paint);
			back.drawText(String.valueOf(Meter2Service.totalmem), 100, 87, paint);
		}
		//それぞれの目盛
	    float x = 74.5f;
	    float y = 74.5f;

	    float recx = 16f;
	    float recy = 71.5f;
	    float rec2x = 30f;
	    float rec2y = 77.5f;

	    paint.setARGB(200, 255, 255, 255);

	    //0目盛
	    Canvas back1 = new Canvas(battmap);
	    // Each rectangle lies left of center, at 180 degrees. Rotating it by -20, 35, 90, 145 and
	    // 200 puts it at 160, 215, 270, 325 and 380 (=20) degrees, which are the arc's 0–100%
	    // points in 55-degree steps. A new Canvas is used each time so the rotations don't
	    // accumulate.
	    back1.rotate(-20, x, y);

	    back1.drawRect(recx, recy, rec2x, rec2y, paint);
	    //25%目盛
	    Canvas back2 = new Canvas(battmap);
	    back2.rotate(35, x, y);

	    back2.drawRect(recx, recy, rec2x, rec2y,paint);
	    //50%目盛(中央)
	    Canvas back3 = new Canvas(battmap);
	    back3.rotate(90, x, y);

	    back3.drawRect(recx, recy, rec2x, rec2y,paint);
	    //75%目盛
	    Canvas back4 = new Canvas(battmap);
	    back4.rotate(145, x, y);

	    back4.drawRect(recx, recy, rec2x, rec2y,paint);
	    //100%目盛
	    Canvas back5 = new Canvas(battmap);
	    back5.rotate(200, x, y);

	    back5.drawRect(recx, recy, rec2x, rec2y,paint);

	    //小目盛
	    float sx = 74.5f;
	    float sy = 74.5f;

	    float recsx = 16f;
	    float recsy = 72f;
	    float recs2x = 27f;
	    float recs2y = 77f;
	    paint.setARGB(200, 255, 255, 255);
	    //0-25%間目盛
	    Canvas back6 = new Canvas(battmap);
	    // Minor ticks sit 27.5 degrees after each major tick, halfway between neighbors, and are 3
	    // px shorter than the major ones.
	    back6.rotate(7.5f, sx, sy);
	    back6.drawRect(recsx, recsy, recs2x, recs2y, paint);
	    //25-50%間目盛
	    Canvas back7 = new Canvas(battmap);
	    back7.rotate(62.5f, sx, sy);

	    back7.drawRect(recsx, recsy, recs2x, recs2y,paint);
	    //50-75%間目盛
	    Canvas back8 = new Canvas(battmap);
	    back8.rotate(117.5f, sx, sy);

	    back8.drawRect(recsx, recsy, recs2x, recs2y,paint);

	    //75-100%間目盛
	    Canvas back9 = new Canvas(battmap);
	    back9.rotate(172.5f, sx, sy);

	    back9.drawRect(recsx, recsy, recs2x, recs2y,paint);

	    paint.setARGB(215, 255, 255, 255);

	 	back = new Canvas(battmap);
		// The translucent white box is drawn last so it lies over everything else, just below the
		// "MEMORY" text at y=100.
		back.drawRoundRect(new RectF(45,105,105,128),3,3,paint);
	    return battmap;

    }
	/**
	 * 針
	 * @param context
	 * @param mat
	 * @return
	 */
	private static Bitmap createArrow(Context context,float mat){

    	//針メモリ
    	Bitmap arrowmap = Bitmap.createBitmap(146, 146, Bitmap.Config.ARGB_4444);

    	Canvas can = new Canvas(arrowmap);

    	Matrix matrix = new Matrix();
    	// Rotates about the center of the 146-px bitmap. The unrotated needle points straight down
    	// (90 degrees), so turning it by mat+70 lands it at 160+mat. At mat 0 it points to the
    	// arc's start, and at 220 to its end.
    	matrix.postRotate(mat+70,73, 73);

    	//針弧
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setARGB(255, Meter2Service.arrowR, Meter2Service.arrowG, Meter2Service.arrowB);
		
		Path path = new Path();
		// A narrow filled shape: a short tail reaches about 12.6 px above the pivot, widest there,
		// and tapers to a tip about 59.4 px below it. The path is closed implicitly when filled.
		path.moveTo(73.5f,73);
		path.lineTo(78.5f,60.38f);
		path.lineTo(74.6f,132.38f);
		path.lineTo(72.42f,132.38f);
		path.lineTo(68.5f,60.38f);
		
    	can.concat(matrix);   	  
		can.drawPath(path, paint);

    	return arrowmap;
	}
	
	/**
	 * Rounds half-up to a given number of decimal places. BigDecimal takes the float's exact
	 * binary value, so a value stored just under a half rounds down. The float result prints
	 * without trailing zeros, e.g. 3.0 rather than 3.00.
	 */
	public static float roundHalf(float value,int a){

		BigDecimal numer = new BigDecimal(value);
		return numer.setScale(a, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
