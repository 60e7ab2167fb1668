/*
 * Keeps the count, minimum, maximum, running mean and sum of squared deviations of pushed values
 * without storing them, updating each one per push.
 */
package com.milaren.util.statistics;

public class RunningStat {
    private int count = 0;

    private double oldMean, newMean;
    private double oldS, newS;

    /**
     * Before any push, getMin returns Integer.MAX_VALUE and getMax returns 0.
     */
    private double min = Integer.MAX_VALUE;
    private double max = 0;

    void clear() {
        count = 0;
    }

    public void push(double x) {
        count++;

        // running mean and variance, updated incrementally per value
        if (count == 1) {
            newMean = x;
            oldMean = x;

            oldS = 0.0;
        } else {
            newMean = oldMean + (x - oldMean) / count;
            // E.g. pushing 2 then 4: mean 2 + 2/2 = 3, S = 0 + 2·1 = 2, so the variance is 2/(2−1)
            // = 2.
            newS = oldS + (x - oldMean) * (x - newMean);

            // set up for next iteration
            oldMean = newMean;
            oldS = newS;
        }

        min = Math.min(min, x);
        max = Math.max(max, x);
    }

    public int getCount() {
        return count;
    }

    public double getMean() {
        return (count > 0) ? newMean : 0.0;
    }

    public double getVariance() {
        return ((count > 1) ? newS / (count - 1) : 0.0);
    }

    public double getStandardDeviation() {
        return Math.sqrt(this.getVariance());
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }
}
