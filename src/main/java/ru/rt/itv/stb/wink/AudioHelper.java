/*
 * Converts between a 0–100 volume scale and the device range of the music stream, and mutes,
 * unmutes and takes audio focus on that stream. The constructor stores the application context in
 * a static field that every static method reaches through getAudioManager. An AudioHelper must
 * therefore be constructed before any static call, or sContext is still null.
 */
package ru.rt.itv.stb.wink;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

public class AudioHelper implements  AudioManager.OnAudioFocusChangeListener {
  static final String TAG = "AudioHelper";
  private AudioManager mAudioManager;
  final static int stream = AudioManager.STREAM_MUSIC;
  final static int maxWinkVolume = 100;

  private static Context sContext;

  public AudioHelper(Activity a) {
    sContext = a.getApplicationContext();
    this.mAudioManager = getAudioManager();
  }

  /**
   * Focus changes are ignored; the instance only serves as the listener that requestAudioFocus and
   * abandonAudioFocus hand to the system.
   */
  public void onAudioFocusChange(int focusChange) {
  }

  public int requestAudioFocus() {
    // Request audio focus for the requested stream
    return mAudioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN);
  }

  public int abandonAudioFocus() {
    return mAudioManager.abandonAudioFocus(this);
  }

  public static AudioManager getAudioManager() {
    return (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
  }

  /**
   * Integer division truncates: current 7 of a maximum 15 gives 700 / 15 = 46.
   */
  public static int volume() {
    int cur_volume = getAudioManager().getStreamVolume(stream);
    int max_volume = getAudioManager().getStreamMaxVolume(stream);
    LOG("volume:" + cur_volume * AudioHelper.maxWinkVolume / max_volume);
    return cur_volume * AudioHelper.maxWinkVolume / max_volume;
  }

  /**
   * With maximum 15, 46 becomes 690 / 100 = 6, so a volume()/setVolume round trip can lose a step.
   * A zero volume leaves the mute state as it is.
   */
  public static void setVolume(int volume) {
    if (volume != 0) {
      unmute();
    }
    volume = volume * getAudioManager().getStreamMaxVolume(stream) / AudioHelper.maxWinkVolume;
    LOG("setVolume: " + volume + ", volume max:" + getAudioManager().getStreamMaxVolume(stream));
    getAudioManager().setStreamVolume(stream, volume, 0);
  }

  public static void mute() {
    LOG("mute");
    getAudioManager().adjustStreamVolume(stream, AudioManager.ADJUST_MUTE,0);
  }

  public static void unmute() {
    LOG("unmute");
    getAudioManager().adjustStreamVolume(stream,AudioManager.ADJUST_UNMUTE,0);
  }

  public static boolean isMuted() {
    boolean isMuted = getAudioManager().isStreamMute(stream);
    LOG("isMuted: " + isMuted);
    return isMuted;
  }

  private static void LOG(String s){
    Log.d(TAG, s);
  }

  private static void ERROR(String s){
    Log.e(TAG, s);
  }

}
