/*
 * Watches mobile data usage against a user-chosen daily, weekly or period warning threshold and
 * posts a notification once usage passes it. init loads the on/off switch, the mode and each
 * mode's bytes and days from Settings.System into mArguments, then registers three receivers; the
 * connectivity and network-stats receivers run on a private handler thread. Those two refresh
 * trusted time and SIM state, make sure a policy exists for the active mobile subscriber,
 * re-evaluate notifications and tell the widget to redraw; time broadcasts only tell the widget.
 * Start intents either replace one mode's arguments or flip the switch, persist the change and
 * re-evaluate in the same way, with policy and notification work held under mRulesLock.
 */
package com.galdador.android.datatraffic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkIdentity;
import android.net.NetworkPolicy;
import android.net.NetworkTemplate;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.NtpTrustedTime;
import android.util.TrustedTime;

import com.android.internal.telephony.PhoneConstants;
import com.google.android.collect.Maps;
import com.google.android.collect.Sets;
import com.mediatek.telephony.TelephonyManagerEx;
import com.mediatek.xlog.Xlog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A started-only service: onBind returns null, so callers reach it through start intents carrying
 * ACTION_SET_DATA_PLAN or ACTION_ENABLE_DATA_PLAN.
 */
public class UpdateService extends Service {

    /**
     * Also used as the handler thread's name and as the prefix of every notification tag built by
     * buildNotificationTag.
     */
    public static final String TAG = "DTM/DataTraffic";

    /* Master switch on activating data plan notification or not*/
    private static final String EXTRA_ENABLED = "enabled";

    /**
     * The service registers for this with READ_NETWORK_USAGE_HISTORY as the required sender
     * permission, so only senders holding it reach mStatsReceiver.
     */
    public static final String ACTION_NETWORK_STATS_UPDATED = "com.android.server.action.NETWORK_STATS_UPDATED";
    public static final String ACTION_NETWORK_STATS_POLL = "com.android.server.action.NETWORK_STATS_POLL";

    /**
     * Sent after each re-evaluation and each date or clock change so the widget redraws.
     */
    private static final String ACTION_DTM_WIDGET_UPDATED = "com.galdador.android.action.DTM_WIDGET_UPDATED";
    /**
     * Carries a long array under EXTRA_ARGUMENTS_ARRAY laid out by the Arguments ordinals: mode,
     * warning bytes, first time slot, second time slot.
     */
    private static final String ACTION_SET_DATA_PLAN = "com.galdador.android.action.SET_DATA_PLAN";
    /**
     * Carries a boolean under EXTRA_ENABLED that becomes mReminderEnabled and the persisted
     * KEY_ENABLED value.
     */
    private static final String ACTION_ENABLE_DATA_PLAN = "com.galdador.android.action.ENABLE_DATA_PLAN";

    private static final String EXTRA_ARGUMENTS_ARRAY = "argumentsArray";

    /** Current data plan mode. */
    private static final String KEY_CURRENT_MODE = "mode";
    /** Daily warning bytes */
    private static final String KEY_DAIYLY_WARNING_FLOW = "daily_warning_flow";
    /** Weekly warning bytes */
    private static final String KEY_WEEKLY_WARNING_FLOW = "weekly_warning_flow";
    /** Period warning bytes */
    private static final String KEY_PERIOD_WARNING_FLOW = "period_warning_flow";

    /** Period begin/ cycle day */
    private static final String KEY_PERIOD_BEGINNING = "period_beginning";
    /** Period end day */
    private static final String KEY_PERIOD_END = "period_end";
    /** Weekly cycle beginning day */
    private static final String KEY_WEEKLY_CYCLE_BEGINNING = "weekly_cycle_beginning";

    /** Data plan mode switch on or off. */
    private static final String KEY_ENABLED = "enabled";

    /** Notification type: warning */
    public static final int TYPE_WARNING = 1;

    /** One day */
    private static final long TIME_CACHE_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /** Indicate true or false */
    public static final int TRUE = 1;
    /**
     * The switch is stored in Settings as an int, so these two values stand in for the boolean.
     */
    public static final int FALSE = 0;

    /**
     * Data plan mode.
     */
    public static final int DAILY = 0;
    /**
     * The mode values double as row indexes into mArguments; TOTAL (3) sizes its first dimension,
     * so only 0 to 2 are valid modes.
     */
    public static final int WEEKLY = 1;
    public static final int PERIOD = 2;
    public static final int TOTAL = 3;

    /**
     * Theme: default theme
     */
    public static final String KEY_CURRENT_THEME = "current_theme";
    public static final String THEME_DEFAULT_PACKAGE = "";

    private PackageManager mPm = null;
    private Context mContext = null;
    private NotificationManager mNotMgr;
    
    /* must be GuardedBy("mRulesLock") */
    private HashSet<String> mActiveNotifs = Sets.newHashSet();
    
    /**
     * Created and started in init and quit in onDestroy; the connectivity and stats receivers are
     * delivered on mHandler, not the main thread.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private IConnectivityManager mConnManager;
    /**
     * Used by updateNotificationsLocked to sum the bytes a policy's template used within a
     * start/end window.
     */
    private INetworkStatsService mNetworkStats;

    /**
     * Policies keyed by their template; in this class the only entries added are the default
     * policies that ensureActiveMobilePolicyLocked generates.
     */
    private HashMap<NetworkTemplate, NetworkPolicy> mNetworkPolicy = Maps.newHashMap();

    /** Templates of the policies in mNetworkPolicy that belong to the active mobile subscriber. */
    private HashSet<NetworkTemplate> mActivePolicies = Sets.newHashSet();

    /**
     * NTP-backed clock; currentTimeMillis falls back to the system clock while it holds no cached
     * time.
     */
    private TrustedTime mTime;

    /**
     * Mirror of the persisted KEY_ENABLED switch; when false, updateNotificationsLocked posts
     * nothing and cancels what it posted before.
     */
    private boolean mReminderEnabled;
    private int mDataPlanMode = 0;
    /**
     * SIM and data snapshot rebuilt on every connectivity or stats broadcast;
     * ensureActiveMobilePolicyLocked reads its mMobileDataEnabled and mDataActivedSimId fields.
     */
    private DtmUtils.MtkSimGemini mMtkSimGemini = null;

    /**
     * The ordinals fix the column layout of each mArguments row and of the incoming start array: 0
     * mode, 1 warning bytes, 2 first slot, 3 second slot, with TOTAL (4) as the length.
     */
    public enum Arguments {
        WARNING_MODE, WARNING_BYTE, TIME_SLOT_1, TIME_SLOT_2, TOTAL
    }

    /**
     * A 3 by 4 table with one row per mode. DAILY uses only the warning bytes, WEEKLY adds its
     * cycle weekday in slot 1, and PERIOD uses slots 1 and 2 as the absolute start and end times
     * of its window.
     */
    private long[][] mArguments = new long[TOTAL][Arguments.TOTAL.ordinal()];

    /**
     * Guards mNetworkPolicy, mActivePolicies and mActiveNotifs across the handler thread and the
     * main thread that runs start commands.
     */
    private final Object mRulesLock = new Object();

    /**
     * The yyyyMMdd string of the last date the widget was refreshed for; it stays null until the
     * first time broadcast arrives.
     */
    private String mLastTickDate = null;

    /**
     * @category BroadcastReceiver
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "DTM CONNECTIVITY_ACTION_IMMEDIATE ");
            // Refreshes time before taking the lock, so the NTP request does not hold up other
            // work waiting on mRulesLock.
            maybeRefreshTrustedTime();
            synchronized (mRulesLock) {

                // simCard information monitor
                mMtkSimGemini = DtmUtils.updateMobileDataSimtInfo(context, mConnManager);

                // Must come after the SIM refresh above because it reads mMtkSimGemini, and the
                // notification pass that follows only checks the policies this leaves active.
                ensureActiveMobilePolicyLocked();
                updateNotificationsLocked(mReminderEnabled);
                context.sendBroadcast(new Intent(ACTION_DTM_WIDGET_UPDATED));
            }
        }
    };

    /**
     * @category BroadcastReceiver
     */
    private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An eight-digit day string in the default time zone, so ticks within one calendar day
            // compare equal.
            String currDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

            // on a tick, only refresh the widget once the date has changed
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                // Ticks arrive every minute; the widget is refreshed only on the first tick of a
                // new day.
                if (!currDate.equals(mLastTickDate)) {
                    mLastTickDate = currDate;
                    context.sendBroadcast(new Intent(ACTION_DTM_WIDGET_UPDATED));
                }
            } else {
                // A clock or time zone change always refreshes the widget and resets the tracked
                // date, since the day may have moved either way.
                mLastTickDate = currDate;
                context.sendBroadcast(new Intent(ACTION_DTM_WIDGET_UPDATED));
            }
        }
    };

    /**
     * @category BroadcastReceiver
     */
    private BroadcastReceiver mStatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "DTM StatsReceiver:" + intent);

            maybeRefreshTrustedTime();
            synchronized (mRulesLock) {

                // simCard information monitor
                mMtkSimGemini = DtmUtils.updateMobileDataSimtInfo(context, mConnManager);

                // Same sequence as the connectivity receiver, run each time the stats service
                // reports new usage.
                ensureActiveMobilePolicyLocked();
                updateNotificationsLocked(mReminderEnabled);
                context.sendBroadcast(new Intent(ACTION_DTM_WIDGET_UPDATED));
            }
        }
    };

    @Override
    public void onCreate() {
        // The service passes itself as the context, so mContext and the service's own context are
        // the same object.
        init(this);
    }

    /**
     * @category Initialize service
     */
    public void init(Context context) {

        // Order matters: settings load first, then the handler thread must be running before the
        // receivers that use it are registered.
        Log.i(TAG, "DTM update service init...");

        mContext = context;

        /* read common switch on or off */
        ContentResolver resolver = getApplicationContext().getContentResolver();
        // A missing setting reads as FALSE, so reminders start off until ACTION_ENABLE_DATA_PLAN
        // turns them on.
        mReminderEnabled = Settings.System.getInt(resolver, KEY_ENABLED, FALSE) == TRUE;

        /* read common mode on which type selected */
        mDataPlanMode = Settings.System.getInt(resolver, KEY_CURRENT_MODE, DAILY);

        // Only these six cells are loaded; the others, such as the DAILY time slots and each row's
        // mode cell, stay 0 until a start command replaces the row.
        mArguments[DAILY][Arguments.WARNING_BYTE.ordinal()] = Settings.System.getLong(resolver,
                KEY_DAIYLY_WARNING_FLOW, 0);
        mArguments[WEEKLY][Arguments.WARNING_BYTE.ordinal()] = Settings.System.getLong(resolver,
                KEY_WEEKLY_WARNING_FLOW, 0);
        mArguments[PERIOD][Arguments.WARNING_BYTE.ordinal()] = Settings.System.getLong(resolver,
                KEY_PERIOD_WARNING_FLOW, 0);
        mArguments[WEEKLY][Arguments.TIME_SLOT_1.ordinal()] = Settings.System.getLong(resolver,
                KEY_WEEKLY_CYCLE_BEGINNING, 0);
        mArguments[PERIOD][Arguments.TIME_SLOT_1.ordinal()] = Settings.System.getLong(resolver,
                KEY_PERIOD_BEGINNING, 0);
        mArguments[PERIOD][Arguments.TIME_SLOT_2.ordinal()] = Settings.System.getLong(resolver,
                KEY_PERIOD_END, 0);

        mPm = mContext.getPackageManager();
        @SuppressWarnings("deprecation")
        List<PackageInfo> packageInfoList = mPm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        if (null != packageInfoList) {
            Iterator<PackageInfo> itr = packageInfoList.iterator();
            while (itr.hasNext()) {
                PackageInfo packageInfo = itr.next();
                if (null != packageInfo && null != packageInfo.packageName) {
                    /* no per-package handling */
                }
            }
        }       
        
        // The thread must be started before getLooper can return its looper for the Handler.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        /* monitor connectivity changes. */
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only senders holding CONNECTIVITY_INTERNAL are accepted, and delivery runs on mHandler.
        mContext.registerReceiver(mConnReceiver, intentFilter,
                android.Manifest.permission.CONNECTIVITY_INTERNAL, mHandler);

        /* monitor network update: Real incoming traffic. */
        IntentFilter netStateFilter = new IntentFilter(ACTION_NETWORK_STATS_UPDATED);
        mContext.registerReceiver(mStatsReceiver, netStateFilter,
                android.Manifest.permission.READ_NETWORK_USAGE_HISTORY, mHandler);

        /* monitor time changes. */
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_TIME_TICK);
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registered without a handler, so time broadcasts are delivered on the main thread.
        mContext.registerReceiver(mTimeReceiver, timeFilter);

        mNotMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mConnManager = IConnectivityManager.Stub.asInterface(ServiceManager.getService(Context.CONNECTIVITY_SERVICE));
        mNetworkStats = INetworkStatsService.Stub.asInterface(ServiceManager.getService(Context.NETWORK_STATS_SERVICE));
        // Shared NTP time source, refreshed at most once a day by maybeRefreshTrustedTime.
        mTime = NtpTrustedTime.getInstance(context);

    }

    @Override
    public void onDestroy() {
        // All three receivers registered in init are removed here, and quitting the thread stops
        // further delivery to mHandler.
        mContext.unregisterReceiver(mConnReceiver);
        mContext.unregisterReceiver(mStatsReceiver);
        mContext.unregisterReceiver(mTimeReceiver);
        mHandlerThread.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // After the system kills and restarts a sticky service, onStartCommand can receive a null
        // intent; that case is only logged.
        if (intent != null) {
            handleStartCommand(this, intent);
        } else {
            Log.e(TAG, "Service may be killed, receive a" + " null intent. flags=" + flags + ", startId=" + startId);
        }

        // Keep the service sticky so it is restarted after being killed.
        return START_STICKY;
    }

    /**
     * Runs on the main thread, unlike the connectivity and stats receivers, which is why the
     * policy and notification work below takes mRulesLock.
     */
    private void handleStartCommand(Context context, Intent intent) {

        Log.i(TAG, "handleStartCommand intent:" + intent);

        String action = intent.getAction();
        if (ACTION_SET_DATA_PLAN.equals(action)) {

            long[] argumentsArray = intent.getLongArrayExtra(EXTRA_ARGUMENTS_ARRAY);
            // The array must cover every Arguments column; for example, a three-element array is
            // rejected before any state changes.
            if (argumentsArray == null || argumentsArray.length < Arguments.TOTAL.ordinal()) {
                Log.e(TAG, "handleStartCommand: missing or incomplete data plan arguments");
                return;
            }

            long requestedMode = argumentsArray[Arguments.WARNING_MODE.ordinal()];
            // The mode must be a row of mArguments, that is 0 to 2; a value of 3 (TOTAL) is
            // rejected.
            if (requestedMode < DAILY || requestedMode >= mArguments.length) {
                Log.e(TAG, "handleStartCommand: unknown data plan mode " + requestedMode);
                return;
            }

            /*
             * sync to service.
             */

            mDataPlanMode = (int) requestedMode;
            // The received array becomes the whole row, including its mode cell, so it must hold
            // at least four values in Arguments order.
            mArguments[mDataPlanMode] = argumentsArray;

            synchronized (mRulesLock) {
                maybeRefreshTrustedTime();
                // Notifications are re-evaluated against the new threshold and window before the
                // new values are written to Settings.
                updateNotificationsLocked(mReminderEnabled);
                updateContents();
                /*
                 * widget update view.
                 */
                context.sendBroadcast(new Intent(ACTION_DTM_WIDGET_UPDATED));
            }
        } else if (ACTION_ENABLE_DATA_PLAN.equals(action)) {

            // Persisted under KEY_ENABLED, which init and the reminder widget read back.
            mReminderEnabled = intent.getBooleanExtra(EXTRA_ENABLED, false);
            // The switch is written to Settings at once, so it survives a service restart.
            Settings.System.putInt(getApplicationContext().getContentResolver(), KEY_ENABLED,
                    mReminderEnabled ? TRUE : FALSE);

            synchronized (mRulesLock) {
                // With the switch off, this clears mActiveNotifs and cancels every notification it
                // held.
                updateNotificationsLocked(mReminderEnabled);
                /*
                 * widget update view.
                 */
                context.sendBroadcast(new Intent(ACTION_DTM_WIDGET_UPDATED));
            }
        }
    }

    /**
     * Persists the current mode plus only the cells that mode uses, under the same keys init reads
     * back.
     */
    private void updateContents() {

        ContentResolver resolver = getApplicationContext().getContentResolver();

        long warningByte = mArguments[mDataPlanMode][Arguments.WARNING_BYTE.ordinal()];
        long timeSlot1 = mArguments[mDataPlanMode][Arguments.TIME_SLOT_1.ordinal()];
        long timeSlot2 = mArguments[mDataPlanMode][Arguments.TIME_SLOT_2.ordinal()];

        /*
         * persist the current mode, then the arguments of the selected mode.
         */
        Settings.System.putInt(resolver, KEY_CURRENT_MODE, mDataPlanMode);

        // For example, mode WEEKLY writes the weekly warning bytes and its starting weekday but
        // leaves the stored daily and period values unchanged.
        switch (mDataPlanMode) {
        case DAILY:
            Settings.System.putLong(resolver, KEY_DAIYLY_WARNING_FLOW, warningByte);
            break;

        case WEEKLY:
            Settings.System.putLong(resolver, KEY_WEEKLY_WARNING_FLOW, warningByte);
            Settings.System.putLong(resolver, KEY_WEEKLY_CYCLE_BEGINNING, timeSlot1);
            break;

        case PERIOD:
            Settings.System.putLong(resolver, KEY_PERIOD_WARNING_FLOW, warningByte);
            Settings.System.putLong(resolver, KEY_PERIOD_BEGINNING, timeSlot1);
            Settings.System.putLong(resolver, KEY_PERIOD_END, timeSlot2);
            break;

        default:
            break;
        }
    }

    /**
     * Make sure policy for current active mobile network is present, since
     * being cycle template is necessary for our own warning.
     */
    private void ensureActiveMobilePolicyLocked() {
        Log.v(TAG, "ensureActiveMobilePolicyLocked()");
        // Device telephony extension used to query the state of each SIM slot.
        TelephonyManagerEx tmEx = TelephonyManagerEx.getDefault();

        /*
         * nothing to do unless at least one SIM is ready.
         */
        if ((tmEx.getSimState(PhoneConstants.SIM_ID_1) != TelephonyManager.SIM_STATE_READY)
                && (tmEx.getSimState(PhoneConstants.SIM_ID_2) != TelephonyManager.SIM_STATE_READY)) {
            // With neither SIM ready, the policy set and the active set are left as they were.
            Log.v(TAG, "isTemplateRelevant getSimState != SIM_STATE_READY no action");
            return;
        }

        /*
         * get subscriber id for active network.
         */
        boolean inForceMobile = true;
        // Subscriber id of the SIM that carries mobile data, used to build the identity probe
        // below and any default template.
        final String subscriberId = DtmUtils.getActiveSubscriberId(mContext, mMtkSimGemini.mMobileDataEnabled,
                mMtkSimGemini.mDataActivedSimId);
        // A roaming-off, metered mobile identity, built only to test which policy templates cover
        // the active subscriber.
        final NetworkIdentity probeIdent = new NetworkIdentity(ConnectivityManager.TYPE_MOBILE, 0,
                subscriberId, null, false, true, true, 0, -1);
        // With data off, the loop below only checks whether some policy matches and leaves
        // mActivePolicies untouched.
        if (!mMtkSimGemini.mMobileDataEnabled) {
            /* mobile data is off: leave the policies' active state untouched. */
            inForceMobile = false;
            Xlog.d(TAG, "no change policy active");
        }

        // find the policy matching the active mobile network and mark it active
        boolean mobileDefined = false;
        // Example: with policies A, matching the subscriber, and B, not matching, and data on, A
        // ends up in mActivePolicies and B is removed.
        for (NetworkPolicy policy : mNetworkPolicy.values()) {
            if (policy.template.matches(probeIdent)) {
                mobileDefined = true;
                if (inForceMobile) {
                    // Marks the policy active. The branch below unmarks the others, so only the
                    // policies matching the active subscriber stay active.
                    mActivePolicies.add(policy.template);
                }
            } else if (inForceMobile) {
                mActivePolicies.remove(policy.template);
            }
            Xlog.d(TAG, "Act Policy(" + mActivePolicies.contains(policy.template) + "):" + policy);
        }

        // A default policy is generated only when mobile data is on and no existing policy matched
        // the subscriber.
        if (!mMtkSimGemini.mMobileDataEnabled) {
            Xlog.d(TAG, "ensureActiveMobilePolicyLocked mMobileDataEnabled=false "
                    + " No needed add default policy");
        } else if (!mobileDefined) {
            Log.i(TAG, "no policy for active mobile network; generating default policy");
          
            final Time time = new Time();
            time.setToNow();
            // Uses today's day of the month in the local zone as the cycle day of the generated
            // policy.
            final int cycleDay = time.monthDay;
            final String cycleTimezone = time.timezone;

            final NetworkTemplate template;

            Log.v(TAG, "buildTemplateMobileAll for sim " + mMtkSimGemini.mDataActivedSimId + "  ");
            template = NetworkTemplate.buildTemplateMobileAll(subscriberId);

            final NetworkPolicy policy;
            // The warning is set to Long.MAX_VALUE here; updateNotificationsLocked overwrites
            // warningBytes with the current mode's threshold before any comparison.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                policy = new NetworkPolicy(template, cycleDay, cycleTimezone, Long.MAX_VALUE,
                        NetworkPolicy.LIMIT_DISABLED, NetworkPolicy.SNOOZE_NEVER, NetworkPolicy.SNOOZE_NEVER, true,
                        true);
            } else {
                // On older platforms the policy is built by writing fields in the order CREATOR
                // reads them; setDataPosition(0) rewinds so reading starts at the template, and
                // recycle returns the parcel to its pool.
                Parcel parcel = Parcel.obtain();
                parcel.writeParcelable(template, 0);
                parcel.writeInt(0);
                parcel.writeLong(Long.MAX_VALUE);
                parcel.writeLong(NetworkPolicy.LIMIT_DISABLED);
                parcel.writeLong(NetworkPolicy.SNOOZE_NEVER);
                parcel.setDataPosition(0);
                policy = NetworkPolicy.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            }

            // The new template is stored and marked active, so the next notification pass checks
            // it.
            mActivePolicies.add(template);
            mNetworkPolicy.put(template, policy);
        }
    }

    /**
     * Post warning notifications for the relevant active policies that are
     * over their warning bytes in the current data plan mode, and cancel
     * notifications that are no longer needed.
     */
    private void updateNotificationsLocked(boolean enabled) {

        // keep track of previous {@link #mActiveNotifs}
        HashSet<String> beforeNotifs = Sets.newHashSet();
        // The previous tags are copied before clearing, so tags not posted again this pass can be
        // cancelled at the end.
        beforeNotifs.addAll(mActiveNotifs);
        mActiveNotifs.clear();

        if (enabled == true) {
            long totalBytes = 0;
            // One timestamp is taken for all policies, so every window in this pass ends at the
            // same moment.
            long currentTime = currentTimeMillis();

            for (NetworkPolicy policy : mNetworkPolicy.values()) {

                /*
                 * Only relevant and active policies are checked.
                 */
                if (DtmUtils.isTemplateRelevant(mContext, policy.template, mMtkSimGemini)) {
                    // A policy is checked only if it is both relevant to the current SIM state and
                    // marked active; otherwise it is skipped.
                    if (!mActivePolicies.contains(policy.template)) {
                        Xlog.d(TAG, " ignore this policy");
                        continue;
                    }
                } else {
                    Xlog.d(TAG, " ignore this policy");
                    continue;
                }
                // Policies without a cycle are skipped and get no notification.
                if (policy.hasCycle()) {
                    // Overwrites the policy's warning in place with the user's threshold for the
                    // current mode, so isOverWarning compares against that value.
                    policy.warningBytes = mArguments[mDataPlanMode][Arguments.WARNING_BYTE.ordinal()];
                    long cycleStart, cycleEnd;

                    switch (mDataPlanMode) {
                    case DAILY:
                        // The daily window runs from the last day boundary up to now.
                        cycleStart = DtmUtils.computeLastDayBoundary(currentTime);
                        cycleEnd = currentTime;
                        break;

                    case WEEKLY:
                        int daySlot = (int) mArguments[WEEKLY][Arguments.TIME_SLOT_1.ordinal()];
                        // The weekly window starts at the most recent boundary of the stored
                        // weekday.
                        cycleStart = DtmUtils.computeLastWeekDayBoundary(daySlot, currentTime);
                        cycleEnd = currentTime;
                        break;

                    case PERIOD:
                        // The period window uses the two stored slots directly as absolute start
                        // and end times.
                        cycleStart = mArguments[PERIOD][Arguments.TIME_SLOT_1.ordinal()];
                        cycleEnd = mArguments[PERIOD][Arguments.TIME_SLOT_2.ordinal()];
                        break;

                    default:
                        // Any other mode yields an empty window from 0 to 0.
                        cycleStart = cycleEnd = 0L;
                        break;
                    }

                    totalBytes = DtmUtils.getTotalBytes(mNetworkStats, policy.template, cycleStart, cycleEnd);

                    Log.i(TAG, "Start:" + cycleStart + " End:" + cycleEnd + " TotalBytes:" + totalBytes);

                    // Example: with a threshold of 500000000 bytes and 600000000 bytes used in the
                    // window, a notification is posted.
                    if (policy.isOverWarning(totalBytes)) {
                        enqueueNotification(policy, mDataPlanMode, totalBytes);
                    }
                }

            }
        }

        // cancel stale notifications that we didn't touch above
        for (String tag : beforeNotifs) {
            if (!mActiveNotifs.contains(tag)) {
                cancelNotification(tag);
            }
        }
    }

    private long currentTimeMillis() {
        // Uses NTP time when it is cached and the device clock otherwise.
        return mTime.hasCache() ? mTime.currentTimeMillis() : System.currentTimeMillis();
    }

    private void enqueueNotification(NetworkPolicy policy, int mode, long totalBytes) {
        // The tag depends only on the template and the mode, so posting again for the same policy
        // and mode replaces its notification instead of adding another; setOnlyAlertOnce keeps
        // those repeats silent.
        final String tag = buildNotificationTag(policy, mode);
        final Notification.Builder builder = new Notification.Builder(mContext);
        builder.setOnlyAlertOnce(true);
        builder.setWhen(0);

        final Resources res = mContext.getResources();
        final CharSequence title;
        final CharSequence body;

        // framework string resource
        final String plan = res.getString(17040678);
        final String period;

        if (mode == DAILY) {
            period = res.getString(R.string.dtm_daily);
        } else if (mode == WEEKLY) {
            period = res.getString(R.string.dtm_weekly);
        } else if (mode == PERIOD) {
            period = res.getString(R.string.dtm_period);
        } else {
            // Only modes 0 to 2 have a period label; any other mode throws.
            throw new IllegalArgumentException("unknown warning mode");
        }
        // The title combines the plan string and the mode's period label.
        title = res.getString(R.string.dtm_warning_title, plan, period);
        // framework string resource
        body = res.getString(17040679);

        builder.setSmallIcon(android.R.drawable.stat_notify_error);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(body);

        final Intent snoozeIntent = DtmUtils.buildSnoozeWarningIntent(policy.template);
        // Dismissing the notification broadcasts the snooze intent for this policy's template.
        builder.setDeleteIntent(PendingIntent.getBroadcast(mContext, 0, snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        final Intent viewIntent = DtmUtils.buildViewDataUsageIntent(policy.template);
        // Tapping the notification opens the data usage view for this template.
        builder.setContentIntent(PendingIntent.getActivity(mContext, 0,
                viewIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        final Notification notif = builder.getNotification();
        mNotMgr.notify(tag, 0, notif);
        // Recording the tag keeps it from being cancelled by the stale-tag pass in
        // updateNotificationsLocked.
        mActiveNotifs.add(tag);
    }

    private void cancelNotification(String tag) {
        // Id 0 matches the id used by notify in enqueueNotification, so the tag alone identifies
        // the notification.
        mNotMgr.cancel(tag, 0);
    }

    private String buildNotificationTag(NetworkPolicy policy, int type) {
        // Example: a template hash of 12345 in WEEKLY mode gives "DTM/DataTraffic:12345:1".
        return TAG + ":" + policy.template.hashCode() + ":" + type;
    }

    /** Refresh the cached {@link TrustedTime} if needed. */
    private void maybeRefreshTrustedTime() {
        // Refreshes only when the cached time is older than one day, which keeps network time
        // requests to at most about one per day.
        if (mTime.getCacheAge() > TIME_CACHE_MAX_AGE) {
            mTime.forceRefresh();
        }
    }

    public static final boolean DEBUG = false;
}
