/*
 * Stand-in for MediaTek's TelephonyManagerEx, which the MediaTek platform ships and no registry
 * serves. Per-slot SIM state and subscriber id come from the host's TelephonyManager: the state by
 * slot, the subscriber id from the TelephonyManager of the slot's active subscription.
 */
package com.mediatek.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public final class TelephonyManagerEx {
    private final Context mContext;

    private TelephonyManagerEx(Context context) {
        mContext = context;
    }

    public static TelephonyManagerEx getDefault() {
        return new TelephonyManagerEx(ActivityThread.currentApplication());
    }

    public int getSimState(int slotId) {
        return TelephonyManager.from(mContext).getSimState(slotId);
    }

    public String getSubscriberId(int slotId) {
        SubscriptionInfo info = SubscriptionManager.from(mContext)
                .getActiveSubscriptionInfoForSimSlotIndex(slotId);
        if (info == null) {
            return null;
        }
        return TelephonyManager.from(mContext).createForSubscriptionId(info.getSubscriptionId())
                .getSubscriberId();
    }
}
