/*
 * Settings screen that loads saved values into Meter2Service's static fields, shows them in three
 * radio groups, six check boxes and twelve seek bars, and saves every change straight away. Each
 * listener first sets the matching static field and then calls the matching setConfig method with
 * the same SharedPreferences, so the running service and the saved file always agree. Step changes
 * also rebuild the service's step list. Radio changes broadcast ACTION_NOTIFI_CHANGED so the
 * notification is redrawn at once. Opening the screen also starts Meter2Service if it is not
 * running.
 */
package jp.valnofen.HashiriyaMeter2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

/**
 * Hashiriya Meter 2 設定画面（ウィジェットと通知のタップで開く）
 */
public class Meter2Activity extends Activity implements RadioGroup.OnCheckedChangeListener,
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Check box ids in the same order as Meter2Service.check1 to check6. onCreate pairs the two by
	 * index, so both lists must keep the same length and order.
	 */
	static final int checkids[] = { R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.checkBox6 };
	// 明るさの段階 1～6、針の色 R/G/B、目盛の色 R/G/B
	static final int seekids[] = { R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4, R.id.seekBar5, R.id.seekBar6,
		R.id.seekBar7, R.id.seekBar8, R.id.seekBar9, R.id.seekBar10, R.id.seekBar11, R.id.seekBar12 };
	/**
	 * Set in onCreate before any listener is attached, so every listener can save through it.
	 */
	SharedPreferences share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// サービスが動いていなければ起動する
		if( ! Meter2Service.isServiceRunning( this )){
			Intent intent = new Intent( this, Meter2Service.class );
			startService( intent );
		}
		setContentView(R.layout.config);

		// 保存された設定を読み込んで表示する
		share = getSharedPreferences("HashiriyaMeter2", MODE_PRIVATE);
		// These calls copy saved values into Meter2Service's static fields, so they must run
		// before the views below are filled from those fields. ServiceTest shows that a missing
		// key or a non-number value leaves the field unchanged.
		Meter2Service.getConfigC_F(share);
		Meter2Service.getConfigNotifi(share);
		Meter2Service.getConfigNotifiIcon(share);
		Meter2Service.getConfigCheck(share);
		Meter2Service.getConfigSeek(share);
		Meter2Service.getConfigArrow(share);
		Meter2Service.getConfigLine(share);
		showRadio(R.id.radioGroup1, Meter2Service.c_f);
		showRadio(R.id.radioGroup2, Meter2Service.notifi);
		showRadio(R.id.radioGroup3, Meter2Service.notifiicon);
		boolean checks[] = { Meter2Service.check1, Meter2Service.check2, Meter2Service.check3,
				Meter2Service.check4, Meter2Service.check5, Meter2Service.check6 };
		for(int i = 0; i < checkids.length; i++){
			CheckBox check = (CheckBox) findViewById(checkids[i]);
			check.setChecked(checks[i]);
			// The listener is attached only after setChecked, so loading the saved state does not
			// fire onCheckedChanged and write it back.
			check.setOnCheckedChangeListener(this);
		}
		// Indexes 0 to 5 are steps, 6 to 8 needle RGB and 9 to 11 scale RGB, matching seekids.
		int seeks[] = { Meter2Service.seek1, Meter2Service.seek2, Meter2Service.seek3,
				Meter2Service.seek4, Meter2Service.seek5, Meter2Service.seek6,
				Meter2Service.arrowR, Meter2Service.arrowG, Meter2Service.arrowB,
				Meter2Service.lineR, Meter2Service.lineG, Meter2Service.lineB };
		for(int i = 0; i < seekids.length; i++){
			SeekBar seek = (SeekBar) findViewById(seekids[i]);
			// As with the check boxes, progress is set before the listener is attached, so loading
			// saves nothing.
			seek.setProgress(seeks[i]);
			seek.setOnSeekBarChangeListener(this);
		}
	}

	// 値番目のボタンを選び、変更を待ち受ける
	private void showRadio(int id, int value) {
		// value must be a valid child index: getChildAt returns null outside 0 to childCount minus
		// 1.
		RadioGroup group = (RadioGroup) findViewById(id);
		group.check(group.getChildAt(value).getId());
		group.setOnCheckedChangeListener(this);
	}

	/**
	 * 温度の単位・通知の表示・通知アイコン：選んだボタンの順番が設定値
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The setting is the position of the chosen button, not its id. For example, the second
		// button of radioGroup1 gives c_f = 1, which the tests expect to show as F.
		int value = group.indexOfChild(group.findViewById(checkedId));
		switch(group.getId()){
		case R.id.radioGroup1:
			Meter2Service.c_f = value;
			Meter2Service.setConfigC_F(share);
			break;
		case R.id.radioGroup2:
			Meter2Service.notifi = value;
			Meter2Service.setConfigNotifi(share);
			break;
		case R.id.radioGroup3:
			Meter2Service.notifiicon = value;
			Meter2Service.setConfigNotifiIcon(share);
			break;
		}
		// 通知をすぐに描き直す（非表示なら消す）
		sendBroadcast(new Intent(Meter2Service.ACTION_NOTIFI_CHANGED));
	}

	/**
	 * 明るさの段階の有効・無効
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch(button.getId()){
		case R.id.checkBox1: Meter2Service.check1 = isChecked; break;
		case R.id.checkBox2: Meter2Service.check2 = isChecked; break;
		case R.id.checkBox3: Meter2Service.check3 = isChecked; break;
		case R.id.checkBox4: Meter2Service.check4 = isChecked; break;
		case R.id.checkBox5: Meter2Service.check5 = isChecked; break;
		case R.id.checkBox6: Meter2Service.check6 = isChecked; break;
		}
		// Each box saves all six flags together and then rebuilds Meter2Service.brig, so the next
		// brightness tap already skips or includes that step, as Meter2ActivityTest checks.
		Meter2Service.setConfigCheck(share);
		Meter2Service.setMyArrayList();
	}

	/**
	 * 明るさの段階の値、針と目盛の色
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// This also runs for setProgress calls as well as drags, and fromUser is ignored, so any
		// change is saved.
		switch(seekBar.getId()){
		case R.id.seekBar1: Meter2Service.seek1 = progress; break;
		case R.id.seekBar2: Meter2Service.seek2 = progress; break;
		case R.id.seekBar3: Meter2Service.seek3 = progress; break;
		case R.id.seekBar4: Meter2Service.seek4 = progress; break;
		case R.id.seekBar5: Meter2Service.seek5 = progress; break;
		case R.id.seekBar6: Meter2Service.seek6 = progress; break;
		// Colour bars save their three values and return early; colours are not steps, so they
		// need neither setConfigSeek nor a list rebuild.
		case R.id.seekBar7: Meter2Service.arrowR = progress; Meter2Service.setConfigArrow(share); return;
		case R.id.seekBar8: Meter2Service.arrowG = progress; Meter2Service.setConfigArrow(share); return;
		case R.id.seekBar9: Meter2Service.arrowB = progress; Meter2Service.setConfigArrow(share); return;
		case R.id.seekBar10: Meter2Service.lineR = progress; Meter2Service.setConfigLine(share); return;
		case R.id.seekBar11: Meter2Service.lineG = progress; Meter2Service.setConfigLine(share); return;
		case R.id.seekBar12: Meter2Service.lineB = progress; Meter2Service.setConfigLine(share); return;
		}
		// Only the six step bars reach here. The rebuild sorts the list, so steps 200, 102, 153,
		// 255 become 102, 153, 200, 255.
		Meter2Service.setConfigSeek(share);
		Meter2Service.setMyArrayList();
	}

	/**
	 * Required by the listener interface. Nothing waits for the drag to end, because
	 * onProgressChanged has already saved.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
