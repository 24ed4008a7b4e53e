/*
 * Renders a battery-level gauge into every placed Battery1 widget: a dial bitmap with arc, scale
 * labels and ticks, a separate needle bitmap turned 2.2 degrees per percent, the percentage text
 * and a low-battery overlay. The percentage is the shared static Meter2Service.batt. battbcr
 * writes it from battery broadcasts and redraws at once. onUpdate, onReceive and the start-up
 * animation in onEnabled go through myUpdate instead, which also starts Meter2Service when it is
 * not running and then draws whatever batt holds.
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

public class Battery1 extends AppWidgetProvider {

	/**
	 * Static, so it works without a provider instance, and it redraws every widget itself rather
	 * than calling myUpdate. ACTION_BATTERY_CHANGED reaches only receivers registered in code, so
	 * this fires only once it has been registered.
	 */
	static BroadcastReceiver battbcr = new BroadcastReceiver() {

		// バッテリー状態が変化した時に呼ばれる：0(空)～scaleの比率から%を割り出す
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other actions are ignored, leaving batt and the widgets untouched.
			if( intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 0);
				// Float division means a scale of 0 does not throw: 0/0 gives NaN, which Math.round
				// turns into 0. It rounds to the nearest percent, so level 53 and scale 100 give 53.
				Meter2Service.batt = Math.round((float)level/scale*100f);

				AppWidgetManager awm = AppWidgetManager.getInstance( context );
				ComponentName cn = new ComponentName( context, Battery1.class );
				int[] widgetids = AppWidgetManager.getInstance( context ).getAppWidgetIds( cn );

				for( int i=0; i<widgetids.length; i++ ){
					// updateAppWidget replaces the widget's whole view description, so each view
					// is set again on a fresh RemoteViews.
					RemoteViews rv = new RemoteViews( context.getPackageName(), R.layout.battery1 );

					rv.setImageViewBitmap( R.id.imageView1, createBattery( context ) );
					rv.setTextViewText( R.id.textView1, Html.fromHtml( "<font color=#000000>" + Meter2Service.batt + "%</font>" ) );
					// 0–100% maps onto the 220-degree arc, so 75% gives a needle angle of 165.
					rv.setImageViewBitmap( R.id.imageView2, createArrow( context, Meter2Service.batt * 2.2f ) );
					// The fog overlay shows at 20% or less, and 21% switches back to clearback.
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
	 * Start-up animation: dial, needle sweep, then lamp blinks. It sleeps on its own thread,
	 * not the main one, for about 1000 + 46×20 + 6×500 ≈ 4.9 s, and any exception ends it silently.
	 */
	@Override
	public void onEnabled( Context context ){
		super.onEnabled(context);
		new Thread(){ @Override public void run(){
		try{
			AppWidgetManager awm = AppWidgetManager.getInstance( context );
			ComponentName cn = new ComponentName( context, Battery1.class );
			// partiallyUpdateAppWidget merges only imageView1, so the other views keep what they
			// showed before.
			RemoteViews rv = new RemoteViews( context.getPackageName(), R.layout.battery1 );

			rv.setImageViewBitmap( R.id.imageView1, createBattery( context ) );
			awm.partiallyUpdateAppWidget( awm.getAppWidgetIds( cn ), rv );
			Thread.sleep( 1000L );
			for( int i=0; i<=220; i+=10 ){
				Thread.sleep( 20L );
				// A new RemoteViews per frame keeps each update to one bitmap instead of replaying
				// every earlier frame.
				rv = new RemoteViews( context.getPackageName(), R.layout.battery1 );
				rv.setImageViewBitmap( R.id.imageView2, createArrow( context, i ) );
				awm.partiallyUpdateAppWidget( awm.getAppWidgetIds( cn ), rv );
			}
			for( int i=220; i>=0; i-=10 ){
				Thread.sleep( 20L );
				rv = new RemoteViews( context.getPackageName(), R.layout.battery1 );
				rv.setImageViewBitmap( R.id.imageView2, createArrow( context, i ) );
				awm.partiallyUpdateAppWidget( awm.getAppWidgetIds( cn ), rv );
			}
			// Each round shows blue_fog then blue_lamp, so the lamp ends on blue_lamp.
			for( int i=0; i<3; i++ ){
				rv = new RemoteViews( context.getPackageName(), R.layout.battery1 );
				rv.setImageViewResource( R.id.imageView4, R.drawable.blue_fog );
				awm.partiallyUpdateAppWidget( awm.getAppWidgetIds( cn ), rv );
				Thread.sleep( 500 );
				rv = new RemoteViews( context.getPackageName(), R.layout.battery1 );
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
		myUpdate( context );
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super routes widget broadcasts to onUpdate, onEnabled and the like first. The redraw
		// then follows every intent, so an update broadcast draws once in onUpdate and again here.
		super.onReceive(context, intent);
		myUpdate( context );
	}

	/**
	 * Reads batt but never refreshes it, so until battbcr runs the widget shows whatever batt was
	 * last set to.
	 */
	public void myUpdate( Context context ){
		if( ! Meter2Service.isServiceRunning( context )){
			Intent intent2 = new Intent( context, Meter2Service.class );
			context.startService( intent2 );
		}

		AppWidgetManager awm = AppWidgetManager.getInstance( context );
		ComponentName cn = new ComponentName( context, Battery1.class );
		int[] widgetids = AppWidgetManager.getInstance( context ).getAppWidgetIds( cn );

		for( int i=0; i<widgetids.length; i++ ){
			RemoteViews rv = new RemoteViews( context.getPackageName(), R.layout.battery1 );
			rv.setImageViewBitmap( R.id.imageView1, createBattery( context ) );
			rv.setTextViewText( R.id.textView1, Html.fromHtml( "<font color=#000000>" + Meter2Service.batt + "%</font>" ) );
			rv.setImageViewBitmap( R.id.imageView2, createArrow( context, Meter2Service.batt * 2.2f ) );
			if( Meter2Service.batt <= 20 ) {
				rv.setImageViewResource( R.id.imageView5, R.drawable.blue_fog );
			}else{
				rv.setImageViewResource( R.id.imageView5, R.drawable.clearback );
			}
			Intent intent = new Intent( context, Meter2Activity.class );
			PendingIntent pen = PendingIntent.getActivity( context, 0, intent, 0 );
			rv.setOnClickPendingIntent( R.id.imageView1, pen );

			awm.updateAppWidget( widgetids[i], rv );
		}
	}
	
	/**
	 * Builds the dial afresh on each call from the meterback resource scaled to 150×150 with
	 * centre (75,75): black disc, red arc, labels, ticks and a rounded panel.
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
		// Arc angles start at 3 o'clock and run clockwise, so 160 plus a 220 sweep ends at 380,
		// i.e. 20, the same span the needle covers.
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
			// Major ticks: a bar left of the centre points at 180. Rotating it by -20 puts it at
			// 160 (0%), and each further 44 (220/5) reaches the next label, up to 200 for 100%.
			float x = 74.5f;
			float y = 74.5f;
			float recx = 16;
			float recy = 71.5f;
			float rec2x = 30;
			float rec2y = 77.5f;
			paint.setARGB( 200, 255, 255, 255 );
			// A new Canvas per tick starts unrotated, so each angle is absolute; one shared canvas
			// would add the rotations up.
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
			// Shorter minor ticks sit halfway between: 2 gives 182, which is 160 + 22, so they
			// mark 10, 30, 50, 70 and 90%.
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
		back.drawRoundRect( new RectF( 45, 105, 105, 128 ), 3, 3, paint );
		return battmap;
	}

	/**
	 * Draws only the needle, on a 146×146 bitmap turned about (73,73). The path points straight
	 * down from the centre, which is 90 in arc terms. Adding 70 gives 160, the 0% end, and mat 110
	 * (50%) turns it to 270, straight up.
	 */
	private static Bitmap createArrow( Context context, float mat ){
     	// ARGB_4444 keeps an alpha channel, so everything but the needle stays transparent over
     	// the dial.
     	Bitmap arrowmap = Bitmap.createBitmap( 146, 146, Bitmap.Config.ARGB_4444 );
     	Canvas can = new Canvas( arrowmap );

     	Matrix matrix = new Matrix();
		matrix.postRotate( mat+70, 73, 73 );

		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setSubpixelText( true );

		// The colour is read on every draw, so a change in these statics shows at the next redraw.
		paint.setARGB( 255, Meter2Service.arrowR, Meter2Service.arrowG, Meter2Service.arrowB );

		// 針の形
		Path path = new Path();
		path.moveTo( 73.5f, 73f );
		path.lineTo( 78.5f, 60.38f );
		path.lineTo( 74.6f, 132.38f );
		path.lineTo( 72.42f, 132.38f );
		path.lineTo( 68.5f, 60.38f );

		can.concat( matrix );
		can.drawPath( path, paint );

		return arrowmap;
	}
}
