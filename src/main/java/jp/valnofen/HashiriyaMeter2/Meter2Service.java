/*
 * Runs as a started background service that loads user settings from the "HashiriyaMeter2"
 * preferences into static fields and then registers a set of broadcast receivers on the
 * application context, most of them held by other classes. Two receivers are defined here.
 * databasebcr records battery percentage and temperature changes in database tables and keeps
 * timing lists. notifibcr builds or cancels an ongoing status-bar notification from the same
 * static values. Other code reads and writes the static fields as shared state, and the paired
 * setConfig and getConfig methods persist each setting as a preference. Settings must be loaded
 * before setMyArrayList and myBroadcast run, and onDestroy unregisters the receivers that
 * myBroadcast registered.
 */
package jp.valnofen.HashiriyaMeter2;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Hashiriya Meter 2 サービス
 *
 */
public class Meter2Service extends Service {

	/**
	 * notifibcr reapplies or removes the notification when it receives this action. Receivers
	 * match on the exact string, so senders must use this constant rather than retyping the text.
	 */
	static final String ACTION_NOTIFI_CHANGED = "jp.valnofen.HashiriyaMeter2.ACTION_NOTIFI_CANGED";	// 通知設定変更アクション
	/**
	 * isServiceRunning compares this with the class name of each running service; for this
	 * top-level class the canonical name equals the name the system reports.
	 */
	private static final String mServiceName = Meter2Service.class.getCanonicalName();
	static long oldtime = 0;					// 更新時     
    /**
     * Percentage from 0 to 100, recomputed by both receivers in this class from each battery
     * broadcast.
     */
    static int batt = 0;						// 変更値（バッテリー
    /**
     * Last percentage written to BATTERY_1. It starts at 0, so a first reading of 0 percent writes
     * no row.
     */
    static int oldbatt = 0;						// 更新値（バッテリー
    /**
     * Whole degrees Celsius, set by databasebcr and read by notifibcr for the notification text.
     */
    static int temp = 0;						// 変更値（温度
    /**
     * Last temperature written to TEMP_1; it plays the same role for temperature that oldbatt
     * plays for the percentage.
     */
    static int oldtemp = 0;						// 更新値（温度
    /**
     * notifibcr reads this as millivolts and divides by 1000 for display, so 4123 shows as
     * Volt4.123V.
     */
    static int volt = 0;						// 更新値（電圧
    static long freemem = 0;					// 空きメモリ
    static long totalmem = 0;					// 利用可メモリ
    static long usemem = 0;						// 使用メモリ
    /**
     * Temperature unit for the notification: 0 shows Celsius and any other value shows Fahrenheit.
     * It is persisted by setConfigC_F.
     */
    static int c_f = 0;
    static int graph_batt_temp = 0;
	/**
	 * Ascending list of the seek values whose check flag is set, rebuilt by setMyArrayList.
	 */
	static ArrayList<Integer> brig;
	/**
	 * myBroadcast adds this action to the Wifi1 receiver's filter next to the battery action, so
	 * that receiver gets both.
	 */
	static final String wififilter  = "jp.valnofen.HashiriyaMeter2.WifiWidget.BUTTON_CLICKED";		// Wifi切り替えアクション
    /**
     * Registered with the Wifi2 receiver together with the battery action.
     */
    static final String wififilter2  = "jp.valnofen.HashiriyaMeter2.WifiWidget.BUTTON_CLICKED2"; // Wifi画面へ移行
    /**
     * Static, so it outlives a single service instance; it is created only when null. databasebcr
     * opens a writable database from it for each insert.
     */
    static DataBase helper = null;
    /**
     * Loaded in onCreate and saved by setConfigStartup as a string preference.
     */
    static int startup = 0;                     // スタートアップ設定
    /**
     * Holds the database opened for the latest insert. databasebcr closes it straight after, so
     * between broadcasts it refers to a closed database.
     */
    static SQLiteDatabase db;
    /**
     * These four action strings go into the filters for the Bluetooth1, Bluetooth2, Brightness1
     * and Brightness2 receivers in myBroadcast, each paired with the battery action.
     */
    static String bluetoothfilter = "jp.valnofen.HashiriyaMeter2.BluetoothWidget.BUTTON_CLICKED";		// Bluetooth切り替えアクション
    static String bluetoothfilter2 = "jp.valnofen.HashiriyaMeter2.BluetoothWidget.BUTTON_CLICKED2"; // Bluetooth画面へ移行
    static String brightfilter = "jp.valnofen.HashiriyaMeter2.BrightnessWidget.BUTTON_CLICKED";		// Brightness切り替えアクション
    static String brightfilter2 = "jp.valnofen.HashiriyaMeter2.BrightnessWidget.BUTTON_CLICKED2"; // Brightness表示画面へ移行
    
    /**
     * Status-bar icons for the first style, indexed directly by batt. The 101 entries cover 0
     * through 100 percent, so index n is the icon for n percent.
     */
    static final int notifi_batt1_icon[] = {
    	R.drawable.notifi_batt1_0,
    	R.drawable.notifi_batt1_1,
    	R.drawable.notifi_batt1_2,
    	R.drawable.notifi_batt1_3,
    	R.drawable.notifi_batt1_4,
    	R.drawable.notifi_batt1_5,
    	R.drawable.notifi_batt1_6,
    	R.drawable.notifi_batt1_7,
    	R.drawable.notifi_batt1_8,
    	R.drawable.notifi_batt1_9,
    	R.drawable.notifi_batt1_10,
    	R.drawable.notifi_batt1_11,
    	R.drawable.notifi_batt1_12,
    	R.drawable.notifi_batt1_13,
    	R.drawable.notifi_batt1_14,
    	R.drawable.notifi_batt1_15,
    	R.drawable.notifi_batt1_16,
    	R.drawable.notifi_batt1_17,
    	R.drawable.notifi_batt1_18,
    	R.drawable.notifi_batt1_19,
    	R.drawable.notifi_batt1_20,
    	R.drawable.notifi_batt1_21,
    	R.drawable.notifi_batt1_22,
    	R.drawable.notifi_batt1_23,
    	R.drawable.notifi_batt1_24,
    	R.drawable.notifi_batt1_25,
    	R.drawable.notifi_batt1_26,
    	R.drawable.notifi_batt1_27,
    	R.drawable.notifi_batt1_28,
    	R.drawable.notifi_batt1_29,
    	R.drawable.notifi_batt1_30,
    	R.drawable.notifi_batt1_31,
    	R.drawable.notifi_batt1_32,
    	R.drawable.notifi_batt1_33,
    	R.drawable.notifi_batt1_34,
    	R.drawable.notifi_batt1_35,
    	R.drawable.notifi_batt1_36,
    	R.drawable.notifi_batt1_37,
    	R.drawable.notifi_batt1_38,
    	R.drawable.notifi_batt1_39,
    	R.drawable.notifi_batt1_40,
    	R.drawable.notifi_batt1_41,
    	R.drawable.notifi_batt1_42,
    	R.drawable.notifi_batt1_43,
    	R.drawable.notifi_batt1_44,
    	R.drawable.notifi_batt1_45,
    	R.drawable.notifi_batt1_46,
    	R.drawable.notifi_batt1_47,
    	R.drawable.notifi_batt1_48,
    	R.drawable.notifi_batt1_49,
    	R.drawable.notifi_batt1_50,
    	R.drawable.notifi_batt1_51,
    	R.drawable.notifi_batt1_52,
    	R.drawable.notifi_batt1_53,
    	R.drawable.notifi_batt1_54,
    	R.drawable.notifi_batt1_55,
    	R.drawable.notifi_batt1_56,
    	R.drawable.notifi_batt1_57,
    	R.drawable.notifi_batt1_58,
    	R.drawable.notifi_batt1_59,
    	R.drawable.notifi_batt1_60,
    	R.drawable.notifi_batt1_61,
    	R.drawable.notifi_batt1_62,
    	R.drawable.notifi_batt1_63,
    	R.drawable.notifi_batt1_64,
    	R.drawable.notifi_batt1_65,
    	R.drawable.notifi_batt1_66,
    	R.drawable.notifi_batt1_67,
    	R.drawable.notifi_batt1_68,
    	R.drawable.notifi_batt1_69,
    	R.drawable.notifi_batt1_70,
    	R.drawable.notifi_batt1_71,
    	R.drawable.notifi_batt1_72,
    	R.drawable.notifi_batt1_73,
    	R.drawable.notifi_batt1_74,
    	R.drawable.notifi_batt1_75,
    	R.drawable.notifi_batt1_76,
    	R.drawable.notifi_batt1_77,
    	R.drawable.notifi_batt1_78,
    	R.drawable.notifi_batt1_79,
    	R.drawable.notifi_batt1_80,
    	R.drawable.notifi_batt1_81,
    	R.drawable.notifi_batt1_82,
    	R.drawable.notifi_batt1_83,
    	R.drawable.notifi_batt1_84,
    	R.drawable.notifi_batt1_85,
    	R.drawable.notifi_batt1_86,
    	R.drawable.notifi_batt1_87,
    	R.drawable.notifi_batt1_88,
    	R.drawable.notifi_batt1_89,
    	R.drawable.notifi_batt1_90,
    	R.drawable.notifi_batt1_91,
    	R.drawable.notifi_batt1_92,
    	R.drawable.notifi_batt1_93,
    	R.drawable.notifi_batt1_94,
    	R.drawable.notifi_batt1_95,
    	R.drawable.notifi_batt1_96,
    	R.drawable.notifi_batt1_97,
    	R.drawable.notifi_batt1_98,
    	R.drawable.notifi_batt1_99,
    	R.drawable.notifi_batt1_100
    };
    
    /**
     * Second icon style, chosen when notifiicon is 1; it uses the same 0 to 100 indexing as
     * notifi_batt1_icon.
     */
    static final int notifi_batt2_icon[] = {
    	R.drawable.notifi_batt2_0,
    	R.drawable.notifi_batt2_1,
    	R.drawable.notifi_batt2_2,
    	R.drawable.notifi_batt2_3,
    	R.drawable.notifi_batt2_4,
    	R.drawable.notifi_batt2_5,
    	R.drawable.notifi_batt2_6,
    	R.drawable.notifi_batt2_7,
    	R.drawable.notifi_batt2_8,
    	R.drawable.notifi_batt2_9,
    	R.drawable.notifi_batt2_10,
    	R.drawable.notifi_batt2_11,
    	R.drawable.notifi_batt2_12,
    	R.drawable.notifi_batt2_13,
    	R.drawable.notifi_batt2_14,
    	R.drawable.notifi_batt2_15,
    	R.drawable.notifi_batt2_16,
    	R.drawable.notifi_batt2_17,
    	R.drawable.notifi_batt2_18,
    	R.drawable.notifi_batt2_19,
    	R.drawable.notifi_batt2_20,
    	R.drawable.notifi_batt2_21,
    	R.drawable.notifi_batt2_22,
    	R.drawable.notifi_batt2_23,
    	R.drawable.notifi_batt2_24,
    	R.drawable.notifi_batt2_25,
    	R.drawable.notifi_batt2_26,
    	R.drawable.notifi_batt2_27,
    	R.drawable.notifi_batt2_28,
    	R.drawable.notifi_batt2_29,
    	R.drawable.notifi_batt2_30,
    	R.drawable.notifi_batt2_31,
    	R.drawable.notifi_batt2_32,
    	R.drawable.notifi_batt2_33,
    	R.drawable.notifi_batt2_34,
    	R.drawable.notifi_batt2_35,
    	R.drawable.notifi_batt2_36,
    	R.drawable.notifi_batt2_37,
    	R.drawable.notifi_batt2_38,
    	R.drawable.notifi_batt2_39,
    	R.drawable.notifi_batt2_40,
    	R.drawable.notifi_batt2_41,
    	R.drawable.notifi_batt2_42,
    	R.drawable.notifi_batt2_43,
    	R.drawable.notifi_batt2_44,
    	R.drawable.notifi_batt2_45,
    	R.drawable.notifi_batt2_46,
    	R.drawable.notifi_batt2_47,
    	R.drawable.notifi_batt2_48,
    	R.drawable.notifi_batt2_49,
    	R.drawable.notifi_batt2_50,
    	R.drawable.notifi_batt2_51,
    	R.drawable.notifi_batt2_52,
    	R.drawable.notifi_batt2_53,
    	R.drawable.notifi_batt2_54,
    	R.drawable.notifi_batt2_55,
    	R.drawable.notifi_batt2_56,
    	R.drawable.notifi_batt2_57,
    	R.drawable.notifi_batt2_58,
    	R.drawable.notifi_batt2_59,
    	R.drawable.notifi_batt2_60,
    	R.drawable.notifi_batt2_61,
    	R.drawable.notifi_batt2_62,
    	R.drawable.notifi_batt2_63,
    	R.drawable.notifi_batt2_64,
    	R.drawable.notifi_batt2_65,
    	R.drawable.notifi_batt2_66,
    	R.drawable.notifi_batt2_67,
    	R.drawable.notifi_batt2_68,
    	R.drawable.notifi_batt2_69,
    	R.drawable.notifi_batt2_70,
    	R.drawable.notifi_batt2_71,
    	R.drawable.notifi_batt2_72,
    	R.drawable.notifi_batt2_73,
    	R.drawable.notifi_batt2_74,
    	R.drawable.notifi_batt2_75,
    	R.drawable.notifi_batt2_76,
    	R.drawable.notifi_batt2_77,
    	R.drawable.notifi_batt2_78,
    	R.drawable.notifi_batt2_79,
    	R.drawable.notifi_batt2_80,
    	R.drawable.notifi_batt2_81,
    	R.drawable.notifi_batt2_82,
    	R.drawable.notifi_batt2_83,
    	R.drawable.notifi_batt2_84,
    	R.drawable.notifi_batt2_85,
    	R.drawable.notifi_batt2_86,
    	R.drawable.notifi_batt2_87,
    	R.drawable.notifi_batt2_88,
    	R.drawable.notifi_batt2_89,
    	R.drawable.notifi_batt2_90,
    	R.drawable.notifi_batt2_91,
    	R.drawable.notifi_batt2_92,
    	R.drawable.notifi_batt2_93,
    	R.drawable.notifi_batt2_94,
    	R.drawable.notifi_batt2_95,
    	R.drawable.notifi_batt2_96,
    	R.drawable.notifi_batt2_97,
    	R.drawable.notifi_batt2_98,
    	R.drawable.notifi_batt2_99,
    	R.drawable.notifi_batt2_100
    };
    
    /**
     * Third icon style, chosen when notifiicon is 2.
     */
    static final int notifi_batt3_icon[] = {
    	R.drawable.notifi_batt3_0,
    	R.drawable.notifi_batt3_1,
    	R.drawable.notifi_batt3_2,
    	R.drawable.notifi_batt3_3,
    	R.drawable.notifi_batt3_4,
    	R.drawable.notifi_batt3_5,
    	R.drawable.notifi_batt3_6,
    	R.drawable.notifi_batt3_7,
    	R.drawable.notifi_batt3_8,
    	R.drawable.notifi_batt3_9,
    	R.drawable.notifi_batt3_10,
    	R.drawable.notifi_batt3_11,
    	R.drawable.notifi_batt3_12,
    	R.drawable.notifi_batt3_13,
    	R.drawable.notifi_batt3_14,
    	R.drawable.notifi_batt3_15,
    	R.drawable.notifi_batt3_16,
    	R.drawable.notifi_batt3_17,
    	R.drawable.notifi_batt3_18,
    	R.drawable.notifi_batt3_19,
    	R.drawable.notifi_batt3_20,
    	R.drawable.notifi_batt3_21,
    	R.drawable.notifi_batt3_22,
    	R.drawable.notifi_batt3_23,
    	R.drawable.notifi_batt3_24,
    	R.drawable.notifi_batt3_25,
    	R.drawable.notifi_batt3_26,
    	R.drawable.notifi_batt3_27,
    	R.drawable.notifi_batt3_28,
    	R.drawable.notifi_batt3_29,
    	R.drawable.notifi_batt3_30,
    	R.drawable.notifi_batt3_31,
    	R.drawable.notifi_batt3_32,
    	R.drawable.notifi_batt3_33,
    	R.drawable.notifi_batt3_34,
    	R.drawable.notifi_batt3_35,
    	R.drawable.notifi_batt3_36,
    	R.drawable.notifi_batt3_37,
    	R.drawable.notifi_batt3_38,
    	R.drawable.notifi_batt3_39,
    	R.drawable.notifi_batt3_40,
    	R.drawable.notifi_batt3_41,
    	R.drawable.notifi_batt3_42,
    	R.drawable.notifi_batt3_43,
    	R.drawable.notifi_batt3_44,
    	R.drawable.notifi_batt3_45,
    	R.drawable.notifi_batt3_46,
    	R.drawable.notifi_batt3_47,
    	R.drawable.notifi_batt3_48,
    	R.drawable.notifi_batt3_49,
    	R.drawable.notifi_batt3_50,
    	R.drawable.notifi_batt3_51,
    	R.drawable.notifi_batt3_52,
    	R.drawable.notifi_batt3_53,
    	R.drawable.notifi_batt3_54,
    	R.drawable.notifi_batt3_55,
    	R.drawable.notifi_batt3_56,
    	R.drawable.notifi_batt3_57,
    	R.drawable.notifi_batt3_58,
    	R.drawable.notifi_batt3_59,
    	R.drawable.notifi_batt3_60,
    	R.drawable.notifi_batt3_61,
    	R.drawable.notifi_batt3_62,
    	R.drawable.notifi_batt3_63,
    	R.drawable.notifi_batt3_64,
    	R.drawable.notifi_batt3_65,
    	R.drawable.notifi_batt3_66,
    	R.drawable.notifi_batt3_67,
    	R.drawable.notifi_batt3_68,
    	R.drawable.notifi_batt3_69,
    	R.drawable.notifi_batt3_70,
    	R.drawable.notifi_batt3_71,
    	R.drawable.notifi_batt3_72,
    	R.drawable.notifi_batt3_73,
    	R.drawable.notifi_batt3_74,
    	R.drawable.notifi_batt3_75,
    	R.drawable.notifi_batt3_76,
    	R.drawable.notifi_batt3_77,
    	R.drawable.notifi_batt3_78,
    	R.drawable.notifi_batt3_79,
    	R.drawable.notifi_batt3_80,
    	R.drawable.notifi_batt3_81,
    	R.drawable.notifi_batt3_82,
    	R.drawable.notifi_batt3_83,
    	R.drawable.notifi_batt3_84,
    	R.drawable.notifi_batt3_85,
    	R.drawable.notifi_batt3_86,
    	R.drawable.notifi_batt3_87,
    	R.drawable.notifi_batt3_88,
    	R.drawable.notifi_batt3_89,
    	R.drawable.notifi_batt3_90,
    	R.drawable.notifi_batt3_91,
    	R.drawable.notifi_batt3_92,
    	R.drawable.notifi_batt3_93,
    	R.drawable.notifi_batt3_94,
    	R.drawable.notifi_batt3_95,
    	R.drawable.notifi_batt3_96,
    	R.drawable.notifi_batt3_97,
    	R.drawable.notifi_batt3_98,
    	R.drawable.notifi_batt3_99,
    	R.drawable.notifi_batt3_100
    };
    
    /**
     * notifibcr creates this lazily and reuses it for every update, so each notify call replaces
     * the same notification in place.
     */
    static Notification notification = null;			// 通知用      
    /**
     * notify and cancel both use this ID, which ties every update and every removal to the one
     * notification.
     */
    static int notifi_ID = 1;                           // 通知ID
    /**
     * A battery broadcast posts the notification only when this is 0. ACTION_NOTIFI_CHANGED shows
     * it for 0 and cancels it for 1; any other value makes both paths do nothing.
     */
    static int notifi = 0;                              // 通知ステータスバー設定（0:表示 1:非表示
    /**
     * Selects the icon array with 0, 1 or 2. Any other value leaves notification.icon as it was.
     */
    static int notifiicon = 0;
    /**
     * Only loaded and saved in this class; it stays at the initial 1 when no stored value parses.
     */
    static int battpred = 1;
	/**
	 * Time in milliseconds of the most recent percentage change. databasebcr subtracts the
	 * previous time from it to get each interval, in both the charging and the not-charging state.
	 */
	static long battnewusetime = 0;
	/**
	 * Previous change time. It stays 0 until a second change arrives, and no interval is recorded
	 * while it is 0.
	 */
	static long battoldusetime = 0;
	static long battchargingnewusetime = 0;
	static long battchargingoldusetime = 0;
	//ミリ秒で持ってた使用時間リスト
	static  Vector<Long> batttime    = new Vector<Long>();
	//ミリ秒で持ってた充電時間リスト
	static  Vector<Long> battchargetime  = new Vector<Long>();
	
    /**
     * Arrow colour components. setConfigArrow stores only R, G and B, so arrowA always starts from
     * its initial 255.
     */
    static int arrowA = 255;
    static int arrowR = 255;
    static int arrowG = 130;
    static int arrowB = 0;
    /**
     * Line colour components; as with the arrow, lineA is not persisted.
     */
    static int lineA = 255;
    static int lineR = 255;
    static int lineG = 0;
    static int lineB = 0;
    
    /**
     * Each checkN decides whether seekN goes into brig. All of them default to true, both here and
     * in getConfigCheck.
     */
    static boolean check1 = true;
	static boolean check2 = true;
	static boolean check3 = true;
	static boolean check4 = true;
	static boolean check5 = true;
	static boolean check6 = true;
	
	/**
	 * Six values from 0 up to 255 in steps of 51. They serve as the defaults in getConfigSeek and
	 * as the possible entries of brig.
	 */
	static int seek1 = 0;
	static int seek2 = 51;
	static int seek3 = 102;
	static int seek4 = 153;
	static int seek5 = 204;
	static int seek6 = 255;
	
	/**
	 * データ取得Broadcast     
	 */
	static BroadcastReceiver databasebcr = new  BroadcastReceiver(){
		// Writes a database row only on change: BATTERY_1 gets a row when the percentage differs
		// from the last one written, and TEMP_1 when the whole-degree temperature differs. Each
		// row carries the time the broadcast arrived.
		@Override
		public void onReceive(Context context, Intent intent) {
	
			if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){   	// Intentをチェック
				// Despite its name, this holds the battery status extra, not the plug type. Only
				// the charging status counts as charging below, so states such as full or not
				// charging take the other branch.
				int plugged = intent.getIntExtra("status", 0);  
				// This runs on every battery broadcast, not only when the status changes. While
				// charging, the discharge list is emptied each time; otherwise the charge list is.
				if(plugged == BatteryManager.BATTERY_STATUS_CHARGING){  
					// 充電開始時にリストを初期化する
					batttime = null;
					batttime    = new Vector<Long>();
				}else{
					// 放電開始時にリストを初期化する
					battchargetime = null;
					battchargetime = new Vector<Long>();
				}
				// A single timestamp serves both inserts, so a battery row and a temperature row
				// from the same broadcast carry the same TIME.
				long nowtime = System.currentTimeMillis();	
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 0);
				// Percentage from the battery extras, rounded to the nearest whole percent; for
				// example level 53 and scale 100 give 53, and level 3 and scale 4 give 75. The
				// result indexes the 101-entry icon arrays in notifibcr, so it must stay within 0
				// to 100.
				batt = Math.round(((float)level / scale) * 100);		
				// Comparing with the last written value keeps one row per percentage step, so
				// repeated broadcasts at the same level write nothing.
				if (oldbatt != batt) {																					// 変更値が更新値と異なる場合
					// Both branches move the same pair of timestamps, and only the list that
					// receives the interval differs. For example, changes at 1,000 ms and 61,000
					// ms add 60,000 to the list for the current state.
					if(plugged == BatteryManager.BATTERY_STATUS_CHARGING){  
						battoldusetime = battnewusetime;
						battnewusetime = System.currentTimeMillis();
						if(battoldusetime !=0){
							battchargetime.add(battnewusetime - battoldusetime);
						}
					}else{  
						battoldusetime = battnewusetime;
						battnewusetime = System.currentTimeMillis();
						if(battoldusetime !=0){
							batttime.add(battnewusetime - battoldusetime);		
						}
					}
					// A writable database is opened for each insert and closed right after it, so
					// no connection stays open between broadcasts.
					db = helper.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("TIME",nowtime);
					values.put("BATTERY",batt);  										// ＤＢにバッテリー書き込み
					db.insert("BATTERY_1", null, values);
					oldbatt = batt;  																	// 変更値を更新値に設定
					db.close();
				}  
				// The extra is in tenths of a degree Celsius and integer division truncates it:
				// 365 and 369 both become 36. As a result, only whole-degree changes reach the
				// database.
				temp = intent.getIntExtra("temperature", 0) / 10;			// バッテリー温度の変更
				if (oldtemp != temp) {																				// 変更値が更新値と異なる場合
					db = helper.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("TIME",nowtime);
					values.put("TEMP",temp);  												// ＤＢに温度書き込み
					db.insert("TEMP_1", null, values);
					oldtemp = temp;  																	// 変更値を更新値に設定
					db.close();
				} 
			}
		}}; 
		
	/**
	 * 通知設定Broadcast
	 */
	static BroadcastReceiver notifibcr = new BroadcastReceiver() {
    	// On each battery broadcast it builds the ongoing notification from the shared fields, but
    	// only while notifi is 0. On ACTION_NOTIFI_CHANGED it either rebuilds the notification or
    	// cancels it, depending on notifi.
    	@Override public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
        	if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {  				        // Intent の判定
                int level = intent.getIntExtra("level", 0);		    	
            	int scale = intent.getIntExtra("scale", 0);     	
            	// The percentage is recomputed here rather than taken from databasebcr, so the
            	// icon and text follow this broadcast whichever receiver runs first. temp, by
            	// contrast, comes from the field databasebcr sets, and may still hold the previous
            	// broadcast's value.
            	batt = Math.round(((float)level / scale) * 100);	
    			RemoteViews notifirv;
    			Intent intent2;
    			PendingIntent notifipen;
    			NotificationManager nm;
        		// When notifi is not 0, battery broadcasts leave the notification untouched; only
        		// ACTION_NOTIFI_CHANGED removes it.
        		if(notifi == 0){
        			// 通知ステータスバー表示設定の場合のみ
        			notifirv = new RemoteViews(context.getPackageName(), R.layout.notification);
        			intent2 = new Intent(context, Meter2Activity.class);
        			// Tapping the notification opens Meter2Activity. With request code 0 and flags
        			// 0, an equal PendingIntent created earlier is returned instead of a new one.
        			notifipen = PendingIntent.getActivity(context, 0, intent2, 0);
    				nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    				if (notification == null ) {
    					notification = new Notification();
    				}
    				// In the Celsius branch temp is shown as is, and volt is divided by 1000 as
    				// millivolts, so 4123 reads as Volt4.123V.
    				if(c_f == 0){
    					notifirv.setTextViewText(R.id.textView2, "Batt" + String.valueOf(batt) + "%");
    					notifirv.setTextViewText(R.id.textView3, "Temp" + String.valueOf(temp) + "C");
    					notifirv.setTextViewText(R.id.textView4, "Volt" + (volt/1000.0f) + "V");
    				}else{
    					// For example, 36 C gives 96.8, which is rounded and shown as "Temp97F".
    					float temp_f = 1.8f * temp + 32.0f;
    					// Rounding half up to no decimals makes the value whole before the int
    					// cast, so 96.8 shows as 97 rather than a truncated 96.
    					temp_f = new BigDecimal(temp_f).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue(); 
    					notifirv.setTextViewText(R.id.textView2, "Batt" + String.valueOf(batt) + "%");
    					notifirv.setTextViewText(R.id.textView3, "Temp" + String.valueOf((int) temp_f) + "F");	
    					notifirv.setTextViewText(R.id.textView4, "Volt" + (volt/1000.0f) + "V");
    				}
    				// The shared Notification object is changed and posted again, and notify with
    				// the same ID replaces what is shown.
    				notification.contentView = notifirv;
    				notification.contentIntent = notifipen;
    				// The ongoing flag keeps the notification from being removed by the user's
    				// clear-all action.
    				notification.flags = Notification.FLAG_ONGOING_EVENT;
    				// batt indexes the chosen array directly. For example, 53 percent with
    				// notifiicon 0 picks notifi_batt1_icon[53].
    				switch(notifiicon){
    				case 0:
    					notification.icon = notifi_batt1_icon[batt];
    					break;
    				case 1:
    					notification.icon = notifi_batt2_icon[batt];
    					break;
    				case 2:
    					notification.icon = notifi_batt3_icon[batt];
    					break;
    				default:break;
    				}
    				nm.notify(notifi_ID, notification);
    			}
    		}else if(action.equals(ACTION_NOTIFI_CHANGED)){
    			if(notifi == 0){
    				// 通知ステータスバー表示設定の場合
					RemoteViews notifirv = new RemoteViews(context.getPackageName(), R.layout.notification);
					Intent intent2 = new Intent(context, Meter2Activity.class);
					PendingIntent notifipen = PendingIntent.getActivity(context, 0, intent2, 0);
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					if (notification == null) {
						notification = new Notification();
					}
					switch(notifiicon){
					case 0:
						notification.icon = notifi_batt1_icon[batt];
						break;
					case 1:
						notification.icon = notifi_batt2_icon[batt];
						break;
					case 2:
						notification.icon = notifi_batt3_icon[batt];
						break;
					default:break;
					}
					notification.contentView = notifirv;
					notification.contentIntent = notifipen;
					notification.flags = Notification.FLAG_ONGOING_EVENT;
					if(c_f == 0){
						notifirv.setTextViewText(R.id.textView2, "Batt" + String.valueOf(batt) + "%");
						notifirv.setTextViewText(R.id.textView3, "Temp" + String.valueOf(temp) + "C");
						notifirv.setTextViewText(R.id.textView4, "Volt" + (volt/1000.0f) + "V");
    				}else{
    					// This is the same Fahrenheit conversion as in the battery branch: 37 C
    					// gives 98.6, shown as Temp99F.
    					float temp_f = 1.8f * temp + 32.0f;
    					temp_f = new BigDecimal(temp_f).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue(); 
    					notifirv.setTextViewText(R.id.textView2, "Batt" + String.valueOf(batt) + "%");
    					notifirv.setTextViewText(R.id.textView3, "Temp" + String.valueOf((int) temp_f) + "F");	
    					notifirv.setTextViewText(R.id.textView4, "Volt" + (volt/1000.0f) + "V");
    				}
					nm.notify(notifi_ID, notification);
				}else if(notifi == 1){
					// 通知ステータスバーを表示しない設定に
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Removes the notification posted under notifi_ID. The static notification
					// object is kept, so switching back to 0 reuses it.
					nm.cancel(notifi_ID);
				}
			}
        }
    };
	
	/**
	 * バインドイベントのオーバーライド
	 */
	@Override public IBinder onBind(Intent intent) {
		// Returning null gives clients no binding interface, so the service is driven by start
		// requests.
		return null;
	}

	/**
	 * サービス生成
	 */
	@Override
	public void onCreate() {
        super.onCreate();
        // helper is static and may survive from an earlier service instance; it is built only when
        // absent.
        if(helper == null)	{																											// ＤＢ領域確保
        	helper = new DataBase(this);
        }
        // All settings live in one private preferences file. Each getConfig call below keeps its
        // field's current value when the key is missing or does not parse.
        SharedPreferences share = getSharedPreferences("HashiriyaMeter2", MODE_PRIVATE);
		getConfigC_F(share);
		getConfigStartup(share);
		getConfigNotifi(share);
		getConfigNotifiIcon(share);
		getConfigBattpred(share);
		getConfigCheck(share);
		getConfigSeek(share);
		getConfigArrow(share);
		getConfigLine(share);
		// This must follow getConfigCheck and getConfigSeek, because the list is built from the
		// flags and values they have just loaded.
		setMyArrayList();
        // Registration comes last so that the sticky battery broadcast, which registerReceiver
        // delivers immediately, finds the settings already loaded.
        myBroadcast();  // Broadcast待ち受け設定
	}

	/**
	 * サービス開始
	 */
	@Override public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Creates the helper only if it is still null here; after onCreate it is already set.
		if(helper == null)	{																											// ＤＢ領域確保
        	helper = new DataBase(this);
        }
        // The receivers were registered once in onCreate; registering them again here would
        // deliver each broadcast twice, so a widget tap would toggle twice.
	}
	
	/**
	 * Broadcast設定(登録）
	 */
	private void myBroadcast(){
		// Every receiver gets its own filter on the application context, so the registrations are
		// tied to the process rather than to this service. Battery changes are a sticky broadcast,
		// so each receiver that listens for them is handed the current battery state as soon as it
		// is registered.
		IntentFilter batt1 = new IntentFilter();		// イベントフィルタの作成
		batt1.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Battery1.battbcr, batt1);
		
		IntentFilter batt2 = new IntentFilter();		// イベントフィルタの作成
		batt2.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Battery2.battbcr, batt2);
		
		IntentFilter temp1 = new IntentFilter();		// イベントフィルタの作成
		temp1.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Temp1.tempbcr, temp1);
		
		IntentFilter temp2 = new IntentFilter();		// イベントフィルタの作成
		temp2.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Temp2.tempbcr, temp2);
		
		IntentFilter volt1 = new IntentFilter();		// イベントフィルタの作成
		volt1.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Volt1.voltbcr, volt1);

		IntentFilter volt2 = new IntentFilter();		// イベントフィルタの作成
		volt2.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Volt2.voltbcr, volt2);
		
		IntentFilter mem1 = new IntentFilter();		// イベントフィルタの作成
		mem1.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Mem1.membcr, mem1);
		
		IntentFilter mem2 = new IntentFilter();		// イベントフィルタの作成
		mem2.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Mem2.membcr, mem2);
		
		// Besides its own button action, each of these receivers also listens to the battery
		// action, so every battery broadcast reaches it too.
		IntentFilter wifi1 = new IntentFilter();		// イベントフィルタの作成
		wifi1.addAction(wififilter); 		// イベントのアクションを指定
		wifi1.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Wifi1.wifibcr, wifi1);
		
		IntentFilter wifi2 = new IntentFilter();		// イベントフィルタの作成
		wifi2.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		wifi2.addAction(wififilter2); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Wifi2.wifibcr, wifi2);
		
		IntentFilter bluetooth1 = new IntentFilter();		// イベントフィルタの作成
		bluetooth1.addAction(bluetoothfilter); 		// イベントのアクションを指定
		bluetooth1.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Bluetooth1.bluebcr, bluetooth1);
		
		IntentFilter bluetooth2 = new IntentFilter();		// イベントフィルタの作成
		bluetooth2.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		bluetooth2.addAction(bluetoothfilter2);
		getApplicationContext().registerReceiver(Bluetooth2.bluebcr, bluetooth2);
		
		IntentFilter bright1 = new IntentFilter();		// イベントフィルタの作成
		bright1.addAction(brightfilter); 		// イベントのアクションを指定
		bright1.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Brightness1.brgbcr, bright1);
		
		IntentFilter bright2 = new IntentFilter();		// イベントフィルタの作成
		bright2.addAction(brightfilter2); 		// イベントのアクションを指定
		bright2.addAction(Intent.ACTION_BATTERY_CHANGED); 		// イベントのアクションを指定
		getApplicationContext().registerReceiver(Brightness2.brgbcr, bright2);
		
		IntentFilter database1 = new IntentFilter(); 			// イベントフィルタの作成
		database1.addAction(Intent.ACTION_BATTERY_CHANGED); 				// イベントのアクションを指定
		getApplicationContext().registerReceiver(databasebcr, database1);
		
		// notifibcr takes both the battery action and ACTION_NOTIFI_CHANGED, which match its two
		// branches.
		IntentFilter notifi1 = new IntentFilter(); 
		notifi1.addAction(Intent.ACTION_BATTERY_CHANGED);
		notifi1.addAction(ACTION_NOTIFI_CHANGED);
		getApplicationContext().registerReceiver(notifibcr, notifi1);
		
	}
	
	/**
	 * Integer settings are stored as strings and read back with Integer.valueOf. commit writes
	 * synchronously, and any exception is only printed.
	 */
	public static void setConfigC_F(SharedPreferences share){
		SharedPreferences.Editor edit;
		try{
			edit = share.edit();
			edit.putString("c_f",String.valueOf(c_f));
			edit.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * When the key is absent, the default string does not parse as an integer, so the catch runs
	 * and c_f keeps its current value, 0 on a fresh process.
	 */
	public static void getConfigC_F(SharedPreferences share){
		try{
	    	c_f = Integer.valueOf(share.getString("c_f", ""));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// スタートアップ設定の書き込み
    public static void setConfigStartup(SharedPreferences share){
		SharedPreferences.Editor edit;
		try{
			edit = share.edit();
			edit.putString("startup",String.valueOf(startup));
			edit.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// スタートアップ設定の読み込み
    public static void getConfigStartup(SharedPreferences share){
		try{
	    	// If no parsable value is stored, startup keeps its current value, which is 0 on a
	    	// fresh process.
	    	startup = Integer.valueOf(share.getString("startup", ""));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// 通知設定の書き込み
    public static void setConfigNotifi(SharedPreferences share){
		SharedPreferences.Editor edit;
		try{
			edit = share.edit();
			edit.putString("notifi",String.valueOf(notifi));
			edit.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// 通知設定の読み込み
    public static void getConfigNotifi(SharedPreferences share){
		try{
	    	// A missing or non-numeric value leaves notifi as it is, which at process start is 0,
	    	// the setting that shows the notification.
	    	notifi = Integer.valueOf(share.getString("notifi", ""));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
	// 通知アイコン設定の書き込み
    public static void setConfigNotifiIcon(SharedPreferences share){
		SharedPreferences.Editor edit;
		try{
			edit = share.edit();
			edit.putString("notifiicon",String.valueOf(notifiicon));
			edit.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// 通知アイコン設定の読み込み
    public static void getConfigNotifiIcon(SharedPreferences share){
		try{
	    	// A missing or non-numeric value leaves notifiicon at its current value, which at
	    	// process start is 0 and selects the first icon array.
	    	notifiicon = Integer.valueOf(share.getString("notifiicon", ""));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
    public static void setConfigBattpred(SharedPreferences share){
		SharedPreferences.Editor edit;
		try{
			edit = share.edit();
			edit.putString("battpred",String.valueOf(battpred));
			edit.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * As with the other integer settings, a value that fails to parse keeps battpred at its
	 * current value, which starts at 1.
	 */
	public static void getConfigBattpred(SharedPreferences share){
		try{
			battpred = Integer.valueOf(share.getString("battpred", ""));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves only the R, G and B components of the arrow colour, each as a string.
	 */
	public static void setConfigArrow(SharedPreferences share){
		SharedPreferences.Editor edit;
		try{
			edit = share.edit();
			edit.putString("arrowR",String.valueOf(arrowR));
			edit.putString("arrowG",String.valueOf(arrowG));
			edit.putString("arrowB",String.valueOf(arrowB));
			edit.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The three reads share one try block. If arrowR fails to parse, arrowG and arrowB are not
	 * read and keep their current values even when they are stored.
	 */
	public static void getConfigArrow(SharedPreferences share){
		try{
			arrowR = Integer.valueOf(share.getString("arrowR", ""));
			arrowG = Integer.valueOf(share.getString("arrowG", ""));
			arrowB = Integer.valueOf(share.getString("arrowB", ""));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void setConfigLine(SharedPreferences share){
		SharedPreferences.Editor edit;
		try{
			edit = share.edit();
			edit.putString("lineR",String.valueOf(lineR));
			edit.putString("lineG",String.valueOf(lineG));
			edit.putString("lineB",String.valueOf(lineB));
			edit.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * As in getConfigArrow, a failure on one key skips the keys after it. The fallbacks are the
	 * initial 255, 0 and 0.
	 */
	public static void getConfigLine(SharedPreferences share){
		try{
			lineR = Integer.valueOf(share.getString("lineR", ""));
			lineG = Integer.valueOf(share.getString("lineG", ""));
			lineB = Integer.valueOf(share.getString("lineB", ""));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
    /**
     * The flags use boolean entries rather than strings, so reading them back needs no parsing.
     */
    public static void setConfigCheck(SharedPreferences share){
		SharedPreferences.Editor edit;
		try{
			edit = share.edit();
			edit.putBoolean("check1",check1);
			edit.putBoolean("check2",check2);
			edit.putBoolean("check3",check3);
			edit.putBoolean("check4",check4);
			edit.putBoolean("check5",check5);
			edit.putBoolean("check6",check6);
			edit.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing flag reads as true, which matches the field initialisers.
	 */
	public static void getConfigCheck(SharedPreferences share){
		try{
			check1 = share.getBoolean("check1", true);
			check2 = share.getBoolean("check2", true);
			check3 = share.getBoolean("check3", true);
			check4 = share.getBoolean("check4", true);
			check5 = share.getBoolean("check5", true);
			check6 = share.getBoolean("check6", true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void setConfigSeek(SharedPreferences share){
		SharedPreferences.Editor edit;
		try{
			edit = share.edit();
			edit.putInt("seek1",seek1);
			edit.putInt("seek2",seek2);
			edit.putInt("seek3",seek3);
			edit.putInt("seek4",seek4);
			edit.putInt("seek5",seek5);
			edit.putInt("seek6",seek6);
			edit.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Each field's current value serves as its own default, so a missing key keeps it; on a fresh
	 * process that gives 0, 51, 102, 153, 204 and 255. Unlike the integer settings stored as
	 * strings, these are stored with putInt.
	 */
	public static void getConfigSeek(SharedPreferences share){
		try{
			seek1 = share.getInt("seek1", seek1);
			seek2 = share.getInt("seek2", seek2);
			seek3 = share.getInt("seek3", seek3);
			seek4 = share.getInt("seek4", seek4);
			seek5 = share.getInt("seek5", seek5);
			seek6 = share.getInt("seek6", seek6);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * For example, with check2 and check5 false the list is [0, 102, 153, 255], and with all flags
	 * false it is empty. The sort keeps the list ascending even when the seek values are out of
	 * order, so seek1 200 and seek2 50 start the list with 50, 200.
	 */
	public static void setMyArrayList(){
		// A new list object is assigned instead of clearing the old one, so code holding the
		// previous reference keeps the previous contents.
		brig = null;
		brig = new ArrayList<Integer>();
		if(check1 == true){
			brig.add(seek1);
		}if(check2 == true){
			brig.add(seek2);
		}if(check3 == true){
			brig.add(seek3);
		}if(check4 == true){
			brig.add(seek4);
		}if(check5 == true){
			brig.add(seek5);
		}if(check6 == true){
			brig.add(seek6);
		}
		Collections.sort(brig);
	}
	//サービス生存チェック。
    public static boolean isServiceRunning(Context _context) {
    	ActivityManager manager =
    		(ActivityManager)_context.getSystemService(ACTIVITY_SERVICE);
    	// Scans every running service the ActivityManager reports and matches on class name. It
    	// returns false when nothing matches, including when the list is empty.
    	List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
    	for (ActivityManager.RunningServiceInfo service : services) {
    		if (mServiceName.equals(service.service.getClassName())) {
    			return true;
    		}
    	}
    	return false;
    }
	
	/**
	 * 小数点以下四捨五入
	 */
    public static int myHalfUp(Double rawData){
	    // new BigDecimal(double) takes the exact binary value, and HALF_UP then rounds ties away
	    // from zero: 2.5 gives 3, -2.5 gives -3 and 2.4 gives 2. rawData must not be null, because
	    // it is unboxed first.
	    BigDecimal bi = new BigDecimal(rawData.doubleValue());
	    return bi.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }
	/**
	 * サービス停止
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		// Closes the helper but leaves the static field set, so the next onCreate reuses this
		// object instead of creating another.
		helper.close();
		// myBroadcast registered these on the application context, which outlives the service;
		// onCreate registers them again when the service starts anew.
		for(BroadcastReceiver bcr : new BroadcastReceiver[]{Battery1.battbcr, Battery2.battbcr, Temp1.tempbcr, Temp2.tempbcr,
				Volt1.voltbcr, Volt2.voltbcr, Mem1.membcr, Mem2.membcr, Wifi1.wifibcr, Wifi2.wifibcr, Bluetooth1.bluebcr,
				Bluetooth2.bluebcr, Brightness1.brgbcr, Brightness2.brgbcr, databasebcr, notifibcr}){
			// This array lists every receiver that myBroadcast registers. A receiver added there
			// must also be added here, or it stays registered after the service stops.
			getApplicationContext().unregisterReceiver(bcr);
		}
	}
}
