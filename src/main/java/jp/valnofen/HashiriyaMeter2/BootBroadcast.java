/*
 * Logs each boot-completed and shutdown to BOOT_1 with the current time, as BOOT 0 and 1
 * respectively, and starts Meter2Service when the user unlocks the device.
 */
package jp.valnofen.HashiriyaMeter2;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

public class BootBroadcast extends BroadcastReceiver {
	/**
	 * Reassigned on each boot or shutdown event and closed again before onReceive returns.
	 */
	static DataBase helper=null;
	static SQLiteDatabase db;
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			helper = new DataBase(context);
			db =helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("TIME", System.currentTimeMillis());
			values.put("BOOT", 0);
			db.insert("BOOT_1", null, values);
			db.close();
			helper.close();
		}else

		if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			helper = new DataBase(context);
			db =helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("TIME", System.currentTimeMillis());
			values.put("BOOT", 1);
			db.insert("BOOT_1", null, values);
			db.close();
			helper.close();
		}else
		
		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			 Intent intent1 = new Intent(context, Meter2Service.class);
			 context.startService(intent1);
		}
	}
}
