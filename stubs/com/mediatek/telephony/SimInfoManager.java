/*
 * Stand-in for MediaTek's SimInfoManager, which the MediaTek platform ships and no registry serves.
 * The inserted SIMs are the host's active subscriptions, each with its slot index and display name.
 */
package com.mediatek.telephony;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

public final class SimInfoManager {
    private SimInfoManager() {
    }

    public static List<SimInfoRecord> getInsertedSimInfoList(Context context) {
        List<SimInfoRecord> records = new ArrayList<SimInfoRecord>();
        List<SubscriptionInfo> infos = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                // Only the slot and display name are filled in here, whereas MediaTek's record
                // also carries fields such as the ICC id.
                SimInfoRecord record = new SimInfoRecord();
                record.mSimSlotId = info.getSimSlotIndex();
                record.mDisplayName = info.getDisplayName() == null ? null : info.getDisplayName().toString();
                records.add(record);
            }
        }
        return records;
    }

    public static class SimInfoRecord {
        public int mSimSlotId;
        public String mDisplayName;
    }
}
