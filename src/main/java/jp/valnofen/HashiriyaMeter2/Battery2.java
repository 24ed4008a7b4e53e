/*
 * Shows the battery percentage held in Meter2Service.batt on every Battery2 widget as a needle
 * gauge. createBattery paints the dial, createArrow paints a needle turned 2.2 degrees per
 * percent, and the text and a low-level overlay are set beside them. battbcr stores a fresh
 * percentage from each battery broadcast and redraws immediately. The provider callbacks and the
 * onEnabled intro call myUpdate instead, which redraws from the stored value after starting
 * Meter2Service if needed, with the needle colour also taken from Meter2Service statics.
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

public class Battery2 extends AppWidgetProvider {

	@Override
	public void onEnabled( Context context ){
		super.onEnabled(context);
		new Thread(){ @Override public void run(){
		try{
			AppWidgetManager awm = AppWidgetManager.getInstance( context );
			ComponentName cn = new ComponentName( context, Battery2.class );
			RemoteViews rv = new RemoteViews( context.getPackageName(), R.layout.battery2 );
			rv.setImageViewBitmap( R.id.imageView1, createBattery( context ) );
			// Only imageView1 is merged into the current views, so the text and other images stay
			// as they were.
			awm.partiallyUpdateAppWidget( awm.getAppWidgetIds( cn ), rv );
			// After the dial appears, the needle sweeps 0→220→0 in 10-degree steps of 20 ms. The
			// lamp on imageView4 then blinks three times, 500 ms per state. Everything runs on its
			// own thread, not the main one, and any exception stops it silently.
			Thread.sleep( 1000L );
			for( int i=0; i<=220; i+=10 ){
				Thread.sleep( 20L );
				// Each frame gets a fresh RemoteViews, so each partial update carries a single
				// needle bitmap.
				rv = new RemoteViews( context.getPackageName(), R.layout.battery2 );
				rv.setImageViewBitmap( R.id.imageView2, createArrow( context, i ) );
				awm.partiallyUpdateAppWidget( awm.getAppWidgetIds( cn ), rv );
			}
			for( int i=220; i>=0; i-=10 ){
				Thread.sleep( 20L );
				rv = new RemoteViews( context.getPackageName(), R.layout.battery2 );
				rv.setImageViewBitmap( R.id.imageView2, createArrow( context, i ) );
				awm.partiallyUpdateAppWidget( awm.getAppWidgetIds( cn ), rv );
			}
			for( int i=0; i<3; i++ ){
				rv = new RemoteViews( context.getPackageName(), R.layout.battery2 );
				rv.setImageViewResource( R.id.imageView4, R.drawable.blue_fog );
				awm.partiallyUpdateAppWidget( awm.getAppWidgetIds( cn ), rv );
				Thread.sleep( 500 );
				rv = new RemoteViews( context.getPackageName(), R.layout.battery2 );
				// blue_lamp is set last in each round, so the lamp ends on it after the third
				// blink.
				rv.setImageViewResource( R.id.imageView4, R.drawable.blue_lamp );
				awm.partiallyUpdateAppWidget( awm.getAppWidgetIds( cn ), rv );
				Thread.sleep( 500 );
			}
			
		}catch(Exception e){}
		// The intro ends on the needle at 0, so redraw the current reading.
		myUpdate( context );
		}}.start();
	}

	@Override
	public void onUpdate(Context context,
			AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// myUpdate looks up every Battery2 id itself, so appWidgetIds does not narrow the redraw.
		myUpdate( context );
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super first dispatches widget broadcasts to onUpdate, onEnabled and so on. Any intent
		// then also redraws, which for an update broadcast means two full redraws.
		super.onReceive(context, intent);
		myUpdate( context );
	}

	/**
	 * Like Battery1, starts Meter2Service if needed, then redraws from whatever
	 * Meter2Service.batt holds.
	 */
	public void myUpdate( Context context ){
		if( ! Meter2Service.isServiceRunning( context )){
			Intent intent2 = new Intent( context, Meter2Service.class );
			context.startService( intent2 );
		}

		AppWidgetManager awm = AppWidgetManager.getInstance( context );
		ComponentName cn = new ComponentName( context, Battery2.class );
		int[] widgetids = AppWidgetManager.getInstance( context ).getAppWidgetIds( cn );

		for( int i=0; i<widgetids.length; i++ ){
			// updateAppWidget replaces the whole description, so every view is set afresh here.
			RemoteViews rv = new RemoteViews( context.getPackageName(), R.layout.battery2 );
			rv.setImageViewBitmap( R.id.imageView1, createBattery( context ) );
			rv.setTextViewText( R.id.textView1, Html.fromHtml( "<font color=#000000>" + Meter2Service.batt + "%</font>" ) );
			// 30% gives 66 degrees from the 0% end of the 220-degree arc.
			rv.setImageViewBitmap( R.id.imageView2, createArrow( context, Meter2Service.batt * 2.2f ) );
			// The limit is inclusive: 20% shows blue_fog on imageView5, and 21% shows clearback.
			if( Meter2Service.batt <= 20 ) {
				rv.setImageViewResource( R.id.imageView5, R.drawable.blue_fog );
			}else{
				rv.setImageViewResource( R.id.imageView5, R.drawable.clearback );
			}
			Intent intent = new Intent( context, Meter2Activity.class );
			// A tap on the dial opens Meter2Activity.
			PendingIntent pen = PendingIntent.getActivity( context, 0, intent, 0 );
			rv.setOnClickPendingIntent( R.id.imageView1, pen );

			awm.updateAppWidget( widgetids[i], rv );
		}
	}
	
	/**
	 * Static, so it needs no provider instance. It rebuilds the widgets directly rather than
	 * through myUpdate, so it never starts Meter2Service. It runs only once registered in code,
	 * since ACTION_BATTERY_CHANGED is not delivered to manifest receivers.
	 */
	static BroadcastReceiver battbcr = new BroadcastReceiver() {

		// バッテリー状態が変化した時に呼ばれる：0(空)～scaleの比率から%を割り出す
		@Override
		public void onReceive(Context context, Intent intent) {		
			// Any other action leaves batt and the widgets as they were.
			if( intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 0);
				// A scale of 0 does not throw here: 0/0 is NaN, which becomes 0. It rounds to the
				// nearest percent, so level 1 and scale 3 give 33.
				Meter2Service.batt = Math.round((float)level/scale*100f);


				AppWidgetManager awm = AppWidgetManager.getInstance( context );
				ComponentName cn = new ComponentName( context, Battery2.class );
				// With no Battery2 widget placed, the array is empty and only batt is updated.
				int[] widgetids = AppWidgetManager.getInstance( context ).getAppWidgetIds( cn );

				for( int i=0; i<widgetids.length; i++ ){
					RemoteViews rv = new RemoteViews( context.getPackageName(), R.layout.battery2 );

					rv.setImageViewBitmap( R.id.imageView1, createBattery( context ) );
					rv.setTextViewText( R.id.textView1, Html.fromHtml( "<font color=#000000>" + Meter2Service.batt + "%</font>" ) );
					rv.setImageViewBitmap( R.id.imageView2, createArrow( context, Meter2Service.batt * 2.2f ) );
					if( Meter2Service.batt <= 20 ) {
						rv.setImageViewResource( R.id.imageView5, R.drawable.blue_fog );
					}else{
						rv.setImageViewResource( R.id.imageView5, R.drawable.clearback );
					}
					Intent intent2 = new Intent( context, Meter2Activity.class );
					PendingIntent pen = PendingIntent.getActivity( context, 0, intent2, 0 );
					rv.setOnClickPendingIntent( R.id.imageView1, pen );

					awm.updateAppWidget( widgetids[i], rv );
				}
			}
		}
	};

	
	/**
	 * Each call decodes meterback, scales it to 150×150 with centre (75,75) and paints on it:
	 * black disc, red 220-degree arc, BATTERY label, 0–100 labels, ticks and a rounded panel.
	 * Nothing is cached, so every redraw repeats this work.
	 */
	private static Bitmap createBattery( Context context ){

		// 背景のbitmap作成
		Resources res = context.getResources();
		Bitmap battmap = BitmapFactory.decodeResource( res, R.drawable.meterback );
		battmap = Bitmap.createScaledBitmap( battmap, 150, 150, true );
		// Paint
		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setSubpixelText( true );

		Canvas back = new Canvas( battmap );
		paint.setARGB( 255, 0, 0, 0 );
		back.drawCircle( 75, 75, 60, paint );

		paint.setARGB( 255, 255, 0, 0 );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( 6 );
		// With 0 at 3 o'clock and angles running clockwise, the arc goes from 160, slightly below
		// the left of centre, to 380 = 20, slightly below the right.
		back.drawArc( new RectF( 20, 20, 130, 130 ), 160, 220, false, paint );
		paint.setStyle( Paint.Style.FILL );
		paint.setTextSize( 18 );
		paint.setTypeface( Typeface.DEFAULT_BOLD );
		back.drawText( "BATTERY", 37, 100, paint );
		paint.setTextSize( 14 );
		paint.setTypeface( Typeface.DEFAULT );
		paint.setARGB( 255, 255, 255, 255 );
		back.drawText( "0", 30, 87, paint );
		back.drawText( "20", 35, 65, paint );
		back.drawText( "40", 53, 45, paint );
		back.drawText( "60", 81, 45, paint );
		back.drawText( "80", 98, 65, paint );
		back.drawText( "100", 100, 87, paint );

		// 角を追加した長方形
		{
			// Each major tick is a bar left of centre (180) rotated about (74.5, 74.5). -20 puts
			// it at 160 for 0%, and steps of 44 = 220/5 reach 20, 40 … 100%, the last at 200.
			float x = 74.5f;
			float y = 74.5f;
			float recx = 16;
			float recy = 71.5f;
			float rec2x = 30;
			float rec2y = 77.5f;
			paint.setARGB( 200, 255, 255, 255 );
			// Rotations must not stack, so every tick gets its own unrotated Canvas on the same
			// bitmap.
			Canvas back1 = new Canvas( battmap );
			back1.rotate( -20, x, y );
			back1.drawRect( recx, recy, rec2x, rec2y, paint );
			
			Canvas back2 = new Canvas( battmap );
			back2.rotate( 24, x, y );
			back2.drawRect( recx, recy, rec2x, rec2y, paint );
			
			Canvas back3 = new Canvas( battmap );
			back3.rotate( 68, x, y );
			back3.drawRect( recx, recy, rec2x, rec2y, paint );
			
			Canvas back4 = new Canvas( battmap );
			back4.rotate( 112, x, y );
			back4.drawRect( recx, recy, rec2x, rec2y, paint );
			
			Canvas back5 = new Canvas( battmap );
			back5.rotate( 156, x, y );
			back5.drawRect( recx, recy, rec2x, rec2y, paint );
			
			Canvas back6 = new Canvas( battmap );
			back6.rotate( 200, x, y );
			back6.drawRect( recx, recy, rec2x, rec2y, paint );
		}

		// 角のそろった長方形
		{
			// Minor ticks are 11×5 instead of 14×6. They start at 2, giving 182 = 160 + 22, half a
			// major step, so they fall on 10, 30, 50, 70 and 90%.
			float x = 74.5f;
			float y = 74.5f;
			float recx = 16;
			float recy = 72f;
			float rec2x = 27;
			float rec2y = 77f;
			paint.setARGB( 200, 255, 255, 255 );
			Canvas back1 = new Canvas( battmap );
			back1.rotate( 2, x, y );
			back1.drawRect( recx, recy, rec2x, rec2y, paint );
			
			Canvas back2 = new Canvas( battmap );
			back2.rotate( 46, x, y );
			back2.drawRect( recx, recy, rec2x, rec2y, paint );
			
			Canvas back3 = new Canvas( battmap );
			back3.rotate( 90, x, y );
			back3.drawRect( recx, recy, rec2x, rec2y, paint );
			
			Canvas back4 = new Canvas( battmap );
			back4.rotate( 134, x, y );
			back4.drawRect( recx, recy, rec2x, rec2y, paint );
			
			Canvas back5 = new Canvas( battmap );
			back5.rotate( 178, x, y );
			back5.drawRect( recx, recy, rec2x, rec2y, paint );
		}

		// 角の丸い長方形
		paint.setARGB( 215, 255, 255, 255 );
		back = new Canvas( battmap );
		// The panel spans y 105–128, just below the BATTERY label's baseline at 100.
		back.drawRoundRect( new RectF( 45, 105, 105, 128 ), 3, 3, paint );
		return battmap;
	}

	/**
	 * Returns a transparent 146×146 bitmap holding only the needle, rotated by mat + 70 about
	 * (73,73). The path points down (90 in arc terms), so the 70 offset puts mat 0 at 160, the 0%
	 * end, and mat 220 at 380 = 20, the 100% end.
	 */
	private static Bitmap createArrow( Context context, float mat ){
     	// The alpha channel of ARGB_4444 lets the dial show around the needle.
     	Bitmap arrowmap = Bitmap.createBitmap( 146, 146, Bitmap.Config.ARGB_4444 );
     	Canvas can = new Canvas( arrowmap );

     	Matrix matrix = new Matrix();
		matrix.postRotate( mat+70, 73, 73 );

		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setSubpixelText( true );

		// The needle colour is fetched from Meter2Service on every call.
		paint.setARGB( 255, Meter2Service.arrowR, Meter2Service.arrowG, Meter2Service.arrowB );

		// 針の形
		Path path = new Path();
		path.moveTo( 73.5f, 73f );
		path.lineTo( 78.5f, 60.38f );
		path.lineTo( 74.6f, 132.38f );
		path.lineTo( 72.42f, 132.38f );
		path.lineTo( 68.5f, 60.38f );

		// The rotation goes into the canvas, so the path is transformed while the bitmap keeps its
		// size.
		can.concat( matrix );
		can.drawPath( path, paint );

		return arrowmap;
	}
}
