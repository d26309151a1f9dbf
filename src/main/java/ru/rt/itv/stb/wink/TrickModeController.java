package ru.rt.itv.stb.wink;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Emulates fast-forward and rewind by repeated seeks, timing each step so playback moves about
 * seekInterval times speed per step.
 */
public class TrickModeController {
    static final String TAG = "PlayerExo.TrickModeController";
    static final long mSeekDefaultIntervalMs = 3000; // seek 3 secs intervals
    static final long mDefaultWindowSizeMs = 600000;
    // allowed deviation of the trick step time
    private final long mInaccuracyLimitMs = 50;
    public static final long defaultPositionInWindowMs = 300000;

    public static class WindowParameters {
        public long startTimeMs;
        public long endTimeMs;
        public WindowParameters(long currentTimeMs) {
            // The window is centred on the given time, 5 minutes either side, so it spans 10
            // minutes.
            this.startTimeMs = currentTimeMs - defaultPositionInWindowMs;
            this.endTimeMs = currentTimeMs + defaultPositionInWindowMs;
        }
    }

    private static void ERROR(String str) {
        Log.e(TAG, str);
    }
    private static void LOG(String str) {
        Log.d(TAG, str);
    }
    private static void TRACE(String str) {
        Log.v (TAG, str);
    }

    public long mPositionBeforeSeek = C.TIME_UNSET;

    private PlayerExo mPlayerExo;
    private ElapsedTimer mElapsedTimer = new ElapsedTimer();
    private float mTrickSpeed = 0;
    private Timer mTimer = null;
    private boolean mCancelled = false;
    private long mLastChunkDurationMs = C.TIME_UNSET;
    private long mWindowStartTimeMs = C.TIME_UNSET;

    public long getWindowStartTimeMs() {
        return mWindowStartTimeMs;
    }

    public void setWindowStartTimeMs(long windowStartTimeMs) {
        mWindowStartTimeMs = windowStartTimeMs;
    }

    public TrickModeController(PlayerExo player) {
        mPlayerExo = player;
    }

    private void handleWindowBorder() {
        LOG("handle window border");
        mPlayerExo.updateTrickWindow();
        mElapsedTimer.invalidate();
        mPositionBeforeSeek = C.TIME_UNSET;
    }

    public synchronized void cancel() {
        LOG("cancel trick mode");
        mCancelled = true;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void setTrickSpeed(float newTrickSpeed) {
        LOG("set trick speed to: " + newTrickSpeed);
        mElapsedTimer.invalidate();
        mPositionBeforeSeek = C.TIME_UNSET;
        mTrickSpeed = newTrickSpeed;
    }

    public float trickSpeed() {
        return mTrickSpeed;
    }

    public void setLastChunkDurationMs(long chunkDuration) {
        LOG("Update last chunk duration: " + chunkDuration);
        mLastChunkDurationMs = chunkDuration;
    }

    /**
     * A known chunk duration longer than 3 s widens the step; for example, 6000 ms chunks give a
     * 6000 ms seek interval.
     */
    private long getSeekIntervalMs() {
        long seekIntervalMs = mSeekDefaultIntervalMs;
        if (mLastChunkDurationMs != C.TIME_UNSET)
            seekIntervalMs = Math.max(mLastChunkDurationMs, mSeekDefaultIntervalMs);
        return seekIntervalMs;
    }

    public void trickStep() {
        long currentPos = mPlayerExo.getPositionInPlaylist();
        long trickPositionDelta = mPlayerExo.position();

        // A negative player position is taken to mean a live stream, where position is an offset
        // behind the live edge.
        boolean isLiveStream = (trickPositionDelta < 0);
        long seekIntervalMs = getSeekIntervalMs();

        // calculate timer delta
        long lastStepTime;
        boolean isFirstStep = (mPositionBeforeSeek == C.TIME_UNSET || !mElapsedTimer.isValid());
        if (isFirstStep) {
            LOG("First trick step");
            // The speed is cast to long, so a speed between -1 and 1 becomes 0 and this division
            // throws.
            lastStepTime = Math.abs(seekIntervalMs / (long)mTrickSpeed);
        }
        else
            lastStepTime = mElapsedTimer.elapsed();
        // For example, a 3000 ms interval at speed 4 gives 750 ms between steps.
        long nextStepTime = Math.abs((mTrickSpeed > 0 ? seekIntervalMs : -seekIntervalMs) / (long)mTrickSpeed);
        long timerDelta = nextStepTime - lastStepTime;
        TRACE(String.format("trick step delta time: %.3fs", ((double) timerDelta/1000)));

        // calculate future time seek - to the future or to the past
        long newWindowPos = 0;

        if (Math.abs(timerDelta) < mInaccuracyLimitMs) // timeDelta is too small, just increase seek position by trick speed and seekIntervalMs
            newWindowPos = currentPos + (mTrickSpeed > 0 ? seekIntervalMs : -seekIntervalMs);
        else {
            // The step came early, so the same step is retried after the remaining time; the
            // previous timer is cancelled, and none is made once the controller is cancelled.
            if (timerDelta > 0) { // process had too small execution time - delay next trick step to accomplish seek interval time
                TRACE("make throttling");
                synchronized (this) {
                    if (mCancelled)
                        return;
                    if (mTimer != null)
                        mTimer.cancel();
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        public void run() { trickStep(); }
                    }, timerDelta);
                }
                return;
            } else { // process had too large execution time - speed up trick step and prolonged trick position
                // The step came late, so the jump scales with the actual time elapsed; speed 4
                // after 1000 ms moves 4000 ms.
                newWindowPos = currentPos + lastStepTime * (long)mTrickSpeed;
                TRACE(String.format("speed up trick step, new position %.3fs", ((double) newWindowPos/1000)));
            }
        }

        // check for live edge
        long newPosLiveEdge = newWindowPos; //try to jump until new trick pos is reached

        if (isLiveStream) {
            // offset of the new position relative to the live edge
            newPosLiveEdge += trickPositionDelta - currentPos;
            TRACE(String.format("jump params currentPos: %.3fs, newPos: %.3fs, delta position: %.3fs, offset: %.3fs, new offset: %.3fs",
                                ((double) currentPos/1000),
                                ((double) newWindowPos/1000),
                                ((double) (newWindowPos - currentPos)/1000),
                                ((double) trickPositionDelta/1000),
                                ((double) newPosLiveEdge/1000)));
        }

        // check if we pass the live edge
        if (isLiveStream && newPosLiveEdge + seekIntervalMs > 0) {
            TRACE("live edge is reached");
            mPlayerExo.playerStateChanged(mPlayerExo.getNativeContext(), false, Player.STATE_ENDED);
            return;
        }
        // check that we obtain last segments of content (not segments of our trick window that are also behind virtual end of stream)
        // we should keep some space (seek Interval duration) for last segment
        // check that virtual end of stream (with last chunks size) reached for non-live streams
        long duration = mPlayerExo.getDuration();
        // Two intervals are kept before the end so the final segment stays playable.
        if (duration != C.TIME_UNSET && (newWindowPos + 2 * seekIntervalMs >= duration )) { // if stream ends
            LOG("end of playlist is reached");
            if (isLiveStream) // if it is live stream - check window border
                handleWindowBorder();
            else
                mPlayerExo.playerStateChanged(mPlayerExo.getNativeContext(), false, Player.STATE_ENDED);

        } else if (newWindowPos < 0) { // we are at the begin edge
            LOG("begin is reached");
            if (isLiveStream)
                handleWindowBorder();
            else { // we are at the begin edge of our non-live trick window - need to stop trick mode and play from begin
                mPlayerExo.setPosition(0);
                mPlayerExo.setSpeed(1.0f);
            }
        } else { // continue trick mode
            TRACE(String.format("continue seek, current position, new position %.3fs", ((double) newWindowPos/1000)));
            // The position and timer are only recorded for a continued step; border and end paths
            // leave the next step marked as first.
            mPositionBeforeSeek = currentPos;
            mElapsedTimer.start();
            mPlayerExo.setPositionInPlaylist(newWindowPos);
        }
    }
}
