/*
 * Remembers the wall-clock moment a pause refers to and reports how far that moment lies behind
 * now. A null value means no pause is in progress, and both stopPause and invalidate restore it.
 */
package ru.rt.itv.stb.wink;

import com.google.android.exoplayer2.C;

public class TvOnPauseController {
    static final String TAG = "PlayerExo.TvOnPauseController";

    private static void ERROR(String str) {
        Log.e(TAG, str);
    }
    private static void LOG(String str) {
        Log.d(TAG, str);
    }
    private static void INFO(String str) {
        Log.i(TAG, str);
    }

    private Long mPositionTimeBeforePauseMs = null;

    public void startPauseForOffsetMs(long pauseOffsetMs) {
        // abs treats positive and negative offsets the same: at time T, both 5000 and -5000 store
        // T - 5000.
        mPositionTimeBeforePauseMs = System.currentTimeMillis() - Math.abs(pauseOffsetMs);
        LOG("update stored pause position to: " + mPositionTimeBeforePauseMs);
    }

    public boolean isPauseStarted() {
        return mPositionTimeBeforePauseMs != null;
    }

    public void stopPause() {
        invalidate();
    }

    public void invalidate() {
        mPositionTimeBeforePauseMs = null;
    }

    /**
     * Returns a negative value: if T - 5000 was stored and this is called 2000 ms later, it
     * returns -7000. C.TIME_UNSET is returned when no pause is stored.
     */
    public long getOffsetFromCurrentTime() {
        return mPositionTimeBeforePauseMs != null ? mPositionTimeBeforePauseMs - System.currentTimeMillis() : C.TIME_UNSET;
    }
}
