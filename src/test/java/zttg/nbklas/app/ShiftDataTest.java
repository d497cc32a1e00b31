/*
 * Checks ShiftData's plain date helpers without Android: the three-day shift rotation anchored on
 * a base date, including dates before it, the weekday names, and the month-day text.
 */
package zttg.nbklas.app;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import org.junit.Test;

public class ShiftDataTest {
    @Test
    public void shiftsCycleEveryThreeDaysFromTheBaseDate() {
        LocalDate base = LocalDate.of(2022, 1, 1);
        assertEquals("甲班", ShiftData.shiftName(base));
        assertEquals("丙班", ShiftData.shiftName(base.plusDays(1)));
        assertEquals("乙班", ShiftData.shiftName(base.plusDays(2)));
        // Four days after the base gives the same shift as one day after, because 4 mod 3 is 1.
        assertEquals("丙班", ShiftData.shiftName(base.plusDays(4)));
        // Before the base the cycle must wrap rather than go negative: one day back matches two
        // days forward, and two days back matches one forward.
        assertEquals("乙班", ShiftData.shiftName(base.minusDays(1)));
        assertEquals("丙班", ShiftData.shiftName(base.minusDays(2)));
    }

    @Test
    public void weekNamesRunFromSundayAndMonday() {
        // The first date here falls on a Sunday, so these three cases cover the week's first day,
        // the day after it and the last day.
        assertEquals("周日", ShiftData.weekName(LocalDate.of(2026, 3, 1)));
        assertEquals("周一", ShiftData.weekName(LocalDate.of(2026, 3, 2)));
        assertEquals("周六", ShiftData.weekName(LocalDate.of(2026, 3, 7)));
    }

    @Test
    public void solarDatePadsTheDayButNotTheMonth() {
        assertEquals("3-05", ShiftData.solarDate(LocalDate.of(2026, 3, 5)));
        assertEquals("12-25", ShiftData.solarDate(LocalDate.of(2026, 12, 25)));
    }
}
