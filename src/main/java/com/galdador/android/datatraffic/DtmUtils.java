/*
 * Shared helpers for the data-traffic widgets: intents into the system data-usage screen, traffic
 * totals from the network stats service and the start and end of daily and weekly windows. It also
 * keeps a per-call snapshot of inserted SIMs in MtkSimGemini, built by updateMobileDataSimtInfo.
 * isTemplateRelevant then uses that snapshot to map a template's subscriber id to a slot. Window
 * helpers work in the default time zone through Calendar, and computeNextWeekDayBoundary builds on
 * computeLastWeekDayBoundary.
 */
package com.galdador.android.datatraffic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.IConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mediatek.telephony.SimInfoManager;
import com.mediatek.telephony.TelephonyManagerEx;
import com.mediatek.xlog.Xlog;

import java.util.Calendar;
import java.util.List;

import java.util.Objects;

public class DtmUtils {
    public static final String TAG = "DTM/DtmUtil";
    public static final boolean MTK_BSP_PACKAGE = false;
    public static final boolean MTK_GEMINI_SUPPORT = true;

    public static final String ACTION_SNOOZE_WARNING = "com.android.server.net.action.SNOOZE_WARNING";

    public static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
    public static final String DATA_USAGE_SUMMARY_CALSS_NAME = SETTINGS_PACKAGE_NAME + ".Settings$DataUsageSummaryActivity";

    private static final String TEST_SUBSCRIBER_PROP = "test.subscriberid";
    private static int supportSimNum;
    private static String[] mSubscriberId;
    private static boolean[] mIsSlotEnable;


    /**
     * Opens the Settings data-usage summary for the given template; NEW_TASK lets a non-activity
     * context such as a widget service start it.
     */
    public static Intent buildViewDataUsageIntent(NetworkTemplate template) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(SETTINGS_PACKAGE_NAME, DATA_USAGE_SUMMARY_CALSS_NAME));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(android.net.NetworkPolicyManager.EXTRA_NETWORK_TEMPLATE, template);
        return intent;
    }

    /**
     * Broadcast intent carrying the template under the same extra key as the data-usage intent.
     */
    public static Intent buildSnoozeWarningIntent(NetworkTemplate template) {
        final Intent intent = new Intent(ACTION_SNOOZE_WARNING);
        intent.putExtra(android.net.NetworkPolicyManager.EXTRA_NETWORK_TEMPLATE, template);
        return intent;
    }

    /**
     * Non-mobile templates always count as relevant; a mobile one counts only when its subscriber
     * id maps to a slot in the snapshot and that slot's SIM is ready.
     */
    public static boolean isTemplateRelevant(Context context, NetworkTemplate template, MtkSimGemini mMtkSimGemini) {
        boolean relevant = false;
        switch (template.getMatchRule()) {
            case NetworkTemplate.MATCH_MOBILE:
                // mobile templates are relevant when their SIM is present and ready
                TelephonyManagerEx teleEx = TelephonyManagerEx.getDefault();
                if (teleEx != null) {
                    Log.v(TAG, "isTemplateRelevant template subId="
                            + template.getSubscriberId());
                    int slotId = getSlotBySubscriberId(template.getSubscriberId(), mMtkSimGemini, teleEx);
                    Log.v(TAG, "isTemplateRelevant template slotId="
                            + slotId);
                    // -1 means no slot in the snapshot matched, and relevant stays false.
                    if (slotId != -1) {
                        if (teleEx.getSimState(slotId) == TelephonyManager.SIM_STATE_READY) {
                            relevant = Objects.equals(template.getSubscriberId(), template.getSubscriberId());
                        } else {
                            Log.v(TAG, "isTemplateRelevant getSimState != SIM_STATE_READY no action SlotId=" + slotId);
                        }
                    }
                } else {
                    Log.v(TAG, "isTemplateRelevant TelephonyManagerEx is not ready");
                }
                break;
            default:
                relevant = true;
                break;
        }
        return relevant;
    }

    /**
     * A set test.subscriberid system property replaces the real subscriber id; when unset, the
     * real one is returned.
     */
    public static String getActiveSubscriberId(Context context) {
        final TelephonyManager tele = TelephonyManager.from(context);
        final String actualSubscriberId = tele.getSubscriberId();
        return SystemProperties.get(TEST_SUBSCRIBER_PROP, actualSubscriberId);
    }

    public static String getActiveSubscriberId(Context context,
            boolean mMobileDataEnabled, int mDataActivedSimId) {
        // Stays empty when no slot has data enabled, i.e. mDataActivedSimId is UNSPECIFIED.
        String mSubId = "";
        if (mDataActivedSimId != MtkSimGemini.UNSPECIFIED) {
            TelephonyManagerEx teleEx= TelephonyManagerEx.getDefault();
            mSubId = teleEx.getSubscriberId(mDataActivedSimId);
        }
        return mSubId;
    }

    // Maps a SIM slot id to its subscriber id
    public static String getSubscriberIdbySimId(Context context, int simId) {
        return TelephonyManagerEx.getDefault().getSubscriberId(simId);
    }
    public static long getTotalBytes(INetworkStatsService statsService,
            NetworkTemplate template, long start, long end) {
        // Opens a stats session and asks for the summary of the template between start and end,
        // both in epoch milliseconds.
        try {
            return statsService.openSession().getSummaryForNetwork(template, start, end).getTotalBytes();
        } catch (RuntimeException e) {
            Log.w(TAG, "problem reading network stats: " + e);
            return 0;
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * Start of the current local day; 14:30:12.500 becomes 00:00:00.000 of the same date.
     */
    public static long computeLastDayBoundary(long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * End of the current local day at 23:59:59; milliseconds are left as they were in currentTime.
     */
    public static long computeNextDayBoundary(long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTimeInMillis();
    }

    /**
     * Most recent start of the given weekday at 00:00 not later than currentTime; dayOfWeek2Set
     * uses Calendar.DAY_OF_WEEK numbering.
     */
    public static long computeLastWeekDayBoundary(int dayOfWeek2Set, long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        // Moves within the calendar's current week, whose first day depends on the locale, so the
        // result can land after currentTime.
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek2Set);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long beginTime = calendar.getTimeInMillis();
        // If the chosen day is still ahead, step back one week; with weeks starting Sunday, asking
        // for Monday on a Sunday first gives tomorrow, then last Monday.
        if (currentTime < beginTime) {
            calendar.set(Calendar.WEEK_OF_YEAR, calendar.get(Calendar.WEEK_OF_YEAR) - 1);
        }
        return calendar.getTimeInMillis();
    }

    public static long computeNextWeekDayBoundary(int dayOfWeek2Set, long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(computeLastWeekDayBoundary(dayOfWeek2Set, currentTime));
        // Six days after the window start at 23:59:59; a Monday 00:00 start ends on Sunday
        // 23:59:59.000.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 6);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTimeInMillis();
    }

    /**
     * Builds a fresh snapshot of inserted SIMs per call and returns null when the SIM list cannot
     * be read from disk.
     */
    static public MtkSimGemini updateMobileDataSimtInfo(Context mContext,
            IConnectivityManager mConnManager) {
        //Sim info
        List<SimInfoManager.SimInfoRecord> mSimInfoList = null;
        MtkSimGemini mMtkSimGemini = new MtkSimGemini();
        // Resets the count from UNSPECIFIED so it ends equal to the number of records walked.
        mMtkSimGemini.mSimIdCount = 0;

        try {
            mSimInfoList = SimInfoManager.getInsertedSimInfoList(mContext);
        } catch (SQLiteDiskIOException e){
            Xlog.d(TAG , "updateMobileDataSimtInfo - SQLiteDiskIOException");
            return null;
        }

        // When several slots have data enabled, the last one in list order wins.
        mMtkSimGemini.mDataActivedSimId = MtkSimGemini.UNSPECIFIED;
        mMtkSimGemini.mMobileDataEnabled = false;
        // Slots 0 to 3 fill the matching fields; records with other slot ids are only counted.
        for (SimInfoManager.SimInfoRecord simInfo : mSimInfoList) {
            if(simInfo.mSimSlotId == 0){
                mMtkSimGemini.mSimId1 = simInfo.mSimSlotId;
                mMtkSimGemini.mSimName1 = simInfo.mDisplayName;

                try {
                    // A failed lookup leaves this slot treated as data-disabled.
                    if (getMobileDataEnabledGemini(mContext, 0)){
                        mMtkSimGemini.mDataActivedSimId = mMtkSimGemini.mSimId1;
                        mMtkSimGemini.mMobileDataEnabled = true;
                    }
                } catch (RuntimeException re) {
                    // ignore it
                }

                Xlog.d(TAG, "updateSimListInfo: Slot GEMINI_SIM_1 insert Active ="+ mMtkSimGemini.mDataActivedSimId);
            } else if(simInfo.mSimSlotId == 1){
                mMtkSimGemini.mSimId2 = simInfo.mSimSlotId;
                mMtkSimGemini.mSimName2 = simInfo.mDisplayName;
                try {
                    if (getMobileDataEnabledGemini(mContext, 1)){
                        mMtkSimGemini.mDataActivedSimId = mMtkSimGemini.mSimId2;
                        mMtkSimGemini.mMobileDataEnabled = true;
                    }
                    Xlog.d(TAG, "updateSimListInfo: Slot GEMINI_SIM_2 insert Active ="+ mMtkSimGemini.mDataActivedSimId);
                } catch (RuntimeException re) {
                    // ignore it
                }
            } else if(simInfo.mSimSlotId == 2){
                mMtkSimGemini.mSimId3 = simInfo.mSimSlotId;
                mMtkSimGemini.mSimName3 = simInfo.mDisplayName;
                try {
                    if (getMobileDataEnabledGemini(mContext, 2)) {
                        mMtkSimGemini.mDataActivedSimId = mMtkSimGemini.mSimId3;
                        mMtkSimGemini.mMobileDataEnabled = true;
                    }
                    Xlog.d(TAG, "updateSimListInfo: Slot GEMINI_SIM_3 insert Active ="+ mMtkSimGemini.mDataActivedSimId);
                } catch (RuntimeException re) {
                    // ignore it
                }
            } else if(simInfo.mSimSlotId == 3){
                mMtkSimGemini.mSimId4 = simInfo.mSimSlotId;
                mMtkSimGemini.mSimName4 = simInfo.mDisplayName;
                try {
                    if (getMobileDataEnabledGemini(mContext, 3)){
                        mMtkSimGemini.mDataActivedSimId = mMtkSimGemini.mSimId4;
                        mMtkSimGemini.mMobileDataEnabled = true;
                    }
                    Xlog.d(TAG, "updateSimListInfo: Slot GEMINI_SIM_4 insert Active ="+ mMtkSimGemini.mDataActivedSimId);
                } catch (RuntimeException re) {
                    // ignore it
                }
            }
            mMtkSimGemini.mSimIdCount++;
        }

        Xlog.d(TAG, "updateMobileDataSimtInfo - mMobileDataEnabled=" + mMtkSimGemini.mMobileDataEnabled
                + " mDataActivedSimId=" + mMtkSimGemini.mDataActivedSimId);
        return mMtkSimGemini;
    }
    /**
     * The mobile data switch of the SIM in the given slot, read from the TelephonyManager of that
     * slot's subscription; an empty slot gives false.
     */
    static boolean getMobileDataEnabledGemini(Context context, int slotId) {
        SubscriptionInfo info = SubscriptionManager.from(context)
                .getActiveSubscriptionInfoForSimSlotIndex(slotId);
        return info != null && TelephonyManager.from(context)
                .createForSubscriptionId(info.getSubscriptionId()).isDataEnabled();
    }

    /**
     * Returns the first recorded slot, checked in order 1 to 4, whose current subscriber id equals
     * the given one; null or no match gives -1.
     */
    private static int getSlotBySubscriberId (String subScriberId, MtkSimGemini simGemini, TelephonyManagerEx teleEx ){
        Log.d(TAG, "getSlotBySubscriberId= " + subScriberId);
        if(subScriberId == null){
            return -1;
        }
        String simSubId = "";
        // Slots left UNSPECIFIED were not seen in the snapshot and are not queried.
        if( simGemini.mSimId1 != MtkSimGemini.UNSPECIFIED){
            simSubId = teleEx.getSubscriberId(simGemini.mSimId1);
            if(Objects.equals(subScriberId, simSubId)){
                return simGemini.mSimId1;
            }
        }
        if(simGemini.mSimId2 != MtkSimGemini.UNSPECIFIED){
            simSubId = teleEx.getSubscriberId(simGemini.mSimId2);
            if(Objects.equals(subScriberId, simSubId)){
                return simGemini.mSimId2;
            }
        }
        if(simGemini.mSimId3 != MtkSimGemini.UNSPECIFIED){
            simSubId = teleEx.getSubscriberId(simGemini.mSimId3);
            if(Objects.equals(subScriberId, simSubId)){
                return simGemini.mSimId3;
            }
        }
        if(simGemini.mSimId4 != MtkSimGemini.UNSPECIFIED){
            simSubId = teleEx.getSubscriberId(simGemini.mSimId4);
            if(Objects.equals(subScriberId, simSubId)){
                return simGemini.mSimId4;
            }
        }
        return -1;
    }
    /**
     * Snapshot of up to four SIM slots and which one carries mobile data; fields hold UNSPECIFIED
     * until updateMobileDataSimtInfo fills them.
     */
    static public class MtkSimGemini{
         /**
          * -1 marks a slot or data SIM that is not set; compared against every id field.
          */
         public static int UNSPECIFIED = -1;
         public int mSimIdCount = UNSPECIFIED;
         public int mSimId1 = UNSPECIFIED;
         public int mSimId2 = UNSPECIFIED;
         public int mSimId3 = UNSPECIFIED;
         public int mSimId4 = UNSPECIFIED;
         public int mDataActivedSimId = UNSPECIFIED;
         public CharSequence mSimName1;
         public CharSequence mSimName2;
         public CharSequence mSimName3;
         public CharSequence mSimName4;
         public boolean mMobileDataEnabled = false;

         @Override
        public String toString() {
            return "MtkSimGemini -> SimIdCount:"+mSimIdCount+" SimId1:"+mSimId1+" SimId2:"+mSimId2+" SimId3:"+mSimId3+ " SimId4:"+mSimId4+" DataActivedSimId:"+mDataActivedSimId+" MobileDataEnabled:"+mMobileDataEnabled;
        }

    }
}
