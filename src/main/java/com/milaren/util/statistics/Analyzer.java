package com.milaren.util.statistics;

import com.milaren.util.collections.CollectionsExt;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Keeps one RunningStat per identifier, fed with millisecond timings; identifiers must be
 * Comparable because the printer sorts rows by them.
 */
public class Analyzer<T extends Comparable<? super T>> {
    private final Map<T, RunningStat> performance_Statistics;

    private class TimerTick extends TimerTask {
        @Override
        public void run() {
            // Cancelling inside run makes each tick a one-shot; analyzeMethod schedules a fresh
            // tick on every call.
            this.cancel();
            Analyzer.this.print();
        }
    }

    private final Timer timer;

    private TimerTask printTask;

    private boolean isAnalyzing;

    // If true then the stats will be persisted in the analyzer beyond one print interval (default = true)
    private boolean persistStatistics;

    public Analyzer() {
        this.performance_Statistics = new HashMap<>();
        // A daemon timer, so a pending print never keeps the JVM from exiting.
        this.timer = new Timer(true);
        this.isAnalyzing = false;
        this.persistStatistics = true;
    }

    public boolean isAnalyzing() {
        return isAnalyzing;
    }

    public void setAnalyzing(boolean analyse) {
        isAnalyzing = analyse;
    }

    /**
     * Holds all started marks that wait for a stop ({@link #stop(Checkpoint)})
     */
    private final Collection<Checkpoint<T>> marks = new ArrayList<>();

    /**
     * Gets the {@link Checkpoint} with the corresponding identifier
     *
     * @param identifier
     * @return the matching {@link Checkpoint}
     */
    public Optional<Checkpoint<T>> getMark(T identifier) {
        return Optional.ofNullable(CollectionsExt.firstOrDefault(marks,
                mark -> mark.identifier.equals(identifier)));
    }

    /**
     * Start the {@link Checkpoint}
     *
     * @param mark
     */
    public void start(Checkpoint<T> mark) {
        // Checkpoint does not override equals, so this matches the same instance only.
        if (marks.contains(mark)) {
            // do not start a mark twice
            return;
        }
        // The caller's CPU time is read before the watch starts.
        mark.startMeassurements();
        start(mark.watch);
        marks.add(mark);
    }

    /**
     * Stops the {@link Checkpoint}
     *
     * @param mark the {@link Checkpoint} that should be stopped
     */
    public void stop(Checkpoint<T> mark) {
        if (!marks.contains(mark)) {
            // do not stop another mark (than the registered one) or cannot stop a mark that was not started
            return;
        }
        mark.stopMeassurements();
        marks.remove(mark);
        stopWatch(mark.watch, mark.identifier);
    }

    /**
     * Acts as an instrumentation method analyzes the execution time of the
     * runnable
     *
     * @param identifier is used as key (in a key-value-pair)
     * @param runnable   executes the code that should be analyzed
     */
    public void analyzeMethod(T identifier, Runnable runnable) {
        // A null runnable is skipped but still records a near-zero timing under the identifier.
        analyzeMethod(identifier, new Supplier<T>() {
            @Override
            public T get() {
                if (runnable != null) {
                    runnable.run();
                }
                return null;
            }
        });
    }

    /**
     * Acts as an instrumentation method analyzes the execution time of the
     * function
     *
     * @param identifier is used as key (in a key-value-pair)
     * @param function   executes the code that should be analyzed
     */
    public <Y> Y analyzeMethod(T identifier, Supplier<Y> function) {
        // Cancel the pending print and reschedule it afterwards, so statistics print once, 5
        // seconds after the last analyzed call, on the timer thread.
        stopPrintTimer();
        StopWatch watch = new StopWatch();
        Y result = null;
        start(watch);
        result = function.get();
        stopWatch(watch, identifier);
        startPrintTimer();

        return result;
    }

    private void start(StopWatch watch) {
        if (isAnalyzing) {
            // Reset lets a Checkpoint's watch be started again after a previous stop.
            watch.reset();
            watch.start();
        }
    }

    private void stopWatch(StopWatch watch, T identifier) {
        if (isAnalyzing) {
            watch.stop();
            // Milliseconds, the unit the printer labels with " ms".
            long time = watch.getTime();

            if (!performance_Statistics.containsKey(identifier)) {
                performance_Statistics.put(identifier, new RunningStat());
            }

            RunningStat stats = performance_Statistics.get(identifier);
            stats.push(time);
        }
    }

    public void print() {
        if (isAnalyzing) {
            EnumSet<StatsFlag> flags = EnumSet.of(StatsFlag.WITH_CNT, StatsFlag.WITH_MIN, StatsFlag.WITH_MAX, StatsFlag.WITH_AVG, StatsFlag.WITH_TOT, StatsFlag.WITH_SD);

            StatisticsPrinter<T> statsPrinter = new StatisticsPrinter<T>(new DecimalFormat("#.##"), performance_Statistics, flags);
            statsPrinter.print(System.out);

            // Without persistence each print starts a fresh interval.
            if (!persistStatistics) {
                performance_Statistics.clear();
            }
        }
    }

    private void startPrintTimer() {
        this.printTask = new TimerTick();
        timer.schedule(printTask, 5000);
    }

    private void stopPrintTimer() {
        if (printTask != null) {
            this.printTask.cancel();
            this.timer.purge();
        }
    }

    public Map<T, RunningStat> getStatistics() {
        // The live map, not a copy.
        return performance_Statistics;
    }
}
