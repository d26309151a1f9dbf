/*
 * Wall-clock stopwatch in milliseconds, with Long.MIN_VALUE meaning not started; check isValid
 * first, since elapsed on an unstarted timer overflows.
 */
package ru.rt.itv.stb.wink;

public class ElapsedTimer {
  private static long mInvalidData = Long.MIN_VALUE;
  private long mStartTime = mInvalidData;

  public void start() {
    mStartTime = System.currentTimeMillis();
  }

  public long elapsed() {
    return System.currentTimeMillis() - mStartTime;
  }

  public void invalidate() {
    mStartTime = mInvalidData;
  }

  public boolean isValid() {
    return mInvalidData != mStartTime;
  }
}
