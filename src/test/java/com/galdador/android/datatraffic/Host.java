/*
 * Acts as the phone and launcher around the app under Robolectric. The constructor installs fake
 * policy and stats services and permissions, and insertSim, plan and traffic set up SIMs, plans
 * and usage. The launcher and caller actions place, remove, deliver, broadcast and start each end
 * in run(), which drains loopers and the started and stopped service queues. run() keeps one live
 * instance per service class in running, and show and bar read what the last widget update drew.
 */
package com.galdador.android.datatraffic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.INetworkPolicyManager;
import android.net.INetworkStatsService;
import android.net.NetworkPolicy;
import android.net.NetworkPolicyManager;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.android.datatraffic.device.NetworkPolicyService;
import com.galdador.android.datatraffic.device.NetworkStatsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The part that the phone and its launcher play for the app: the phone's policy and stats
 * services, its SIMs, placing and removing widgets, delivering the launcher's broadcasts to one
 * provider, and running the services that the app starts until nothing is left to do.
 */
final class Host {
    /**
     * One mebibyte, 1024 × 1024 bytes; tests give amounts as multiples of it and expect them
     * printed back whole, so 250 * MB reads "250.0 MB".
     */
    static final long MB = 1048576L;

    final Application app = RuntimeEnvironment.getApplication();
    final NetworkPolicyService policyService = new NetworkPolicyService();
    final NetworkStatsService statsService = new NetworkStatsService();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * An entry appears when run() first starts a class and is removed when the app stops that
     * service, so tests use containsKey to see whether a service is still up.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<SubscriptionInfo> mSims = new ArrayList<>();

    Host() {
        // Both fakes are registered as binder services, so manager calls from the app and from
        // plan() reach these two objects.
        ShadowServiceManager.addBinderService("netpolicy", INetworkPolicyManager.class, policyService);
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                statsService);
        // No network: the trusted time is not fetched and the device clock is used.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(Manifest.permission.CONNECTIVITY_INTERNAL,
                Manifest.permission.READ_NETWORK_USAGE_HISTORY);
        // Each update rebuilds the views instead of applying onto the old ones, so getViewFor
        // always reflects the latest update, including a changed layout.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** Inserts a ready SIM into the slot, with its name, subscriber id and mobile data switch. */
    void insertSim(int slot, String name, String subscriberId, boolean dataOn) {
        // Subscription ids are the slot plus one, so slot 0 is subscription 1, which
        // UpdateServiceTest reaches through createForSubscriptionId(1).
        mSims.add(SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot)
                .setDisplayName(name).buildSubscriptionInfo());
        shadowOf(app.getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos(mSims.toArray(new SubscriptionInfo[0]));
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        TelephonyManager sim = new TelephonyManager(app, slot + 1);
        shadowOf(sim).setSubscriberId(subscriberId);
        shadowOf(sim).setDataEnabled(dataOn);
        // The phone-wide manager hands out this per-subscription one, so the app reads the
        // subscriber id and data switch set above.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(slot + 1, sim);
        shadowOf(phone).setSimState(slot, TelephonyManager.SIM_STATE_READY);
        // The phone-wide switch is only ever turned on here, so inserting a second SIM with data
        // off leaves it on for the first.
        if (dataOn) {
            shadowOf(phone).setDataEnabled(true);
        }
    }

    /** Adds the subscriber's data plan, as the Settings app does, with a cycle starting on day 1. */
    void plan(String subscriberId, long warningBytes, long limitBytes) {
        // Starts from the stored policies and appends to them, so planning two subscribers keeps
        // both.
        List<NetworkPolicy> plans = new ArrayList<>(Arrays.asList(policyService.getNetworkPolicies(null)));
        // Arguments are the template, cycle day 1, the default zone, warning, limit and metered;
        // either threshold may be NetworkPolicy.WARNING_DISABLED or LIMIT_DISABLED.
        plans.add(new NetworkPolicy(NetworkTemplate.buildTemplateMobileAll(subscriberId), 1,
                TimeZone.getDefault().getID(), warningBytes, limitBytes, true));
        NetworkPolicyManager.from(app).setNetworkPolicies(plans.toArray(new NetworkPolicy[0]));
    }

    void traffic(String subscriberId, long time, long bytes) {
        statsService.recordMobileTraffic(subscriberId, time, bytes);
    }

    /** Places a widget of the provider, which gets the launcher's update for it, and runs the app. */
    int place(Class<? extends AppWidgetProvider> provider) {
        // Robolectric creates the widget with the main layout and calls the provider's onUpdate;
        // run() then lets the service the provider started draw it.
        int id = widgets.createWidget(provider, R.layout.dtm_main);
        run();
        return id;
    }

    /** Removes a placed widget and delivers the launcher's deletion for it. */
    void remove(Class<? extends AppWidgetProvider> provider, int id) {
        // The id leaves the shadow's private map first, so the manager no longer lists the widget
        // when the app handles its deletion.
        ReflectionHelpers.<Map<Integer, ?>>getField(widgets, "widgetInfos").remove(id);
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    /** Delivers a launcher broadcast to the one provider it is meant for, then runs the app. */
    void deliver(Class<? extends AppWidgetProvider> provider, Intent intent) {
        intent.setComponent(new ComponentName(app, provider));
        // A new provider instance receives the intent directly, so no other receiver sees it.
        ReflectionHelpers.callConstructor(provider).onReceive(app, intent);
        run();
    }

    /** Sends a broadcast meant for all, then runs the app. */
    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        run();
    }

    /** Starts a service, as another app or the system does, then runs the app. */
    void start(Intent intent) {
        app.startService(intent.setPackage(app.getPackageName()));
        run();
    }

    /** Turns the data plan reminder on or off, as the Settings app does. */
    void enableReminder(boolean enabled) {
        start(new Intent("com.galdador.android.action.ENABLE_DATA_PLAN").putExtra("enabled", enabled));
    }

    /** Sets the reminder's mode, threshold and time slots, as the Settings app does. */
    void setDataPlan(long... arguments) {
        start(new Intent("com.galdador.android.action.SET_DATA_PLAN").putExtra("argumentsArray", arguments));
    }

    /** Runs pending broadcasts and started services, each service created once, until all is done. */
    void run() {
        // A started service may broadcast or start others, so each pass can add work, and the loop
        // ends only when a pass finds nothing started or stopped.
        while (true) {
            // the main thread hands connectivity broadcasts to the update service's own thread,
            // which hands its widget update back
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Stops are drained before any start, so a service that stopped itself is destroyed
            // and its class's next start creates a new instance.
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                ServiceController<?> controller = running.remove(classOf(stopped));
                if (controller != null) {
                    controller.destroy();
                }
                continue;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> cls = classOf(intent);
            ServiceController<? extends Service> controller = running.get(cls);
            // Later starts of the same class call onStartCommand on the same instance.
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                running.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> classOf(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        return (Class<? extends Service>) ReflectionHelpers.loadClass(getClass().getClassLoader(), name);
    }

    /** What the widget shows: title, SIM name, usage and, when shown, " / total". */
    String show(int id) {
        View view = widgets.getViewFor(id);
        View total = view.findViewById(R.id.total);
        // The total text is appended with no separator, so it carries its own " / ", as in "5.0 MB
        // / 1000.0 MB".
        return text(view, R.id.mode) + " | " + text(view, R.id.sim_name) + " | " + text(view, R.id.usage)
                + (total.getVisibility() == View.VISIBLE ? text(view, R.id.total) : "");
    }

    /** The colour of the widget's usage bar, or 0 when the bar is hidden. */
    int bar(int id) {
        ImageView histogram = widgets.getViewFor(id).findViewById(R.id.histogram);
        // The colour comes from the bitmap's top-left pixel; 0 stands for hidden, which the opaque
        // colours the tests use never equal.
        return histogram.getVisibility() != View.VISIBLE ? 0
                : ((BitmapDrawable) histogram.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }
}
