/*
 * Checks the reminder widget's usage window in each mode, against 10, 1, 100 and 1000 MB recorded
 * 0, 1, 3 and 10 days back. remind() first enables or disables the reminder, then sets the mode,
 * threshold and two window values.
 */
package com.galdador.android.datatraffic;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReminderWidgetTest {
    static final long DAY = 86400000L;

    private final Host host = new Host();
    private final long now = System.currentTimeMillis();
    private int id;

    @Before
    public void placeReminder() {
        host.insertSim(0, "Work", "001", true);
        host.traffic("001", now, 10 * Host.MB);
        host.traffic("001", now - DAY, 1 * Host.MB);
        host.traffic("001", now - 3 * DAY, 100 * Host.MB);
        host.traffic("001", now - 10 * DAY, 1000 * Host.MB);
        id = host.place(AdditionalReminderWidget.class);
    }

    private void remind(boolean enabled, long... arguments) {
        host.enableReminder(enabled);
        host.setDataPlan(arguments);
    }

    @Test
    public void placedWidgetShowsTodaysUsageAgainstThreshold() {
        remind(true, UpdateService.DAILY, 20 * Host.MB, 0, 0);
        assertEquals("Daily | Work | 10.0 MB / 20.0 MB", host.show(id));
        assertEquals(MonthlyWidgetTest.GREEN, host.bar(id));
    }

    @Test
    public void eachModeCountsOnlyItsWindow() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(now - DAY);
        // A weekly cycle beginning on yesterday's weekday starts the window at yesterday's
        // midnight, so 10 + 1 = 11 MB count.
        remind(true, UpdateService.WEEKLY, 20 * Host.MB, yesterday.get(Calendar.DAY_OF_WEEK), 0);
        assertEquals("Weekly | Work | 11.0 MB / 20.0 MB", host.show(id));

        // The period from five days back to tomorrow takes 10 + 1 + 100 = 111 MB, over the 100 MB
        // threshold, and a yellow bar is expected for it.
        remind(true, UpdateService.PERIOD, 100 * Host.MB, now - 5 * DAY, now + DAY);
        SimpleDateFormat day = new SimpleDateFormat("MM/dd");
        assertEquals(day.format(now - 5 * DAY) + " - " + day.format(now + DAY) + " | Work | 111.0 MB / 100.0 MB",
                host.show(id));
        assertEquals(MonthlyWidgetTest.YELLOW, host.bar(id));
    }

    @Test
    public void reminderOffShowsOnlyUsage() {
        remind(false, UpdateService.DAILY, 20 * Host.MB, 0, 0);
        // With the reminder off, only usage shows and the bar is hidden.
        assertEquals("Daily | Work | 10.0 MB", host.show(id));
        assertEquals(0, host.bar(id));
    }
}
