// Stand-in for the launcher's widget host: Robolectric's AppWidgetManager shadow, completed with the update by provider that the launcher applies on its own thread.
package standin;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowLauncherWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(final ComponentName provider, final RemoteViews views) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateAppWidget(getAppWidgetIds(provider), views);
            }
        });
    }
}
