/*
 * Holds debug counters as static fields and copies them to and from SharedPreferences. Saving uses
 * apply, so the write completes in the background; loading falls back to 0 for any key not yet
 * stored.
 */
package com.tortano.handheldneighbor.util;

import android.content.SharedPreferences;

public class DebugStats {
    public static boolean debugFlag = false;
    public static int allCount;
    public static int successCount;
    public static float successRate;

    public static void saveToPreferences(SharedPreferences sp) {
        sp.edit()
                .putInt("debug_all_count", allCount)
                .putInt("debug_successful_count", successCount)
                .putFloat("debug_success_rote", successRate)
                .apply();
    }

    public static void loadFromPreferences(SharedPreferences sp) {
        allCount = sp.getInt("debug_all_count", 0);
        successCount = sp.getInt("debug_successful_count", 0);
        successRate = sp.getFloat("debug_success_rote", 0);
    }
}
