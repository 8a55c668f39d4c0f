/*
 * Counts frames and sums their times. Each statement() call turns the frames seen since the
 * previous call into a rate and a mean time, then restarts the time sum. accumulate also records
 * the wall-clock millisecond of the latest frame, and every method synchronizes on the instance.
 */
package org.teltafen.media;

public class MediaStatistics
{
    private int rate;
    private int previous;
    private int total;
    private long latest;
    private long average;
    private long time;

    public MediaStatistics()
    {
    }

    public synchronized void reset()
    {
        rate     = 0;
        previous = 0;
        total    = 0;
        latest   = 0;
        average  = 0;
        time     = 0;
    }

    public synchronized void accumulate( long time )
    {
        ++total;
        this.time += time;
        latest = System.currentTimeMillis();
    }

    /**
     * E.g. total 130, previous 100 and time 600 give rate 30 and average 20; with no new frames
     * the rate is 0 and the old average is kept.
     */
    public synchronized void statement()
    {
        rate = total - previous;
        previous = total;
        if( rate != 0 )
        {
            average = time / rate;
        }

        time = 0;
    }

    public synchronized int getTotal()
    {
        return total;
    }

    public synchronized int getRate()
    {
        return rate;
    }

    public synchronized long getAverage()
    {
        return average;
    }

    public synchronized long getLatest()
    {
        return latest;
    }
}
