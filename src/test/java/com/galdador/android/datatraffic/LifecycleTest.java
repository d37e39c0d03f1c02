/*
 * Checks when the update service lives and how providers forward launcher broadcasts. The first
 * two tests place and remove widgets through Host and read Host.running for UpdateService. The
 * third calls each provider's onReceive directly and inspects the started-service queue without
 * running it.
 */
package com.galdador.android.datatraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * JUnit makes a new instance per test, so every test gets a fresh Host.
     */
    private final Host host = new Host();

    @Test
    public void updateServiceRunsWhileAnyWidgetRemains() {
        host.insertSim(0, "Work", "001", true);
        host.plan("001", 400 * Host.MB, 1000 * Host.MB);
        int monthly = host.place(MonthlyWidget.class);
        assertTrue(host.running.containsKey(UpdateService.class));
        int reminder = host.place(AdditionalReminderWidget.class);

        host.traffic("001", System.currentTimeMillis(), 5 * Host.MB);
        host.broadcast(new Intent(DtmWidget.ACTION_DATA_PLAN_UPDATE));
        assertEquals("Monthly | Work | 5.0 MB / 1000.0 MB", host.show(monthly));
        // The reminder widget shows only usage because no reminder is enabled, while the Monthly
        // one is measured against the plan's 1000 MB limit.
        assertEquals("Daily | Work | 5.0 MB", host.show(reminder));

        host.remove(MonthlyWidget.class, monthly);
        host.deliver(MonthlyWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // One widget is still placed, so the service must survive the Monthly provider's disable.
        assertTrue(host.running.containsKey(UpdateService.class));

        host.remove(AdditionalReminderWidget.class, reminder);
        host.deliver(AdditionalReminderWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(host.running.containsKey(UpdateService.class));
    }

    @Test
    public void updateServiceStopsWhenTheLastTwoWidgetsGoTogether() {
        host.insertSim(0, "Work", "001", true);
        int first = host.place(MonthlyWidget.class);
        int second = host.place(MonthlyWidget.class);
        // the launcher removes both; the second deletion and the disable arrive before the app's
        // service has handled the second one
        ReflectionHelpers.<Map<Integer, ?>>getField(host.widgets, "widgetInfos").remove(second);
        host.remove(MonthlyWidget.class, first);
        // Called without Host.run, so the start this deletion queues is still pending when the
        // disable arrives, and the deliver below handles both together.
        new MonthlyWidget().onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(host.app, MonthlyWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second));
        host.deliver(MonthlyWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(host.running.containsKey(UpdateService.class));
    }

    @Test
    public void widgetBroadcastsReachTheProvidersOwnServiceWithExtras() {
        String[] actions = { AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.ACTION_APPWIDGET_DELETED,
                DtmWidget.ACTION_TAB_CLICK, DtmWidget.ACTION_DATA_PLAN_UPDATE };
        Class<?>[][] providers = { { MonthlyWidget.class, MonthlyWidget.MonthlyWidgetService.class },
                { AdditionalReminderWidget.class, AdditionalReminderWidget.AdditionalReminderWidgetService.class } };
        for (Class<?>[] provider : providers) {
            for (String action : actions) {
                AppWidgetProvider receiver = (AppWidgetProvider) ReflectionHelpers.callConstructor(provider[0]);
                // No component is set, so the test checks that the provider itself addresses its
                // nested service and copies the action and the "sim" extra.
                receiver.onReceive(host.app, new Intent(action).putExtra("sim", 1));
                // Taken straight from the queue, so no service is created and each pass sees only
                // this broadcast's start.
                Intent started = shadowOf(host.app).getNextStartedService();
                assertEquals(provider[1].getName(), started.getComponent().getClassName());
                assertEquals(action, started.getAction());
                assertEquals(1, started.getIntExtra("sim", 0));
            }
        }
    }
}
