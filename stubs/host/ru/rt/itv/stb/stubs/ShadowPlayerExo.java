package ru.rt.itv.stb.stubs;

import com.google.android.exoplayer2.Format;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.rt.itv.stb.wink.PlayerExo;

/** The native side's part of PlayerExo: records each call (see NativeSide). */
@Implements(PlayerExo.class)
public class ShadowPlayerExo {
    @Implementation
    protected void notifySubtitlesGot(long contextPtr, String subtitles, boolean subtitlesEnabled) {
        NativeSide.record("notifySubtitlesGot", contextPtr, subtitles, subtitlesEnabled);
    }

    @Implementation
    protected void notifyPositionChanged(long contextPtr) {
        NativeSide.record("notifyPositionChanged", contextPtr);
    }

    @Implementation
    protected void notifyFirstFrameRendered(long contextPtr) {
        NativeSide.record("notifyFirstFrameRendered", contextPtr);
    }

    @Implementation
    protected void notifyTracksChanged(long contextPtr) {
        NativeSide.record("notifyTracksChanged", contextPtr);
    }

    @Implementation
    protected void notifyAudioTrackChanged(long contextPtr, int trackId, Format format) {
        NativeSide.record("notifyAudioTrackChanged", contextPtr, trackId, format);
    }

    @Implementation
    protected void notifySubtitlesTrackChanged(long contextPtr) {
        NativeSide.record("notifySubtitlesTrackChanged", contextPtr);
    }

    @Implementation
    protected void notifyLoadCompleted(long contextPtr, String url) {
        NativeSide.record("notifyLoadCompleted", contextPtr, url);
    }

    @Implementation
    protected void notifyLoadError(long contextPtr, String url, int contentType,
                                   int networkErrorType, int httpErrorCode, String message) {
        NativeSide.record("notifyLoadError", contextPtr, url, contentType, networkErrorType,
                httpErrorCode, message);
    }

    @Implementation
    protected void playerStateChanged(long contextPtr, boolean isPlaying, int playerState) {
        NativeSide.record("playerStateChanged", contextPtr, isPlaying, playerState);
    }

    @Implementation
    protected void playbackParametersChanged(long contextPtr, float speed) {
        NativeSide.record("playbackParametersChanged", contextPtr, speed);
    }

    @Implementation
    protected void playerError(long contextPtr, int errorCode, String errorDescription) {
        NativeSide.record("playerError", contextPtr, errorCode, errorDescription);
    }

    @Implementation
    protected void requestDrmToken(long contextPtr) {
        NativeSide.record("requestDrmToken", contextPtr);
    }

    @Implementation
    protected void reportPlayerError(long contextPtr, int type, String errorDescription) {
        NativeSide.record("reportPlayerError", contextPtr, type, errorDescription);
    }
}
