/*
 * Captures a pair of JVM and operating-system snapshots around a measured stretch of code and
 * renders each metric with its start value, stop value and difference. startMeassurements and
 * stopMeassurements read the calling thread's user CPU time at once, then hand the rest of the
 * snapshot to a daemon single-thread worker, so the start and stop snapshots are built in call
 * order. formatStats waits for the stop snapshot before reading both, and Analyzer.start and
 * Analyzer.stop call the two measurement methods around the public StopWatch.
 */
package com.milaren.util.statistics;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checkpoints are used as an analytic aide, marking start and stop events and allows for
 * an easy collection of runtime statistics bound within those yield markers
 *
 * @param <T> a type that identifies the check point
 */
public class Checkpoint<T> {
    private static final Logger logger = LoggerFactory.getLogger(Checkpoint.class);

    /**
     * One daemon thread per checkpoint, so a pending snapshot never keeps the JVM from exiting;
     * being single-threaded, tasks run in submission order, so once the stop task is done the
     * start task is done too.
     */
    ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        final Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setDaemon(true);
        return t;
    });
    private Checkpoint<T>.SystemSnapshot startSystemSnapShot;
    private Checkpoint<T>.SystemSnapshot stopSystemSnapShot;
    /**
     * Future of the stop task; it stays null until stopMeassurements has been called, and while it
     * is null formatStats returns an empty string.
     */
    private Future<?> isStopped;

    final T identifier;

    public final StopWatch watch;

    public Checkpoint(T identifier) {
        this.watch = new StopWatch();
        this.identifier = identifier;
    }

    public void startMeassurements() {
        // Read here rather than inside the task because CPU time is per thread and must belong to
        // the measured caller, not the worker.
        long cpuTime = ManagementFactory.getThreadMXBean().getCurrentThreadUserTime();
        worker.submit(() -> {
            startSystemSnapShot = new SystemSnapshot();
            // Overwrites the worker thread's own CPU time that SystemSnapshot.snap recorded.
            startSystemSnapShot.currentThreadCpuTime = cpuTime;
        });
    }

    public void stopMeassurements() {
        long cpuTime = ManagementFactory.getThreadMXBean().getCurrentThreadUserTime();
        isStopped = worker.submit(() -> {
            stopSystemSnapShot = new SystemSnapshot();
            stopSystemSnapShot.currentThreadCpuTime = cpuTime;
        });
    }

    public String formatStats(boolean commaSeperate) {
        StringBuilder sb = new StringBuilder();
        if (isStopped == null) {
            return "";
        }
        try {
            // Waits at most three seconds for the stop snapshot; completing Future.get also makes
            // the worker's field writes visible to this thread.
            isStopped.get(3, TimeUnit.SECONDS);
        } catch (TimeoutException toe) {
            // Any failure while waiting is logged and yields an empty string rather than partial
            // output.
            toe.printStackTrace();
            logger.warn("Timeout exceeded", toe);
            return "";
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            logger.warn(e1.getMessage(), e1);
            return "";
        } catch (ExecutionException e1) {
            e1.printStackTrace();
            logger.warn(e1.getMessage(), e1);
            return "";
        }

        // CPU time is passed as a double, so large values print in Double form, e.g. 1.5E7 for
        // 15000000 ns.
        appendPrettyString(sb, commaSeperate, "CPU time(ns)", startSystemSnapShot.currentThreadCpuTime, stopSystemSnapShot.currentThreadCpuTime);

        // The label is joined into the format string, so %% prints as a single %; the load is a
        // fraction, e.g. 0.25 is shown as 25.0.
        appendPrettyString(sb, commaSeperate, "System load(%%)", startSystemSnapShot.systemLoadAverage * 100, stopSystemSnapShot.systemLoadAverage * 100);

        // bytesToMegabytes truncates by integer division, e.g. 1572864 bytes gives 1, and the long
        // then widens to double.
        appendPrettyString(sb, commaSeperate, "Heap used(MB)", bytesToMegabytes(startSystemSnapShot.heapUsage.getUsed()), bytesToMegabytes(stopSystemSnapShot.heapUsage.getUsed()));

        appendPrettyString(sb, commaSeperate, "Heap commited(MB)", bytesToMegabytes(startSystemSnapShot.heapUsage.getCommitted()), bytesToMegabytes(stopSystemSnapShot.heapUsage.getCommitted()));

        // MemoryUsage.getMax is -1 when undefined, which the integer division turns into 0.
        appendPrettyString(sb, commaSeperate, "Heap max(MB)", bytesToMegabytes(startSystemSnapShot.heapUsage.getMax()), bytesToMegabytes(stopSystemSnapShot.heapUsage.getMax()));

        appendPrettyString(sb, commaSeperate, "NoneHeap used(MB)", bytesToMegabytes(startSystemSnapShot.nonHeapUsage.getUsed()), bytesToMegabytes(stopSystemSnapShot.nonHeapUsage.getUsed()));

        appendPrettyString(sb, commaSeperate, "NoneHeap commited(MB)", bytesToMegabytes(startSystemSnapShot.nonHeapUsage.getCommitted()), bytesToMegabytes(stopSystemSnapShot.nonHeapUsage.getCommitted()));

        appendPrettyString(sb, commaSeperate, "NoneHeap max(MB)", bytesToMegabytes(startSystemSnapShot.nonHeapUsage.getMax()), bytesToMegabytes(stopSystemSnapShot.nonHeapUsage.getMax()));

        appendPrettyString(sb, commaSeperate, "Free memory VM(MB)", bytesToMegabytes(startSystemSnapShot.freeMemoryVM), bytesToMegabytes(stopSystemSnapShot.freeMemoryVM));

        appendPrettyString(sb, commaSeperate, "Total memory VM(MB)", bytesToMegabytes(startSystemSnapShot.memoryTotalVM), bytesToMegabytes(stopSystemSnapShot.memoryTotalVM));

        appendPrettyString(sb, commaSeperate, "Free memory(MB)", bytesToMegabytes(startSystemSnapShot.freeMem), bytesToMegabytes(stopSystemSnapShot.freeMem));

        appendPrettyString(sb, commaSeperate, "Max memory(MB)", bytesToMegabytes(startSystemSnapShot.maxMemory), bytesToMegabytes(stopSystemSnapShot.maxMemory));

        return sb.toString();
    }

    private void appendPrettyString(StringBuilder sb, boolean commaSeperate, String text, double start_value, double stop_value) {
        if (commaSeperate) {
            // Semicolon-separated form, name;start;stop;stop minus start, e.g. Heap
            // used(MB);10.0;12.0;2.0.
            String seperator = ";";

            // name; start; stop; difference
            sb.append(String.format(text + seperator + "%s" + seperator + "%s" + seperator + "%s" + System.lineSeparator(), start_value, stop_value, stop_value - start_value));
        } else {
            // Readable form, e.g. Heap used(MB) start: 10.0 stop: 12.0 diff: 2.0.
            sb.append(String.format(text + " start: %s stop: %s diff: %s" + System.lineSeparator(), start_value, stop_value, stop_value - start_value));
        }
    }

    /**
     * Semicolon-separated rows that a spreadsheet can split into columns.
     */
    public String getExcelValues() {
        return formatStats(true);
    }

    private static final long MEGABYTE = 1024L * 1024L;

    private static long bytesToMegabytes(long bytes) {
        return bytes / MEGABYTE;
    }

    @Override
    public String toString() {
        // Blocks up to three seconds while the stop snapshot is pending.
        return formatStats(false);
    }

    /**
     * Built on the worker thread; every reading is taken once in the constructor via snap and
     * never refreshed.
     */
    private class SystemSnapshot {
        private final OperatingSystemMXBean operatingSystemMXBean;
        private final MemoryMXBean memoryBeam;
        private final ThreadMXBean threadBeam;

        private long currentThreadCpuTime;
        private double systemLoadAverage;
        private MemoryUsage heapUsage;
        private MemoryUsage nonHeapUsage;
        private long freeMemoryVM;
        private long freeMem;
        private long maxMemory;
        private long memoryTotalVM;

        SystemSnapshot() {
            this.operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            this.memoryBeam = ManagementFactory.getMemoryMXBean();
            this.threadBeam = ManagementFactory.getThreadMXBean();
            snap();
        }

        private void snap() {
            currentThreadCpuTime = this.threadBeam.getCurrentThreadUserTime();
            heapUsage = memoryBeam.getHeapMemoryUsage();
            nonHeapUsage = memoryBeam.getNonHeapMemoryUsage();
            // getSystemCpuLoad reports recent whole-system CPU use from 0.0 to 1.0, or a negative
            // value when unavailable.
            systemLoadAverage = operatingSystemMXBean.getSystemCpuLoad();
            // The Runtime figures describe the JVM's free, currently reserved and maximum heap,
            // while freeMem is the machine's free physical memory.
            freeMemoryVM = Runtime.getRuntime().freeMemory();
            memoryTotalVM = Runtime.getRuntime().totalMemory();
            maxMemory = Runtime.getRuntime().maxMemory();
            freeMem = operatingSystemMXBean.getFreePhysicalMemorySize();
        }
    }
}
