/*
 * Updates home-screen widgets in two passes. The first draws weekday, date and shift at once with
 * an empty lunar field. A background thread then gets the lunar label from ShiftData and redraws
 * the same widget. Tapping any widget opens MainActivity.
 */
package zttg.nbklas.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.time.LocalDate;

/** 主屏上班计算组件 AppWidgetProvider。 */
public class ShiftWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        LocalDate d = ShiftData.today();
        for (int id : ids) {
            // 先渲染（无农历），再异步补农历并刷新，避免阻塞主线程
            mgr.updateAppWidget(id, buildViews(ctx, d, ""));
            // One thread per widget id. With several widgets, these threads may fetch the same
            // month at the same time before the cache is written.
            new Thread(() -> {
                String lunar = ShiftData.lunarLabel(ctx, d);
                mgr.updateAppWidget(id, buildViews(ctx, d, lunar));
            }).start();
        }
    }

    private RemoteViews buildViews(Context ctx, LocalDate d, String lunar) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_shift);
        v.setTextViewText(R.id.widget_week, ShiftData.weekName(d));
        v.setTextViewText(R.id.widget_date, ShiftData.solarDate(d));
        v.setTextViewText(R.id.widget_lunar, lunar == null ? "" : lunar);
        v.setTextViewText(R.id.widget_shift, ShiftData.shiftName(d));

        // 点击整个组件 → 打开 MainActivity
        Intent i = new Intent(ctx, MainActivity.class);
        // NEW_TASK is required because the activity is started from a widget rather than from an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with an identical intent gives every widget the same PendingIntent.
        // FLAG_IMMUTABLE is mandatory on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.widget_root, pi);
        return v;
    }
}
