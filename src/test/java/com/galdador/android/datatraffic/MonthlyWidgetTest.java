/*
 * Checks what the Monthly widget draws for a SIM's data plan: cycle usage, the limit or warning it
 * is measured against, and the bar colour. Only usage shows when there is no plan, no thresholds,
 * or the SIM's data is off.
 */
package com.galdador.android.datatraffic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkPolicy;
import android.net.NetworkPolicyManager;
import android.net.NetworkTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonthlyWidgetTest {
    /**
     * Opaque ARGB colours as read from the bar's top-left pixel; ReminderWidgetTest uses the same
     * values.
     */
    static final int GREEN = 0xff43a047, YELLOW = 0xfffdd835, RED = 0xffe53935;

    private final Host host = new Host();
    private final long now = System.currentTimeMillis();

    @Test
    public void placedWidgetShowsCycleUsageAgainstLimitAndOpensDataUsage() {
        host.insertSim(0, "Work", "001", true);
        host.plan("001", 400 * Host.MB, 1000 * Host.MB);
        host.traffic("001", now, 250 * Host.MB);
        // before this cycle, which starts on day 1
        host.traffic("001", now - 40 * 86400000L, 500 * Host.MB);
        int id = host.place(MonthlyWidget.class);
        assertEquals("Monthly | Work | 250.0 MB / 1000.0 MB", host.show(id));
        assertEquals(GREEN, host.bar(id));

        host.widgets.getViewFor(id).findViewById(R.id.widget_frame).performClick();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        // The frame tap opens the activity named by DtmUtils.DATA_USAGE_SUMMARY_CALSS_NAME, with
        // the SIM's mobile template as an extra.
        assertEquals(DtmUtils.DATA_USAGE_SUMMARY_CALSS_NAME, opened.getComponent().getClassName());
        assertEquals(NetworkTemplate.buildTemplateMobileAll("001"), opened.getParcelableExtra(
                NetworkPolicyManager.EXTRA_NETWORK_TEMPLATE));
    }

    @Test
    public void barTurnsYellowAtWarningAndFullRedAtLimit() {
        host.insertSim(0, "Work", "001", true);
        host.plan("001", 400 * Host.MB, 1000 * Host.MB);
        host.traffic("001", now, 400 * Host.MB);
        int id = host.place(MonthlyWidget.class);
        // Usage exactly equal to the 400 MB warning already turns the bar yellow.
        assertEquals(YELLOW, host.bar(id));

        host.traffic("001", now, 700 * Host.MB);
        host.broadcast(new Intent(DtmWidget.ACTION_DATA_PLAN_UPDATE));
        // The second record adds to the first, giving 400 + 700 = 1100 MB, which is past the 1000
        // MB limit.
        assertEquals("Monthly | Work | 1100.0 MB / 1000.0 MB", host.show(id));
        assertEquals(RED, host.bar(id));
    }

    @Test
    public void warningWithoutLimitChangesTitleAndScale() {
        host.insertSim(0, "Work", "001", true);
        host.plan("001", 400 * Host.MB, NetworkPolicy.LIMIT_DISABLED);
        host.traffic("001", now, 100 * Host.MB);
        int id = host.place(MonthlyWidget.class);
        // With the limit disabled, the 400 MB warning becomes the scale and the title gains
        // "warning".
        assertEquals("Monthly warning | Work | 100.0 MB / 400.0 MB", host.show(id));
        assertEquals(GREEN, host.bar(id));
    }

    @Test
    public void planWithNeitherLimitNorWarningShowsOnlyUsage() {
        host.insertSim(0, "Work", "001", true);
        host.plan("001", NetworkPolicy.WARNING_DISABLED, NetworkPolicy.LIMIT_DISABLED);
        host.traffic("001", now, 100 * Host.MB);
        int id = host.place(MonthlyWidget.class);
        assertEquals("Monthly | Work | 100.0 MB", host.show(id));
        assertEquals(0, host.bar(id));
    }

    @Test
    public void noPolicyOrDataOffShowsOnlyUsage() {
        host.insertSim(0, "Work", "001", true);
        host.insertSim(1, "Home", "002", false);
        host.plan("002", 400 * Host.MB, 1000 * Host.MB);
        host.traffic("001", now, 100 * Host.MB);
        host.traffic("002", now, 30 * Host.MB);
        int noPolicy = host.place(MonthlyWidget.class);
        // without a policy there is no cycle to count from
        assertEquals("Monthly | Work | 0.0 MB", host.show(noPolicy));
        assertEquals(0, host.bar(noPolicy));

        host.widgets.getViewFor(noPolicy).findViewById(R.id.sim_info).performClick();
        host.run();
        // Home has a plan but its own data switch is off, so no total shows, even though the
        // phone-wide switch stayed on from Work.
        assertEquals("Monthly | Home | 30.0 MB", host.show(noPolicy));
        assertEquals(0, host.bar(noPolicy));
    }
}
