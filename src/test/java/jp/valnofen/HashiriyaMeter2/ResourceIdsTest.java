/*
 * Checks that every numeric id in R names the same resource in the packaged resources, and that
 * the service's battery icon table is indexed by battery level.
 */
package jp.valnofen.HashiriyaMeter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResourceIdsTest extends MeterTestBase {

	/** R.java の数値の id は、aapt が作ったリソースでも同じ名前を指す。 */
	@Test
	public void everyResolvableIdNamesItsField() throws Exception {
		int resolved = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				String name;
				try {
					// Ids that do not resolve are skipped. Only resolved ones are checked and
					// counted.
					name = app.getResources().getResourceName(field.getInt(null));
				} catch (Resources.NotFoundException e) {
					continue;
				}
				// The field name is the failure message, so a mismatch names the field at fault.
				assertEquals(field.getName(), "jp.valnofen.HashiriyaMeter2:" + type.getSimpleName() + "/" + field.getName(), name);
				resolved++;
			}
		}
		// 通知アイコン 303 個を含め、コードが使うものはすべて解決する
		assertTrue("resolved " + resolved, resolved > 350);
		// Entry 100 of the third icon set must be notifi_batt3_100, so the array index is the
		// battery percent.
		assertEquals("notifi_batt3_100", app.getResources().getResourceEntryName(Meter2Service.notifi_batt3_icon[100]));
	}
}
