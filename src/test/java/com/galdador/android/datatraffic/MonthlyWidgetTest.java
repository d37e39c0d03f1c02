package com.galdador.android.datatraffic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonthlyWidgetTest {
    private final Host host = new Host();

    @Test
    public void placedWidgetShowsCycleUsageAgainstLimit() {
        host.insertSim(0, "Work", "001", true);
        host.plan("001", 400 * Host.MB, 1000 * Host.MB);
        host.traffic("001", System.currentTimeMillis() - 1000, 250 * Host.MB);
        int id = host.place(MonthlyWidget.class);
        assertEquals("Monthly | Work | 250.0 MB / 1000.0 MB", host.show(id));
        System.out.println(Integer.toHexString(host.bar(id)));
    }
}
