/*
 * Exposes playback to the system media session. Media-button play and pause take the same assist
 * command path as voice queries: each becomes a JSON playback query handed to native code with the
 * native context stored by BroadcastActionTracer. The player reports its state through
 * updatePlayerState, which also switches the session active or inactive, and destroy releases the
 * session.
 */
package ru.rt.itv.stb.wink;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaSessionConnector {
  private static final String TAG = "MediaSessionConnector";

  private MediaSessionCompat mMediaSession;

  // Supported actions: play, pause and play/pause toggle.
  private final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
    .setActions(PlaybackStateCompat.ACTION_PLAY |
      PlaybackStateCompat.ACTION_PAUSE |
      PlaybackStateCompat.ACTION_PLAY_PAUSE);

  public MediaSessionConnector(WinkActivity winkActivity) {
    mMediaSession = new MediaSessionCompat(winkActivity, "Wink Player");
    mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    // mediaSessionCallback is declared further down, but instance field initializers run before
    // the constructor body, so it is already set here.
    mMediaSession.setCallback(mediaSessionCallback);
  }

  public void destroy() {
    Log.d(TAG, "MediaSession is destroyed");
    mMediaSession.release();
  }

  // update MediaSession PlaybackState; the session is active unless
  //   the state is {@link PlaybackStateCompat#STATE_STOPPED} or
  //   {@link PlaybackStateCompat#STATE_NONE}
  public void updatePlayerState(int playerState) {
    Log.d(TAG, "Update MediaSessionState to: " + playerState);
    // The one builder is reused, so each call overwrites the previous state; position -1 means
    // unknown and speed is 1.0.
    mMediaSession.setPlaybackState(stateBuilder.setState(playerState, -1, 1.0f).build());
    mMediaSession.setActive(!(playerState == PlaybackStateCompat.STATE_STOPPED ||
                              playerState == PlaybackStateCompat.STATE_NONE));
  }

  private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
    @Override
    public void onPlay() {
      Log.i(TAG, "onPlay");
      BroadcastActionTracer.assistCommandRecieved(BroadcastActionTracer.getNativeContext(),
        BroadcastActionTracer.ACTION_RT_WINK_ASSIST_COMMAND,
        createJsonQueryForAction("play"));
    }

    @Override
    public void onPause() {
      Log.i(TAG, "onPause");
      BroadcastActionTracer.assistCommandRecieved(BroadcastActionTracer.getNativeContext(),
        BroadcastActionTracer.ACTION_RT_WINK_ASSIST_COMMAND,
        createJsonQueryForAction("pause"));
    }

    // Builds {"type":"playback","playback":{"action":"play"}} for "play"; on a JSONException the
    // partly filled object is returned.
    private String createJsonQueryForAction(final String action) {
      JSONObject playbackObject = new JSONObject();
      JSONObject queryObject = new JSONObject();

      try {
        playbackObject.put("action", action);
        queryObject.put("type", "playback");
        queryObject.put("playback", playbackObject);
      } catch (JSONException e) {
        Log.e(TAG, "JSON exception: " + e.toString());
      }

      return queryObject.toString();
    }
  };
}
