/*
 * Places the app widget the way a launcher does, by finding the manifest's APPWIDGET_UPDATE
 * receiver and creating it with the layout its provider XML names, then checks the widget's text,
 * its tap intent and how ShiftData.lunarLabel fetches and caches a month of lunar labels in the
 * nb_widget preferences. Lunar data comes from LunarStub's HTTP server, which is started once
 * before the class and stopped after it. LunarStub's request counter is shared by every test, so
 * most tests compare it with a count taken at their start instead of with zero.
 */
package zttg.nbklas.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

/** Places the widget as a launcher does, with the lunar data from LunarStub. */
@RunWith(RobolectricTestRunner.class)
public class ShiftWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Expected values are worked out for today in the Asia/Shanghai zone, so the assertions hold
     * only if the widget picks the same date.
     */
    private final LocalDate today = LocalDate.now(ZoneId.of("Asia/Shanghai"));
    private final LocalDate march5 = LocalDate.of(2023, 3, 5);

    @BeforeClass
    public static void startLunarData() throws Exception {
        LunarStub.start();
    }

    @AfterClass
    public static void stopLunarData() {
        LunarStub.stop();
    }

    /** The manifest's APPWIDGET_UPDATE receiver, placed with its provider info's initialLayout. */
    private View place() throws Exception {
        PackageManager pm = app.getPackageManager();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        // The first receiver that answers the update broadcast is taken as the widget provider.
        ActivityInfo receiver = pm.queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
        XmlResourceParser info = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips the start-document event and anything else before the root element, whose
        // attributes carry initialLayout; 0 comes back if it is absent.
        while (info.next() != XmlPullParser.START_TAG) { }
        int layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Robolectric loads the provider class named in the manifest, creates a widget with the
        // given layout and returns that widget's view.
        return widgets.getViewFor(widgets.createWidget(
                Class.forName(receiver.name).asSubclass(AppWidgetProvider.class), layout));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static String label(LocalDate d) throws Exception {
        // The expected label is built by LunarStub.month, the same JSON the server sends, so the
        // tests depend on no fixed calendar value.
        return LunarStub.month(YearMonth.from(d)).getJSONObject(d.toString()).getString("l");
    }

    private static int requests(String file) {
        return LunarStub.requests.getOrDefault(file, 0);
    }

    @Test
    public void showsTodaysWeekdayDateAndShift() throws Exception {
        View widget = place();
        assertEquals(ShiftData.weekName(today), text(widget, R.id.widget_week));
        assertEquals(ShiftData.solarDate(today), text(widget, R.id.widget_date));
        assertEquals(ShiftData.shiftName(today), text(widget, R.id.widget_shift));
    }

    @Test
    public void fillsInTodaysLunarLabel() throws Exception {
        View widget = place();
        // The lunar text arrives later, so this polls up to 100 times, sleeping 100 ms and running
        // pending main-thread work each time, and stops as soon as the text is no longer empty.
        for (int i = 0; i < 100 && text(widget, R.id.widget_lunar).isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(label(today), text(widget, R.id.widget_lunar));
        // Shift and date are checked again to show that filling in the lunar text left them
        // unchanged.
        assertEquals(ShiftData.shiftName(today), text(widget, R.id.widget_shift));
        assertEquals(ShiftData.solarDate(today), text(widget, R.id.widget_date));
    }

    @Test
    public void aTapOpensThePortalAsANewTask() throws Exception {
        place().findViewById(R.id.widget_root).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Only the new-task bit is tested, since other flags may be set; starting an activity from
        // outside an activity requires it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void lunarLabelFetchesEachMonthOnce() throws Exception {
        int before = requests("2023-03.json");
        assertEquals(label(march5), ShiftData.lunarLabel(app, march5));
        assertEquals(label(march5.plusDays(1)), ShiftData.lunarLabel(app, march5.plusDays(1)));
        // Two days of the same month must cost exactly one request, so the second label is served
        // from the cached month.
        assertEquals(before + 1, requests("2023-03.json"));
    }

    @Test
    public void lunarLabelOfACachedMonthLackingTheDayOrBrokenIsEmpty() {
        int before = requests("2023-03.json");
        SharedPreferences sp = app.getSharedPreferences("nb_widget", 0);
        // commit writes synchronously, so the call below reads this cache; a matching lunar_ym
        // makes lunarLabel use the cached JSON, which lacks the day.
        sp.edit().putString("lunar_ym", "2023-03").putString("lunar_json", "{}").commit();
        assertEquals("", ShiftData.lunarLabel(app, march5));
        // A cached body that is not valid JSON also yields an empty label rather than an
        // exception.
        sp.edit().putString("lunar_json", "{").commit();
        assertEquals("", ShiftData.lunarLabel(app, march5));
        // Neither bad cache makes lunarLabel go back to the server.
        assertEquals(before, requests("2023-03.json"));
    }

    @Test
    public void lunarLabelAfterAFailedFetchIsEmptyAndKeepsTheCachedMonth() {
        ShiftData.lunarLabel(app, march5);
        LocalDate unserved = LocalDate.of(10000, 1, 1); // its file, 10000-01.json, gets 404
        assertEquals("", ShiftData.lunarLabel(app, unserved));
        // The failed fetch leaves the earlier cached month in the preferences.
        assertEquals("2023-03", app.getSharedPreferences("nb_widget", 0).getString("lunar_ym", null));
        ShiftData.lunarLabel(app, unserved);
        // Since the failed month is not cached, the second call asks again, giving two requests;
        // no other test asks for this file, so the absolute count holds.
        assertEquals(2, requests("10000-01.json"));
    }
}
