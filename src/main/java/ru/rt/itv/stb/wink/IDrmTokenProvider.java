/*
 * Supplies the license token; a false first element makes the key request return null.
 */
package ru.rt.itv.stb.wink;

import android.util.Pair;

import com.google.android.exoplayer2.drm.ExoMediaDrm;

interface IDrmTokenProvider {
  Pair<Boolean, String> getDrmToken(ConaxMediaDrmCallback callback, ExoMediaDrm.KeyRequest request);
}
