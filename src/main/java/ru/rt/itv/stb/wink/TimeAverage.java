/*
 * Averages values over a sliding window of time slots held in a ring buffer. addSample first
 * zeroes each slot the timer has moved past, then adds its value into the current slot. average
 * divides the sum of the filled slots by their count. clear resets the timer, so the next sample
 * starts timing again in slot 0.
 */
package ru.rt.itv.stb.wink;

public class TimeAverage
{
    private int mMaxSamples;
    private int mNumSamples;
    private int mLastIdx;
    private long[] mSamples;
    private ElapsedTimer mTimer = new ElapsedTimer();
    private long mLastTime;

    public TimeAverage(int window)
    {
        mMaxSamples = window;
        mSamples = new long[window];

        clear();
    }

    public void addSample(long value)
    {
        long currentTime = 0;
        long delta = 0;

        if(mTimer.isValid())
        {
            currentTime = mTimer.elapsed() / 1000;
            delta = currentTime - mLastTime;

            // A gap of a whole window or more is cut to between one and two windows, which is
            // still enough steps to zero every slot. With a window of 5, a gap of 12 becomes 12 %
            // 5 + 5 = 7.
            if(delta >= mMaxSamples)
                delta = (delta % mMaxSamples) + mMaxSamples;
        }
        else
            mTimer.start();

        if(mNumSamples < mMaxSamples)
        {
            mNumSamples += delta;
            if(mNumSamples > mMaxSamples)
                mNumSamples = mMaxSamples;
        }

        for(; delta > 0; delta--)
        {
            if(++mLastIdx == mMaxSamples)
                mLastIdx = 0;
            mSamples[mLastIdx] = 0;
        }
        mSamples[mLastIdx] += value;

        mLastTime = currentTime;
    }

    public int average()
    {
        int sum = 0;

        for(int i = 0; i < mNumSamples; i++)
            sum += mSamples[i];

        return sum / mNumSamples;
    }

    public void clear()
    {
        mLastTime = -1;
        mTimer.invalidate();
        mLastIdx = 0;
        mNumSamples = 1;   // Don't ever let this go to 0, or the average() function will divide by 0
        for(int i = 0; i < mMaxSamples; i++)
            mSamples[i] = 0;
    }
}
