package jp.valnofen.HashiriyaMeter2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hashiriya Meter 2 画面（ウィジェットと通知のタップで開く）
 */
public class Meter2Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// サービスが動いていなければ起動する
		if( ! Meter2Service.isServiceRunning( this )){
			Intent intent = new Intent( this, Meter2Service.class );
			startService( intent );
		}
	}
}
