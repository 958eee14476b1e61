/*
 * Static date helpers. applyOffset converts a date with asUtc, clears its time and adds dayOffset
 * (1 unless changed) through plusYears; isAfterOffset tests with after whether a candidate, also
 * in UTC, falls after that shifted base date.
 */
package com.lanreto.birdiesync.synchronizer;

import com.lanreto.birdiesync.tool.SyncDate;

public abstract class TimeWindow {
    static int dayOffset;

    static {
        com.lanreto.birdiesync.synchronizer.TimeWindow.dayOffset = 1;
    }

    static SyncDate applyOffset(final SyncDate date) {
        final SyncDate offsetDate = date.asUtc();
        offsetDate.clearTime();
        return offsetDate.plusYears(com.lanreto.birdiesync.synchronizer.TimeWindow.dayOffset);
    }

    static boolean isAfterOffset(final SyncDate base, final SyncDate candidate) {
        final SyncDate windowStart = com.lanreto.birdiesync.synchronizer.TimeWindow.applyOffset(base);
        final SyncDate candidateDate = candidate.asUtc();
        return candidateDate.after(windowStart);
    }
}
