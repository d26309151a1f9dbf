/*
 * Derives a frame rate from the presentation times of consecutive video buffers.
 */
package ru.rt.itv.stb.wink;

public class FrameRateCalculator {
  public long mLastVideoPtsUs = -Long.MAX_VALUE;
  public int mLastFrameRateCalculated = 0;
  public long mLastVideoBufferIndex = -1L;

  public FrameRateCalculator() {
  }

  public void update(int bufferIndex, long pts) {
    boolean validSequence = mLastVideoBufferIndex >= 0 &&
      (bufferIndex == 0 || bufferIndex == mLastVideoBufferIndex + 1);
    boolean shouldCalculate = validSequence && mLastVideoPtsUs != -Long.MAX_VALUE &&
      mLastVideoPtsUs < pts;

    if (shouldCalculate) {
      // Computed only for a consecutive buffer index, or index 0, with rising pts. A 40000 gap
      // gives 1e9 / 40000 = 25000, which is 25 fps times 1000 if pts is in microseconds.
      mLastFrameRateCalculated = (1000 * 1000 * 1000) / (int) (pts - mLastVideoPtsUs);
    }

    mLastVideoPtsUs = pts;
    mLastVideoBufferIndex = bufferIndex;
  }

  public int getLastFrameRate() {
    return mLastFrameRateCalculated;
  }
}
