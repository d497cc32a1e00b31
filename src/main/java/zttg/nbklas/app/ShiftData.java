/*
 * Works out the day's shift, weekday and solar date locally, and fetches a lunar label over the
 * network. Shift names rotate through PAT in a fixed three-day cycle counted from BASE, using
 * Shanghai time. Lunar data is fetched as one JSON file per month. Only the most recent month is
 * cached in SharedPreferences. lunarLabel performs blocking network I/O, so callers run it off the
 * main thread.
 */
package zttg.nbklas.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

import org.json.JSONObject;

/** 排班计算 + 农历数据获取（带 SharedPreferences 缓存）。 */
public final class ShiftData {
    private static final String LUNAR_BASE =
            System.getProperty("lunar.base", "https://shift-portal.example/assets/v2/data/lunar/");
    private static final String PREF = "nb_widget";
    private static final String PREF_JSON = "lunar_json";
    private static final String PREF_YM = "lunar_ym";

    private static final String[] PAT = {"甲班", "丙班", "乙班"};
    private static final LocalDate BASE = LocalDate.of(2022, 1, 1);
    private static final ZoneId CN = ZoneId.of("Asia/Shanghai");
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    private ShiftData() {}

    public static LocalDate today() {
        return LocalDate.now(CN);
    }

    public static int shiftIndex(LocalDate d) {
        long diff = java.time.temporal.ChronoUnit.DAYS.between(BASE, d);
        // Java's % keeps the sign of a negative diff, so the cycle length is added back. For
        // example, one day before BASE gives diff -1, then -1 % 3 = -1, then (-1 + 3) % 3 = 2. Four
        // days after BASE gives 4 % 3 = 1.
        return (int) (((diff % PAT.length) + PAT.length) % PAT.length);
    }

    public static String shiftName(LocalDate d) {
        return PAT[shiftIndex(d)];
    }

    public static String weekName(LocalDate d) {
        // getValue runs from Monday = 1 to Sunday = 7, so % 7 maps Sunday to 0 and leaves Monday
        // to Saturday as 1 to 6.
        int idx = d.getDayOfWeek().getValue() % 7; // 日=0..六=6
        return "周" + WEEK[idx];
    }

    /** 公历日期：如 2026-07-10 → "7-10"。 */
    public static String solarDate(LocalDate d) {
        // Only the day is zero-padded, so March 5 becomes "3-05".
        return String.format(Locale.ROOT, "%d-%02d", d.getMonthValue(), d.getDayOfMonth());
    }

    /** 农历标签，若当日无农历字段则空串。 */
    public static String lunarLabel(Context ctx, LocalDate d) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String ym = String.format(Locale.ROOT, "%04d-%02d", d.getYear(), d.getMonthValue());
        String key = d.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);

        String json = sp.getString(PREF_JSON, null);
        // A fetch happens only when the cached month differs from d's month.
        if (!ym.equals(sp.getString(PREF_YM, ""))) {
            json = fetchJson(ym);
            // A failed fetch leaves PREF_YM unchanged, so the next call tries again. Meanwhile the
            // previously cached JSON is still parsed here.
            if (json != null) {
                sp.edit().putString(PREF_YM, ym).putString(PREF_JSON, json).apply();
            }
        }
        if (json == null) return "";
        try {
            JSONObject all = new JSONObject(json);
            JSONObject day = all.optJSONObject(key);
            if (day == null) return "";
            // The date key, for example "2026-03-05", selects that day's object, and its "l" field
            // becomes the label. Any parse error yields "".
            return day.optString("l", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the response body, or null on a non-200 status or any exception. readLine drops line
     * breaks, so multi-line JSON is joined into one line.
     */
    private static String fetchJson(String ym) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(LUNAR_BASE + ym + ".json");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                String s;
                while ((s = br.readLine()) != null) sb.append(s);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and on every failure path.
            if (conn != null) conn.disconnect();
        }
    }
}
