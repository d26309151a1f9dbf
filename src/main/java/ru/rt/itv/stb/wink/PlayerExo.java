/*
 * Wraps an ExoPlayer instance and reports its events to native code through native callbacks that
 * all carry one context pointer. initPlayer builds, on the UI thread, the track selector, load
 * control, renderers and a DASH (with Widevine DRM), HLS or progressive media source. The playback
 * controls (pause, resume, position, seeking, speed, aspect ratio) hop to the UI thread and wait
 * for the result. Live content is addressed by zero or negative millisecond offsets from the live
 * edge; these become URL query parameters plus an absolute target that is applied when the
 * timeline arrives. Negative and fast speeds run a trick mode controller instead of ExoPlayer
 * speeds. DRM key requests block in getDrmToken until native code delivers a token or an error,
 * and the token's contentRef is then checked against the PSSH kept from the last parsed DASH
 * manifest.
 */
package ru.rt.itv.stb.wink;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.BaseTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

import shaka.media.WidevinePsshDataOuterClass;

/**
 * Implements IDrmTokenProvider so the DRM callback can ask for tokens through getDrmToken. It also
 * implements AnalyticsListener, so the analytics collector built in initPlayerInternal forwards
 * format, load and DRM events to the overrides further down.
 */
public class PlayerExo implements IDrmTokenProvider, AnalyticsListener {
    static final String TAG = "PlayerExo";
    static final boolean ENABLE_EVENT_LOGGER = false;
    /**
     * Returned when no current track is found, and accepted by setTextTrack as the request to turn
     * subtitles off.
     */
    static final int INVALID_TRACK_ID = -1;
    static final int DISCONTINUITY_TIME_US = 5_000_000; // 5 seconds

    /**
     * Codes handed to native code through processError (playerError) and reportPlayerError;
     * changing a value changes what native code receives.
     */
    public static final class ErrorTypes {
        public static final int DRM                     = 0; // To process drm component error codes only
        public static final int DRM_EMPTY_TOKEN_FIELD   = 1; // Empty field in drm token
        public static final int DRM_CONTENT_REF_MISMATCH = 2; // Different content ref in drm token and pssh

        public static final int NETWORK_ERROR           = 3;
        public static final int TIMEOUT                 = 4;
        public static final int PLAYLIST_MALFORMED      = 5;
        public static final int AUDIO_DISCONTINUITY     = 6;
        public static final int OTHER                   = 7;
    }

    /**
     * Values passed as networkErrorType to notifyLoadError. onLoadError picks one from the
     * exception type and, for data source errors, from its cause.
     */
    public static final class NetworkErrorTypes {
        public static final int INTERNAL                = 1;
        public static final int INVALID_URL             = 2;
        public static final int HTTP_ERROR              = 3;  // For 4xx 5xx errors
        public static final int RESOLVE_FAILED          = 4;
        public static final int TIMEOUT                 = 5;
        public static final int NO_ROUTE_TO_HOST        = 6;
        public static final int FAILED_TO_CONNECT       = 7;
        public static final int PLAYLIST_MALFORMED      = 8;
        public static final int SSL                     = 9;
    }
    /**
     * Codes accepted by setAspectRatio. convertAspectRatioToResizeMode maps only Zoom, Fullscreen
     * and Box, and rejects every other value.
     */
    public static final class AspectRatio {
        public static final int AspectRatio_Unknown = 0;
        public static final int AspectRatio_Auto = 1;
        public static final int AspectRatio_Source = 2;
        public static final int AspectRatio_4x3_Fullscreen = 3;
        public static final int AspectRatio_4x3_LetterBox = 4;
        public static final int AspectRatio_4x3_PanScan = 5;
        public static final int AspectRatio_16x9_Pillar = 6;
        public static final int AspectRatio_16x9_Stretch = 7;
        public static final int AspectRatio_16x9_Zoom = 8;
        public static final int AspectRatio_Fullscreen_NonLinear = 9;
        public static final int AspectRatio_Zoom = 10;
        public static final int AspectRatio_Box = 11;
        public static final int AspectRatio_Fullscreen = 12;
        public static final int AspectRatio_Combined = 13;
    }

    /**
     * Per-session request counter. initPlayerInternal resets it to 0, and each HTTP open
     * pre-increments it, so the first request of a session sends 1.
     */
    private long mSessionReqNum;
    /**
     * Built once in the constructor. Every PrivateHttpDataSource sends it, and so does the DRM
     * callback created in buildDrmSessionManagerV18.
     */
    private String mUserAgent;
    private ExoPlayer mExoPlayer = null;

    private WinkActivity mAppActivity = null;

    /**
     * Static, so the one view made by createPlayerSurfaces is shared by every instance. The
     * methods that dereference it without a null check need createPlayerSurfaces to have run
     * first.
     */
    private static PlayerView mPlayerView;
    private DefaultTrackSelector mTrackSelector = null;
    /**
     * Snapshot of the player's selections, taken in onTracksChanged. getSelectedFormats reads it,
     * so it is null until the first tracks change.
     */
    private TrackSelectionArray mTrackSelections = null;
    /**
     * The adaptive selection most recently created by PrivateAdaptiveTrackSelectionFactory.
     * setFixedBitrate, setAutoBitrate and isAutoBitrate act on this one only.
     */
    private PrivateAdaptiveTrackSelection mTrackSelection = null;
    /**
     * Last text and audio track ids reported to native code. onTracksChanged compares against them
     * to decide whether to notify.
     */
    private Integer mTextTrackId = null;
    private Integer mAudioTrackId = null;
    /**
     * Set by setAudioTrack and cleared when the player next reaches STATE_READY. While it is set,
     * onPlayerStateChanged does not forward state changes to native code.
     */
    private boolean mAudioTrackChanging = false;
    private long mStartOffsetMs = 0;
    /**
     * URL without the added query parameters. It is kept so that setPosition and the trick mode
     * paths can rebuild the media source with new parameters.
     */
    private String mUrl = null;
    private ArrayList<Pair<String, String>> mUrlParameters = null;
    private boolean mContentIsChannel;
    private String mWidevineLicenseUrl;
    private String mCodec;
    private String mSan;
    private String mUid;
    private String mMac;
    private String mPlaySessionId;

    private TvOnPauseController mTvOnPauseController = new TvOnPauseController();

    private MediaSourceFactory mMediaSourceFactory = null;

    /**
     * Opaque pointer passed back as contextPtr to every native callback.
     */
    private long mNativeContext = 0;

    /**
     * Holds the type inferred by createMediaSourceFactory. It selects the live presentation delay
     * and whether the DASH profile parameter is added.
     */
    int mContentType = C.TYPE_OTHER;

    private WinkAnalyticsListener mAnalyticsListener = null;

    private TrickModeController mTrickModeController = null;

    /**
     * Absolute wall-clock target in ms for live playback, or C.TIME_UNSET. It is set when a live
     * source is built for an offset and consumed once by onTimelineChanged.
     */
    private long mPositionTimeAdjustmentMs = C.TIME_UNSET;

    /**
     * Last value returned by position(). It is the fallback when no timeline window is known and
     * the clamp while playing at a negative speed.
     */
    private long mLastPositionMs = 0;

    /**
     * Manual bitrate and the matching index inside the adaptive selection; null means adaptive
     * choice. They are kept in the outer class so initPlayerInternal can reset them for each
     * session.
     */
    private Integer mSelectedBitrate = null;
    private Integer mSelectedTrackIndex = null;
    private Format mCurrentAudioFormat = null;
    private Format mCurrentVideoFormat = null;

    private FrameRateCalculator mFrameRateCalculator = null;

    /**
     * Most recent DRM failure text. onPlayerError prefixes it to errors whose code is in the DRM
     * range.
     */
    @Nullable
    private String mLastDrmErrorDescription = null;
    /**
     * Callback of the current DRM session manager. getDrmToken compares its caller against it to
     * refuse requests from a session manager that has since been replaced.
     */
    @Nullable
    private ConaxMediaDrmCallback mDrmCallback = null;
    /**
     * Written under this object's monitor by the native token handlers and read by the waiting
     * getDrmToken. An empty string means nothing was delivered.
     */
    private String mDrmToken;
    private String mDrmTokenError;
    /**
     * Data of the last Widevine scheme entry found in a parsed DASH manifest. checkDrmContentId
     * reads it.
     */
    @Nullable
    private byte[] mPssh = null;
    /**
     * Audio format whose label, language and mime type steer PrivateDefaultTrackSelector. When it
     * is null, the library's default audio choice applies.
     */
    private Format mDefaultAudioLanguage = null;
    @Nullable
    private MediaSessionConnector mMediaSessionConnector = null;

    /**
     * Returns a depth-first dump of v and all its descendants, one line per view, for logging.
     */
    public static String getViewHierarchy(View v) {
        StringBuilder stringBuilder = new StringBuilder();
        getViewHierarchy(v, stringBuilder, 0);
        return stringBuilder.toString();
    }

    /**
     * Appends v first and then recurses into each child with lvl one deeper. A child therefore
     * always follows its parent and comes before its parent's next sibling.
     */
    private static void getViewHierarchy(View v, StringBuilder stringBuilder, int lvl) {
        stringBuilder.append(getViewMessage(v, lvl));
        if (v instanceof ViewGroup) {
            ++lvl;
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                getViewHierarchy(vg.getChildAt(i), stringBuilder, lvl);
            }
        }
    }
    private static String getViewMessage(View v, int lvl) {
        // A char array of lvl NUL characters, each replaced by two spaces; for lvl 2 the prefix is
        // four spaces.
        String msg = new String(new char[lvl]).replace("\0", "  ");
        try {
            String res_name = "no_resources";
            if (v.getResources() != null) {
                res_name = "no_id";
                // Views without a positive id report no_id. getResourceName throws
                // NotFoundException for ids that are not resource ids, and the catch turns that
                // into name_not_found.
                if (v.getId() > 0) {
                    res_name = v.getResources().getResourceName(v.getId());
                }
            }
            msg += "[" + v.getClass().getSimpleName() + "] " + res_name + "\n";
        } catch (Resources.NotFoundException ex) {
            msg += "[" + v.getClass().getSimpleName() + "] name_not_found\n";
        }
        return msg;
    }

    /**
     * Creates the shared PlayerView with no on-screen controller, hidden until initPlayerView
     * shows it. It is inserted into the activity content at index 1, so it draws above the first
     * child and below any later ones. ViewGroup.addView with index 1 throws if content has no
     * child yet.
     */
    public static void createPlayerSurfaces(final Activity activity) {
        LOG(getViewHierarchy(activity.getWindow().getDecorView().getRootView()));
        mPlayerView = new PlayerView(activity);
        // A transparent shutter leaves the views behind the player visible while no frame is
        // shown.
        mPlayerView.setShutterBackgroundColor(Color.TRANSPARENT);

        LOG("onCreate Player views are created");
        // Add view to hierarchy after it is created, without XML
        FrameLayout content = activity.findViewById(android.R.id.content);

        LOG(getViewHierarchy(content));
        if (mPlayerView != null) {
            mPlayerView.setUseController(false);
            mPlayerView.setVisibility(View.INVISIBLE);

            content.addView(mPlayerView, 1);
        }

    }
    /**
     * Stores the activity, its media session connector and the native context. It then builds the
     * User-Agent from the firmware version, STB model and platform in the fixed format below.
     */
    private PlayerExo(WinkActivity appActivity, long nativeContext, String fwVersion, String stbModel, String platform) {
        mAppActivity = appActivity;
        mMediaSessionConnector = appActivity.getMediaSessionConnector();
        mNativeContext = nativeContext;

        mUserAgent = String.format("RT-STB-FW/%s (%s, %s) exoplayer/%s",
                fwVersion, stbModel, platform, "2.18.5");

        INFO(String.format("PlayerExo constructor, user agent is '%s'", mUserAgent));
    }

    /**
     * Pre-increments, so the first call after a reset returns 1.
     */
    private long getNextReqNum() {
        return ++mSessionReqNum;
    }

    /**
     * Factory that creates PrivateHttpDataSource instances carrying the factory's default request
     * properties, with an optional transfer listener attached.
     */
    private class HttpDataSourceFactory extends HttpDataSource.BaseFactory {
        private @Nullable
        TransferListener listener;
        private String userAgent;

        /**
         * @param userAgent  The User-Agent string that should be used.
         * @param listener   An optional listener.
         */
        public HttpDataSourceFactory(String userAgent, @Nullable TransferListener listener) {
            this.listener = listener;
            this.userAgent = userAgent;
        }

        @Override
        protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
            DefaultHttpDataSource dataSource = new PrivateHttpDataSource(defaultRequestProperties);
            if (listener != null) {
                dataSource.addTransferListener(listener);
            }
            return dataSource;
        }
    }

    private class PrivateHttpDataSource extends DefaultHttpDataSource {
        public PrivateHttpDataSource(HttpDataSource.RequestProperties defaultRequestProperties) {
            // Connect and read timeouts are the library's defaults, 8000 ms each. Redirects between
            // http and https are not followed.
            super(
                    mUserAgent,
                    DEFAULT_CONNECT_TIMEOUT_MILLIS,
                    DEFAULT_READ_TIMEOUT_MILLIS,
                    false,
                    defaultRequestProperties);
        }
        /**
         * Works on a copy of the request headers, adds x-rt-playback-session-req-num with the next
         * request number, and opens with the rebuilt DataSpec. A copy is needed because a
         * DataSpec's header map is unmodifiable. Once the response headers exist, the first
         * X-Real-IP value is passed to the analytics listener.
         */
        @Override
        public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
            long reqNum = getNextReqNum();
            Map<String, String> keyValue = new HashMap<String, String>(dataSpec.httpRequestHeaders);
            keyValue.put("x-rt-playback-session-req-num", String.valueOf(reqNum));
            DataSpec newDataSpec = dataSpec.buildUpon().setHttpRequestHeaders(keyValue).build();

            // super.open throws on failure, so the response headers are read only for an opened
            // connection.
            long result = super.open(newDataSpec);
            Map<String, List<String>> headers = getResponseHeaders();
            List<String> list = headers.getOrDefault("X-Real-IP", null);
            if (list != null && !list.isEmpty()) {
                mAnalyticsListener.setPlaybackRealIp(list.get(0));
            }

            return result;
        }
    }

    /**
     * Builds the factory used for manifests, playlists and segments. The four session headers are
     * copied from the fields at this point, so initPlayerInternal must assign those fields before
     * createMediaSourceFactory calls this method.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory(@Nullable TransferListener listener) {
        HttpDataSource.Factory httpDataSourceFactory =
                new HttpDataSourceFactory(
                        Util.getUserAgent(mAppActivity, mUserAgent), listener);

        // Session headers are sent with every request of the session
        httpDataSourceFactory.setDefaultRequestProperties(new HashMap<String, String>() {{
            put("x-rt-san", mSan);
            put("x-rt-mac", mMac);
            put("x-rt-uid", mUid);
            put("x-rt-playback-session", mPlaySessionId);
        }});

        return httpDataSourceFactory;
    }

    /**
     * Creates a session manager for the given scheme with a new DRM callback and stores that
     * callback in mDrmCallback, replacing the previous one, so token requests from an older
     * callback are refused in getDrmToken. FrameworkMediaDrm.newInstance throws
     * UnsupportedDrmException when the device lacks the scheme.
     */
    @RequiresApi(18)
    private DefaultDrmSessionManager buildDrmSessionManagerV18(UUID uuid,
                                                               String licenseUrl, boolean multiSession) throws UnsupportedDrmException {
        // Records each DRM error description reported by the callback so onPlayerError can prefix
        // it; the log line is written only when the description differs from the stored one.
        ConaxMediaDrmCallback.ErrorHandler errorHandler = (String desc) -> {
            if (mLastDrmErrorDescription != desc) {
                LOG("DRM error callback:" + desc);
                 mLastDrmErrorDescription = desc;
            }
        };
        mDrmCallback = new ConaxMediaDrmCallback(licenseUrl, mUserAgent, this, errorHandler);
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid,
                        new ExoMediaDrm.AppManagedProvider(FrameworkMediaDrm.newInstance(uuid)))
                .setMultiSession(multiSession)
                .build(mDrmCallback);
    }

    /**
     * Must be called before initPlayer for DASH content, because buildDrmSessionManagerV18 reads
     * this URL when the media source factory is created.
     */
    public void setWidevineLicenseUrl(String widevineLicenseUrl) {
        LOG("Set license url: " + widevineLicenseUrl);
        mWidevineLicenseUrl = widevineLicenseUrl;
    }

    /**
     * The controller exists only from startTrickMode until stopTrickMode, or until
     * initPlayerInternal clears it.
     */
    private boolean isTrickModeEnabled() {
        return mTrickModeController != null;
    }

    /**
     * Builds a media source for url with extra query parameters added in this order: caller pairs,
     * profile for DASH, codec when non-empty, then, for channels, either the trick window or the
     * start offset. pos is a live offset in ms, zero or negative. VoD ignores it here and is
     * positioned later by seekTo.
     */
    private MediaSource createMediaSource(String url, long pos) {
        Uri uri = Uri.parse(url);

        Uri.Builder builder = uri.buildUpon();

        if (mUrlParameters != null) {
            // Pairs with a null key or value are skipped instead of being added as empty
            // parameters.
            for (int i = 0; i < mUrlParameters.size(); ++i) {
                Pair<String, String> pair = mUrlParameters.get(i);
                if (pair.first != null && pair.second != null)
                    builder.appendQueryParameter(pair.first, pair.second);
            }
        }

        if (mContentType == C.TYPE_DASH) {
            builder.appendQueryParameter("profile", "stb_exoplayer");
        }

        // mCodec must be non-null, which is why initPlayerInternal assigns it before the first
        // call here.
        if (!mCodec.isEmpty()) {
            builder.appendQueryParameter("codec", mCodec);
        }

        if (mContentIsChannel) {
            if(isTrickModeEnabled()) {
                // In trick mode the URL asks for a closed window built around now minus abs(pos),
                // sent as utcstart and utcend in whole seconds. The window start is also stored in
                // the controller so getPositionInternal can turn positions back into offsets.
                TrickModeController.WindowParameters windowParams = new TrickModeController.WindowParameters(
                        System.currentTimeMillis() - Math.abs(pos));
                builder.appendQueryParameter("utcstart", String.valueOf(windowParams.startTimeMs / 1000));
                builder.appendQueryParameter("utcend", String.valueOf(windowParams.endTimeMs / 1000));
                builder.appendQueryParameter("closefull", "");

                mTrickModeController.setWindowStartTimeMs(windowParams.startTimeMs);
            } else {
                // offset is sent in whole seconds, truncated toward zero: pos -35500 gives
                // offset=-35. pos 0 adds no offset parameter.
                mStartOffsetMs = pos;
                if (pos != 0) {
                    builder.appendQueryParameter("offset", String.valueOf(pos / 1000));
                }
            }
        } else {
            // Do not add parameters for vod
            mStartOffsetMs = 0;
        }

        uri = builder.build();
        LOG("create media source for url:" + uri);

        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();

        // Uses the factory stored by createMediaSourceFactory, so that method must have succeeded
        // first.
        return mMediaSourceFactory.createMediaSource(mediaItem);
    }

    /**
     * Chooses the source factory from the type Util.inferContentType reports for the URL (for
     * example .mpd gives DASH and .m3u8 gives HLS) and stores the factory together with the type.
     * Only DASH gets a DRM session manager: Widevine, single-session. A failure to build it
     * returns false and leaves the previous factory and type in place.
     */
    private boolean createMediaSourceFactory(String url) {
        int type = Util.inferContentType(url);

        HttpDataSource.Factory httpDataSourceFactory = buildHttpDataSourceFactory(null);
        MediaSourceFactory factory;

        if (type == C.TYPE_DASH) {
            DefaultDrmSessionManager drmSessionManager;

            UUID drmSchemeUuid = Util.getDrmUuid("widevine");

            if (drmSchemeUuid == null) {
                ERROR("DRM scheme is not supported");
                return false;
            }

            try {
                drmSessionManager = buildDrmSessionManagerV18(drmSchemeUuid, mWidevineLicenseUrl, false);
            } catch (UnsupportedDrmException e) {
                ERROR("DRM scheme is not supported");
                return false;
            }

            if (drmSessionManager == null) {
                ERROR("drmSessionManager is null");
                return false;
            }

            // Every DASH media item shares this single session manager. Manifests go through
            // PrivateDashManifestParser so the PSSH is captured for the token check.
            factory = new DashMediaSource.Factory(httpDataSourceFactory)
                    .setDrmSessionManagerProvider(mediaItem -> drmSessionManager)
                    .setManifestParser(new PrivateDashManifestParser());

        } else if (type == C.TYPE_HLS) {
            HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(httpDataSourceFactory);
            // Payload reader flags 0, and no CEA-608 track is exposed when the playlist declares
            // no captions.
            hlsFactory.setExtractorFactory(
                    new DefaultHlsExtractorFactory(
                            0, false));

            factory = hlsFactory;

        } else {
            factory = new ProgressiveMediaSource.Factory(httpDataSourceFactory);
        }

        mMediaSourceFactory = factory;
        mContentType = type;
        return true;
    }

    // Should be called on Main thread only
    public boolean initPlayerInternal(String url, float startOffsetSec, int aspectRatio,
                                      Format audioFormat, Format textFormat, String codec,
                                      String san, String uid, String mac, String playSessionId,
                                      boolean subtitlesEnabled, boolean isLive, ArrayList<Pair<String, String>> urlParameters) {
        // Prepares a new session: resets state, builds the selector and player, sets the session
        // fields, creates the factory and source, attaches the listener and view, then prepares.
        // initPlayer runs it on the UI thread, so the player's application thread is the UI thread
        // and listener callbacks arrive there.
        MediaSource mediaSource;

        // Per-session state from an earlier init is cleared first, so trick mode, a manual
        // bitrate, cached formats and a pending live target cannot carry over into the new stream.
        mPositionTimeAdjustmentMs = C.TIME_UNSET;
        mTrickModeController = null;
        mSelectedBitrate = null;
        mSelectedTrackIndex = null;
        mTrackSelection = null;
        mCurrentAudioFormat = null;
        mCurrentVideoFormat = null;
        mFrameRateCalculator = new FrameRateCalculator();
        mLastDrmErrorDescription = null;
        mAudioTrackChanging = false;

        mContentIsChannel = isLive;

        mUrlParameters = urlParameters;

        // Renderers use asynchronous codec queueing, the private text output and the private video
        // renderer.
        PrivateRenderersFactory rendererFactory = new PrivateRenderersFactory(mAppActivity);

        mAnalyticsListener = new WinkAnalyticsListener();

        // The collector feeds both the analytics listener and this object, which is how the
        // AnalyticsListener overrides here receive events.
        AnalyticsCollector analyticsCollector = new DefaultAnalyticsCollector(Clock.DEFAULT);

        analyticsCollector.addListener(mAnalyticsListener);

        analyticsCollector.addListener(this);

        // The factory passed in creates PrivateAdaptiveTrackSelection objects and records the
        // latest one in mTrackSelection.
        mTrackSelector = new PrivateDefaultTrackSelector(mAppActivity.getApplicationContext(),
                new PrivateAdaptiveTrackSelectionFactory());

        DefaultTrackSelector.Parameters.Builder trackSelectorBuilder = mTrackSelector.buildUponParameters();
        mDefaultAudioLanguage = audioFormat;
        // textFormat must be non-null. Only its language is used here, while audioFormat is kept
        // whole for the audio selection.
        trackSelectorBuilder.setPreferredTextLanguage(textFormat.language);
        // Audio overrides left from a previous session are removed, and the text type is disabled
        // unless subtitles were requested.
        trackSelectorBuilder.clearSelectionOverrides(C.TRACK_TYPE_AUDIO)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled);

        mTrackSelector.setParameters(trackSelectorBuilder);

            ExoPlayer.Builder builder = new ExoPlayer.Builder(
                    mAppActivity.getApplicationContext(), rendererFactory)
                    .setTrackSelector(mTrackSelector)
                    .setAnalyticsCollector(analyticsCollector);

        // PrivateLoadControl reports buffer fill to analytics and otherwise keeps the default
        // loading policy.
        builder.setLoadControl(
                new PrivateLoadControl());

        mExoPlayer = builder.build();

        // These must be set before createMediaSourceFactory and createMediaSource below: the HTTP
        // factory copies the session headers when it is built, and createMediaSource reads mCodec.
        mCodec = codec;
        mSan = san;
        mUid = uid;
        mMac = mac;
        mPlaySessionId = playSessionId;
        mSessionReqNum = 0;

        mAnalyticsListener.setPlayer(this);

        // Converts seconds to ms with rounding, so 12.3456 s gives 12346 ms. For live content a
        // negative value is an offset from the live edge.
        long startPositionMs = Math.round(startOffsetSec * 1000);

        // This also sets mContentType, and the live delay used by LivePositionParameters depends
        // on it, so it must come first.
        if (!createMediaSourceFactory(url)) {
            return false;
        }

        if (mContentIsChannel) {
            // For a live start, the offset goes into the URL through createMediaSource and the
            // absolute target is kept for onTimelineChanged. For -60000 ms on DASH, offsetToLiveMs
            // is -35000 and the target is now minus 90000 ms.
            LivePositionParameters livePositionParameters = new LivePositionParameters(startPositionMs);
            startPositionMs = livePositionParameters.offsetToLiveMs;
            LOG("init position adjustment to: " + mPositionTimeAdjustmentMs);
            mPositionTimeAdjustmentMs = livePositionParameters.absolutePositionMs;
        }

        mediaSource = createMediaSource(url, startPositionMs);

        if (mediaSource == null) {
            return false;
        }

        mUrl = url;
        mTextTrackId = null;
        mAudioTrackId = null;
        mTvOnPauseController.invalidate();

        // Each init adds a new PlayerEventListener to the newly built player.
        mExoPlayer.addListener(new PlayerEventListener());
        if (mPlayerView != null) {
            initPlayerView(true);
            setAspectRatioInternal(aspectRatio);
        }

        mLastPositionMs = 0;

        // resetPosition true starts from the source's default position; for live streams the URL
        // offset already encodes where that is.
        mExoPlayer.setMediaSource(mediaSource, true);

        mExoPlayer.prepare();

        if (!mContentIsChannel) {
            // Seek must be done after prepare for VoD content
            mExoPlayer.seekTo(startPositionMs);
        }

        return true;
    }

    /**
     * Runs initPlayerInternal on the UI thread and waits. An exception thrown inside it is logged
     * and gives false. audioFormat and textFormat must be non-null, because the log line calls
     * toString on both before the hop.
     */
    public boolean initPlayer(final String url, final float startOffsetSec, final int aspectRatio,
                              final Format audioFormat, final Format textFormat, final String codec,
                              final String san, final String uid, final String mac, final String playSessionId,
                              final boolean subs, final boolean live, final ArrayList<Pair<String, String>> url_parameters) {
        LOG(String.format("initPlayer: '%s', start offset %.3fs, language '%s' subtitles '%s'",
                 url, startOffsetSec, audioFormat.toString(), textFormat.toString()));

        return runCallableOnUiThreadSync(false, () -> {
            boolean result = false;
            try {
                result = initPlayerInternal(url, startOffsetSec, aspectRatio, audioFormat,
                        textFormat, codec, san, uid, mac, playSessionId, subs, live, url_parameters);
            } catch (Exception e) {
                ERROR("exoplayer error "+ e.toString());
            }

            return result;
        });
    }

    // should be executed on UI thread
    private void initPlayerView(boolean visible) {
        // Attaches the player to the view when showing it and detaches it when hiding, so a hidden
        // view holds no player. The inner runOnUiThreadSync runs inline when already on the UI
        // thread, as it is when called from stopPlayer.
        LOG("Set PlayerView " + (visible ? "visible" : "invisible"));
        final int visibility = visible ? View.VISIBLE : View.INVISIBLE;

        runOnUiThreadSync(() -> {
            mPlayerView.setPlayer(visibility == View.VISIBLE ? mExoPlayer : null);
            mPlayerView.setVisibility(visibility);
        });
    }

    /**
     * Moves and resizes the shared view in pixels. Changing the layout params fields alone does
     * not request a layout.
     */
    public void setPlayerViewRectangle(int x, int y, int width, int height) {
        LOG(String.format("Set player view bounds (x, y, width, height) = (%d, %d, %d, %d)",
                x, y, width, height));
        runOnUiThreadSync(() -> {
            mPlayerView.setX(x);
            mPlayerView.setY(y);
            mPlayerView.getLayoutParams().height = height;
            mPlayerView.getLayoutParams().width = width;
            // Force layout update
            if (mPlayerView.getVisibility() == View.VISIBLE) {
                mPlayerView.setVisibility(View.INVISIBLE);
                mPlayerView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Wakes one thread blocked in getDrmToken. If no token was delivered, that waiter sees an
     * empty token and returns failure.
     */
    synchronized void releaseDrmTokenWaiters() {
        notify();
    }

    /**
     * Wakes a DRM waiter first, so a key request blocked in getDrmToken ends with failure. It then
     * stops and releases the player on the UI thread and hides the view. The null check is
     * repeated on the UI thread because another call may have released the player in between.
     */
    public void stopPlayer() {
        // Here releasing all drm token waiters
        releaseDrmTokenWaiters();

        if (mExoPlayer != null) {
            runOnUiThreadSync(() -> {
                if (mExoPlayer != null) {
                    mExoPlayer.stop();
                    mExoPlayer.release();
                    mExoPlayer = null;
                }

                if (mPlayerView != null)
                    initPlayerView(false);
            });
        } else {
            LOG("Exo player is null");
        }
    }

    /**
     * If a live pause is in progress, its offset is read and the pause is ended before setPosition
     * moves playback to that offset. After that, playWhenReady is set on the UI thread.
     */
    public boolean resume() {
        LOG("Resume");
        if (mExoPlayer == null) {
            return false;
        }

        if (mTvOnPauseController.isPauseStarted()) {
            long position = mTvOnPauseController.getOffsetFromCurrentTime();
            mTvOnPauseController.stopPause();
            setPosition(position);
        }

        return runCallableOnUiThreadSync(false, () -> {
                try {
                    mExoPlayer.setPlayWhenReady(true);
                } catch(Exception e) {
                    ERROR("exoplayer error: "+ e.toString());
                    return false;
                }
                return true;
            });
    }

    /**
     * For a dynamic window outside trick mode, the current live offset is handed to the pause
     * controller before playback stops, so position() and resume() can use it later. position() is
     * called on the UI thread here and runs inline.
     */
    public boolean pause() {
        LOG("Pause");
        if (mExoPlayer == null) {
            return false;
        }

        return runCallableOnUiThreadSync(false, () -> {
            boolean useTvPause = (mExoPlayer.isCurrentWindowDynamic() && !isTrickModeEnabled());

            if (useTvPause) {
                mTvOnPauseController.startPauseForOffsetMs(position());
            }

            try {
                mExoPlayer.setPlayWhenReady(false);
            } catch(Exception e) {
                ERROR("exoplayer error: "+ e.toString());
                return false;
            }

            return true;
        });
    }

    /**
     * Returns the window at the player's current index, or null when the timeline has no windows.
     */
    private Timeline.Window getCurrentWindow() {
        Timeline timeline = mExoPlayer.getCurrentTimeline();
        if (timeline == null || timeline.getWindowCount() == 0) {
            return null;
        }

        Timeline.Window window = new Timeline.Window();
        timeline.getWindow(mExoPlayer.getCurrentWindowIndex(), window);

        return window;
    }

    /**
     * Raw player position in ms within the current window, without the live offset conversion that
     * position() applies.
     */
    protected long getPositionInPlaylist() {
        if (mExoPlayer == null) {
            return C.TIME_UNSET;
        }

        long position = runCallableOnUiThreadSync(C.TIME_UNSET, () -> {
            return mExoPlayer.getCurrentPosition();
        });
        LOG("Position in playlist: " + position / 1000);

        return position;
    }

    protected void setPositionInPlaylist(long position) {
        if (mExoPlayer == null) {
            return;
        }

        LOG(String.format("setPositionInPlaylist to %.3fs", (double)position / 1000.));
        runOnUiThreadSync(() -> {
            mExoPlayer.seekTo(position);
        });
    }

    /**
     * Delay between the live edge and the default live playback point: 30 s for DASH, 18 s for HLS
     * and 0 for any other type. Live offsets and absolute targets add or subtract it.
     */
    protected long getDefaultLivePresentationDelayMs() {
        if (mContentType == C.TYPE_DASH) {
            return 30_000;
        }

        if (mContentType == C.TYPE_HLS) {
            return 18_000;
        }

        ERROR("trying to get live presentation delay for unknown type");

        return 0;
    }

    /**
     * Returns a live offset in ms (zero or negative near the edge) for live and trick playback,
     * and the plain player position otherwise. For a live window the offset is window start +
     * position - now + delay. For example, on DASH with start now-120000, position 60000 and delay
     * 30000, it returns -30000.
     */
    private long getPositionInternal() {
        if (mExoPlayer.isCurrentWindowDynamic()) {
            // During a live pause the offset comes from the pause controller instead of the
            // player.
            if (mTvOnPauseController.isPauseStarted()) {
                return mTvOnPauseController.getOffsetFromCurrentTime();
            }

            Timeline.Window window = getCurrentWindow();

            if (window == null) {
                LOG("no timeline window is found");

                return mLastPositionMs;
            }

            long startTimeMs = window.windowStartTimeMs;

            if (window.windowStartTimeMs == C.TIME_UNSET) {
                LOG("no window start time is specified");

                return mLastPositionMs;
            }

            long posMs = mExoPlayer.getCurrentPosition();

            LOG("start time: " + startTimeMs / 1000 + ", pos: " + posMs / 1000
                    + ", edge position: " + window.getDefaultPositionMs() / 1000);

            return startTimeMs + posMs - System.currentTimeMillis() + getDefaultLivePresentationDelayMs();
        } else if (isTrickModeEnabled()) {
            LOG("trick mode with closed playlist");

            long startTimeMs = mTrickModeController.getWindowStartTimeMs();
            if (startTimeMs == C.TIME_UNSET) {
                return mExoPlayer.getCurrentPosition();
            } else {
                long posMs = mExoPlayer.getCurrentPosition();
                LOG("start time: " + startTimeMs / 1000 + ", pos: " + posMs / 1000);

                return startTimeMs + posMs - System.currentTimeMillis() + getDefaultLivePresentationDelayMs();
            }

        } else {
            return mExoPlayer.getCurrentPosition();
        }
    }

    /**
     * Public position in ms, computed on the UI thread. While the speed is negative, a value
     * larger than the last one is replaced by it, so the reported position never moves forward in
     * reverse: last -30000 and new -29000 at speed -4 returns -30000. The result becomes
     * mLastPositionMs.
     */
    public long position() {
        if (mExoPlayer == null) {
            return C.TIME_UNSET;
        }

        long position = runCallableOnUiThreadSync(C.TIME_UNSET, () -> {
            return getPositionInternal();
        });

        float speed = getSpeed();
        if (speed < 0 && position > mLastPositionMs) {
            TRACE(String.format("Prevent position grow on negative speed %.3f, fixed %.3fs -> %.3fs",
                    speed, (double)position / 1000., (double)mLastPositionMs / 1000.));
            position = mLastPositionMs;
        }

        TRACE(String.format("Position is %.3fs, speed %.3f", (double)position / 1000., speed));

        mLastPositionMs = position;

        return position;
    }

    /**
     * Non-negative positions seek within the current window. Negative positions are live offsets
     * and take one of three paths: trick mode loads a new window, a live pause only moves its
     * offset, and otherwise the source is rebuilt with the offset in the URL and the absolute
     * target left for onTimelineChanged.
     */
    public void setPosition(final long position) {
        if (mExoPlayer == null) {
            return;
        }

        LOG(String.format("setPosition to %.3fs", (double)position / 1000.));
        runOnUiThreadSync(() -> {
            if(position < 0) {
                if (isTrickModeEnabled()) {
                    setPositionForTvTrickMode(position);
                } else if (mTvOnPauseController.isPauseStarted()) {
                    mTvOnPauseController.startPauseForOffsetMs(position);
                } else {
                    if (mUrl == null) {
                        return;
                    }
                    // For -10000 the corrected offset would be +15000, so offsetToLiveMs becomes
                    // 0, no absolute target is set, and the adjustment below becomes C.TIME_UNSET.
                    LivePositionParameters livePositionParameters = new LivePositionParameters(position);
                    MediaSource mediaSource = createMediaSource(mUrl, livePositionParameters.offsetToLiveMs);
                    if (mediaSource == null) {
                        return;
                    }

                    mPositionTimeAdjustmentMs = livePositionParameters.absolutePositionMs;
                    LOG("set position adjustment to: " + mPositionTimeAdjustmentMs);
                    mExoPlayer.setMediaSource(mediaSource, true);

                    mExoPlayer.prepare();
                    // Stored so position() has a value to fall back on until the new timeline
                    // arrives.
                    mLastPositionMs = position;
                }
            } else {
                mExoPlayer.seekTo(position);
            }
        });
    }

    /**
     * Returns 0 without a player, and C.TIME_UNSET when the duration is unknown or the UI call
     * fails.
     */
    public long getDuration() {
        if (mExoPlayer == null) {
            return 0;
        }

        long duration = runCallableOnUiThreadSync(C.TIME_UNSET, () -> {
            return mExoPlayer.getDuration();
        });
        TRACE(String.format("Duration: %.3fs", (double)duration / 1000.));

        return duration;
    }

    /**
     * Flattens every group of the first renderer of the given type into one array, skipping
     * trick-play formats. The array index is the track id used by getCurrentTrack. Returns null
     * while tracks are not mapped.
     */
    private Format[] getTracksByType(int type) {
        AtomicInteger index = new AtomicInteger(-1);
        TrackGroupArray trackGroupArray = getTrackGroups(type, index);

        if (trackGroupArray == null) {
            return null;
        }

        ArrayList<Format> tracks = new ArrayList<>();

        for (int i = 0; i < trackGroupArray.length; ++i) {
            TrackGroup trackGroup = trackGroupArray.get(i);

            LOG("Group[" + i + "]: count[" + trackGroup.length + "]");

            for (int j = 0; j < trackGroup.length; ++j) {
                Format format = trackGroup.getFormat(j);
                // DASH and HLS can hold hidden tracks, we filtered it
                if ((format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) == 0) {
                    tracks.add(format);
                }

                LOG("Format: codecs[" + format.codecs
                        + "], lang[" + format.language
                        + "], str[" + format.toString()
                        + "]");
            }
        }

        return tracks.toArray(new Format[tracks.size()]);
    }

    public Format[] getTextTracks() {
        LOG("getTextTracks");
        return getTracksByType(C.TRACK_TYPE_TEXT);
    }

    public boolean setTextTrack(int trackId) {
        LOG("setTextTrack: " + trackId);
        if (trackId == INVALID_TRACK_ID) {
            // Turn off subtitles
            DefaultTrackSelector.Parameters.Builder trackSelectorParameters = mTrackSelector.getParameters().buildUpon();
            // clearSelectionOverrides without arguments drops the overrides of every renderer,
            // including a manual audio choice.
            trackSelectorParameters.clearSelectionOverrides();
            trackSelectorParameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            trackSelectorParameters.setPreferredTextLanguage("");
            mTrackSelector.setParameters(trackSelectorParameters);
            return true;
        } else {
            return setTrack(C.TRACK_TYPE_TEXT, trackId);
        }
    }

    /**
     * Returns the bitrate that was selected before the change. An adaptive selection must already
     * exist, which is the case once tracks have been selected.
     */
    public int setFixedBitrate(int bitrate) {
        LOG(String.format("Set manual bandwidth %d", bitrate));
        return mTrackSelection.setManualBandwidth(bitrate);
    }

    public void setAutoBitrate() {
        LOG("Set auto bandwidth");
        mTrackSelection.setManualBandwidth(null);
    }

    public boolean isAutoBitrate() {
        return !mTrackSelection.isManualBandwidth();
    }

    // Used by ui thread
    private TrackGroupArray getTrackGroups(int type, AtomicInteger index) {
        // Finds the first renderer of the given type, stores its index in index and returns its
        // groups. Returns null when tracks are not mapped or that renderer has no groups; later
        // renderers of the same type are not examined.
        if (mTrackSelector == null) {
            ERROR("Track selector is not set");
            return null;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null || mappedTrackInfo.getRendererCount() == 0) {
            // It is OK to return null here, possibly tracks are not loaded yet
            return null;
        }

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); ++i) {
            if (mappedTrackInfo.getRendererType(i) == type) {
                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);

                if (trackGroupArray.length > 0) {
                    index.set(i);
                    return trackGroupArray;
                }

                // It is OK to return null here, possibly tracks are not loaded yet
                return null;
            }
        }

        return null;
    }

    /**
     * Groups of the first audio renderer. A group index here is the id used by
     * getCurrentAudioTrack and setAudioTrack.
     */
    public TrackGroupArray getAudioTrackGroups() {
        AtomicInteger index = new AtomicInteger(-1);

        return getTrackGroups(C.TRACK_TYPE_AUDIO, index);
    }

    /**
     * Formats currently chosen by each renderer's selection. getSelectedIndex is used so a manual
     * bitrate choice is reported, and renderers without a selection are skipped. Reads
     * mTrackSelections, which is set in onTracksChanged.
     */
    private Format[] getSelectedFormats() {
        ArrayList<Format> selected = new ArrayList<>();

        for (int i = 0; i < mTrackSelections.length; ++i) {
            BaseTrackSelection selection = (BaseTrackSelection) mTrackSelections.get(i);
            Format format;

            if (selection == null) {
                LOG("Skipped");
                continue;
            }

            int select_idx = selection.getSelectedIndex();

            format = selection.getFormat(select_idx);

            if (format == null) {
                LOG("Selected is null -> skipping");
                continue;
            }

            selected.add(format);
            LOG("Selected: " + format.toString());
        }

        return selected.toArray(new Format[selected.size()]);
    }

    // For tracks: text, video, audio
    // Return pair
    // first: current track id
    // second: current track Format type
    // null is returned in case of failure
    @Nullable
    private Pair<Integer, Format> getCurrentTrack(int trackType) {
        if (mExoPlayer == null) {
            return null;
        }

        // Matching is by object identity between the selected formats and the flattened list, so
        // the id is the position in getTracksByType's array; the first match wins.
        Format[] selected = getSelectedFormats();
        Format[] formats = getTracksByType(trackType);

        if (formats == null) {
            return null;
        }

        for (int i = 0; i < formats.length; ++i) {
            for (int j = 0; j < selected.length; ++j) {
                if (formats[i] == selected[j]) {
                    LOG(String.format("Current %s track id is %d", trackTypeToString(trackType), i));
                    return Pair.create(i, formats[i]);
                }
            }
        }

        ERROR("Current track is not found");

        return null;
    }

    private int getCurrentTrackId(int trackType) {
        Pair<Integer, Format> pair = getCurrentTrack(trackType);

        if (pair == null) {
            return INVALID_TRACK_ID;
        }

        return pair.first;
    }

    /**
     * Returns the index of the audio group that holds a selected format, not a track index,
     * matching the group id taken by setAudioTrack. Returns -1 when nothing matches or tracks are
     * not ready.
     */
    public int getCurrentAudioTrack() {
        LOG("getCurrentAudioTrack");

        AtomicInteger index = new AtomicInteger(-1);

        TrackGroupArray trackGroupArray = getTrackGroups(C.TRACK_TYPE_AUDIO, index);
        Format []selected = getSelectedFormats();

        if (trackGroupArray == null) {
            return -1;
        }

        for (int i = 0; i < trackGroupArray.length; ++i) {
            TrackGroup trackGroup = trackGroupArray.get(i);

            for (int j = 0; j < trackGroup.length; ++j) {
                Format format = trackGroup.getFormat(j);

                for (int k = 0; k < selected.length; ++k) {
                    if (format == selected[k]) {
                        LOG("Found format in group: " + i);
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Returns the cached id that onTracksChanged keeps current, without querying the selector.
     */
    public int getCurrentTextTrack() {
        int id = INVALID_TRACK_ID;

        if (mTextTrackId != null) {
            id = mTextTrackId;
        }

        LOG(String.format("getCurrentTextTrack %d", id));

        return id;
    }

    public int getCurrentVideoTrack() {
        return getCurrentTrackId(C.TRACK_TYPE_VIDEO);
    }

    public interface TrackChangeId {
        void call(Integer newTrackId);
    }

    public interface TrackChange {
        void call(int newTrackId, Format format);
    }

    private boolean trackIdChanged(Integer previousId, Integer currentId) {
        if (previousId == null && currentId == null) {
            return false; // first and last values are null - track was not 'changed'
        }

        if (previousId == null || currentId == null) {
            return true; // one of the values is null - track was changed
        }

        return previousId != currentId; // track was changed if ids are different
    }

    /**
     * True unless an expected id exists and equals id; a null expectation counts as not set.
     */
    private boolean trackIsNotSet(Integer expectedId, int id) {
        if (expectedId == null || expectedId != id) {
            return true;
        }

        return false;
    }

    /**
     * Passes the current track of trackType to handler when it differs from the expected id or
     * none is expected. Nothing is reported when no current track is found, so audio is reported
     * only while a track is actually selected.
     */
    private void checkTrackIsNotSet(Integer expectedTrackId, int trackType, TrackChange handler) {
        Pair<Integer, Format> p = getCurrentTrack(trackType);

        if (p != null) {
            int id = p.first;
            if (trackIsNotSet(expectedTrackId, id)) {
                handler.call(id, p.second);
            }
        } else {
            ERROR(String.format("Failed to get current %s track", trackTypeToString(trackType)));
        }
    }

    /**
     * Unlike checkTrackIsNotSet, a missing current track is passed on as null, so the handler also
     * fires when text goes from a track to none. Two nulls count as no change.
     */
    private void checkTrackWasChanged(Integer expectedTrackId, int trackType, TrackChangeId handler) {
        Pair<Integer, Format> p = getCurrentTrack(trackType);
        Integer id = p == null ? null : p.first;

        if (trackIdChanged(expectedTrackId, id)) {
            handler.call(id);
        }
    }

    /**
     * Turns a flat track index over all groups of the renderer into a group index and an index
     * inside that group, then overrides the renderer's selection with that single track. With
     * group lengths 2 and 3, index 3 skips group 0 (3 - 2 = 1) and selects group 1, track 1. Index
     * 5 runs past every group and fails. The flat count includes trick-play formats.
     */
    private boolean setTrack(int trackType, int trackIndex) {
        LOG("Set track["+ trackIndex +"], type[" + trackTypeToString(trackType) + "]");

        AtomicInteger rendererIndex = new AtomicInteger(-1);

        TrackGroupArray groups = getTrackGroups(trackType, rendererIndex);
        int groupIndex = -1;
        int trackId = trackIndex;

        if (groups == null) {
            ERROR("Track groups is null");
            return false;
        }

        for (int i = 0; i < groups.length; ++i) {
            TrackGroup group = groups.get(i);

            LOG("group[" + i + "] length: " + group.length);

            if (group.length > trackId) {
                groupIndex = i;
                break;
            }

            trackId -= group.length;
        }

        LOG("Group[" + groupIndex + "], ID[" + trackId + "]");

        // groupIndex stays -1 when the index is past the last track. A negative input stops at
        // group 0 with a negative trackId, so it fails here too.
        if (groupIndex < 0 || trackId < 0) {
            ERROR("Wrong Track ID is set");
            return false;
        }

        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(groupIndex, trackId);

        DefaultTrackSelector.Parameters.Builder builder = mTrackSelector.buildUponParameters();
        builder.setSelectionOverride(rendererIndex.get(), groups, override);
        // A track type turned off (subtitles off) is turned on again by choosing one of its tracks.
        builder.setTrackTypeDisabled(trackType, false);
        mTrackSelector.setParameters(builder);

        return true;
    }

    /**
     * trackId is a group index. Every track of that group is allowed, so within the chosen group
     * the adaptive selection can still switch between bitrates.
     */
    public boolean setAudioTrack(int trackId) {
        LOG("setAudioTrack: " + trackId);
        AtomicInteger index = new AtomicInteger(-1);
        TrackGroupArray groups = getTrackGroups(C.TRACK_TYPE_AUDIO, index);

        if (groups == null) {
            return false;
        }

        if (trackId >= groups.length) {
            ERROR(String.format("Invalid track id %d", trackId));
            return false;
        }

        int trackCount = groups.get(trackId).length;
        int []tracks = new int[trackCount];

        for (int i = 0; i < trackCount; ++i) {
            tracks[i] = i;
        }

        // Set before the new parameters are applied, so the state changes that follow them are
        // already hidden from native code.
        mAudioTrackChanging = true;
        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(trackId, tracks);

        DefaultTrackSelector.Parameters.Builder builder = mTrackSelector.buildUponParameters();
        builder.setSelectionOverride(index.get(), groups, override);
        mTrackSelector.setParameters(builder);

        return true;
    }

    public Format[] getAudioTracks() {
        LOG("getAudioTracks");

        return getTracksByType(C.TRACK_TYPE_AUDIO);
    }

    public Format[] getVideoTracks() {
        return getTracksByType(C.TRACK_TYPE_VIDEO);
    }

    /**
     * True during trick mode. Otherwise true only if group 0 of the video renderer contains a
     * format flagged C.ROLE_FLAG_TRICK_PLAY.
     */
    public boolean hasTrickPlayTracks() {
        if(isTrickModeEnabled()) {
            return true;
        }

        AtomicInteger index = new AtomicInteger(-1);

        TrackGroupArray trackGroups = getTrackGroups(C.TRACK_TYPE_VIDEO, index);
        if (trackGroups == null) {
            return false;
        }

        TrackGroup trackGroup = trackGroups.get(0);
        for (int i = 0; i < trackGroup.length; ++i) {
            Format format = trackGroup.getFormat(i);

            if((format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Restricts group 0 of the video renderer to trick-play formats when select is true, and to
     * the other formats when it is false. Formats [normal, normal, trick] give [2] or [0, 1].
     * Returns false when no format qualifies or tracks are not ready.
     */
    private boolean setTrickTracksSelected(boolean select) {
        LOG("Set video tracks for " + (select ? "trick" : "normal") + " mode");

        List<Integer> tracks = new ArrayList<Integer>();

        AtomicInteger index = new AtomicInteger(-1);

        TrackGroupArray trackGroups = getTrackGroups(C.TRACK_TYPE_VIDEO, index);
        if (trackGroups == null) {
            return false;
        }

        TrackGroup trackGroup = trackGroups.get(0);
        for (int i = 0; i < trackGroup.length; ++i) {
            Format format = trackGroup.getFormat(i);

            boolean formatIsTrick = (format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) != 0;

            if(select == formatIsTrick) {
                LOG("Found track at index:" + i);

                tracks.add(i);
            }
        }

        int[] array = Ints.toArray(tracks);
        if(array == null || array.length == 0) {
            ERROR("Track groups is empty");
            return false;
        }

        // Tagged with the trick-play selection reason.
        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(0, array, C.SELECTION_REASON_TRICK_PLAY);

        DefaultTrackSelector.Parameters.Builder builder = mTrackSelector.buildUponParameters();
        builder.setSelectionOverride(index.get(), trackGroups, override);

        mTrackSelector.setParameters(builder);

        return true;
    }

    /**
     * Rebuilds the trick source around the current position and reloads it without resetting
     * position or state, then seeks to the controller's default point in the window minus the live
     * delay. Runs on the UI thread, where the nested position() call executes inline.
     */
    protected void updateTrickWindow() {
        runOnUiThreadSync(() -> {
            LOG("update trick window");

            MediaSource mediaSource = createMediaSource(mUrl, position());

            if (mediaSource == null) {
                return;
            }

            mExoPlayer.prepare(mediaSource, false, false);
            mExoPlayer.seekTo(TrickModeController.defaultPositionInWindowMs - getDefaultLivePresentationDelayMs());
        });
    }

    /**
     * Loads a closed trick window built around the live offset and seeks to the controller's
     * default point in it. The caller must be on the UI thread.
     */
    private void setPositionForTvTrickMode(long position) {
        MediaSource mediaSource = createMediaSource(mUrl, position);
        if (mediaSource == null) {
            ERROR("can't create MediaSource for TV trick mode");
            return;
        }

        mExoPlayer.setMediaSource(mediaSource, true);
        mExoPlayer.prepare();

        mExoPlayer.seekTo(TrickModeController.defaultPositionInWindowMs - getDefaultLivePresentationDelayMs());
        mLastPositionMs = position;
    }

    /**
     * Order matters. Seeking to the closest sync frame is set first; the controller is created so
     * isTrickModeEnabled becomes true; the live pause is dropped; playback is paused. Live content
     * then loads a closed window at the current offset, while VoD switches to trick-play video
     * tracks and takes the first step.
     */
    private void startTrickMode(float speed) {
        LOG("startTrickMode with speed: " + speed);
        mExoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        mTrickModeController = new TrickModeController(this);
        mTrickModeController.setTrickSpeed(speed);

        mTvOnPauseController.invalidate();

        pause();

        if (mContentIsChannel) {
            LOG("setup trick mode for TV playback");

            setPositionForTvTrickMode(position());

        } else {
            LOG("setup trick mode for VoD playback");

            setTrickTracksSelected(true);

            doTrickStep(); // Feed position parameters
        }
    }

    /**
     * The position is read while the controller still exists, so it is still a live offset. Exact
     * seeking and the normal video tracks are restored, the controller is cancelled and dropped,
     * and playback resumes. A negative offset is then passed to setPosition, which reopens the
     * live stream there.
     */
    private void stopTrickMode() {
        long activeTrickModePosition = position();

        mExoPlayer.setSeekParameters(SeekParameters.EXACT);
        setTrickTracksSelected(false);
        mTrickModeController.cancel();
        mTrickModeController = null;
        resume();

        if (activeTrickModePosition < 0) {
            setPosition(activeTrickModePosition);
        }
    }

    // Trick speed only
    private void changeTrickSpeed(float speed) {
        mTrickModeController.setTrickSpeed(speed);
    }

    /**
     * Speeds of 8 and above and every negative speed are trick speeds; 0 up to below 8 plays
     * through ExoPlayer. For example, 2.0 is normal, while 8.0 and -2.0 are trick.
     */
    private static boolean isTrickMode(float speed) {
        return speed >= 8.0f || speed < 0;
    }

    private static String speedToModeName(float speed) {
        if (speed >= 8.0f) {
            return "forward trick";
        } else if (speed < 0) {
            return "reverse trick";
        }

        if (speed == 0) {
            return "pause";
        }

        return "normal";
    }

    /**
     * Compares with getSpeed, which reports 0 while paused and the controller's speed in trick
     * mode, and returns early when the two match. Normal to trick starts trick mode, trick to
     * trick only changes the controller speed, trick to normal stops it. For example, 1 to -4
     * starts, -4 to 16 changes, 16 to 1 stops, and 1 to 2 only changes playback parameters.
     */
    public boolean setSpeed(final float speed) {
        if (mExoPlayer == null) {
            return false;
        }

        float currentSpeed = getSpeed();
        LOG(String.format("setSpeed %.1f -> %.1f", currentSpeed, speed));
        if (speed == currentSpeed) {
            return true;
        }

        runOnUiThreadSync(() -> {
            LOG("Switching from " + speedToModeName(currentSpeed) + " mode to " + speedToModeName(speed) + " mode");
            // After the transition, audio overrides are cleared on every call, so a manual audio
            // choice does not survive a speed change.
            if (speed < 0) {
                // Switching to trick mode speed
                if (isTrickMode(currentSpeed)) {
                    changeTrickSpeed(speed);
                } else {
                    startTrickMode(speed);
                }
            } else {
                // Switching to normal mode speed
                if (currentSpeed < 0) {
                    // Switching from trick mode speed
                    if (isTrickMode(speed)) {
                        changeTrickSpeed(speed);
                    } else {
                        stopTrickMode();
                    }
                } else {
                    // Switching from normal mode speed
                    if (isTrickMode(currentSpeed) && isTrickMode(speed)) {
                        changeTrickSpeed(speed);
                    } else if (isTrickMode(currentSpeed) && !isTrickMode(speed)) {
                        stopTrickMode();
                    } else if (!isTrickMode(currentSpeed) && isTrickMode(speed)) {
                        startTrickMode(speed);
                    }
                }
            }

            // Disable audio renderer in trick mode
            mTrackSelector.setParameters(mTrackSelector.buildUponParameters()
                    .clearSelectionOverrides(C.TRACK_TYPE_AUDIO)
                    .setRendererDisabled(C.TRACK_TYPE_AUDIO, isTrickMode(speed)));
            LOG("Audio renderer is " + (isTrickMode(speed) ? "disabled" : "enabled"));

            // Trick speeds are never passed to ExoPlayer. Speed 0 pauses, since PlaybackParameters
            // take only positive speeds; the other normal speeds become PlaybackParameters and
            // play, also after a pause.
            if (speed == 0) {
                pause();
            } else if (speed > 0 && !isTrickMode(speed)) {
                PlaybackParameters playbackParameters = new PlaybackParameters(speed);
                mExoPlayer.setPlaybackParameters(playbackParameters);
                if (currentSpeed == 0) {
                    resume();
                }
            }

            // Native code is told the requested speed, including trick speeds that the player
            // itself never receives.
            playbackParametersChanged(mNativeContext, speed);
        });
        LOG("setSpeed success");
        return true;
    }

    /**
     * In trick mode this reports the controller's speed without touching the player. Otherwise it
     * returns 0 while paused and the ExoPlayer playback speed while playing.
     */
    public float getSpeed() {
        if (mExoPlayer == null) {
            return 0;
        }

        if (isTrickModeEnabled()) {
            return mTrickModeController.trickSpeed();
        }

        float speed = runCallableOnUiThreadSync(0.0f, () -> {
            if (! mExoPlayer.getPlayWhenReady()) {
                return 0.f;
            }

            return mExoPlayer.getPlaybackParameters().speed;
        });

        LOG(String.format("getSpeed[%f]", speed));

        return speed;
    }

    /**
     * Runs callable on the UI thread and blocks until it finishes. Activity.runOnUiThread runs the
     * task at once when called from the UI thread, so nested calls do not deadlock. An exception
     * from the callable, or an interruption, yields defVal.
     */
    public <T> T runCallableOnUiThreadSync(T defVal, Callable<T> callable) {
        T result;
        FutureTask<T> task = new FutureTask<>(callable);
        mAppActivity.runOnUiThread(task);
        try {
            result =  task.get();
        } catch (ExecutionException | InterruptedException e) {
            LOG(e.toString());
            result = defVal;
        }

        return result;
    }

    /**
     * Same as runCallableOnUiThreadSync for code with no result; failures are only logged.
     */
    public void runOnUiThreadSync(Runnable onUiThread) {
        FutureTask<Void> task = new FutureTask<Void>(onUiThread, null);
        mAppActivity.runOnUiThread(task);
        try {
            task.get();
        } catch (ExecutionException | InterruptedException e) {
            LOG(e.toString());
        }
    }

    private void runOnUiThread(Runnable onUiThread) {
        mAppActivity.runOnUiThread(onUiThread);
    }

    private void setResizeMode(final int resizeMode) {
        runOnUiThreadSync(() -> {
            mPlayerView.setResizeMode(resizeMode);
        });
    }

    // Should be called on Main thread only
    private Integer convertAspectRatioToResizeMode(int aspectRatio) {
        // The display size is read only for logging; the result depends on aspectRatio alone.
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager windowManager =  (WindowManager) mAppActivity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        float aspect = (float) width / height;
        // Exact float comparison: 1920x1080 and 1280x720 both give 1.7777778f, while 1366x768 does
        // not. The flag is only logged.
        boolean isWideScreenAspect = (aspect == 1.7777778f); // 16:9

        LOG("Resolution:" + width + "x" + height +
                " AR: " + aspect);

        LOG("Widescreen: " + (isWideScreenAspect ? "yes" : "no"));

        int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

        // Only zoom, fullscreen and box are accepted. Box keeps RESIZE_MODE_FIT. All other values
        // return null and the mode is left unchanged.
        switch(aspectRatio) {
            case AspectRatio.AspectRatio_Zoom:
            case AspectRatio.AspectRatio_Fullscreen:
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                break;
            case AspectRatio.AspectRatio_Box:
                break;
            default:
                ERROR("Unsupported AR value");
                return null;
        }

        return resizeMode;
    }

    // Should be called on Main thread only
    public boolean setAspectRatioInternal(int aspectRatio) {
        Integer resizeMode = convertAspectRatioToResizeMode(aspectRatio);

        if (resizeMode != null) {
            setResizeMode(resizeMode);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Public entry that runs setAspectRatioInternal on the UI thread. Returns false for
     * unsupported codes or a failed call.
     */
    public boolean setAspectRatio(int aspectRatio) {
        LOG("setAspectRatio:" + aspectRatio);

        return runCallableOnUiThreadSync(false, () -> {
            return setAspectRatioInternal(aspectRatio);
        });

    }


    /**
     * Latest audio input format, returned by getCurrentAudioFormat; each init resets it to null.
     */
    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format) {
        mCurrentAudioFormat = format;
        LOG("onAudioInputFormatChanged: " + format);
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format) {
        mCurrentVideoFormat = format;
        LOG("onVideoInputFormatChanged: " + format);
    }

    /**
     * An IllegalArgumentException whose text contains "key response is null" is ignored and does
     * not overwrite the stored description. Other errors store their message for onPlayerError.
     */
    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
        ERROR("onDrmSessionManagerError:" + error.toString());
        if (error instanceof IllegalArgumentException &&
                error.toString().contains("key response is null")) {
            LOG("onDrmSessionManagerError skipped null key response exception");
            return;
        }

        mLastDrmErrorDescription = error.getMessage();
    }

    public Format getCurrentAudioFormat() {
        return mCurrentAudioFormat;
    }


    public Format getCurrentVideoFormat() {
        return mCurrentVideoFormat;
    }

    /**
     * Returns 0 until initPlayerInternal creates the calculator.
     */
    public int getLastFrameRate() {
        return mFrameRateCalculator != null ? mFrameRateCalculator.getLastFrameRate() : 0;
    }

    private static void TRACE(String msg) {
        Log.v(TAG, msg);
    }

    private static void LOG(String msg) {
        Log.d(TAG, msg);
    }

    private static void ERROR(String msg) {
        Log.e(TAG, msg);
    }

    private static void INFO(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Forwards to native playerError with the stored context pointer.
     */
    private void processError(int errorType, String errorDescription) {
        playerError(mNativeContext, errorType, errorDescription);
    }

    /**
     * Implemented in native code. Each receives the context pointer held in mNativeContext.
     */
    public native void notifySubtitlesGot(long contextPtr, String subtitles, boolean subtitlesEnabled);

    public native void notifyPositionChanged(long contextPtr);

    public native void notifyFirstFrameRendered(long contextPtr);

    public native void notifyTracksChanged(long contextPtr);

    public native void notifyAudioTrackChanged(long contextPtr, int trackId, Format format);

    public native void notifySubtitlesTrackChanged(long contextPtr);

    public native void notifyLoadCompleted(long contextPtr, String url);

    public native void notifyLoadError(long contextPtr, String url, int content_type,
                        int networkErrorType, int httpErrorCode, String message);

    public native void playerStateChanged(long contextPtr, boolean isPlaying, int playerState);

    public native void playbackParametersChanged(long contextPtr, float speed);

    public native void playerError(long contextPtr, int errorCode, String errorDescription);

    public native void requestDrmToken(long contextPtr);

    public native void reportPlayerError(long contextPtr, int type, String errorDescription);

    public  WinkAnalyticsListener getAnalyticsListener() {
        return mAnalyticsListener;
    }

    public long getNativeContext() {
        return mNativeContext;
    }

    /**
     * Replaces the pointer used by every later native callback, including those sent from the
     * player listener.
     */
    public void setNativeContext(long contextPtr) {
        mNativeContext = contextPtr;
    }

    public int contentType() {
        return mContentType;
    }

    /**
     * Live is judged here from whether the current window is dynamic, not from mContentIsChannel.
     */
    public boolean isLive() {
        if (mExoPlayer == null) {
            return false;
        }

        return runCallableOnUiThreadSync(false, () -> {
           return mExoPlayer.isCurrentWindowDynamic();
        });
    }

    /**
     * Reports buffer fill to analytics as a percentage of the default maximum buffer, capped at
     * 100, together with the buffered seconds, then defers to the default policy. With the
     * library's 50000 ms maximum, 25 s buffered gives 25000000 * 100 / 1000 / 50000 = 50.
     */
    class PrivateLoadControl extends DefaultLoadControl {
        @Override
        public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs,
                                             float playbackSpeed) {
            if (mAnalyticsListener != null) {
                long bufferUsagePercent = bufferedDurationUs * 100 / 1000 / DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
                if (bufferUsagePercent > 100) {
                    bufferUsagePercent = 100;
                }
                mAnalyticsListener.setBufferInfo(bufferUsagePercent, (double)bufferedDurationUs / 1_000_000);
            }

            return super.shouldContinueLoading(playbackPositionUs, bufferedDurationUs, playbackSpeed);
        }
    }

    /**
     * Sends subtitle text to native code: the text of all cues joined with no separator, so cues
     * "Hello" and "world" give "Helloworld". An empty list sends an empty string with the enabled
     * flag false.
     */
    private class PrivateTextOutput implements TextOutput {
        @Override
        public void onCues(List<Cue> cues) {
            if (cues.size() > 0) {
                String subtitles = "";

                for (Cue cue : cues) {
                    if (cue.text != null) {
                        subtitles += cue.text.toString();
                    }
                }

                notifySubtitlesGot(mNativeContext, subtitles, true);

            } else {
                notifySubtitlesGot(mNativeContext, "", false);
            }
        }

        /**
         * The CueGroup overload is left empty, so native code is fed only through the list
         * overload.
         */
        @Override
        public void onCues(CueGroup cueGroup) {
        }
    }

    /**
     * Renderer factory with asynchronous MediaCodec queueing forced on, a text renderer that feeds
     * PrivateTextOutput, the private video renderer, and an audio sink with a fixed encoding list.
     */
    private class PrivateRenderersFactory extends DefaultRenderersFactory {
        public PrivateRenderersFactory(Context context) {
            super(context);

            forceEnableMediaCodecAsynchronousQueueing();
        }

        @Override
        protected void buildTextRenderers(Context context,
                                          TextOutput output, Looper outputLooper, int extensionRendererMode,
                                          ArrayList<Renderer> out) {
            // The output passed in by the library is not used, so cues go only to
            // PrivateTextOutput.
            out.add(new TextRenderer(new PrivateTextOutput(), outputLooper));
        }

        @Override
        protected void buildVideoRenderers(Context context, int extensionRendererMode,
                                           MediaCodecSelector mediaCodecSelector,
                                           boolean enableDecoderFallback, Handler eventHandler,
                                           VideoRendererEventListener eventListener,
                                           long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
            out.add(new PrivateMediaCodecVideoRenderer(context, getCodecAdapterFactory(),
                    mediaCodecSelector, allowedVideoJoiningTimeMs,
                    enableDecoderFallback, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
        }

        @Override
        protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                           boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
            // Declares 16-bit PCM, AC-3 and E-AC-3 as the supported encodings whatever the device
            // reports, and keeps only the device's maximum channel count.
            int []encodings = {
                    C.ENCODING_PCM_16BIT,
                    C.ENCODING_AC3,
                    C.ENCODING_E_AC3
            };

            AudioCapabilities capabilities = new AudioCapabilities(
                    encodings, AudioCapabilities.getCapabilities(context).getMaxChannelCount());
             // When offload is requested, it is allowed only for gapless-capable configurations.
             return new DefaultAudioSink.Builder()
                    .setAudioCapabilities(capabilities)
                    .setAudioProcessorChain(new DefaultAudioSink.DefaultAudioProcessorChain())
                    .setEnableFloatOutput(enableFloatOutput)
                    .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                    .setOffloadMode(enableOffload ? DefaultAudioSink.OFFLOAD_MODE_ENABLED_GAPLESS_REQUIRED :
                            DefaultAudioSink.OFFLOAD_MODE_DISABLED)
                    .build();
        }
    }

    private class PrivateMediaCodecVideoRenderer extends MediaCodecVideoRenderer {
        public PrivateMediaCodecVideoRenderer(Context context,
                                              MediaCodecAdapter.Factory codecAdapterFactory,
                                              MediaCodecSelector mediaCodecSelector,
                                              long allowedJoiningTimeMs, boolean enableDecoderFallback,
                                              Handler eventHandler,
                                              VideoRendererEventListener eventListener,
                                              int maxDroppedFramesToNotify) {
            super(context, codecAdapterFactory, mediaCodecSelector, allowedJoiningTimeMs,
                    enableDecoderFallback,
                    eventHandler, eventListener, maxDroppedFramesToNotify);
        }

        @Override
        protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs,
                                              @Nullable MediaCodecAdapter codec, ByteBuffer buffer,
                                              int bufferIndex, int bufferFlags, int sampleCount, long bufferPresentationTimeUs,
                                              boolean isDecodeOnlyBuffer, boolean isLastBuffer, Format format) throws ExoPlaybackException {

            // In trick mode every decoded buffer is treated as renderable, so frames decoded only
            // to reach a seek target are shown too. Outside trick mode, each buffer feeds the
            // frame rate calculator instead.
            if (isTrickModeEnabled()) {
                isDecodeOnlyBuffer = false;
            } else{
                if (mFrameRateCalculator != null) {
                    // Update frame rate on in normal mode
                    mFrameRateCalculator.update(bufferIndex, bufferPresentationTimeUs);
                }
            }

            return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex,
                    bufferFlags, sampleCount, bufferPresentationTimeUs, isDecodeOnlyBuffer, isLastBuffer,
                    format);
        }
    }

    private class PrivateDefaultTrackSelector extends DefaultTrackSelector {
        public PrivateDefaultTrackSelector(Context context, ExoTrackSelection.Factory trackSelectionFactory) {
            super(context, trackSelectionFactory);
        }

        /**
         * Picks one supported audio track in the given groups. A track whose label equals the
         * default format's non-empty label is returned at once. Otherwise the first track in the
         * default language is taken, and each later same-language track with the default mime type
         * replaces it. With default "eng"/"audio/ac3", tracks eng/aac then eng/ac3 end on eng/ac3.
         * Returns null on no match. The default label and track mime types must be non-null.
         */
        private Pair<TrackGroup, Integer> selectAudioTrack(TrackGroupArray trackGroups, int[][] formatSupport,
                                                           boolean allowExceedsCapabilities) {
            TrackGroup selectedTrackGroup = null;
            int selectedTrackIndex = 0;
            boolean found = false;
            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                if (found) {
                    break;
                }
                TrackGroup trackGroup = trackGroups.get(groupIndex);
                int[] trackFormatSupport = formatSupport[groupIndex];

                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    if (isSupported(trackFormatSupport[trackIndex], allowExceedsCapabilities)) {
                        Format track = trackGroup.getFormat(trackIndex);

                        String label = track.label != null ? track.label : "";
                        String language = track.language != null ? track.language : "";

                        // A label match wins; otherwise take a language match, preferring the default mime type
                        found = !mDefaultAudioLanguage.label.isEmpty() && label.equals(mDefaultAudioLanguage.label);
                        boolean select = found || (language.equals(mDefaultAudioLanguage.language)
                                && (selectedTrackGroup == null
                                || track.sampleMimeType.equals(mDefaultAudioLanguage.sampleMimeType)));
                        if (select) {
                            selectedTrackGroup = trackGroup;
                            selectedTrackIndex = trackIndex;
                        }
                        if (found) {
                            return Pair.create(selectedTrackGroup, selectedTrackIndex);
                        }
                    }
                }
            }
            return selectedTrackGroup != null ? Pair.create(selectedTrackGroup, selectedTrackIndex) : null;
        }

        /**
         * With a default audio format set, the first audio renderer whose groups yield a match
         * gets a selection of that single track. Otherwise, or when nothing matches, the library's
         * own audio choice is used.
         */
        @Override
        @Nullable
        protected Pair<ExoTrackSelection.Definition, Integer> selectAudioTrack(
                MappedTrackInfo mappedTrackInfo,
                int[][][] rendererFormatSupports,
                int[] rendererMixedMimeTypeAdaptationSupports,
                DefaultTrackSelector.Parameters params)
                throws ExoPlaybackException {
            if (mDefaultAudioLanguage == null) {
                return super.selectAudioTrack(mappedTrackInfo, rendererFormatSupports, rendererMixedMimeTypeAdaptationSupports, params);
            }

            int rendererCount = mappedTrackInfo.getRendererCount();
            for (int i = 0; i < rendererCount; i++) {
                if (C.TRACK_TYPE_AUDIO == mappedTrackInfo.getRendererType(i)) {
                    Pair<TrackGroup, Integer> pair = selectAudioTrack(mappedTrackInfo.getTrackGroups(i),
                            rendererFormatSupports[i], params.exceedRendererCapabilitiesIfNecessary);
                    if (pair != null) {
                        return Pair.create(new ExoTrackSelection.Definition(pair.first, pair.second), i);
                    }
                }
            }
            return super.selectAudioTrack(mappedTrackInfo, rendererFormatSupports, rendererMixedMimeTypeAdaptationSupports, params);
        }
    }

    /**
     * Every adaptive selection the selector creates is a PrivateAdaptiveTrackSelection and
     * replaces mTrackSelection, so the bitrate controls act on the latest one. The type and
     * adaptation checkpoints are not forwarded.
     */
    public class PrivateAdaptiveTrackSelectionFactory extends AdaptiveTrackSelection.Factory {
        @Override
        public AdaptiveTrackSelection createAdaptiveTrackSelection(TrackGroup group, int[] tracks, int type,
                BandwidthMeter bandwidthMeter,
                ImmutableList<AdaptiveTrackSelection.AdaptationCheckpoint> adaptationCheckpoints) {
            mTrackSelection = new PrivateAdaptiveTrackSelection(
                    group,
                    tracks,
                    bandwidthMeter);

            return mTrackSelection;
        }
    }

    private class PrivateAdaptiveTrackSelection extends AdaptiveTrackSelection {

        public PrivateAdaptiveTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter) {
            super(group, tracks, bandwidthMeter);
        }

        /**
         * A non-null bandwidth picks the first format whose bitrate equals it exactly; with no
         * exact match, the stored index keeps its previous value. null returns to adaptive choice.
         * Returns the bitrate selected before the call, so switching from a 3000000 stream to
         * 1500000 returns 3000000.
         */
        public int setManualBandwidth(Integer bandwidth) {
            int currentBitrate = getSelectedFormat().bitrate;

            if (bandwidth != null) {
                for (int i = 0; i < length; ++i) {
                    if (getFormat(i).bitrate == bandwidth) {
                        mSelectedTrackIndex = i;

                        LOG(String.format("Set manual bandwidth %d", bandwidth));

                        break;
                    }
                }
            } else {
                LOG("Set auto bandwidth");
                mSelectedTrackIndex = null;
            }

            mSelectedBitrate = bandwidth;

            return currentBitrate;
        }

        public boolean isManualBandwidth() {
            return (mSelectedBitrate != null);
        }

        /**
         * While a manual bitrate is set, the stored index overrides the adaptive choice;
         * getSelectedFormats relies on this to report the manual format.
         */
        @Override
        public int getSelectedIndex() {
            if (isManualBandwidth()) {
                if (mSelectedTrackIndex != null) {
                    return mSelectedTrackIndex;
                }
                ERROR("Failed to get manual selected index");
                return super.getSelectedIndex();
            }

            return super.getSelectedIndex();
        }

        /**
         * In manual mode adaptation is skipped entirely. In auto mode a changed index is reported
         * to analytics.
         */
        @Override
        public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs, List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators) {
            if (!isManualBandwidth()) {
                int previousSelectedIndex = super.getSelectedIndex();
                super.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, mediaChunkIterators);
                int newSelectedIndex = super.getSelectedIndex();

                if (previousSelectedIndex != newSelectedIndex) {
                    mAnalyticsListener.onTracksSelectionChanged();
                    LOG("Updated selected index: " + previousSelectedIndex + " -> " + newSelectedIndex);
                }
            }
        }

    }

    private class PrivateDashManifestParser extends DashManifestParser {
        public PrivateDashManifestParser() {
            super();
        }

        @Override
        public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
            DashManifest manifest = super.parse(uri, inputStream);

            if (manifest != null && manifest.utcTiming != null) {
                LOG(String.format("Parsed dash manifest, time %s, '%s'", manifest.utcTiming.value, uri.toString()));
            }

            // The Widevine PSSH box of the stream is kept for checkDrmContentId, since a key
            // request does not carry it.
            for (int i = 0; manifest != null && i < manifest.getPeriodCount(); ++i) {
                for (AdaptationSet adaptationSet : manifest.getPeriod(i).adaptationSets) {
                    for (Representation representation : adaptationSet.representations) {
                        DrmInitData drmInitData = representation.format.drmInitData;
                        for (int j = 0; drmInitData != null && j < drmInitData.schemeDataCount; ++j) {
                            if (drmInitData.get(j).matches(C.WIDEVINE_UUID) && drmInitData.get(j).hasData()) {
                                // Later matches overwrite earlier ones, so with several Widevine
                                // entries the last one in document order is kept.
                                mPssh = drmInitData.get(j).data;
                            }
                        }
                    }
                }
            }

            return manifest;
        }
    }

    /**
     * Each completed load, manifests and segments alike, is reported to native code with its URI.
     * In trick mode, media chunks also give the controller their duration: a chunk from 10000 to
     * 12000 ms gives 2000. Zero or negative durations are ignored.
     */
    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        notifyLoadCompleted(mNativeContext, loadEventInfo.dataSpec.uri.toString());

        if (mediaLoadData.dataType == C.DATA_TYPE_MEDIA && isTrickModeEnabled()) {
            long durationMs = mediaLoadData.mediaEndTimeMs - mediaLoadData.mediaStartTimeMs;

            if (durationMs > 0) {
                mTrickModeController.setLastChunkDurationMs(durationMs);
            }
        }
    }

    /**
     * Maps the IOException to a NetworkErrorTypes value. A bad response code is checked first,
     * because that exception is also an HttpDataSourceException; parse errors come next, and then
     * the cause of other data source errors. Anything else stays INTERNAL. The HTTP code is 0
     * except for response code errors, and the media data type is passed as content_type.
     */
    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error,
                            boolean wasCanceled) {
        int errorType = NetworkErrorTypes.INTERNAL;
        int HTTPCode = 0;

        if (error instanceof HttpDataSource.InvalidResponseCodeException) {
            HTTPCode = ((HttpDataSource.InvalidResponseCodeException)error).responseCode;
            errorType = NetworkErrorTypes.HTTP_ERROR;
        } else if (error instanceof ParserException) {
            errorType = NetworkErrorTypes.PLAYLIST_MALFORMED;
        } else if (error instanceof HttpDataSource.HttpDataSourceException) {
            if (error.getCause() instanceof SocketTimeoutException) {
                errorType = NetworkErrorTypes.TIMEOUT;
            } else if (error.getCause() instanceof MalformedURLException) {
                errorType = NetworkErrorTypes.INVALID_URL;
            } else if (error.getCause() instanceof UnknownHostException) {
                errorType = NetworkErrorTypes.RESOLVE_FAILED;
            } else if (error.getCause() instanceof NoRouteToHostException) {
                errorType = NetworkErrorTypes.NO_ROUTE_TO_HOST;
            } else if (error.getCause() instanceof ConnectException) {
                errorType = NetworkErrorTypes.FAILED_TO_CONNECT;
            } else if (error.getCause() instanceof SSLPeerUnverifiedException ||
                    error.getCause() instanceof SSLHandshakeException ||
                    error.getCause() instanceof SSLException ||
                    error.getCause() instanceof SSLKeyException ||
                    error.getCause() instanceof SSLProtocolException) {
                errorType = NetworkErrorTypes.SSL;
            }
        }

        notifyLoadError(mNativeContext, loadEventInfo.dataSpec.uri.toString(),
                mediaLoadData.dataType, errorType, HTTPCode, error.toString());
    }

    /**
     * Turns a live offset into the offset put in the URL and the absolute wall-clock target. The
     * URL offset is moved 25 s toward the edge and capped at 0. Only when the cap does not apply
     * is the target computed, as now - abs(posMs) - live delay. On HLS, -60000 gives -35000 and
     * now - 78000, while -10000 gives 0 and no target.
     */
    private class LivePositionParameters {
        static final long mCorrectionMs = 25_000; // Try to start playback before live edge

        // Absolute start position
        public long absolutePositionMs = C.TIME_UNSET;
        // 0 or negative offset to live edge
        public long offsetToLiveMs;

        public LivePositionParameters(long posMs) {
            offsetToLiveMs = posMs + mCorrectionMs;

            if (offsetToLiveMs > 0) {
                // Position for live content can't be bigger 0
                offsetToLiveMs = 0;
            } else {
                // Adjust position to the absolute time
                absolutePositionMs = System.currentTimeMillis()
                        - Math.abs(posMs)
                        - getDefaultLivePresentationDelayMs();
            }
        }
    }

    /**
     * Reports each listed field that is missing as a DRM error, and each empty one as
     * DRM_EMPTY_TOKEN_FIELD. It only reports: it never stops the token from being used.
     */
    void checkJsonFields(JSONObject o, String name, String []fields) {
        for (int i = 0; i < fields.length; ++i) {
            String fieldName = fields[i];

            try {
                String field = o.getString(fieldName);
                if (field.isEmpty()) {
                    reportPlayerError(ErrorTypes.DRM_EMPTY_TOKEN_FIELD,
                            String.format("Empty drm token %s field '%s'", name, fieldName));
                }
            } catch (JSONException e) {
                reportPlayerError(PlayerExo.ErrorTypes.DRM, String.format("Failed to get drm token %s field '%s': %s",
                        name, fieldName, e.toString()));
            }
        }
    }

    /**
     * Compares the content id inside the Widevine PSSH of the stream with the token's
     * contentRef. The result is false, with DRM_CONTENT_REF_MISMATCH sent to native code, only
     * when the ids differ or the PSSH id is empty. If the PSSH cannot be parsed, the problem is
     * reported as a DRM error and the result is true.
     */
    boolean checkDrmContentId(String contentRef, ExoMediaDrm.KeyRequest request) {
        // Extracts the Widevine-specific payload from the stored PSSH box, so mPssh must have been
        // captured by the DASH manifest parser.
        byte[] initData = mPssh;
        byte[] schemeData = PsshAtomUtil.parseSchemeSpecificData(initData,
                PsshAtomUtil.parseUuid(initData));

        String contentId;
        try {
            WidevinePsshDataOuterClass.WidevinePsshData pssh = WidevinePsshDataOuterClass.WidevinePsshData.parseFrom(schemeData);
            // The content id bytes are read as UTF-8 and compared with contentRef as text.
            contentId = pssh.getContentId().toStringUtf8();

        } catch (Exception e) {
            reportPlayerError(PlayerExo.ErrorTypes.DRM, String.format("Failed to get pssh data: %s", e.toString()));
            return true;
        }

        if (contentId.isEmpty() || !contentId.equals(contentRef)) {
            String errorDescription = String.format("Pssh contentId '%s' is not equal to target one '%s'", contentId, contentRef);
            playerError(mNativeContext, ErrorTypes.DRM_CONTENT_REF_MISMATCH, errorDescription);
            return false;
        }

        return true;
    }

    /**
     * Logs the description and forwards it to the native reportPlayerError overload. Token and
     * PSSH problems use this path, while playback failures go through processError.
     */
    void reportPlayerError(int errorType, String description) {
        ERROR(description);
        reportPlayerError(mNativeContext, errorType, description);
    }

    /**
     * Decodes base64url (RFC 7519) with the platform charset. Input that is not valid base64url makes
     * Base64.decode throw IllegalArgumentException, which reaches getDrmToken's generic catch.
     */
    String decodeBase64(String input) {
        return new String(Base64.decode(input, Base64.URL_SAFE));
    }

    /**
     * Splits the token into header, payload and signature, and decodes the first two. Missing or
     * empty header and payload fields are reported as DRM errors, and the method returns the
     * result of the content id check. Only a content id mismatch makes it return false; every
     * format problem returns true.
     */
    boolean checkDrmToken(String drmToken, ExoMediaDrm.KeyRequest request) {
        String []fields = drmToken.split("\\.");
        // Anything other than exactly three dot-separated parts is reported, and the check still
        // returns true.
        if (fields.length != 3) {
            reportPlayerError(ErrorTypes.DRM, String.format("Failed to parse token %s", drmToken));
            return true;
        }

        // Decode base64 token string
        String jsonHeader = decodeBase64(fields[0]);
        String jsonPayload = decodeBase64(fields[1]);

        // Check required header fields
        try {
            JSONObject header = new JSONObject(jsonHeader);
            checkJsonFields(header, "header", new String[]{
                    "exp",
                    "alg",
                    "kid"
            });
        } catch (JSONException e) {
            reportPlayerError(PlayerExo.ErrorTypes.DRM, String.format("Failed to parse '%s': %s", jsonHeader, e.toString()));
            return true;
        }

        // Check required payload fields
        String contentRef;
        JSONObject payload;
        try {
            payload = new JSONObject(jsonPayload);
            checkJsonFields(payload, "payload", new String[]{
                    "mode",
                    "scope",
                    "exp",
                    "operatorId",
                    "jti",
                    "contentRef",
                    "licenseDuration"
            });
            contentRef = payload.getString("contentRef");
        } catch (JSONException e) {
            reportPlayerError(PlayerExo.ErrorTypes.DRM, String.format("Failed to parse '%s': %s", jsonPayload, e.toString()));
            return true;
        }

        return  checkDrmContentId(contentRef, request);
    }

    /**
     * Asks native code for a token, then blocks on this object's monitor until
     * handleDrmTokenUpdated, handleDrmTokenError or releaseDrmTokenWaiters calls notify. Because
     * the method is synchronized, one key request waits at a time; wait releases the monitor so
     * the handlers can enter. The result is (true, token) only when the caller is still the
     * current callback, no error arrived, the token is non-empty and it passes checkDrmToken.
     * Every other path returns (false, null).
     */
    @Override
    public synchronized Pair<Boolean, String> getDrmToken(ConaxMediaDrmCallback callback, ExoMediaDrm.KeyRequest request) {
        LOG("Request DRM Token");
        // Both are cleared before the request, so values left from an earlier request cannot
        // satisfy this one.
        mDrmTokenError = "";
        mDrmToken = "";

        // A handler called from another thread cannot enter until wait releases the monitor.
        requestDrmToken(mNativeContext);

        try {
            wait();

            // mDrmCallback changes whenever a new session manager is built, so a request woken
            // after a re-init is refused.
            if (mDrmCallback != callback) {
                INFO(String.format("Wrong DRM callback: %s->%s ", mDrmCallback.toString(), callback.toString()));
                return Pair.create(false, null);
            }

            if (mDrmTokenError != "") {
                mLastDrmErrorDescription = mDrmTokenError;
                return Pair.create(false, null);
            }

            if (mDrmToken == "") {
                // Return here if token is empty, drm session release operation is running
                return Pair.create(false, null);
            }
            LOG("DRM Token obtained");

            // A failed content id check fails the key request, even though a token was delivered.
            if(!checkDrmToken(mDrmToken, request)) {
                return Pair.create(false, null);
            }

            return Pair.create(true, mDrmToken);

        } catch(InterruptedException e) {
            ERROR("Interrupted wait call");
            mLastDrmErrorDescription = e.toString();
        } catch(Exception e) {
            ERROR("Exception: " + e.toString());
            mLastDrmErrorDescription = e.toString();
        }
        return Pair.create(false, null);
    }

    /**
     * Stores the token and wakes the waiting getDrmToken.
     */
    public synchronized void handleDrmTokenUpdated(String token) {
        LOG("Update DRM token");

        mDrmToken = token;

        notify();
    }

    /**
     * Stores the error. The woken getDrmToken copies it into mLastDrmErrorDescription and fails
     * the request.
     */
    public synchronized void handleDrmTokenError(String error) {
        ERROR(String.format("Failed to obtain DRM token, error '%s'", error));

        mDrmTokenError = error;

        notify();
    }

    public ExoPlayer getExoPlayer() {
        return mExoPlayer;
    }

    /**
     * Maps the ExoPlayer state and playWhenReady to a media session state: buffering or ready
     * while not playing report PAUSED, ended reports STOPPED, and idle reports NONE.
     */
    private static int getMediaSessionPlaybackState(int exoState, boolean playWhenReady) {
        switch (exoState) {
            case Player.STATE_BUFFERING:
                return playWhenReady ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_READY:
                return playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlaybackStateCompat.STATE_STOPPED;
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    private class PlayerEventListener implements Player.Listener {
        // Can be called by UI thread only
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            LOG(String.format("onPlayerStateChanged: playWhenReady[%b], playbackState[%s]",
                    playWhenReady,
                    playbackStateToString(playbackState)));

            // State changes are not reported while audio track is changing
            if (mAudioTrackChanging) {
                // The flag clears on the first READY, and that READY itself is not forwarded
                // either.
                if (playbackState == Player.STATE_READY) {
                    mAudioTrackChanging = false;
                }
            } else {
                playerStateChanged(mNativeContext, playWhenReady, playbackState);
            }

            // The media session gets the state whether or not an audio switch is hiding it from
            // native code.
            if (mMediaSessionConnector != null) {
                mMediaSessionConnector.updatePlayerState(
                        getMediaSessionPlaybackState(playbackState, playWhenReady));
            }
        }

        /**
         * A discontinuity while the player holds an error is routed to onPlayerError; otherwise
         * only seeks notify native code.
         */
        @Override
        public void onPositionDiscontinuity(int reason) {
            LOG("onPositionDiscontinuity");
            if (mExoPlayer.getPlayerError() != null) {
                onPlayerError(mExoPlayer.getPlayerError());
            } else if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                notifyPositionChanged(mNativeContext);
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters params) {
            LOG(String.format("onPlaybackParametersChanged %f",
                    params.speed));

            playbackParametersChanged(mNativeContext, params.speed);
        }

        /**
         * The library's DRM error codes occupy 6000 to 6999.
         */
        boolean isDrmErrorCode(int errorCode) {
            return errorCode >= 6000 && errorCode < 7000;
        }

        /**
         * Classifies the error by code into ErrorTypes. DRM errors get the last DRM failure text
         * prepended with no separator, or nothing when there is none.
         */
        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            LOG("onPlayerError: code:" + PlaybackException.getErrorCodeName(error.errorCode) +
                    ", str: " + error.toString());

            if (isDrmErrorCode(error.errorCode)) {
                String desc = mLastDrmErrorDescription != null ? mLastDrmErrorDescription : "";
                processError(ErrorTypes.DRM, desc + error.toString());
            } else if(error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
                processError(ErrorTypes.NETWORK_ERROR, error.toString());
            } else if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
                processError(ErrorTypes.TIMEOUT, error.toString());
            } else if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
                    error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED) {
                processError(ErrorTypes.PLAYLIST_MALFORMED, error.toString());
            } else {
                processError(ErrorTypes.OTHER, error.toString());
            }
        }

        /**
         * Logs the groups, stores the current selections, reports a text track id change and an
         * audio track that differs from the last report, re-applies the video override for the
         * current trick state, and then notifies native code.
         */
        @Override
        public void onTracksChanged(Tracks tracks) {
            LOG("onTracksChanged: track_groups[" + tracks.getGroups().size()+ "]");

            for (int i = 0; i < tracks.getGroups().size(); ++i) {
                Tracks.Group trackGroup = tracks.getGroups().get(i);

                LOG("Group[" + i + "]: count[" + trackGroup.length + "]");

                for (int j = 0; j < trackGroup.length; ++j) {
                    Format format = trackGroup.getTrackFormat(j);

                    LOG("Format[" + j
                            + "], codecs[" + format.codecs
                            + "], lang[" + format.language
                            + "], str[" + format.toString()
                            + "]"
                            + ", selected[" + format.selectionFlags
                            + "]");
                }
            }

            // Must be stored before the track checks below, because getCurrentTrack reads it
            // through getSelectedFormats.
            mTrackSelections = mExoPlayer.getCurrentTrackSelections();

            LOG("Selection length:" + mTrackSelections.length);

            for (int i = 0; i < mTrackSelections.length; ++i) {
                BaseTrackSelection selection = (BaseTrackSelection) mTrackSelections.get(i);
                Format format;

                if (selection == null) {
                    LOG("Skipped");
                    continue;
                }

                format = selection.getSelectedFormat();

                if (format == null) {
                    LOG("Selected is null -> skipping");
                    continue;
                }

                LOG("Selected: " + format.toString());
            }

            checkTrackWasChanged(mTextTrackId, C.TRACK_TYPE_TEXT, (Integer newTrackId) -> {
                mTextTrackId = newTrackId;

                notifySubtitlesTrackChanged(mNativeContext);
            });

            checkTrackIsNotSet(mAudioTrackId, C.TRACK_TYPE_AUDIO, (int newTrackId, Format format) -> {
                mAudioTrackId = newTrackId;

                notifyAudioTrackChanged(mNativeContext, newTrackId, format);
            });

            // Runs on every tracks change, so newly mapped video tracks get the trick or normal
            // subset that matches the current mode.
            setTrickTracksSelected(isTrickModeEnabled());

            notifyTracksChanged(mNativeContext);
        }

        /**
         * Applies a pending absolute live target once, on the first source update whose window has
         * a start time. If the target lies strictly inside the window, the player seeks to target
         * minus window start: start T, duration 3600000 and target T+3510000 seek to 3510000. The
         * target is cleared and native code notified whether or not it was inside.
         */
        @Override
        public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
            LOG("onTimelineChanged reason: " + reason);

            if (mExoPlayer != null && timeline != null && timeline.getWindowCount() != 0) {
                Timeline.Window window = new Timeline.Window();
                timeline.getWindow(mExoPlayer.getCurrentWindowIndex(), window);
                LOG(String.format("window start time: %.3fs, duration %.6fs",
                        (double)window.windowStartTimeMs / 1000.0,
                        (double)window.durationUs / 1_000_000.0));
                if (mPositionTimeAdjustmentMs != C.TIME_UNSET &&
                        reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE &&
                        window.windowStartTimeMs != C.TIME_UNSET) {
                    LOG("Adjust position to: " + mPositionTimeAdjustmentMs);
                    boolean adjustmentInsideWindow = ((mPositionTimeAdjustmentMs >
                            window.windowStartTimeMs) &&
                            (mPositionTimeAdjustmentMs <
                            (window.windowStartTimeMs + window.getDurationMs())));
                    if (adjustmentInsideWindow) {
                        LOG("Set playlist position to: " +
                                (mPositionTimeAdjustmentMs - window.windowStartTimeMs));
                        // Runs inline, because listener callbacks arrive on the player's
                        // application thread, and this player was built on the UI thread.
                        runOnUiThreadSync(() -> {
                            mExoPlayer.seekTo(mPositionTimeAdjustmentMs - window.windowStartTimeMs);
                        });
                    } else {
                        LOG("Adjustment position is not current window");
                    }
                    mPositionTimeAdjustmentMs = C.TIME_UNSET;
                    notifyPositionChanged(mNativeContext);
                }
            }
        }

        @Override
        public void onVideoSizeChanged(@NonNull VideoSize size) {
            LOG(String.format("New size: %dx%d", size.width, size.height));
        }

        /**
         * Takes a trick step when trick mode is active, before native code is told about the first
         * frame.
         */
        @Override
        public void onRenderedFirstFrame() {
            LOG("onRenderedFirstFrame");
            doTrickStep();
            notifyFirstFrameRendered(mNativeContext);
        }
    }

    /**
     * Name used only in log messages; unknown states read UNKNOWN.
     */
    private String playbackStateToString(int playbackState) {
        String result = "UNKNOWN";

        switch (playbackState) {
        case Player.STATE_IDLE:
            result = "STATE_IDLE";
            break;
        case Player.STATE_BUFFERING:
            result = "STATE_BUFFERING";
            break;
        case Player.STATE_READY:
            result = "STATE_READY";
            break;
        case Player.STATE_ENDED:
            result = "STATE_ENDED";
            break;
        default:
            result = "UNKNOWN";
            break;
        }

        return result;
    }

    private String trackTypeToString(int type) {
        String result = "unknown";

        switch (type) {
        case C.TRACK_TYPE_VIDEO:
            result = "video";
            break;
        case C.TRACK_TYPE_AUDIO:
            result = "audio";
            break;
        case C.TRACK_TYPE_TEXT:
            result = "text";
            break;
        }

        return result;
    }

    /**
     * Does nothing outside trick mode.
     */
    private void doTrickStep()
    {
        if (mTrickModeController != null) {
            mTrickModeController.trickStep();
        }
    }
}
