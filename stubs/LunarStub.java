/*
 * Stand-in for the shift portal's lunar data, which these machines cannot reach. An HTTP server on
 * this machine, at the address of the lunar.base system property, answers GET <path>YYYY-MM.json
 * with an object holding each ISO date of that month, each {"l": lunar month and day in Chinese},
 * worked out with ICU4J's Chinese calendar. Anything else gets 404.
 */
package zttg.nbklas.app;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.ChineseCalendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class LunarStub {
    private static final String[] MONTHS =
            {"正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final Pattern MONTH = Pattern.compile("(\\d{4})-(\\d{2})\\.json");
    /** Requests answered so far, month files and 404s alike. */
    public static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer server;

    private LunarStub() {}

    public static void start() throws IOException {
        URI base = URI.create(System.getProperty("lunar.base"));
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(base.getPath(), ex -> answer(ex, base.getPath()));
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange ex, String prefix) throws IOException {
        requests.incrementAndGet();
        Matcher m = MONTH.matcher(ex.getRequestURI().getPath().substring(prefix.length()));
        byte[] body = new byte[0];
        int status = 404;
        if ("GET".equals(ex.getRequestMethod()) && m.matches()) {
            body = month(YearMonth.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))))
                    .toString().getBytes(StandardCharsets.UTF_8);
            status = 200;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Each day is read at noon UTC, so a date never slips into its neighbour. */
    static JSONObject month(YearMonth ym) {
        ChineseCalendar cal = new ChineseCalendar(TimeZone.GMT_ZONE, ULocale.CHINA);
        // ICU's day names, such as 初九; the month's name comes from MONTHS, 闰 before a leap month.
        SimpleDateFormat day = new SimpleDateFormat("d", "d=hanidays", new ULocale("zh@calendar=chinese"));
        day.setCalendar(cal);
        JSONObject all = new JSONObject();
        for (LocalDate d = ym.atDay(1); !d.isAfter(ym.atEndOfMonth()); d = d.plusDays(1)) {
            Date noon = Date.from(d.atTime(12, 0).toInstant(ZoneOffset.UTC));
            cal.setTime(noon);
            String label = (cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "")
                    + MONTHS[cal.get(ChineseCalendar.MONTH)] + day.format(noon);
            try {
                all.put(d.toString(), new JSONObject().put("l", label));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return all;
    }
}
