/*
 * Runs one scene end to end through Host and prints both widgets' text instead of asserting it.
 * Each amount is a system property in megabytes, and the shown default is used when the property
 * is unset.
 */
package com.galdador.android.datatraffic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a phone with two SIMs, a data plan on the SIM that carries data and some traffic;
 * the launcher places a Monthly and a Reminder widget, and each prints what it shows. The input can
 * be changed with -DwarningMb, -DlimitMb, -DusedMb and -DreminderMb.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Host host = new Host();
        host.insertSim(0, "Home", "310260000000001", true);
        host.insertSim(1, "Travel", "310260000000002", false);
        host.plan("310260000000001", Long.getLong("warningMb", 1536) * Host.MB,
                Long.getLong("limitMb", 2048) * Host.MB);
        host.traffic("310260000000001", System.currentTimeMillis() - 1000,
                Long.getLong("usedMb", 300) * Host.MB);
        // Travel's traffic shows only if a widget's tab is switched to that SIM.
        host.traffic("310260000000002", System.currentTimeMillis() - 1000, 40 * Host.MB);
        int monthly = host.place(MonthlyWidget.class);
        int reminder = host.place(AdditionalReminderWidget.class);
        // The reminder is set after both widgets are placed, so the reminder widget is redrawn
        // with the daily threshold.
        host.enableReminder(true);
        host.setDataPlan(UpdateService.DAILY, Long.getLong("reminderMb", 200) * Host.MB, 0, 0);
        System.out.println("Monthly widget:  " + host.show(monthly));
        System.out.println("Reminder widget: " + host.show(reminder));
    }
}
