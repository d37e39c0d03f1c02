/*
 * Checks the update service's side effects: warning notifications, stored plan settings and widget
 * refresh broadcasts, all driven through Host. Each test starts with one SIM that has used 50 MB
 * today and a placed reminder widget, which starts the service. The helpers read notification
 * titles and count refresh broadcasts.
 */
package com.galdador.android.datatraffic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkPolicyManager;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private final Host host = new Host();

    @Before
    public void phoneWithReminderWidget() {
        host.insertSim(0, "Work", "001", true);
        host.traffic("001", System.currentTimeMillis(), 50 * Host.MB);
        host.place(AdditionalReminderWidget.class);
    }

    private void connectivityChanged() {
        host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private List<String> warnings() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(host.app.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            // Only the text after the last ": " is kept, so each title is compared by its mode
            // name alone.
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE).replaceAll(".*: ", ""));
        }
        return titles;
    }

    private int widgetRefreshes() {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Counts every refresh broadcast since the test began; tests compare against a count
            // taken earlier.
            count += DtmWidget.ACTION_DATA_PLAN_UPDATE.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private void dataEnabled(boolean on) {
        // Subscription 1 is the SIM that Host put in slot 0.
        TelephonyManager sim = host.app.getSystemService(TelephonyManager.class).createForSubscriptionId(1);
        shadowOf(sim).setDataEnabled(on);
    }

    @Test
    public void connectivityChangeAddsDefaultPolicyAndWarnsOverThreshold() {
        host.enableReminder(true);
        host.setDataPlan(UpdateService.DAILY, 20 * Host.MB, 0, 0);
        // Setting the plan alone raises no warning, though 50 MB is already over the 20 MB
        // threshold.
        assertEquals(List.of(), warnings());
        int refreshes = widgetRefreshes();

        connectivityChanged();
        // The connectivity change gives the SIM a policy, warns, and sends exactly one refresh.
        assertEquals(List.of("Daily"), warnings());
        assertEquals(refreshes + 1, widgetRefreshes());
        Notification warning = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Dismissing the warning fires its delete intent, which carries the snooze action and the
        // SIM's template; tapping the warning opens the data usage screen.
        ShadowPendingIntent snooze = shadowOf(warning.deleteIntent);
        assertEquals(DtmUtils.ACTION_SNOOZE_WARNING, snooze.getSavedIntent().getAction());
        assertEquals(NetworkTemplate.buildTemplateMobileAll("001"), snooze.getSavedIntent()
                .getParcelableExtra(NetworkPolicyManager.EXTRA_NETWORK_TEMPLATE));
        assertEquals(DtmUtils.DATA_USAGE_SUMMARY_CALSS_NAME,
                shadowOf(warning.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void setDataPlanIsStoredAndReadBackByANewService() {
        host.enableReminder(true);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        host.setDataPlan(UpdateService.WEEKLY, 40 * Host.MB, today, 0);
        assertEquals(UpdateService.WEEKLY, Settings.System.getInt(host.app.getContentResolver(), "mode", -1));
        assertEquals(40 * Host.MB, Settings.System.getLong(host.app.getContentResolver(), "weekly_warning_flow", 0));
        // The three values land under these Settings.System keys, with the cycle day stored as a
        // long.
        assertEquals(today, Settings.System.getLong(host.app.getContentResolver(), "weekly_cycle_beginning", 0));

        // The old instance is destroyed and a new one started, so the Weekly warning can come only
        // from the stored settings: 50 MB this week is over 40.
        host.running.remove(UpdateService.class).destroy();
        host.start(new Intent(host.app, UpdateService.class));
        connectivityChanged();
        assertEquals(List.of("Weekly"), warnings());
    }

    @Test
    public void statsUpdateWarnsOnceOverThresholdAndDisablingCancels() {
        host.enableReminder(true);
        host.setDataPlan(UpdateService.DAILY, 60 * Host.MB, 0, 0);
        connectivityChanged();
        assertEquals(List.of(), warnings());

        // 20 MB more makes 70, past the 60 MB threshold that 50 MB stayed under.
        host.traffic("001", System.currentTimeMillis(), 20 * Host.MB);
        host.app.sendBroadcast(new Intent(UpdateService.ACTION_NETWORK_STATS_UPDATED));
        // the update service's own thread takes it, while the main thread is left alone
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        // Exactly one warning, raised by the stats update alone; disabling the reminder then
        // cancels it.
        assertEquals(List.of("Daily"), warnings());
        host.enableReminder(false);
        assertEquals(List.of(), warnings());
    }

    @Test
    public void modeChangeReplacesTheOldModesWarning() {
        host.enableReminder(true);
        host.setDataPlan(UpdateService.DAILY, 20 * Host.MB, 0, 0);
        connectivityChanged();
        // A period from time 0 to one second ahead counts all traffic, and 50 MB is over 20.
        host.setDataPlan(UpdateService.PERIOD, 20 * Host.MB, 0, System.currentTimeMillis() + 1000);
        // Only the new mode's warning remains.
        assertEquals(List.of("Period"), warnings());
    }

    @Test
    public void shortOrUnknownArgumentsChangeNothing() {
        int refreshes = widgetRefreshes();
        host.setDataPlan(UpdateService.DAILY, 20 * Host.MB, 0);
        host.setDataPlan(UpdateService.TOTAL, 20 * Host.MB, 0, 0);
        host.start(new Intent("com.galdador.android.action.SET_DATA_PLAN"));
        // A two-value call, the TOTAL mode and a call with no arguments all leave the mode key
        // unset and send no refresh.
        assertEquals(-1, Settings.System.getInt(host.app.getContentResolver(), "mode", -1));
        assertEquals(refreshes, widgetRefreshes());
    }

    @Test
    public void mobileDataOffAddsNoPolicyAndKeepsActiveOnes() {
        host.enableReminder(true);
        host.setDataPlan(UpdateService.DAILY, 20 * Host.MB, 0, 0);
        dataEnabled(false);
        connectivityChanged();
        // With mobile data off, the connectivity change adds no policy and raises no warning.
        assertEquals(List.of(), warnings());

        dataEnabled(true);
        connectivityChanged();
        dataEnabled(false);
        connectivityChanged();
        // Once a policy exists, turning data off again keeps the warning.
        assertEquals(List.of("Daily"), warnings());
    }

    @Test
    public void ticksRefreshWidgetsOnceADayAndClockChangesAlways() {
        int refreshes = widgetRefreshes();
        host.broadcast(new Intent(Intent.ACTION_TIME_TICK));
        host.broadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Two ticks on the same day refresh once, while each clock or zone change refreshes every
        // time.
        assertEquals(refreshes + 1, widgetRefreshes());
        host.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        host.broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(refreshes + 3, widgetRefreshes());
    }
}
