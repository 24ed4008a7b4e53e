/*
 * Draws a home-screen gauge of internal storage use as bitmaps and pushes it to every placed
 * instance of this widget. myUpdate reads the free and total blocks of the data directory through
 * StatFs and stores megabyte figures in Meter2Service's static fields. It must do this before
 * building the views, because createMem and the needle angle read those same shared fields.
 * createMem paints the fixed dial, createArrow paints a needle turned by 0 to 220 degrees, and
 * roundHalf formats gigabyte figures. When the first widget is added, a background thread plays a
 * needle sweep and lamp blink before the real reading is drawn.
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

public class Mem2 extends AppWidgetProvider{

	/**
	 * Static receiver that repeats the myUpdate refresh when it gets a battery-changed broadcast
	 * and ignores every other action.
	 */
	static BroadcastReceiver membcr;
	static{
		membcr = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent receivedIntent) {
				if(receivedIntent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){

					File internalMemPath = Environment.getDataDirectory();

					if(internalMemPath != null){
						StatFs fs = new StatFs(internalMemPath.getPath());
						long blockSize = fs.getBlockSize();
						long availableBlocks = fs.getAvailableBlocks();
						Meter2Service.freemem = ((blockSize * availableBlocks) / 1024) / 1024;
					}

					if(internalMemPath != null){
						StatFs fs = new StatFs(internalMemPath.getPath());
						long bkSize = fs.getBlockSize();
						long bkCount = fs.getBlockCount();
						Meter2Service.totalmem = ((bkSize * bkCount) / 1024) / 1024;
					}

					Meter2Service.usemem = Meter2Service.totalmem - Meter2Service.freemem;


					AppWidgetManager awm = AppWidgetManager.getInstance(context);
					ComponentName cn = new ComponentName(context, Mem2.class);

					int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);

					for(int id=0; id<widgetids.length; id++){
						RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mem2);
						rv.setImageViewBitmap(R.id.imageView1, createMem(context));

						if(Meter2Service.totalmem >= 1000 && Meter2Service.totalmem <= 9999){
							rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>" + roundHalf(Meter2Service.usemem/1024f, 2) + "G" + "</font>"));
						}else if(Meter2Service.totalmem >= 10000){
							rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>" + roundHalf(Meter2Service.usemem/1024f, 1) + "G" + "</font>"));
						}else if(Meter2Service.totalmem <= 999){//メガバイト表示ならそのまま表示
							rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>" + Meter2Service.usemem + "M" + "</font>"));
						}

						float floatmem = (Meter2Service.usemem/(float)Meter2Service.totalmem) * 220;
						rv.setImageViewBitmap(R.id.imageView2, createArrow(context, floatmem));

						if((Meter2Service.usemem/(float)Meter2Service.totalmem)*100 >= 80){
							rv.setImageViewResource(R.id.imageView5, R.drawable.blue_fog);
						}else{
							rv.setImageViewResource(R.id.imageView5, R.drawable.clearback);
						}

						Intent intent = new Intent(context,Meter2Activity.class);
						PendingIntent pen = PendingIntent.getActivity(context, 0, intent, 0);
						rv.setOnClickPendingIntent(R.id.imageView1, pen);

						awm.updateAppWidget(widgetids[id], rv);
					}
				}
			}

		};
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Plays once when the first widget is added and sleeps on its own thread for about 4.9 s: 1000 ms, two
		// sweeps of 23 steps * 20 ms, and three blinks of 1000 ms. Any exception ends it silently.
		new Thread(){ @Override public void run(){
		try{
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, Mem2.class);

			RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.mem2);
			rv.setImageViewBitmap(R.id.imageView1, createMem(context));

			// Partial updates keep the dial set here. Each later frame only swaps imageView2 or
			// imageView4, and each builds a new RemoteViews that carries just that one change.
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);

			//メーターアニメーション開始
			Thread.sleep(1000);
			for(int i=0; i<=220; i=i+10){//ウィジェット追加時だけのアニメーション
				Thread.sleep(20);
				RemoteViews rv2 = new RemoteViews(context.getPackageName(),R.layout.mem2);
				rv2.setImageViewBitmap(R.id.imageView2, createArrow(context, i));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
			}

			//逆戻りアニメーション
			for(int i=220; i>=0; i=i-10){
				Thread.sleep(20);
				RemoteViews rv2 = new RemoteViews(context.getPackageName(),R.layout.mem2);
				rv2.setImageViewBitmap(R.id.imageView2, createArrow(context, i));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
			}

			//ランプの点滅
			for(int i=0; i<3; i++){
				RemoteViews rv2 = new RemoteViews(context.getPackageName(),R.layout.mem2);
				// The lamp alternates between blue_fog and blue_lamp every 500 ms and ends on
				// blue_lamp.
				rv2.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
				Thread.sleep(500);

				RemoteViews rv3 = new RemoteViews(context.getPackageName(),R.layout.mem2);
				rv3.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv3);
				Thread.sleep(500);
			}

		}catch (Exception e){}
		// The intro ends on the needle at 0, so redraw the current reading.
		myUpdate(context);
		}}.start();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The refresh ignores the passed ids and redraws every instance of this provider from a
		// fresh storage reading.
		myUpdate(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive routes the standard widget broadcasts to onEnabled, onUpdate and the
		// others. The extra myUpdate then redraws after any broadcast, so an update broadcast
		// draws twice.
		super.onReceive(context, intent);
		myUpdate(context);
	}

	//ストレージ使用量を取得して全ウィジェットを更新
	public void myUpdate(Context context){
		File internalMemPath = Environment.getDataDirectory();

		if(internalMemPath != null){
			StatFs fs = new StatFs(internalMemPath.getPath());
			long blockSize = fs.getBlockSize();
			long availableBlocks = fs.getAvailableBlocks();
			// Bytes become megabytes by two truncating integer divisions: 4096-byte blocks times
			// 262144 free blocks is 1073741824 bytes, which gives 1024.
			Meter2Service.freemem = ((blockSize * availableBlocks) / 1024) / 1024;
		}

		if(internalMemPath != null){
			StatFs fs = new StatFs(internalMemPath.getPath());
			long bkSize = fs.getBlockSize();
			long bkCount = fs.getBlockCount();
			Meter2Service.totalmem = ((bkSize * bkCount) / 1024) / 1024;
		}

		// The used figure is derived from the two rounded-down values, so it can be off by up to
		// one megabyte.
		Meter2Service.usemem = Meter2Service.totalmem - Meter2Service.freemem;


		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, Mem2.class);

		int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);

		// Each widget gets a fully built RemoteViews, because updateAppWidget replaces the
		// previous views instead of merging with them.
		for(int id=0; id<widgetids.length; id++){
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mem2);
			rv.setImageViewBitmap(R.id.imageView1, createMem(context));

			// The unit follows the total size. With totalmem 3000 and usemem 1500, 1500/1024 =
			// 1.4648 becomes "1.46G". Totals of 10000 MB or more keep one decimal, and totals up
			// to 999 show whole megabytes such as "512M".
			if(Meter2Service.totalmem >= 1000 && Meter2Service.totalmem <= 9999){
				rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>" + roundHalf((Meter2Service.usemem/1024f), 2) + "G" + "</font>"));
			}else if(Meter2Service.totalmem >= 10000){
				rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>" + roundHalf((Meter2Service.usemem/1024f), 1) + "G" + "</font>"));
			}else if(Meter2Service.totalmem <= 999){//メガバイト表示ならそのまま表示
				rv.setTextViewText(R.id.textView1, Html.fromHtml("<font color=#000000>" + Meter2Service.usemem + "M" + "</font>"));
			}

			// Maps the used fraction onto the 220-degree sweep: 1500 of 3000 MB gives 0.5 * 220 =
			// 110 degrees, the top of the dial. The float cast keeps the long division from
			// truncating to 0.
			float floatmem = (Meter2Service.usemem/(float)Meter2Service.totalmem) * 220;
			rv.setImageViewBitmap(R.id.imageView2, createArrow(context, floatmem));

			// The warning image turns on at 80 percent use or more: 2400 of 3000 MB gives exactly
			// 80 and shows blue_fog, while 2399 stays clear.
			if((Meter2Service.usemem/(float)Meter2Service.totalmem)*100 >= 80){
				rv.setImageViewResource(R.id.imageView5, R.drawable.blue_fog);
			}else{
				rv.setImageViewResource(R.id.imageView5, R.drawable.clearback);
			}

			Intent intent = new Intent(context,Meter2Activity.class);
			PendingIntent pen = PendingIntent.getActivity(context, 0, intent, 0);
			rv.setOnClickPendingIntent(R.id.imageView1, pen);

			awm.updateAppWidget(widgetids[id], rv);
		}
	}

	/*Object Methods*/
	@SuppressWarnings("deprecation")
	private static Bitmap createMem(Context context){
		Resources res = context.getResources();
		// The base art is scaled to 150x150, and every coordinate below assumes that size with the
		// centre at 75,75.
		Bitmap battmap = BitmapFactory.decodeResource(res, R.drawable.meterback);//ベースマップ取得
		battmap = Bitmap.createScaledBitmap(battmap, 150, 150, true);//ベースマップリサイズ
		Paint paint = new Paint();
		paint.setAntiAlias(true);//アンチエイリアス
		paint.setSubpixelText(true);

		Canvas back = new Canvas(battmap);
		paint.setARGB(255, 0, 0, 0);
		// Black disc of radius 60, then a red arc of radius 55. The arc starts at 160 degrees
		// (clockwise from the right, lower left) and sweeps 220 degrees to 20 degrees (lower
		// right), the range the needle covers.
		back.drawCircle(75, 75, 60, paint);//メーターの円
		paint.setARGB(0xff, 255, 0, 0);
		paint.setStyle(Paint.Style.STROKE);//パス
		paint.setStrokeWidth(6);//パス線の太さ
		back.drawArc(new RectF(20,20,130,130), 160, 220, false, paint);
		paint.setStyle(Paint.Style.FILL);//フィルに戻す

		paint.setTextSize(18);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		back.drawText("MEMORY", 35, 100, paint);
		// Labels mark 0, a quarter, half, three quarters and the full total in gigabytes. For
		// example, totalmem 3000 gives 0.7, 1.46, 2.2 and 2.93.
		if(Meter2Service.totalmem >= 1000 && Meter2Service.totalmem <= 9999){//テキスト表示をここでする
			paint.setTextSize(14);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setARGB(0xff, 255, 255, 255);
			back.drawText("0", 30, 87, paint);
			float quartermem = Meter2Service.totalmem / 1024f * 0.25f;
			back.drawText(String.valueOf(roundHalf(quartermem, 1)), 30, 62, paint);
			float halfmem = Meter2Service.totalmem / 1024f * 0.5f;
			back.drawText(String.valueOf(roundHalf(halfmem, 2)), 63, 42, paint);
			float threequartermem = Meter2Service.totalmem / 1024f * 0.75f;
			back.drawText(String.valueOf(roundHalf(threequartermem, 1)), 98, 62, paint);
			float allmem = Meter2Service.totalmem / 1024f;
			back.drawText(String.valueOf(roundHalf(allmem, 2)), 98, 87, paint);

		}else if(Meter2Service.totalmem >= 10000){//テキスト表示をここでする
			paint.setTextSize(14);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setARGB(0xff, 255, 255, 255);
			back.drawText("0", 30, 87, paint);
			float quartermem = Meter2Service.totalmem / 1024f * 0.25f;
			back.drawText(String.valueOf(roundHalf(quartermem, 1)), 30, 62, paint);
			float halfmem = Meter2Service.totalmem / 1024f * 0.5f;
			back.drawText(String.valueOf(roundHalf(halfmem, 1)), 65, 42, paint);
			float threequartermem = Meter2Service.totalmem / 1024f * 0.75f;
			back.drawText(String.valueOf(roundHalf(threequartermem, 1)), 98, 62, paint);
			float allmem = Meter2Service.totalmem / 1024f;
			back.drawText(String.valueOf(roundHalf(allmem, 1)), 98, 87, paint);

		}else if(Meter2Service.totalmem <= 999){//メガバイト表示ならそのまま表示
			paint.setTextSize(14);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setARGB(0xff, 255, 255, 255);
			back.drawText("0", 30, 87, paint);
			// Megabyte labels truncate through the int cast, so totalmem 600 gives 150, 300, 450
			// and 600.
			back.drawText(String.valueOf((int)(Meter2Service.totalmem * 0.25)), 30, 62, paint);
			back.drawText(String.valueOf((int)(Meter2Service.totalmem * 0.5)), 63, 42, paint);
			back.drawText(String.valueOf((int)(Meter2Service.totalmem * 0.75)), 95, 62, paint);
			back.drawText(String.valueOf(Meter2Service.totalmem), 100, 87, paint);
		}

		// Each major tick is a 14 by 6 bar to the left of the centre, pointing at 180 degrees.
		// Rotating by -20 to 200 in steps of 55 (220/4) places five ticks from 160 to 380 degrees,
		// matching the arc ends and the label positions.
		float x = 74.5f;//回転X軸
		float y = 74.5f;//回転Y軸
		float recx = 16f;//X1
		float recy = 71.5f;//Y1
		float rec2x = 30f;//X2
		float rec2y = 77.5f;//Y2
		paint.setARGB(0xc8, 0xff, 0xff, 0xff);
		// A new Canvas for each tick starts unrotated, so the rotations do not add up from one
		// tick to the next.
		Canvas back1 = new Canvas(battmap);
		back1.rotate(-20, x, y);//度数
		back1.drawRect(recx,recy,rec2x,rec2y,paint);//位置

		Canvas back2 = new Canvas(battmap);
		back2.rotate(35, x, y);
		back2.drawRect(recx,recy,rec2x,rec2y,paint);

		Canvas back3 = new Canvas(battmap);
		back3.rotate(90, x, y);
		back3.drawRect(recx,recy,rec2x,rec2y,paint);

		Canvas back4 = new Canvas(battmap);
		back4.rotate(145, x, y);
		back4.drawRect(recx,recy,rec2x,rec2y,paint);

		Canvas back5 = new Canvas(battmap);
		back5.rotate(200, x, y);
		back5.drawRect(recx,recy,rec2x,rec2y,paint);

		//中途の目盛線
		float sx = 74.5f;
		float sy = 74.5f;
		float recsx = 16f;
		float recsy = 72f;
		float recs2x = 27f;
		float recs2y = 77f;
		paint.setARGB(0xc8, 0xff, 0xff, 0xff);

		Canvas back6 = new Canvas(battmap);
		back6.rotate(7.5f, sx, sy);
		back6.drawRect(recsx,recsy,recs2x,recs2y,paint);

		Canvas back7 = new Canvas(battmap);
		back7.rotate(62.5f, sx, sy);
		back7.drawRect(recsx,recsy,recs2x,recs2y,paint);

		Canvas back8 = new Canvas(battmap);
		back8.rotate(117.5f, sx, sy);
		back8.drawRect(recsx,recsy,recs2x,recs2y,paint);

		Canvas back9 = new Canvas(battmap);
		back9.rotate(172.5f, sx, sy);
		back9.drawRect(recsx,recsy,recs2x,recs2y,paint);
		//途中の目盛線OWARI

		paint.setARGB(0xd7, 0xff, 0xff, 0xff);
		back = new Canvas(battmap);
		back.drawRoundRect(new RectF(45,105,105,128), 3, 3, paint);

		return battmap;
	}

	private static Bitmap createArrow(Context context, float mat){
		// The needle gets its own transparent 146x146 bitmap centred at 73,73, so the dial never
		// has to be redrawn to move it.
		Bitmap arrowmap = Bitmap.createBitmap(146, 146, Bitmap.Config.ARGB_4444);//ベースマップ生成
		Canvas can = new Canvas(arrowmap);
		Matrix matrix = new Matrix();
		// The path points straight down, which is 90 degrees. Adding 70 turns mat 0 into 160
		// degrees, the start of the arc, and mat 220 into 380 degrees, its end.
		matrix.postRotate(mat + 70, 73, 73);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		// The colour comes from Meter2Service's arrowR, arrowG and arrowB fields, read on every
		// call.
		paint.setARGB(0xff, Meter2Service.arrowR, Meter2Service.arrowG, Meter2Service.arrowB);
		Path path = new Path();
		// The outline has a short tail about 10 px wide above the hub at y 60.38 and a long tip
		// narrowing to about 2 px at y 132.38. Filling closes the open path.
		path.moveTo(73.5f, 73f);
		path.lineTo(78.5f, 60.38f);
		path.lineTo(74.6f, 132.38f);
		path.lineTo(72.42f, 132.38f);
		path.lineTo(68.5f, 60.38f);
		can.concat(matrix);
		can.drawPath(path, paint);

		return arrowmap;
	}

	/**
	 * Rounds half up to place decimals through BigDecimal and converts the result back to float.
	 * new BigDecimal(float) keeps the float's exact binary value, so 1.005f, stored slightly below
	 * 1.005, rounds to 1.0 at two places.
	 */
	public static float roundHalf(float f, int place) {
		/* 任意桁数 place の丸め */
		/* BigDecimal: 任意精度の少数 */
		@SuppressWarnings("deprecation")
		BigDecimal bigDecimal =new BigDecimal(f);
		return bigDecimal.setScale(place,BigDecimal.ROUND_HALF_UP).floatValue();
	}

}
