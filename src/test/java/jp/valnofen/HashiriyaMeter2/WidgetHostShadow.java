package jp.valnofen.HashiriyaMeter2;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * ホーム画面（ウィジェットのホスト）の代わり：Robolectric の AppWidgetManager に
 * updateAppWidget(ComponentName, RemoteViews) を足し、置かれたウィジェットすべてに適用する。
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
