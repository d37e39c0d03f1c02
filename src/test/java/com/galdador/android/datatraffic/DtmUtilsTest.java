package com.galdador.android.datatraffic;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** The day and week window boundaries that the reminder's usage windows rest on. */
public class DtmUtilsTest {
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();
    private SimpleDateFormat format;

    @Before
    public void usWeeks() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Built after the defaults change, so it parses and prints in UTC; built in a field
        // initialiser it would take the machine's zone.
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    private long at(String time) throws Exception {
        return format.parse(time).getTime();
    }

    private String of(long time) {
        return format.format(time);
    }

    @Test
    public void dayRunsFromMidnightToTheLastSecond() throws Exception {
        assertEquals("2026-12-16 00:00:00.000", of(DtmUtils.computeLastDayBoundary(at("2026-12-16 23:59:59.999"))));
        assertEquals("2026-12-16 00:00:00.000", of(DtmUtils.computeLastDayBoundary(at("2026-12-16 00:00:00.000"))));
        // Only the first 19 characters are compared, so the milliseconds of the end-of-day
        // boundary are not checked.
        assertEquals("2026-12-16 23:59:59", of(DtmUtils.computeNextDayBoundary(at("2026-12-16 00:00:00.000"))).substring(0, 19));
    }

    @Test
    public void weekStartsAtTheLastCycleDay() throws Exception {
        // Wednesday; a Friday cycle day lies later in this week, so the window starts last Friday
        assertEquals("2026-12-11 00:00:00.000", of(DtmUtils.computeLastWeekDayBoundary(Calendar.FRIDAY, at("2026-12-16 14:35:20.500"))));
        // The Friday window runs from Friday 11 December through Thursday 17 December, ending the
        // second before the next Friday.
        assertEquals("2026-12-17 23:59:59", of(DtmUtils.computeNextWeekDayBoundary(Calendar.FRIDAY, at("2026-12-16 14:35:20.500"))).substring(0, 19));
        // the cycle day itself starts the window
        assertEquals("2026-12-16 00:00:00.000", of(DtmUtils.computeLastWeekDayBoundary(Calendar.WEDNESDAY, at("2026-12-16 00:00:00.000"))));
        // Friday 1 January is in the new year's first week; last Saturday is in the old year
        assertEquals("2026-12-26 00:00:00.000", of(DtmUtils.computeLastWeekDayBoundary(Calendar.SATURDAY, at("2027-01-01 10:00:00.000"))));
    }
}
