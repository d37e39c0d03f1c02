/*
 * Runs the service behind the SIM-aware data usage widgets. It handles widget broadcasts and tab
 * taps, works out which SIM slot each widget instance shows, and fills that widget's views for the
 * slot. handleStartCommand dispatches on the intent action, and both tab taps and updates go
 * through updateSimInfo. updateSimInfo refreshes the policy cache and the per-slot arrays, picks
 * the slot, and sets mSubscriberId, mTemplate and mShowMobileLimit for subclasses to read after
 * updateUI. The chosen slot is kept in each widget's AppWidgetManager options, written by setSimId
 * and read by getSimId, so it outlives the service instance.
 */
package com.galdador.android.datatraffic;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.IConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkPolicy;
import android.net.NetworkPolicyManager;
import android.net.NetworkTemplate;
import android.os.Bundle;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.collect.Lists;

import java.util.ArrayList;

/*
 * Data traffic widget that can show the usage of up to four SIM cards.
 * The service keeps track of which SIM slots are enabled, which one carries
 * mobile data, and which slot each widget instance is currently showing.
 */
public class DualCardDtmWidget extends DtmWidget {

    public static final String TAG = "DTM/DualCardDtmWidget";

    public static class DualCardDtmWidgetService extends DtmWidgetService {
        protected boolean mEnableMobileData = false;
        protected IConnectivityManager mConnManager;
        protected NetworkPolicyManager mPolicyManager;
        protected INetworkStatsService mNetworkStats;
        /**
         * mTemplate, mSubscriberId and mShowMobileLimit are instance fields shared by all widget
         * ids, so they describe whichever widget updateSimInfo handled last.
         */
        protected NetworkTemplate mTemplate;
        /**
         * Filled by read() and searched by getPolicy, so read() must run before any lookup.
         */
        protected ArrayList<NetworkPolicy> mPolicies = Lists.newArrayList();
        protected SharedPreferences mDataPlanPrefs;
        protected String mSubscriberId;
        /**
         * True when the shown slot carries mobile data (several SIMs) or when mobile data is on
         * (one SIM). Subclasses read it after updateUI.
         */
        protected boolean mShowMobileLimit;
        /**
         * Per-slot state, indexed by SimCard ordinal and refreshed on each updateSimInfo call. The
         * arrays are sized by SimCard.NONE.ordinal() and indexed by the SIM1..SIM4 ordinals, so
         * NONE must come after those four constants.
         */
        protected boolean [] mSimEnable = new boolean[SimCard.NONE.ordinal()];
        protected boolean [] mSimActive = new boolean[SimCard.NONE.ordinal()];
        protected String [] mSimName = new String[SimCard.NONE.ordinal()];

        /**
         * Replaces the contents of mPolicies with the policies the platform returns now. Limit and
         * warning values below the disabled sentinels are raised to them, so later code can test
         * for a disabled limit or warning with one equality check.
         */
        public void read() {
            final NetworkPolicy[] policies = mPolicyManager.getNetworkPolicies();
            mPolicies.clear();
            for (NetworkPolicy policy : policies) {
                if (policy.limitBytes < NetworkPolicy.LIMIT_DISABLED) {
                    policy.limitBytes = NetworkPolicy.LIMIT_DISABLED;
                }
                if (policy.warningBytes < NetworkPolicy.WARNING_DISABLED) {
                    policy.warningBytes = NetworkPolicy.WARNING_DISABLED;
                }
                mPolicies.add(policy);
            }

        }

        /**
         * Returns the first cached policy whose template equals the given one. It returns null
         * when none matches or when read() has not filled the cache. Matching uses equals, so the
         * template must be built the same way as the stored policy's template.
         */
        public NetworkPolicy getPolicy(NetworkTemplate networkTemplate) {
            for (NetworkPolicy policy : mPolicies) {
                if (policy.template.equals(networkTemplate)) {
                    return policy;
                }
            }
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId){
            // A null intent is skipped. START_NOT_STICKY keeps the system from recreating the
            // service after it is killed unless a new start command arrives.
            if(intent != null){
                handleStartCommand(intent);
            }
            return START_NOT_STICKY;
        }

        private void handleStartCommand(Intent intent){
            // Read up front but used only by the update branch. It may be null, which that loop's
            // condition allows.
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // The manager and component are bound lazily once per service instance. The last
            // branch below needs both.
            if(mAppWidgetManager == null){
                mAppWidgetManager = AppWidgetManager.getInstance(this);
            }
            if(mComponentName == null){
                mComponentName = getComponentName();
            }

            // A tab tap carries the widget id in EXTRA_WIDGET_ID and the tapped slot in
            // EXTRA_SIMCARD. The slot is saved in the widget's options so later updates keep
            // showing it. The tab then points at the next enabled slot.
            if (intent.getAction().equals(ACTION_TAB_CLICK)) {
                final int id = intent.getIntExtra(EXTRA_WIDGET_ID, 0);
                // updateSimInfo must run before the slot checks below, because it refreshes
                // mSimName and mSimEnable, which updateSimCardName and getNextSim read.
                final RemoteViews views = updateSimInfo(createRemoteViews(id), id);
                // -1, or any value that is not one of the four SIM slots, falls through to the
                // last branch and stores NONE.
                final int simSlot = intent.getIntExtra(EXTRA_SIMCARD, -1);
                Log.i(TAG, "ownId:" + id + " view:" + views + " simCard:" + simSlot);
                // Example: with SIM1 and SIM3 enabled, tapping the SIM1 tab saves SIM1 and aims
                // the tab at SIM3. The next tap saves SIM3 and wraps the tab back to SIM1.
                if (simSlot == SimCard.SIM1.ordinal()) {
                    updateSimCardName(views, SimCard.SIM1.ordinal(),mSimName[SimCard.SIM1.ordinal()]);
                    setSimId(id,SimCard.SIM1.ordinal());
                    enableSimTab(views, id, getNextSim(SimCard.SIM1.ordinal()));
                } else if (simSlot == SimCard.SIM2.ordinal()) {
                    updateSimCardName(views, SimCard.SIM2.ordinal(),mSimName[SimCard.SIM2.ordinal()]);
                    setSimId(id,SimCard.SIM2.ordinal());
                    enableSimTab(views, id, getNextSim(SimCard.SIM2.ordinal()));
                } else if(simSlot == SimCard.SIM3.ordinal()) {
                    updateSimCardName(views, SimCard.SIM3.ordinal(),mSimName[SimCard.SIM3.ordinal()]);
                    setSimId(id,SimCard.SIM3.ordinal());
                    enableSimTab(views, id, getNextSim(SimCard.SIM3.ordinal()));
                } else if(simSlot == SimCard.SIM4.ordinal()) {
                    updateSimCardName(views, SimCard.SIM4.ordinal(),mSimName[SimCard.SIM4.ordinal()]);
                    setSimId(id,SimCard.SIM4.ordinal());
                    enableSimTab(views, id, getNextSim(SimCard.SIM4.ordinal()));
                } else {
                    updateSimCardName(views, SimCard.NONE.ordinal(), null);
                    setSimId(id, SimCard.NONE.ordinal());
                }
                // Builds fresh views, so the slot just stored by setSimId decides what is drawn.
                updateUI(id);
            } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                // Each update broadcast runs initUI first, which resets the stored slot of every
                // listed widget to SIM1 before it is drawn.
                for (int i = 0; appWidgetIds != null && i < appWidgetIds.length; i++) {
                    initUI(appWidgetIds[i]);
                    updateUI(appWidgetIds[i]);
                }
            } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
                // A missing id defaults to 0.
                final int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                destroyUI(id);
            } else {
                // Any other action refreshes every instance of the provider that owns the target
                // component. The outer class comes from the short class name:
                // .MonthlyWidget$MonthlyWidgetService splits to .MonthlyWidget, and prefixing the
                // package gives the full provider name. This expects the short name to begin with
                // a dot.
                String[] clsName = intent.getComponent().getShortClassName().split("\\$");
                int[] ids = mAppWidgetManager.getAppWidgetIds(new ComponentName(
                        intent.getComponent().getPackageName(), intent.getComponent()
                                .getPackageName() + clsName[0]));
                if (ids != null){
                    for (int id : ids){
                        updateUI(id);
                    }
                }
            }
        }

        @Override
        void initUI(int id) {
            // Binds the connectivity, policy and stats handles, then stores SIM1 as the widget's
            // starting slot.
            mConnManager = IConnectivityManager.Stub.asInterface(ServiceManager
                    .getService(Context.CONNECTIVITY_SERVICE));
            mPolicyManager = NetworkPolicyManager.from(this);
            mNetworkStats = INetworkStatsService.Stub.asInterface(ServiceManager
                    .getService(Context.NETWORK_STATS_SERVICE));
            setSimId(id,SimCard.SIM1.ordinal());
        }

        @Override
        RemoteViews updateUI(int id) {
            // Returns the filled views without handing them to AppWidgetManager. An override that
            // needs them shown must push them itself, as MonthlyWidget does.
            return updateSimInfo(createRemoteViews(id), id);
        }

        /*
         * Widgets hosted on the keyguard use their own layout,
         * all others use the regular layout.
         *
         * @param id Identifier of the widget
         */
        public RemoteViews createRemoteViews(int id) {
            return isWidgetonKeygaurd(this, id) ? new RemoteViews(
                    getPackageName(),
                    R.layout.dtm_main_keyguard) : new RemoteViews(getPackageName(), R.layout.dtm_main);
        }

        private boolean isWidgetonKeygaurd(Context context,int id){
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Bundle options = appWidgetManager.getAppWidgetOptions(id);
            // A widget with no host category reports -1 and is treated as not on the keyguard.
            int widgetCategory = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            return widgetCategory == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
        }

        public RemoteViews updateSimInfo(RemoteViews views, int id) {
            // The service handles are bound again on every call, so this works even if initUI
            // never ran in this service instance.
            mConnManager = IConnectivityManager.Stub.asInterface(ServiceManager
                    .getService(Context.CONNECTIVITY_SERVICE));
            mPolicyManager = NetworkPolicyManager.from(this);
            mNetworkStats = INetworkStatsService.Stub.asInterface(ServiceManager
                    .getService(Context.NETWORK_STATS_SERVICE));
            // Refreshes the policy cache here so that getPolicy in subclasses sees current limits
            // for the template built below.
            read();
            DtmUtils.MtkSimGemini simInfo = DtmUtils.updateMobileDataSimtInfo(this, mConnManager);
            int gemini = 0;
            // A slot is enabled when its SIM id is not UNSPECIFIED. It is active when its SIM id
            // equals the id that carries mobile data.
            mSimEnable[SimCard.SIM1.ordinal()] = (simInfo.mSimId1 != DtmUtils.MtkSimGemini.UNSPECIFIED);
            mSimEnable[SimCard.SIM2.ordinal()] = (simInfo.mSimId2 != DtmUtils.MtkSimGemini.UNSPECIFIED);
            mSimEnable[SimCard.SIM3.ordinal()] = (simInfo.mSimId3 != DtmUtils.MtkSimGemini.UNSPECIFIED);
            mSimEnable[SimCard.SIM4.ordinal()] = (simInfo.mSimId4 != DtmUtils.MtkSimGemini.UNSPECIFIED);
            mSimActive[SimCard.SIM1.ordinal()] = (simInfo.mSimId1 == simInfo.mDataActivedSimId);
            mSimActive[SimCard.SIM2.ordinal()] = (simInfo.mSimId2 == simInfo.mDataActivedSimId);
            mSimActive[SimCard.SIM3.ordinal()] = (simInfo.mSimId3 == simInfo.mDataActivedSimId);
            mSimActive[SimCard.SIM4.ordinal()] = (simInfo.mSimId4 == simInfo.mDataActivedSimId);
            // A name is overwritten only when the new one is non-null, so otherwise a slot keeps
            // its last known name.
            if (simInfo.mSimName1 != null) {
                mSimName[SimCard.SIM1.ordinal()] = simInfo.mSimName1.toString();
            } 
            if (simInfo.mSimName2 != null) {
                mSimName[SimCard.SIM2.ordinal()] = simInfo.mSimName2.toString();
            } 
            if (simInfo.mSimName3 != null) {
                mSimName[SimCard.SIM3.ordinal()] = simInfo.mSimName3.toString();
            } 
            if (simInfo.mSimName4 != null) {
                mSimName[SimCard.SIM4.ordinal()] = simInfo.mSimName4.toString();
            } 

            // Picks the slot to display and its SIM id (gemini). With several SIMs, the widget's
            // stored slot wins unless that slot is now disabled or NONE, in which case the next
            // enabled slot is shown. With one SIM or none, the first enabled slot is shown, and
            // SIM1 is the fallback.
            SimCard Simcard = SimCard.SIM1;
            int Simcardid = 0; 
            if (simInfo.mSimIdCount > 1) {
                // The bound check comes first so a stored NONE short-circuits before it indexes
                // mSimEnable. Example: SIM1 and SIM3 enabled, stored slot SIM2 now disabled:
                // getNextSim finds SIM3, so gemini becomes mSimId3. The replacement is not written
                // back with setSimId.
                if(getSimId(id) >= SimCard.NONE.ordinal() || mSimEnable[getSimId(id)] == false) {
                    Simcard = getNextSim(getSimId(id)); 
                    if(Simcard.ordinal() == SimCard.SIM1.ordinal()) {
                        Simcard = SimCard.SIM1;
                        Simcardid = SimCard.SIM1.ordinal();
                        gemini = simInfo.mSimId1;
                    } else if(Simcard.ordinal() == SimCard.SIM2.ordinal()) {
                        Simcard = SimCard.SIM2;
                        Simcardid = SimCard.SIM2.ordinal();
                        gemini = simInfo.mSimId2;
                    } else if(Simcard.ordinal() == SimCard.SIM3.ordinal()) {
                        Simcard = SimCard.SIM3;
                        Simcardid = SimCard.SIM3.ordinal();
                        gemini = simInfo.mSimId3;
                    } else if(Simcard.ordinal() == SimCard.SIM4.ordinal()) {
                        Simcard = SimCard.SIM4;
                        Simcardid = SimCard.SIM4.ordinal();
                        gemini = simInfo.mSimId4;
                    }
                } else {
                    if(getSimId(id) == SimCard.SIM1.ordinal()) {
                        Simcard = SimCard.SIM1;
                        Simcardid = SimCard.SIM1.ordinal();
                        gemini = simInfo.mSimId1;
                    } else if(getSimId(id) == SimCard.SIM2.ordinal()) {
                        Simcard = SimCard.SIM2;
                        Simcardid = SimCard.SIM2.ordinal();
                        gemini = simInfo.mSimId2;
                    } else if(getSimId(id) == SimCard.SIM3.ordinal()) {
                        Simcard = SimCard.SIM3;
                        Simcardid = SimCard.SIM3.ordinal();
                        gemini = simInfo.mSimId3;
                    } else if(getSimId(id) == SimCard.SIM4.ordinal()) {
                        Simcard = SimCard.SIM4;
                        Simcardid = SimCard.SIM4.ordinal();
                        gemini = simInfo.mSimId4;
                    }
                }
            } else {
                // With at most one SIM the stored slot is ignored. The lowest enabled slot is
                // shown, or SIM1 when none is enabled.
                if (mSimEnable[SimCard.SIM1.ordinal()]) {
                    Simcard = SimCard.SIM1;
                    Simcardid = SimCard.SIM1.ordinal();
                    gemini = simInfo.mSimId1;
                } else if (mSimEnable[SimCard.SIM2.ordinal()]) {
                    Simcard = SimCard.SIM2;
                    Simcardid = SimCard.SIM2.ordinal();
                    gemini = simInfo.mSimId2;
                } else if(mSimEnable[SimCard.SIM3.ordinal()]) {
                    Simcard = SimCard.SIM3;
                    Simcardid = SimCard.SIM3.ordinal();
                    gemini = simInfo.mSimId3;
                } else if(mSimEnable[SimCard.SIM4.ordinal()]) {
                    Simcard = SimCard.SIM4;
                    Simcardid = SimCard.SIM4.ordinal();
                    gemini = simInfo.mSimId4;
                } else {
                    Simcard = SimCard.SIM1;
                    Simcardid = SimCard.SIM1.ordinal();
                    gemini = simInfo.mSimId1;
                }
            }
            // read and update subscriberId from current sim
            mSubscriberId = DtmUtils.getSubscriberIdbySimId(this, gemini);
            // MonthlyWidget looks up its policy with this template using equals, so it must be
            // built from the same subscriber id the policy was saved under.
            mTemplate = NetworkTemplate.buildTemplateMobileAll(mSubscriberId);
            Log.d(TAG, "computeTabFromIntent, subscriber id" + mSubscriberId);
            // The click target carries the template of the shown SIM.
            enableWidgetClick(views, id, mTemplate);

            if (simInfo.mSimIdCount > 1) {
                // A null name is shown as empty text and logged.
                final String simString = mSimName[Simcard.ordinal()];
                if (simString != null) {
                    updateSimCardName(views, Simcardid, simString);
                } else {
                    updateSimCardName(views,Simcardid, "");
                    Log.w(TAG, "Null name string on SIM" + Simcard);
                }
                // The tab points at the next enabled slot after the shown one, wrapping to the
                // lowest.
                enableSimTab(views, id, getNextSim(Simcard.ordinal()));
                // True only when the displayed slot is the one that carries mobile data.
                mShowMobileLimit = (mSimActive[SimCard.SIM1.ordinal()] && Simcard == SimCard.SIM1)
                                || (mSimActive[SimCard.SIM2.ordinal()] && Simcard == SimCard.SIM2)
                                || (mSimActive[SimCard.SIM3.ordinal()] && Simcard == SimCard.SIM3)
                                || (mSimActive[SimCard.SIM4.ordinal()] && Simcard == SimCard.SIM4);
            } else {
                final String simString = mSimName[Simcard.ordinal()];
                if (simString != null) {
                    // With one SIM the name is passed with NONE as the slot index instead of the
                    // slot's own index.
                    updateSimCardName(views, SimCard.NONE.ordinal(), simString);
                } else {
                    updateSimCardName(views, SimCard.NONE.ordinal(), "");
                    Log.w(TAG, "Null name string on SIM");
                }
                try {
                    // If the telephony call throws, mShowMobileLimit keeps its value from the
                    // previous call, or false at first.
                    mShowMobileLimit = TelephonyManager.from(this).isDataEnabled();
                } catch (RuntimeException e) {
                }
            }
            return views;
        }

        /**
         * The displayed slot is kept per widget in the AppWidgetManager options under
         * KEY_WIDGET_SIM_SLOT, so it outlives this service instance. It defaults to SIM1.
         */
        public int getSimId(int id) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            Bundle options = appWidgetManager.getAppWidgetOptions(id);
            return options.getInt(KEY_WIDGET_SIM_SLOT,SimCard.SIM1.ordinal());
        }
        
        private void setSimId(int id,int simId) {

            // updateAppWidgetOptions merges this bundle into the widget's existing options, so
            // only the slot key changes.
            Bundle bundle = new Bundle();

            bundle.putInt(KEY_WIDGET_SIM_SLOT, simId);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            appWidgetManager.updateAppWidgetOptions(id, bundle);
        }

        /**
         * Searches forward from the slot after index for an enabled slot, then wraps from SIM1 up
         * to just before index. The slot at index itself is never tested. If no other slot is
         * enabled, the slot at index is returned, or SIM1 when index is not one of the four.
         * Example: with SIM1, SIM2 and SIM4 enabled, starting from SIM2 finds SIM4. Starting from
         * SIM4, the first loop finds nothing and the wrap returns SIM1.
         */
        private SimCard getNextSim(int index) {
            int nextSimIndex = index;
            SimCard sim;
            for(int i = index+1; i <SimCard.NONE.ordinal(); i++) {
                if(mSimEnable[i]) {
                    nextSimIndex = i;
                    break;
                }    
            } 
            if(nextSimIndex == index) {
                for(int i = SimCard.SIM1.ordinal(); i < index; i++) {
                    if(mSimEnable[i]) {
                        nextSimIndex = i;
                        break;
                    }    
                }
            }
            
            sim = SimCard.SIM1; 
            if(nextSimIndex == SimCard.SIM1.ordinal()) {
                sim = SimCard.SIM1;
            } else if(nextSimIndex == SimCard.SIM2.ordinal()) {
                sim = SimCard.SIM2;
            } else if(nextSimIndex == SimCard.SIM3.ordinal()) {
                sim = SimCard.SIM3;
            } else if(nextSimIndex == SimCard.SIM4.ordinal()) {
                sim = SimCard.SIM4;
            }

            return sim;
        }
    }
}
