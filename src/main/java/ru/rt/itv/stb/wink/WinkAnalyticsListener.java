/*
 * Collects playback load statistics from ExoPlayer analytics callbacks into one mutable
 * StreamStatistics record. Load errors and completions sort each load into manifest or chunk by
 * its data type, and manifests further by DASH or HLS content type and file name, updating
 * counters, URLs and download speed. PlayerExo sends further values through the public setters.
 * getStreamStatistics copies the record into a new object through the player, adding decoder
 * counters, so setPlayer must be called before it.
 */
package ru.rt.itv.stb.wink;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

class WinkAnalyticsListener implements AnalyticsListener
{
    /**
     * Manifest statistics for DASH streams: a single playlist error counter and URL.
     */
    public class DashStatistics {
        public int playlistErrors;
        public String playlistUrl;

        public DashStatistics() {
            playlistErrors = 0;
        }
    }

    /**
     * HLS manifests are split into master and media playlists, told apart by the substrings
     * variant.m3u8 and playlist.m3u8.
     */
    public class HlsStatistics {
        public int masterPlaylistErrors;
        public int mediaPlaylistErrors;
        public String mediaPlaylistUrl;
        public String masterPlaylistUrl;

        public HlsStatistics() {
            masterPlaylistErrors = mediaPlaylistErrors = 0;
        }
    }

    /**
     * Used both for the live record and for returned snapshots; getStreamStatisticsInternal copies
     * fields one by one, so a new field must also be added there.
     */
    public class StreamStatistics {
        public int inputBitrate;
        public int segmentErrors;
        public int picturesDisplayedCount;
        public int audioFrameCount;
        public int profileSwitches;
        public String playbackUrl;
        public String playbackRealIp;
        public String chunkUrl;
        public int segmentDownloadingSpeed;
        public long bufferUsagePercent;
        public double bufferDuration;

        /**
         * Fields not set here start at Java defaults, zero or null.
         */
        public StreamStatistics() {
            inputBitrate = 0;
            picturesDisplayedCount = 0;
            audioFrameCount = 0;
            profileSwitches = 0;

            this.dash = new DashStatistics();
            this.hls = new HlsStatistics();
        }

        public DashStatistics dash;
        public HlsStatistics hls;
    }

    /**
     * Gets the byte count of every completed load; its average becomes inputBitrate in snapshots.
     */
    TimeAverage mBitrateCounter = new TimeAverage(10);

    final static String TAG = "PlayerExo.analytics";
    public WinkAnalyticsListener() {
        mStatistics = new StreamStatistics();
    }

    static private void LOG(String message) {
        Log.d(WinkAnalyticsListener.TAG, message);
    }
    static private void ERROR(String message) {
        Log.e(WinkAnalyticsListener.TAG, message);
    }
    static private void TRACE(String message) {
        Log.v(WinkAnalyticsListener.TAG, message);
    }

    static private String mediaTypeToString(int mediaType) {
        if(mediaType == C.DATA_TYPE_MANIFEST) {
            return "DATA_TYPE_MANIFEST";
        }
        else if(mediaType == C.DATA_TYPE_MEDIA) {
            return "DATA_TYPE_MEDIA";
        }
        else if(mediaType == C.DATA_TYPE_MEDIA_INITIALIZATION) {
            return "DATA_TYPE_MEDIA_INITIALIZATION";
        }
        else if(mediaType == C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE) {
            return "DATA_TYPE_MEDIA_PROGRESSIVE_LIVE";
        }
        else {
            return "DATA_TYPE_UNKNOWN(" + mediaType + ")";
        }
    }

    /**
     * Live record written by callbacks and setters; getStreamStatistics hands out a copy, not this
     * object.
     */
    StreamStatistics mStatistics;

    /**
     * For DASH, any manifest sets both URLs. For HLS, a master playlist also sets playbackUrl, a
     * media playlist sets only its own URL, and other names change nothing. simpleUri is the
     * requested URI and uriStr is the URI actually read, which differs after a redirect.
     */
    private void setPlaylistUrl(int dataType, int contentType, String simpleUri, String uriStr) {
        if(contentType == C.TYPE_DASH) {
            mStatistics.dash.playlistUrl = simpleUri;
            mStatistics.playbackUrl = uriStr;
        } else if(contentType == C.TYPE_HLS) {
            // Tested first, so a name containing both substrings counts as a master playlist.
            if (simpleUri.contains("variant.m3u8")) {
                mStatistics.playbackUrl = uriStr;
                mStatistics.hls.masterPlaylistUrl = simpleUri;
            }
            else if (simpleUri.contains("playlist.m3u8")) {
                mStatistics.hls.mediaPlaylistUrl = simpleUri;
            }
        }
    }

    /**
     * Media, initialization and progressive-live loads count as chunks; manifests and all other
     * types do not.
     */
    private boolean isChunkDataType(int dataType) {
        return dataType == C.DATA_TYPE_MEDIA ||
               dataType == C.DATA_TYPE_MEDIA_INITIALIZATION ||
               dataType == C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE;
    }

    @Override
    public void onLoadError(
            EventTime eventTime,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData,
            IOException error,
            boolean wasCanceled)
    {
        ERROR("onLoadError: " + mediaTypeToString(mediaLoadData.dataType) +
              ", url: " + loadEventInfo.dataSpec.uri +
              ", real uri: " + loadEventInfo.uri +
              " Exception:" + error.toString());
        
        Uri uri = loadEventInfo.dataSpec.uri;
        int contentType = Util.inferContentType(uri);
        String simpleUri = uri.toString();

        // The URL is recorded before the counter is raised, with the same substring checks as
        // setPlaylistUrl, so the failing playlist's URL sits beside its counter.
        if(mediaLoadData.dataType == C.DATA_TYPE_MANIFEST) {
            setPlaylistUrl(mediaLoadData.dataType, contentType, simpleUri, loadEventInfo.uri.toString());
            if(contentType == C.TYPE_DASH) {
                mStatistics.dash.playlistErrors++;
            } else if(contentType == C.TYPE_HLS) {
                if (simpleUri.contains("variant.m3u8")) {
                    mStatistics.hls.masterPlaylistErrors++;
                }
                else if (simpleUri.contains("playlist.m3u8")) {
                    mStatistics.hls.mediaPlaylistErrors++;
                }
            }
        } else if(isChunkDataType(mediaLoadData.dataType)) {
            mStatistics.segmentErrors++;
            mStatistics.chunkUrl = simpleUri;
        }
    }

    @Override
    public void onLoadCompleted(
            EventTime eventTime,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData)
    {
        mBitrateCounter.addSample(loadEventInfo.bytesLoaded);
        // Bytes per second over the load's duration, e.g. 500000 bytes in 2000 ms gives 500000 /
        // 2.0 = 250000.
        int bitRate = (int)((float)loadEventInfo.bytesLoaded/((float)loadEventInfo.loadDurationMs/1000.0F));

        Uri uri = loadEventInfo.dataSpec.uri;

        if(mediaLoadData.dataType == C.DATA_TYPE_MANIFEST) {
            int contentType = Util.inferContentType(uri);
            setPlaylistUrl(mediaLoadData.dataType, contentType, uri.toString(), loadEventInfo.uri.toString());
        } else if(isChunkDataType(mediaLoadData.dataType)) {
            // Only chunk loads update the download speed; manifest loads only refresh URLs.
            mStatistics.segmentDownloadingSpeed = bitRate;
            mStatistics.chunkUrl = uri.toString(); 
        }

        LOG("onLoadCompleted: " + mediaTypeToString(mediaLoadData.dataType) +
            " uri: " + uri +
            ", real uri: " + loadEventInfo.uri +
            ", bytes: " + loadEventInfo.bytesLoaded +
            ", duration: " + loadEventInfo.loadDurationMs +
            ", bitrate: " + bitRate +
            ", average: " + mBitrateCounter.average());
    }

    /**
     * Not an AnalyticsListener callback; each call from the player counts one profile switch.
     */
    public void onTracksSelectionChanged() {
        mStatistics.profileSwitches++;
    }

    public void setPlaybackRealIp(String ip) {
        mStatistics.playbackRealIp = ip;
    }

    public void setBufferInfo(long bufferUsagePercent, double bufferDuration) {
        mStatistics.bufferUsagePercent = bufferUsagePercent;
        mStatistics.bufferDuration = bufferDuration;
    }

    private PlayerExo mPlayer = null;
    /**
     * Must be set before getStreamStatistics, which goes through this player.
     */
    public void setPlayer(PlayerExo player) {mPlayer = player;}

    /**
     * Copies every recorded field into a new object, so later callbacks do not change what the
     * caller holds; inputBitrate is taken from the running average rather than the record.
     */
    private StreamStatistics getStreamStatisticsInternal() {
        StreamStatistics stat = new StreamStatistics();
        stat.inputBitrate = mBitrateCounter.average();
        stat.profileSwitches = mStatistics.profileSwitches;
        stat.segmentErrors = mStatistics.segmentErrors;
        stat.segmentDownloadingSpeed = mStatistics.segmentDownloadingSpeed;

        // hls parameters
        stat.hls.masterPlaylistErrors = mStatistics.hls.masterPlaylistErrors;
        stat.hls.mediaPlaylistErrors = mStatistics.hls.mediaPlaylistErrors;
        stat.hls.mediaPlaylistUrl = mStatistics.hls.mediaPlaylistUrl;
        stat.hls.masterPlaylistUrl = mStatistics.hls.masterPlaylistUrl;

        // dash parameters
        stat.dash.playlistErrors = mStatistics.dash.playlistErrors;
        stat.dash.playlistUrl = mStatistics.dash.playlistUrl;

        stat.playbackUrl = mStatistics.playbackUrl;
        stat.playbackRealIp = mStatistics.playbackRealIp;
        stat.chunkUrl = mStatistics.chunkUrl;

        stat.bufferUsagePercent = mStatistics.bufferUsagePercent;
        stat.bufferDuration = mStatistics.bufferDuration;

        // get counters which need to be retrieved on GUI thread
        if(mPlayer.getExoPlayer() != null) {
            DecoderCounters videoCounters = mPlayer.getExoPlayer().getVideoDecoderCounters();
            if(videoCounters != null) {
                stat.picturesDisplayedCount = videoCounters.renderedOutputBufferCount;
            }
            DecoderCounters audioCounters = mPlayer.getExoPlayer().getAudioDecoderCounters();
            if(audioCounters != null) {
                stat.audioFrameCount = audioCounters.renderedOutputBufferCount;
            }
        }

        return stat;
    }

    /**
     * Hands the copy to PlayerExo.runCallableOnUiThreadSync and returns its result; setPlayer must
     * have been called first.
     */
    public StreamStatistics getStreamStatistics() {
        return mPlayer.runCallableOnUiThreadSync(null, () -> {
            return getStreamStatisticsInternal();
        });
    }
}
