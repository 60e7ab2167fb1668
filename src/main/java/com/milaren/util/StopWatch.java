/*
 * Times code in two ways: millisecond readings summed over every start/stop pair (read via
 * duration(), with laps() counting stops), and an Instant-based Duration covering only the latest
 * pair, used for the printed text.
 */
package com.milaren.util;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopWatch
{
    private final static Logger logger = LoggerFactory.getLogger(StopWatch.class);


    private Instant start;
    private Instant stop;
    private Duration totalTime = Duration.ZERO;

    long m_startTime;
    long m_duration = 0;
    int laps = 0 ;

    public void resetAndStart()
    {
        reset();
        start();
    }

    public void reset()
    {
        // Clears the summed time and lap count; totalTime and the Instants keep their last values.
        m_duration = 0;
        laps = 0 ;
    }

    public void start()
    {
        m_startTime = System.currentTimeMillis();
        start = Instant.now();
    }

    public void stop()
    {
        m_duration += (System.currentTimeMillis() - m_startTime);
        stop =  Instant.now();

        // start() must have run before, otherwise start is null and Duration.between fails.
        totalTime = Duration.between(start, stop);

        laps++ ;
        logger.debug("Stopped after: " + getPrettyString());
    }
    public Duration getTotalTime() {
        return totalTime;
    }

    public long duration()
    {
        return m_duration;
    }

    public int laps()
    {
        return laps;
    }
    @Override
    public String toString()
    {
        return getPrettyString();
    }

    public String getPrettyString()
    {
        return convertDurationToString(totalTime);
    }


    public static String convertDurationToString(Duration d)    {

        long hourPart =  d.toHours();

        long minutesPart  = d.minusHours(hourPart).toMinutes();

        long secondsPart  = d.minusHours(hourPart).minusMinutes(minutesPart).getSeconds();

        // Example: 3,725,042 ms gives 1 h, 2 min, 5 s and 42 ms, formatted as "01:02:05.042
        // (hh:mm:ss.ms)".
        long millisPart   = d.minusHours(hourPart).minusMinutes(minutesPart).minusSeconds(secondsPart).toMillis();

        String formatTime = String.format("%02d:%02d:%02d.%03d    (hh:mm:ss.ms)",
                hourPart,
                minutesPart,
                secondsPart,
                millisPart);

        return formatTime ;
    }


}
