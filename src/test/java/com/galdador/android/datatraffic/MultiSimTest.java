/*
 * Checks how a widget moves between SIMs: tapping its SIM tab steps to the next present slot and
 * stores it in that widget's options, so each widget keeps its own SIM across refreshes. Also
 * checks the SIM icon, generic with one SIM and numbered with two, and the keyguard layout choice.
 */
package com.galdador.android.datatraffic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiSimTest {
    private final Host host = new Host();
    private final long now = System.currentTimeMillis();

    private void tapSimTab(int id) {
        // The click only queues work for the app, so run() follows to let the widget redraw.
        host.widgets.getViewFor(id).findViewById(R.id.sim_info).performClick();
        host.run();
    }

    private int slotOf(int id) {
        // The slot the app stored for this widget, read back from the manager's options.
        return AppWidgetManager.getInstance(host.app).getAppWidgetOptions(id).getInt(DtmWidget.KEY_WIDGET_SIM_SLOT);
    }

    private int iconOf(int id) {
        ImageView icon = host.widgets.getViewFor(id).findViewById(R.id.sim_icon);
        // Resource id the icon's drawable was created from, compared with R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingTheTabShowsAndKeepsTheOtherSim() {
        host.insertSim(0, "Home", "001", true);
        host.insertSim(1, "Travel", "002", false);
        host.plan("001", 400 * Host.MB, 1000 * Host.MB);
        host.plan("002", 400 * Host.MB, 1000 * Host.MB);
        host.traffic("001", now, 100 * Host.MB);
        host.traffic("002", now, 30 * Host.MB);
        int first = host.place(MonthlyWidget.class);
        int second = host.place(MonthlyWidget.class);
        assertEquals("Monthly | Home | 100.0 MB / 1000.0 MB", host.show(first));
        assertEquals(R.drawable.icon_sim1, iconOf(first));

        tapSimTab(first);
        host.broadcast(new Intent(DtmWidget.ACTION_DATA_PLAN_UPDATE));
        // Travel has a plan but its data is off, so only its 30 MB shows, and the refresh keeps
        // the chosen SIM.
        assertEquals("Monthly | Travel | 30.0 MB", host.show(first));
        assertEquals(R.drawable.icon_sim2, iconOf(first));
        assertEquals(1, slotOf(first));
        // The second widget still shows Home, so the tab changed only the first widget's options.
        assertEquals("Monthly | Home | 100.0 MB / 1000.0 MB", host.show(second));
    }

    @Test
    public void tabWrapsRoundEnabledSlotsAndSkipsAMissingSim() {
        host.insertSim(0, "One", "001", true);
        // Slot 1 stays empty, so the tab goes from slot 0 to slot 2 and then wraps back to 0.
        host.insertSim(2, "Three", "003", false);
        int id = host.place(AdditionalReminderWidget.class);
        tapSimTab(id);
        assertEquals("Daily | Three | 0.0 MB", host.show(id));
        tapSimTab(id);
        assertEquals("Daily | One | 0.0 MB", host.show(id));

        Bundle options = new Bundle();
        options.putInt(DtmWidget.KEY_WIDGET_SIM_SLOT, 1);
        AppWidgetManager.getInstance(host.app).updateAppWidgetOptions(id, options);
        host.broadcast(new Intent(DtmWidget.ACTION_DATA_PLAN_UPDATE));
        // A stored slot with no SIM in it is shown here as slot 2's SIM, Three.
        assertEquals("Daily | Three | 0.0 MB", host.show(id));
    }

    @Test
    public void tabClickWithoutAValidSlotShowsTheFirstSim() {
        host.insertSim(0, "Home", "001", true);
        host.insertSim(1, "Travel", "002", false);
        int id = host.place(MonthlyWidget.class);
        tapSimTab(id);
        // a tab click that names no slot
        host.deliver(MonthlyWidget.class,
                new Intent(DtmWidget.ACTION_TAB_CLICK).putExtra("id", id));
        // After the tab moved to Travel, a click naming no "sim" falls back to slot 0's SIM and
        // its numbered icon.
        assertEquals("Monthly | Home | 0.0 MB", host.show(id));
        assertEquals(R.drawable.icon_sim1, iconOf(id));
    }

    @Test
    public void singleSimShowsGenericIconAndLimitWhenDataIsOn() {
        host.insertSim(0, "Only", "001", true);
        host.plan("001", 400 * Host.MB, 1000 * Host.MB);
        int id = host.place(MonthlyWidget.class);
        assertEquals("Monthly | Only | 0.0 MB / 1000.0 MB", host.show(id));
        assertEquals(R.drawable.icon_sim, iconOf(id));

        // Only the phone-wide switch goes off while the SIM's own stays on, and the limit
        // disappears.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setDataEnabled(false);
        host.broadcast(new Intent(DtmWidget.ACTION_DATA_PLAN_UPDATE));
        assertEquals("Monthly | Only | 0.0 MB", host.show(id));
    }

    @Test
    public void keyguardWidgetUsesKeyguardLayout() {
        host.insertSim(0, "Only", "001", true);
        int keyguard = host.place(MonthlyWidget.class);
        int home = host.place(MonthlyWidget.class);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
        AppWidgetManager.getInstance(host.app).updateAppWidgetOptions(keyguard, options);
        host.broadcast(new Intent(DtmWidget.ACTION_DATA_PLAN_UPDATE));
        // Only the widget whose host category is keyguard switches layout; Host rebuilds views on
        // every update, so the source layout id is the latest one.
        assertEquals(R.layout.dtm_main_keyguard, host.widgets.getViewFor(keyguard).getSourceLayoutResId());
        assertEquals(R.layout.dtm_main, host.widgets.getViewFor(home).getSourceLayoutResId());
    }
}
