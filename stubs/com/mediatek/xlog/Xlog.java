/*
 * Stand-in for MediaTek's Xlog, which the MediaTek platform ships and no registry serves.
 * It hands the app's log lines on to android.util.Log.
 */
package com.mediatek.xlog;

import android.util.Log;

public final class Xlog {
    private Xlog() {
    }

    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }
}
