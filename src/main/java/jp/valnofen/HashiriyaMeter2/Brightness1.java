/*
 * Draws a home-screen widget that shows the current screen brightness as a needle gauge with a
 * percentage label. myUpdate reads SCREEN_BRIGHTNESS and builds the widget: a dial bitmap from
 * createBrightness, a needle bitmap from createArrow, the percentage text, and a click intent that
 * broadcasts Meter2Service.brightfilter. The static receiver brgbcr handles that broadcast. It
 * picks the next level from Meter2Service.brig, animates the needle through moveArrow, writes the
 * setting, and briefly shows a window so the new level takes effect. Colours and levels are read
 * from static fields of Meter2Service.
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
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

public class Brightness1 extends AppWidgetProvider {
	/**
	 * Window manager used by brgbcr. It is fetched again on each click before the overlay view is
	 * added and then removed.
	 */
	private static WindowManager wm;
	/**
	 * Overlay view inflated from brightness_clear on each click. It is only attached to the window
	 * manager for one add/remove pair.
	 */
	private static View view = null;
	@Override
	public void onEnabled(final Context context) {
		// はじめて追加された時に呼び出される
		super.onEnabled(context);
		// Intro animation: 1 s wait, then 23 frames up and 23 down at 20 ms each, then three lamp
		// blinks of 1 s each, about 5 s in all, on its own thread. Any exception ends it
		// silently.
		new Thread(){ @Override public void run(){
		try {
			//ウィジットマネージャーのインスタンスを取得して、このウィジットのクラス名を渡す。
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, Brightness1.class);
			// The dial is sent once before the frames. Each frame is a partial update that
			// replaces only imageView2, so the dial and the other views stay in place.
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness1);
	        rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
			//ウィジットの完成を待ち、アニメーションする。
			Thread.sleep(1 * 1000);
			//針を動かす。
			for(int i = 0; i <= 220; i += 10) {
				Thread.sleep(20);
		        RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.brightness1);
		        // Here the loop value is passed straight in as degrees: 0 is the left end of the
		        // scale and 220 is full scale. Other callers convert a brightness reading first.
		        rv2.setImageViewBitmap(R.id.imageView2, createArrow(context, i));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
			}
			//針を動かす。バック
			for(int i = 220; i >= 0; i -= 10) {
				Thread.sleep(20);
		        RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.brightness1);
		        rv2.setImageViewBitmap(R.id.imageView2, createArrow(context, i));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
			}
			//電球を点滅する。
			for(int i = 0; i < 3; i++) {
		        RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.brightness1);
		        // Each pass shows blue_fog and then blue_lamp, so the lamp finishes on blue_lamp
		        // after the third pass.
		        rv2.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
			    awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv2);
			    Thread.sleep(500);
		        RemoteViews rv3 = new RemoteViews(context.getPackageName(), R.layout.brightness1);
		        rv3.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
			    awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv3);
			    Thread.sleep(500);
			}
			//おわり。
		} catch(Exception e) {
		}
		// The intro ends on the needle at 0, so redraw the current reading.
		myUpdate(context);
		}}.start();
	}
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
  		// ウィジットの更新をお願いされたら呼び出される
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        //今の画面の明るさで更新して。
        myUpdate(context);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // super still dispatches the standard widget broadcasts (an update broadcast reaches
        // onUpdate, which also calls myUpdate). Any broadcast this provider receives then ends
        // with a redraw.
        super.onReceive(context, intent);
        //今の画面の明るさで更新して。
        myUpdate(context);
    }

    //更新
    public void myUpdate(Context context){
		//ウィジットマネージャーのインスタンスを取得して、このウィジットのクラス名を渡す。
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context,Brightness1.class);
        // Every placed instance of this widget is rebuilt. With no instances the array is empty
        // and nothing is sent.
        int widgetids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
		for(int i=0;i<widgetids.length;i++){
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness1);
			// If the setting cannot be read, the views keep only the click intent below.
			// updateAppWidget then replaces the widget's whole view state with that.
			try {
				//現在の明るさを0(暗い)〜255(明るい)で取得。
				int bright = android.provider.Settings.System.getInt(context.getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS);
				//針は220度の範囲で動かす。
		        float bright2 = bright/2.55f*2.2f;
		        //Bitmapを表示。
		        rv.setImageViewBitmap(R.id.imageView2, createArrow(context, bright2));
		        //文字を表示
		        rv.setTextViewText(R.id.textView1,android.text.Html.fromHtml("<font color=#000000>"+Meter2Service.myHalfUp((bright/2.55))+"%</font>"));
		        //背景のBitmapを表示。
		        rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
			} catch(Exception e){
			}
            // Clicking broadcasts this action, which brgbcr matches to step the brightness.
            Intent intent= new Intent(Meter2Service.brightfilter);//ボードキャストレシーバーに送る意思を表すインテント。
            // The request code is 0 and the intent is the same each time, so every widget instance
            // gets an equal pending intent.
            PendingIntent pen=PendingIntent.getBroadcast(context,0,intent,0);//クリック時にブロードキャストレシーバーに送る。
            rv.setOnClickPendingIntent(R.id.imageView1,pen);//ボードキャストレシーバーに送る。
	  		// A full update, unlike the partial updates used during animation, so the views set
	  		// above replace everything the widget showed before.
	  		awm.updateAppWidget(widgetids[i],rv);
		}
	}
    
    //ボードキャストレシーバー1　ウィジットをクリックしたらremoteviewsから送られる
    //			　　　　　　　　　バッテリー情報に変化があった時にも受け取る。
    static BroadcastReceiver brgbcr = new BroadcastReceiver(){
        //受け取った時の処理をonReceiveメソッド内に記述
    	@Override
        public void onReceive(Context context, Intent intent) {
            //アクションごとに分岐
            if (intent.getAction().equals(Meter2Service.brightfilter)) {
                //クリック時の処理をここに記述
            	try{
                	//明るさを反映させるためのview
                	WindowManager.LayoutParams params = new WindowManager.LayoutParams(200,200,0,0, // サイズ、x,y座標
								WindowManager.LayoutParams.TYPE_TOAST, // ウィンドウの種類
								WindowManager.LayoutParams.FLAG_SCALED,  // ウィンドウのフラグ
								PixelFormat.RGBA_8888);
                	wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	       			//現在の明るさを0(暗い)〜255(明るい)で取得。
	    			int bright = Settings.System.getInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
	    			
			            // Picks the first level in Meter2Service.brig that is greater than the
			            // current brightness. With a list holding 0, 128 and 255, a current value
			            // of 100 gives 128. When the last level is at or below the current value,
			            // the first iteration already takes the second branch, so the level wraps
			            // to element 0. An empty list leaves the brightness unchanged.
			            for(int i = 0; i < Meter2Service.brig.size(); i++){
				            if(Meter2Service.brig.get(i) > bright) {
								//ピンと来るポイントにきたら、
                	    		moveArrow(context,bright, Meter2Service.brig.get(i));
                	    		int subbright;
                	    		// A target level of 0 is written and applied as 1. Every other
                	    		// level is used as it is.
                	    		if(Meter2Service.brig.get(i) == 0) {
                	    			subbright = 1;
                	    		} else {
                	    			subbright = Meter2Service.brig.get(i);
                	    		}
                	    		//変えたい画面の明るさ
								Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, subbright);
				            	//明るさを反映させるためのViewを作成。
				        		view = LayoutInflater.from(context).inflate(R.layout.brightness_clear, null);
				        		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				        		//作成したViewをウィンドウに表示
				        		params.screenBrightness=subbright/255.0f;
				        		// The view is added with the new brightness and removed straight
				        		// away.
				        		wm.addView(view, params);
				        		wm.removeView(view);
				            	return;
				            } else if(Meter2Service.brig.get(Meter2Service.brig.size()-1) <= bright){
		                	    //画面の最大よりも、画面の明るさが高い場合
		                	    //先頭の明るさに戻す。
								  moveArrow(context,bright, Meter2Service.brig.get(i));
								  int subbright;
	                	    	  if(Meter2Service.brig.get(i) == 0) {
	                	    			subbright = 1;
	                	    		} else {
	                	    			subbright = Meter2Service.brig.get(i);
	                	    		}
					                //変えたい画面の明るさ
									Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, subbright);
			            	  //明るさを反映させるためのViewを作成。
			        		  view = LayoutInflater.from(context).inflate(R.layout.brightness_clear, null);
			        		  wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			        		  //作成したViewをウィンドウに表示
			        		  params.screenBrightness=subbright/255.0f;
			        		  wm.addView(view, params);
			        		  wm.removeView(view);
			            	  return;
				            }
			            } //forここまで。
            	 }catch(Settings.SettingNotFoundException e){
                     //明るさを取得できない場合
            	 	e.printStackTrace();
            	 }
            } else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
            	//バッテリー変化
    		//1.widgetマネージャのインスタンスを取得
    		AppWidgetManager awm = AppWidgetManager.getInstance(context);
    		//2.自分自身のcomponentNameを取得
    		ComponentName cn = new ComponentName(context, Brightness1.class);
    		//3.該当するappwidgetidリストを取得
			int widgetids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
			// Repeats the steps of myUpdate, which this static receiver cannot call without a
			// Brightness1 instance.
			for(int i=0;i<widgetids.length;i++){
            	RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness1);
		    	try {
						//現在の明るさを0(暗い)〜255(明るい)で取得。
						int bright = android.provider.Settings.System.getInt(context.getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS);
						//針は220度の範囲で動かす。
				        float bright2 = bright/2.55f*2.2f;
				        //Bitmapを表示。
				        rv.setImageViewBitmap(R.id.imageView2, createArrow(context, bright2));
				        //文字を表示
				        rv.setTextViewText(R.id.textView1,android.text.Html.fromHtml("<font color=#000000>"+Meter2Service.myHalfUp((bright/2.55))+"%</font>"));
				        //背景のBitmapを表示。
				        rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
		    	} catch(Exception e){
		    	}
	            Intent intent2= new Intent(Meter2Service.brightfilter);//ボードキャストレシーバーに送る意思を表すインテント。
	            PendingIntent pen=PendingIntent.getBroadcast(context,0,intent2,0);//クリック時にブロードキャストレシーバーに送る。
	            rv.setOnClickPendingIntent(R.id.imageView1,pen);//ボードキャストレシーバーに送る。
		  		awm.updateAppWidget(widgetids[i],rv);}
			}
         }
    };
    //針を動かすメソッド
    private static void moveArrow(Context context, int start, int end){
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context,Brightness1.class);
		// The animation runs on the thread that called it and sleeps between frames. The label
		// shows the target value for the whole animation, while the needle moves in raw steps.
		if(start < end){
		// The steps are 20 raw units, so the loop may skip the target. Going from 100 to 128 draws
		// 100 and 120, and the frame after the loop lands exactly on 128.
		for(int i = start; i <= end; i+=20){
			try{
				Thread.sleep(20);
		        float bright2 = i/2.55f*2.2f;
		        //Bitmapを表示
				RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness1);
		        rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
		        rv.setImageViewBitmap(R.id.imageView2, createArrow(context, bright2));
		        //文字を表示
		        rv.setTextViewText(R.id.textView1,android.text.Html.fromHtml("<font color=#000000>"+Meter2Service.myHalfUp((end/2.55))+"%</font>"));
				awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
		    } catch(Exception e){
		    }
		}
        // The final frame always draws the exact target and sets the lamp image, which the stepped
        // frames leave unchanged.
        float bright2 = end/2.55f*2.2f;
        //Bitmapを表示
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness1);
        rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
        rv.setImageViewBitmap(R.id.imageView2, createArrow(context, bright2));
        //文字を表示
        rv.setTextViewText(R.id.textView1,android.text.Html.fromHtml("<font color=#000000>"+Meter2Service.myHalfUp((end/2.55))+"%</font>"));
        // A level of 128 or more shows blue_fog, and anything lower shows blue_lamp.
        if(end >= 128){
            rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
        } else{
            rv.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
        }
		awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
		} else {
			//スタートが大きい場合
			for(int i = start; i >= end; i-=20){
				try{
					// Downward frames wait 10 ms, half the 20 ms used when rising. If start equals
					// end, this branch runs and draws a single stepped frame.
					Thread.sleep(10);
			        float bright2 = i/2.55f*2.2f;
			        //Bitmapを表示
					RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness1);
			        rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
			        rv.setImageViewBitmap(R.id.imageView2, createArrow(context, bright2));
			        //文字を表示
			        rv.setTextViewText(R.id.textView1,android.text.Html.fromHtml("<font color=#000000>"+Meter2Service.myHalfUp((end/2.55))+"%</font>"));
					awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
			    } catch(Exception e){
			    }
			}
	        float bright2 = end/2.55f*2.2f;
	        //Bitmapを表示
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brightness1);
	        rv.setImageViewBitmap(R.id.imageView1, createBrightness(context));
	        rv.setImageViewBitmap(R.id.imageView2, createArrow(context, bright2));
	        //文字を表示
	        rv.setTextViewText(R.id.textView1,android.text.Html.fromHtml("<font color=#000000>"+Meter2Service.myHalfUp((end/2.55))+"%</font>"));
	        if(end >= 128){
	            rv.setImageViewResource(R.id.imageView4, R.drawable.blue_fog);
	        } else{
	            rv.setImageViewResource(R.id.imageView4, R.drawable.blue_lamp);
	        }
			awm.partiallyUpdateAppWidget(awm.getAppWidgetIds(cn), rv);
		}
    }
    
	private static Bitmap createBrightness(Context context){
    	Resources res = context.getResources();
    	//背景用
		Bitmap battmap = BitmapFactory.decodeResource(res, R.drawable.meterback);
	    // The resource is scaled to 150 by 150, so the centre used below is at 75, 75.
	    int p = 150;
	    battmap = Bitmap.createScaledBitmap(battmap,p,p,true);
	    
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);//アンチエイリアス
		paint.setSubpixelText(true);//文字サイズ変更時の滑らかな表示の切り替え
	    
	    Canvas back = new Canvas(battmap);
	    paint.setARGB(255, 0, 0, 0);
	    // A black disc of radius 60 forms the dial face behind the scale.
	    back.drawCircle(75, 75, 60, paint);
		    
	    //円弧(ふち)の描画
	    paint.setARGB(Meter2Service.lineA, Meter2Service.lineR, Meter2Service.lineG, Meter2Service.lineB);
	    paint.setStyle(Paint.Style.STROKE);//塗りつぶしをしないで線だけ描く
	    paint.setStrokeWidth(6);//線の太さ
	    // The arc runs from 160 to 380 degrees, measured clockwise from the right on the screen.
	    // That is the same 220-degree sweep the needle covers from 0% to 100%.
	    back.drawArc(new RectF(20, 20, 130, 130), 160, 220, false, paint);
	    
	    // ２重丸の中に文字
	    paint.setStyle(Paint.Style.FILL);
	    paint.setTextSize(16);
	    paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);//太字にしている！
	    // The paint still carries the arc's colour from Meter2Service, so "BRIGHT" and "NESS" take
	    // that colour, now filled and bold.
	    back.drawText("BRIGHT",46,94,paint);
	    back.drawText("NESS",57,105,paint);
	    
	    //目盛りの数字
	    paint.setTextSize(14);
	    paint.setTypeface(android.graphics.Typeface.DEFAULT);
	    // The scale numbers switch to opaque white.
	    paint.setARGB(255, 255, 255, 255);
	    back.drawText("0",30,87,paint);
	    back.drawText("25",39,60,paint);
	    back.drawText("50",67,44,paint);
	    back.drawText("75",95,60,paint);
	    back.drawText("100",102,87,paint);

	    //目盛り
	    float lx = 74.5f;
	    float ly = 74.5f;
	    float lx2 = 16;
	    float ly2 = 71.5f;
	    float lx3 = 30;
	    float ly3 = 77.5f;
	    paint.setARGB(200, 255, 255, 255);

	    // Each tick gets a new Canvas on the same bitmap, so every rotation starts fresh and does
	    // not add to the previous one. Unrotated, the bar lies left of centre at 180 degrees.
	    // Turning it by -20 puts it at 160 (0%), and each further 55 degrees is 25% more, up to
	    // 200 for 380 (100%).
	    Canvas back1 = new Canvas(battmap);
	    back1.rotate(-20, lx, ly);
	    back1.drawRect(lx2, ly2, lx3, ly3, paint);

	    Canvas back2 = new Canvas(battmap);
	    back2.rotate(35, lx, ly);
	    back2.drawRect(lx2, ly2, lx3, ly3, paint);

	    Canvas back3 = new Canvas(battmap);
	    back3.rotate(90, lx, ly);
	    back3.drawRect(lx2, ly2, lx3, ly3, paint);

	    Canvas back4 = new Canvas(battmap);
	    back4.rotate(145, lx, ly);
	    back4.drawRect(lx2, ly2, lx3, ly3, paint);

	    Canvas back5 = new Canvas(battmap);
	    back5.rotate(200, lx, ly);
	    back5.drawRect(lx2, ly2, lx3, ly3, paint);

	    //細目盛り
	    float sx = 74.5f;
	    float sy = 74.5f;
	    float sx2 = 16;
	    float sy2 = 72;
	    float sx3 = 27;
	    float sy3 = 77;
	    paint.setARGB(200, 255, 255, 255);

	    // The small ticks sit at 180 + 7.5 = 187.5 degrees and then every 55 degrees. That is 27.5
	    // degrees past the start, midway between the major ticks, at 12.5%, 37.5% and so on.
	    Canvas back6 = new Canvas(battmap);
	    back6.rotate(7.5f, sx, sy);
	    back6.drawRect(sx2, sy2, sx3, sy3, paint);

	    Canvas back7 = new Canvas(battmap);
	    back7.rotate(62.5f, sx, sy);
	    back7.drawRect(sx2, sy2, sx3, sy3, paint);

	    Canvas back8 = new Canvas(battmap);
	    back8.rotate(117.5f, sx, sy);
	    back8.drawRect(sx2, sy2, sx3, sy3, paint);

	    Canvas back9 = new Canvas(battmap);
	    back9.rotate(172.5f, sx, sy);
	    back9.drawRect(sx2, sy2, sx3, sy3, paint);

	    //ふち
	    paint.setARGB(215, 255, 255, 255);
    	Canvas back10 = new Canvas(battmap);
	    // The paint is back in FILL style, so this draws a solid, mostly opaque white rounded box
	    // below the centre.
	    back10.drawRoundRect(new RectF(45, 105, 105, 128),3,3,paint);

	    return battmap;
	}//endメソッドcreateBrightness 
	
    //針表示のためのBitmapを作るメソッド
    private static Bitmap createArrow(Context context, float bright2){
    	// The bitmap is 146 pixels square, so the rotation and the needle's pivot are both at 73,
    	// 73.
    	Bitmap arrowmap = Bitmap.createBitmap(146,146,Bitmap.Config.ARGB_4444);
        Canvas can = new Canvas(arrowmap);
        Matrix matrix = new Matrix();
        // Add 70 degrees to the input. The needle path points straight down (90 degrees), so an
        // input of 0 turns it to 160 degrees, the start of the arc. An input of 220 turns it to
        // 380 degrees, the end. A brightness of 255 maps to 255 / 2.55 * 2.2 = 220.
        matrix.postRotate(bright2+70.0f,73,73);
        Paint paint = new Paint();
        paint.setAntiAlias(true);//アンチエイリアス
        paint.setSubpixelText(true);//文字サイズ変更時の滑らかな表示の切り替え
        paint.setARGB(Meter2Service.arrowA, Meter2Service.arrowR, Meter2Service.arrowG, Meter2Service.arrowB);
        Path path = new Path();
        // A short tail runs above the pivot, and a thin point reaches down to y 132.38, about 59
        // pixels below the centre.
        path.moveTo(73.5f,73);
        path.lineTo(78.5f,60.38f);
        path.lineTo(74.6f,132.38f);
        path.lineTo(72.42f,132.38f);
        path.lineTo(68.5f,60.38f);
        // The rotation must be applied to the canvas before the path is drawn. Otherwise the
        // needle would always point straight down.
        can.concat(matrix);//描画の前に回転を設定
        can.drawPath(path,paint);

	    return arrowmap;
    }
}
