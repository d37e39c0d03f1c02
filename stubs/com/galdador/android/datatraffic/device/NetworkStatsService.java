/*
 * Stand-in for the phone's network stats service ("netstats"), a part of the device that the app
 * only talks to. It records mobile traffic per subscriber id and answers a summary with the bytes
 * of the subscribers that the template matches, inside the asked window; the host registers it
 * with the service manager and records the traffic.
 */
package com.galdador.android.datatraffic.device;

import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkIdentity;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class NetworkStatsService extends INetworkStatsService.Default {
    private static class Sample {
        final String mSubscriberId;
        final long mTime;
        final long mBytes;

        Sample(String subscriberId, long time, long bytes) {
            mSubscriberId = subscriberId;
            mTime = time;
            mBytes = bytes;
        }
    }

    private final List<Sample> mSamples = new ArrayList<Sample>();

    /** Records bytes that the SIM with this subscriber id moved over mobile data at the given time. */
    public synchronized void recordMobileTraffic(String subscriberId, long time, long bytes) {
        mSamples.add(new Sample(subscriberId, time, bytes));
    }

    private synchronized long sum(NetworkTemplate template, long start, long end) {
        long total = 0;
        for (Sample sample : mSamples) {
            NetworkIdentity ident = new NetworkIdentity(ConnectivityManager.TYPE_MOBILE, 0,
                    sample.mSubscriberId, null, false, true, true, 0, -1);
            // A sample counts in full when its time falls inside the inclusive window, unlike
            // Android, which prorates bucket bytes across the window's edges.
            if (sample.mTime >= start && sample.mTime <= end && template.matches(ident)) {
                total += sample.mBytes;
            }
        }
        return total;
    }

    @Override
    public INetworkStatsSession openSession() {
        return new INetworkStatsSession.Default() {
            @Override
            public NetworkStats getSummaryForNetwork(NetworkTemplate template, long start, long end) {
                // All matched bytes are reported as received and none as sent, unlike Android,
                // which splits each entry into received and transmitted bytes and packets.
                return new NetworkStats(SystemClock.elapsedRealtime(), 1)
                        .insertEntry(NetworkStats.IFACE_ALL, sum(template, start, end), 0, 0, 0);
            }
        };
    }
}
