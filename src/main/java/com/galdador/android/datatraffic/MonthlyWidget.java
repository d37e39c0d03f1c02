/*
 * Shows the current billing cycle's mobile data use for the SIM a widget displays, measured
 * against that SIM's limit or warning. updateUI first runs the inherited slot selection, which
 * sets mTemplate and mShowMobileLimit. It then finds the policy for mTemplate, sums traffic from
 * the cycle start to now, picks a bar fill and colour, and pushes the views to the host. With no
 * policy, or with data off for the shown SIM, only the plain usage figure is drawn.
 */
package com.galdador.android.datatraffic;

import android.content.ComponentName;
import android.content.Intent;
import android.net.NetworkPolicy;
import android.net.NetworkPolicyManager;
import android.widget.RemoteViews;

public class MonthlyWidget extends DualCardDtmWidget {
    public static final String TAG = "DTM/MonthlyWidget";

    public MonthlyWidget() {
        mServiceClass = MonthlyWidgetService.class;
    }

    public static class MonthlyWidgetService extends DualCardDtmWidgetService {
        @Override
        public Intent getComponentIntent(){
            return new Intent(this, MonthlyWidget.class);
        }
        @Override
        public ComponentName getComponentName(){
            return new ComponentName(this, MonthlyWidget.class);
        }
        @Override
        RemoteViews updateUI(int id){
            // Must come first: it picks the slot and sets mTemplate, mShowMobileLimit and the
            // policy cache used below.
            final RemoteViews views = super.updateUI(id);
            // -1 and 0 are placeholders for when no policy matches. That path clears
            // mShowMobileLimit and never reads them.
            long limitBytes = -1;
            long warningBytes = 0;
            final NetworkPolicy policy = getPolicy(mTemplate);
            if (policy != null) {
                limitBytes = policy.limitBytes;
                warningBytes = policy.warningBytes;
            } else {
                mShowMobileLimit = false;
            }

            updateModeTitle(views, getString(R.string.dtm_monthly));
            // Placeholder usage text, which both branches below overwrite.
            updateUsage(views, getResources().getString(R.string.dtm_mb, 0.0f));

            long totalBytes = 0;
            if (policy != null) {
                final long end = System.currentTimeMillis();
                // Start of the first cycle range yielded by cycleIterator, in epoch milliseconds.
                // Usage is summed from there to now.
                final long start = NetworkPolicyManager.cycleIterator(policy).next().first
                        .toInstant().toEpochMilli();
                totalBytes = DtmUtils.getTotalBytes(mNetworkStats, policy.template, start, end);
            }

            final boolean isWarning = warningBytes != NetworkPolicy.WARNING_DISABLED;
            if (mShowMobileLimit && (limitBytes != NetworkPolicy.LIMIT_DISABLED || isWarning)) {
                // Enabled mobile data, with a limit or a warning to draw against
                boolean isLimit = limitBytes != NetworkPolicy.LIMIT_DISABLED;
                // The bar scales to the limit when one is set, otherwise to the warning. Example:
                // limit 1073741824 bytes, warning 734003200 and use of 805306368 is under the
                // limit but over the warning, so the bar is yellow at 0.75.
                long setMax = isLimit ? limitBytes : warningBytes;
                if (isLimit) {
                    if (totalBytes >= limitBytes) {
                        updateHistogram(views, this, 1.0f, R.drawable.progress_bar_red);
                    } else if (isWarning && totalBytes >= warningBytes) {
                        updateHistogram(views, this, totalBytes / (1.0f * setMax), R.drawable.progress_bar_yellow);
                    } else {
                        updateHistogram(views, this, totalBytes / (1.0f * setMax), R.drawable.progress_bar_green);
                    }
                } else {
                    // No limit set, but warning could be
                    updateModeTitle(views, getString(R.string.dtm_monthly_warning));
                    if (totalBytes >= warningBytes) {
                        updateHistogram(views, this, totalBytes / (1.0f * setMax), R.drawable.progress_bar_yellow);
                    } else {
                        updateHistogram(views, this, totalBytes / (1.0f * setMax), R.drawable.progress_bar_green);
                    }                    
                }
                displayWarningOrLimitText(views, true);

                String byteLimit = getResources().getString(R.string.dtm_mb);
                // Byte counts are divided by 1048576, so a 1073741824-byte limit becomes 1024.0
                // before dtm_mb formats it.
                String limitWarning = String.format(byteLimit, setMax / 1048576.000f);
                String textUsage = String.format(byteLimit, totalBytes / 1048576.000f);

                updateUsage(views, textUsage);
                updateWarningOrLimit(views, limitWarning);
            } else {
                // No policy for this SIM, a policy with neither limit nor warning, or its data is
                // not in use
                displayWarningOrLimitText(views, false);
                // A full bar drawn with drawable 0 and no limit text.
                updateHistogram(views, this, 1.0f, 0);
                String byteLimit = getResources().getString(R.string.dtm_mb);
                String textUsage = String.format(byteLimit, totalBytes / 1048576.000f);
                updateUsage(views, textUsage);
            }

            // Pushes the views, since the inherited updateUI only returns them.
            mAppWidgetManager.updateAppWidget(id, views);
            return views;
        }
    }

}
