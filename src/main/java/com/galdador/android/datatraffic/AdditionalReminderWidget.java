/*
 * Builds the extra data-traffic reminder shown on a dual-card widget, on top of what the parent
 * service already draws. The widget's update passes through updateUI, which lets the parent build
 * the views and then calls updateAdditionalInfo. That method reads the reminder settings from
 * Settings.System and picks a daily, weekly or custom period window. It sums mobile traffic in
 * that window through DtmUtils and draws usage in megabytes, plus a progress bar against the
 * warning amount when both the limit display and the reminder are on. Time comes from the NTP
 * trusted clock when it has a cached value.
 */
package com.galdador.android.datatraffic;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.NtpTrustedTime;
import android.util.TrustedTime;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AdditionalReminderWidget extends DualCardDtmWidget {
    /**
     * Settings.System keys that hold the reminder configuration; updateAdditionalInfo reads all of
     * them on every refresh.
     */
    static final String KEY_ENABLED = "enabled";

    static final String KEY_PERIOD_BEGINNING = "period_beginning";
    static final String KEY_PERIOD_END = "period_end";
    static final String KEY_CURRENT_MODE = "mode";
    static final String KEY_DAIYLY_WARNING_FLOW = "daily_warning_flow";
    static final String KEY_WEEKLY_CYCLE_BEGINNING = "weekly_cycle_beginning";
    static final String KEY_WEEKLY_WARNING_FLOW = "weekly_warning_flow";
    static final String KEY_PERIOD_WARNING_FLOW = "period_warning_flow";

    public static final int FALSE = 0;
    public static final int TRUE = 1;

    /**
     * Values stored under KEY_CURRENT_MODE; the switch in updateAdditionalInfo handles only DAILY,
     * WEEKLY and PERIOD.
     */
    public static final int DAILY = 0;
    public static final int WEEKLY = 1;
    public static final int PERIOD = 2;
    public static final int TOTAL = 3;

    /**
     * Ties the provider to its nested service through mServiceClass, a field not declared in this
     * class.
     */
    public AdditionalReminderWidget() {
        mServiceClass = AdditionalReminderWidgetService.class;
    }

    public static class AdditionalReminderWidgetService extends DualCardDtmWidgetService {

        /**
         * Last mode read from settings; -1 until the first updateAdditionalInfo call.
         */
        private int mDataPlanMode = -1;

        @Override
        public Intent getComponentIntent() {
            return new Intent(this, AdditionalReminderWidget.class);
        }

        @Override
        public ComponentName getComponentName() {
            return new ComponentName(this, AdditionalReminderWidget.class);
        }

        /**
         * Uses the NTP-based time once the trusted clock has a cached value, otherwise the device
         * clock, so windows still work before any sync.
         */
        private long currentTimeMillis() {
            return mTime.hasCache() ? mTime.currentTimeMillis() : System.currentTimeMillis();
        }

        // Refresh the trusted time once the cached value is older than a day
        private void maybeRefreshTrustedTime() {
            if (mTime.getCacheAge() > DateUtils.DAY_IN_MILLIS) {
                mTime.forceRefresh();
            }
        }

        @Override
        RemoteViews updateUI(int id) {
            // The parent builds the base views first; the reminder fields are then written into
            // that same RemoteViews object.
            RemoteViews views = super.updateUI(id);
            updateAdditionalInfo(views, id);
            return views;
        }

        /**
         * Set again on every updateAdditionalInfo call, before currentTimeMillis and
         * maybeRefreshTrustedTime read it.
         */
        private TrustedTime mTime;

        /**
         * Picks a time window by mode, sums traffic from its start up to now, draws the result and
         * pushes the views to the widget manager itself.
         */
        public void updateAdditionalInfo(RemoteViews views, int appWidgetId) {
            final boolean additionalDataEnabled;
            final ContentResolver resolver = getContentResolver();
            additionalDataEnabled = Settings.System.getInt(resolver, KEY_ENABLED, FALSE) == TRUE;
            mTime = NtpTrustedTime.getInstance(this);
            // The refresh has to run before currentTime is taken so a stale cache is renewed
            // first.
            maybeRefreshTrustedTime();
            final Resources res = getResources();
            final long currentTime = currentTimeMillis();
            long end, warningBytes;
            // Writes 0.0 MB first; the branches below overwrite it with the real amount.
            DtmWidget.updateUsage(views, res.getString(R.string.dtm_mb, 0.0f));
            mDataPlanMode = Settings.System.getInt(resolver, KEY_CURRENT_MODE,
                    DAILY);
            long totalBytes, beginTime;
            switch (mDataPlanMode) {
                case DAILY:
                    warningBytes = Settings.System.getLong(resolver,
                            KEY_DAIYLY_WARNING_FLOW, 0);
                    // From midnight today up to now; a call at 14:30 counts traffic since 00:00
                    // the same day.
                    beginTime = DtmUtils.computeLastDayBoundary(currentTime);
                    end = DtmUtils.computeNextDayBoundary(currentTime);
                    totalBytes = DtmUtils.getTotalBytes(mNetworkStats, mTemplate, beginTime,
                            currentTime);
                    DtmWidget.updateModeTitle(views, getString(R.string.dtm_daily));
                    break;

                case WEEKLY:
                    // The weekday is stored as a long and narrowed to int for the
                    // Calendar.DAY_OF_WEEK helpers.
                    final int weeklyCycleBegin = (int) Settings.System.getLong(resolver,
                            KEY_WEEKLY_CYCLE_BEGINNING, 0);
                    warningBytes = Settings.System.getLong(resolver,
                            KEY_WEEKLY_WARNING_FLOW, 0);

                    beginTime = DtmUtils.computeLastWeekDayBoundary(weeklyCycleBegin,
                            currentTime);
                    end = DtmUtils.computeNextWeekDayBoundary(weeklyCycleBegin,
                            currentTime);
                    totalBytes = DtmUtils.getTotalBytes(mNetworkStats, mTemplate, beginTime,
                            currentTime);
                    DtmWidget.updateModeTitle(views, getString(R.string.dtm_weekly));

                    break;

                case PERIOD:
                    warningBytes = Settings.System.getLong(resolver,
                            KEY_PERIOD_WARNING_FLOW, 0);
                    // The period begin and end are stored as epoch milliseconds; traffic is still
                    // summed only up to now, not up to end.
                    beginTime = Settings.System.getLong(resolver,
                            KEY_PERIOD_BEGINNING, 0);
                    end = Settings.System.getLong(resolver,
                            KEY_PERIOD_END, 0);
                    totalBytes = DtmUtils.getTotalBytes(mNetworkStats, mTemplate, beginTime,
                            currentTime);
                    final SimpleDateFormat sdfp = new SimpleDateFormat("MM/dd");
                    DtmWidget.updateModeTitle(
                            views,
                            getString(R.string.dtm_period_hint,
                                    sdfp.format(new Date(beginTime)),
                                    sdfp.format(new Date(end))));
                    break;

                default:
                    // Any other stored mode, TOTAL included, ends here and the widget is not
                    // updated.
                    throw new IllegalArgumentException("unknown warning mode");
            }
            // The bar and the warning text appear only when the limit display is on and the
            // reminder is enabled.
            if (mShowMobileLimit && additionalDataEnabled) {
                int barColor = R.drawable.progress_bar_green;
                // Green until usage reaches the warning amount; at exactly equal bytes the bar
                // already turns yellow.
                if (totalBytes >= warningBytes) {
                    barColor = R.drawable.progress_bar_yellow;
                }

                // Fill ratio is usage over warning as a float, e.g. 30 MB of 60 MB gives 0.5.
                DtmWidget.updateHistogram(views, this, totalBytes
                        / (warningBytes * 1.0f), barColor);

                DtmWidget.displayWarningOrLimitText(views, true);

                // Bytes divided by 1048576 gives mebibytes; 52428800 bytes shows as 50.0.
                final String usage = String.format(res.getString(R.string.dtm_mb),
                        totalBytes / 1048576f);
                final String total = String.format(res.getString(R.string.dtm_mb),
                        warningBytes / 1048576f);

                DtmWidget.updateUsage(views, usage);
                DtmWidget.updateWarningOrLimit(views, total);

            } else {

                // With the reminder off, hides the warning text and clears the bar but still shows
                // the measured usage.
                DtmWidget.displayWarningOrLimitText(views, false);
                DtmWidget.updateHistogram(views, this, 0.0f, 0);
                final String usage = String.format(res.getString(R.string.dtm_mb),
                        totalBytes / 1048576f);

                DtmWidget.updateUsage(views, usage);
            }
            // Pushes the finished views here, so updateUI's caller gets views that have already
            // been sent.
            mAppWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
