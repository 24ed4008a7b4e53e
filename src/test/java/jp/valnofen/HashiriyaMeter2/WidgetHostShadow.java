/*
 * Stands in for the home screen's widget host by extending Robolectric's AppWidgetManager shadow.
 * Updates sent by provider are routed to each placed widget. Partial updates are applied to the
 * live view and also merged into the stored RemoteViews, so a rebuild from that stored copy still
 * shows what partial updates drew.
 */
package jp.valnofen.HashiriyaMeter2;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * ホーム画面（ウィジェットのホスト）の代わり：Robolectric の AppWidgetManager に
 * updateAppWidget(ComponentName, RemoteViews) と部分更新を足し、置かれたウィジェットに適用する。
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Fans the update out to every widget id placed for that provider.
		updateAppWidget(getAppWidgetIds(provider), views);
	}

	@Implementation
	protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		partiallyUpdateAppWidget(new int[] { appWidgetId }, views);
	}

	/** ホストと同じく、部分更新は表示中のビューに重ね、覚えている RemoteViews にも合わせる。 */
	@Implementation
	protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
		for (int id : appWidgetIds) {
			// Reads the shadow's private widgetInfos and lastRemoteViews fields by name, so it
			// depends on those fields existing in the Robolectric version used.
			Object info = ReflectionHelpers.<Map<Integer, Object>>getField(this, "widgetInfos").get(id);
			// The merge is made into a copy, so the stored views are replaced as a whole rather
			// than changed in place.
			RemoteViews merged = new RemoteViews(ReflectionHelpers.<RemoteViews>getField(info, "lastRemoteViews"));
			merged.mergeRemoteViews(views);
			ReflectionHelpers.setField(info, "lastRemoteViews", merged);
			// Reapplying only the partial views updates the shown view without rebuilding it, as a
			// host does.
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}
	}
}
