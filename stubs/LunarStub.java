/*
 * Stand-in for the portal's lunar data. An HTTP server at the lunar.base system property answers
 * GET <its path>YYYY-MM.json with {"<ISO date>": {"l": lunar month and day in Chinese}} for each
 * day of that month, worked out with ICU4J's Chinese calendar; anything else gets 404.
 */
package zttg.nbklas.app;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.ChineseCalendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class LunarStub {
    private static final String[] MONTHS =
            {"正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final Pattern FILE = Pattern.compile("(\\d{4})-(\\d{2})\\.json");
    /** Requests so far, by file name (YYYY-MM.json). */
    public static final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static void start() throws IOException {
        URI base = URI.create(System.getProperty("lunar.base"));
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(base.getPath(), ex -> answer(ex, base.getPath().length()));
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange ex, int prefix) throws IOException {
        String file = ex.getRequestURI().getPath().substring(prefix);
        requests.merge(file, 1, Integer::sum);
        Matcher m = FILE.matcher(file);
        if (!"GET".equals(ex.getRequestMethod()) || !m.matches()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = month(YearMonth.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))))
                .toString().getBytes("UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Each day is read at noon UTC; ICU names the day (初九), MONTHS the month, 闰 marks a leap one. */
    static JSONObject month(YearMonth ym) {
        ChineseCalendar cal = new ChineseCalendar(TimeZone.GMT_ZONE, ULocale.CHINA);
        SimpleDateFormat day = new SimpleDateFormat("d", "d=hanidays", new ULocale("zh@calendar=chinese"));
        day.setCalendar(cal);
        JSONObject all = new JSONObject();
        try {
            for (LocalDate d = ym.atDay(1); !d.isAfter(ym.atEndOfMonth()); d = d.plusDays(1)) {
                Date noon = Date.from(d.atTime(12, 0).toInstant(ZoneOffset.UTC));
                cal.setTime(noon);
                String leap = cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "";
                all.put(d.toString(), new JSONObject().put("l",
                        leap + MONTHS[cal.get(ChineseCalendar.MONTH)] + day.format(noon)));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return all;
    }
}
