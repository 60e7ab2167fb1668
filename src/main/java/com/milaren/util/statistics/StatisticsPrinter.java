/*
 * Renders a map of RunningStat entries as a fixed-width text table: the constructor measures every
 * enabled column once, then print writes a banner, a header row and one row per key in natural
 * order. A column's width is the longer of its header and its widest formatted value plus the "
 * ms" suffix, so widths are fixed when the printer is built and the map must not gain longer keys
 * or values before print. Only columns whose StatsFlag is in the set are written, in the order
 * count, min, max, average, deviation, variance, total.
 */
package com.milaren.util.statistics;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class StatisticsPrinter<T extends Comparable<? super T>> {
    private final DecimalFormat df;
    private final int cntLength;
    private final int avgLength;
    private final int minLength;
    private final int maxLength;
    private final int sdLength;
    private final int varLength;
    private final int totLength;
    private final int keyLength;
    private final int bannerWidth;
    private final String hEdge;
    private final EnumSet<StatsFlag> flags;
    private final Map<T, RunningStat> statistics;

    private final class Headers {
        public static final String Name = "Name";
        public static final String Avg = "Average";
        public static final String Min = "Minimum";
        public static final String Max = "Maximum";
        public static final String Var = "Variance";
        public static final String StdDev = "StdDev";
        public static final String Total = "Total";
        public static final String Count = "Count";
        public static final String MSec = " ms";
    }

    /**
     * Length of the longest string the getter yields over the collection, or 0 when the collection
     * is empty.
     */
    private final static <O> int findLongestString(Collection<O> collection, Function<O, String> getter) {
        return collection.parallelStream()
                .map((s) -> {
                    return getter.apply(s).length();
                })
                .max(Integer::compare)
                .orElse(0);
    }


    /**
     * A disabled column measures as 0, so its width falls back to the header or unit length and is
     * not used for output.
     */
    private final static <E extends Enum<E>, O> int calcLength(EnumSet<E> flags, E flag, Collection<O> collection, Function<O, String> getter) {
        return (flags.contains(flag) ? findLongestString(collection, getter) : 0);
    }

    public StatisticsPrinter(DecimalFormat decimalFormat, Map<T, RunningStat> statistics, EnumSet<StatsFlag> flags) {
        df = decimalFormat;
        this.flags = flags;
        this.statistics = statistics;
        // The key column is at least as wide as "Name", e.g. keys "db" and "parse" give 5.
        keyLength = Math.max(findLongestString(statistics.keySet(), (k) -> {
            return k.toString();
        }), Headers.Name.length());

        final Collection<RunningStat> values = statistics.values();

        cntLength = Math.max(calcLength(flags, StatsFlag.WITH_CNT, values, (s) -> {
            return df.format(s.getCount());
        }), Headers.Count.length());

        // The value width leaves room for the " ms" suffix, e.g. a formatted mean "12.5" needs 4 +
        // 3 = 7, and the header "Average" is also 7.
        avgLength = Math.max(calcLength(flags, StatsFlag.WITH_AVG, values, (s) -> {
            return df.format(s.getMean());
        }) + Headers.MSec.length(), Headers.Avg.length());

        minLength = Math.max(calcLength(flags, StatsFlag.WITH_MIN, values, (s) -> {
            return df.format(s.getMin());
        }) + Headers.MSec.length(), Headers.Min.length());

        maxLength = Math.max(calcLength(flags, StatsFlag.WITH_MAX, values, (s) -> {
            return df.format(s.getMax());
        }) + Headers.MSec.length(), Headers.Max.length());

        varLength = Math.max(calcLength(flags, StatsFlag.WITH_VAR, values, (s) -> {
            return df.format(s.getVariance());
        }) + Headers.MSec.length(), Headers.Var.length());

        sdLength = Math.max(calcLength(flags, StatsFlag.WITH_SD, values, (s) -> {
            return df.format(s.getStandardDeviation());
        }) + Headers.MSec.length(), Headers.StdDev.length());

        // Total is derived as mean times count, e.g. a mean of 2.5 over 4 runs gives 10.
        totLength = Math.max(calcLength(flags, StatsFlag.WITH_TOT, values, (s) -> {
            return df.format(s.getMean() * s.getCount());
        }) + Headers.MSec.length(), Headers.Total.length());

        int tempWidth = 0;

        // Each enabled column adds its width plus a three-character " | " separator, whatever its
        // print order.
        tempWidth += flags.contains(StatsFlag.WITH_CNT) ? cntLength + " | ".length() : 0;
        tempWidth += flags.contains(StatsFlag.WITH_AVG) ? avgLength + " | ".length() : 0;
        tempWidth += flags.contains(StatsFlag.WITH_MIN) ? minLength + " | ".length() : 0;
        tempWidth += flags.contains(StatsFlag.WITH_MAX) ? maxLength + " | ".length() : 0;
        tempWidth += flags.contains(StatsFlag.WITH_VAR) ? varLength + " | ".length() : 0;
        tempWidth += flags.contains(StatsFlag.WITH_SD) ? sdLength + " | ".length() : 0;
        tempWidth += flags.contains(StatsFlag.WITH_TOT) ? totLength + " | ".length() : 0;

        // Adds the key width and the outer "| " and " |"; e.g. key width 4 with only Count at
        // width 5 gives 8 + 4 + 4 = 16, matching "| Name | Count |".
        bannerWidth = tempWidth + keyLength + "| ".length() + " |".length();
        // The corner "+" signs take two characters of the banner width, and the dashes fill the
        // rest.
        hEdge = "+" + repeat("-", bannerWidth - 2) + "+";
    }

    /**
     * Loops while i < count, so a fractional count rounds up, e.g. 2.5 repeats three times; the
     * callers here pass whole floor or ceil values.
     */
    public static String repeat(String character, double count) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < count; i++) {
            sb.append(character);
        }

        return sb.toString();
    }

    private final String formatBanner(String bannerTitle) {
        int btWidth = bannerTitle.length();
        // Inner space left beside the title; floor on the left and ceil on the right put an odd
        // leftover space on the right, e.g. 5 gives 2 and 3.
        double deltaWidth = bannerWidth - btWidth - 2;

        String title = '|' + repeat(" ", Math.floor(deltaWidth / 2)) + bannerTitle + repeat(" ", Math.ceil(deltaWidth / 2)) + '|';
        String headers = formatHeaders();

        // The banner is edge, centred title, edge, header row and edge, joined with "\n" rather
        // than the platform line separator.
        return hEdge + '\n' + title + '\n' + hEdge + '\n' + headers + '\n' + hEdge;
    }

    private final String formatHeaders() {
        String headers = "";

        // The row starts with the name column, so headers is never empty below and every later
        // header gets the " | " separator.
        headers += ("| " + postfixSpaces(Headers.Name, keyLength));

        if (flags.contains(StatsFlag.WITH_CNT)) {
            // Headers are right-aligned like the numbers beneath them.
            headers += ((headers.isEmpty() ? "" : " | ") + prefixSpaces(Headers.Count, cntLength));
        }

        if (flags.contains(StatsFlag.WITH_MIN)) {
            headers += ((headers.isEmpty() ? "" : " | ") + prefixSpaces(Headers.Min, minLength));
        }

        if (flags.contains(StatsFlag.WITH_MAX)) {
            headers += ((headers.isEmpty() ? "" : " | ") + prefixSpaces(Headers.Max, maxLength));
        }

        if (flags.contains(StatsFlag.WITH_AVG)) {
            headers += ((headers.isEmpty() ? "" : " | ") + prefixSpaces(Headers.Avg, avgLength));
        }

        if (flags.contains(StatsFlag.WITH_SD)) {
            headers += ((headers.isEmpty() ? "" : " | ") + prefixSpaces(Headers.StdDev, sdLength));
        }

        if (flags.contains(StatsFlag.WITH_VAR)) {
            headers += ((headers.isEmpty() ? "" : " | ") + prefixSpaces(Headers.Var, varLength));
        }

        if (flags.contains(StatsFlag.WITH_TOT)) {
            headers += ((headers.isEmpty() ? "" : " | ") + prefixSpaces(Headers.Total, totLength));
        }

        headers += " |";

        return headers;
    }

    /**
     * Returns only the value cells; print adds the key cell and the closing " |", so the first
     * value has no separator.
     */
    private final String formatStatistic(RunningStat stats) {
        String result = "";

        final int unitLength = Headers.MSec.length();

        if (flags.contains(StatsFlag.WITH_CNT)) {
            result += ((result.isEmpty() ? "" : " | ") + prefixSpaces(df.format(stats.getCount()), cntLength));
        }


        if (flags.contains(StatsFlag.WITH_MIN)) {
            // The number is padded to the column width minus the unit length, so number plus " ms"
            // fills the column exactly, e.g. width 7 pads "3" to 4 characters.
            result += ((result.isEmpty() ? "" : " | ") + prefixSpaces(df.format(stats.getMin()), minLength - unitLength) + Headers.MSec);
        }

        if (flags.contains(StatsFlag.WITH_MAX)) {
            result += ((result.isEmpty() ? "" : " | ") + prefixSpaces(df.format(stats.getMax()), maxLength - unitLength) + Headers.MSec);
        }

        if (flags.contains(StatsFlag.WITH_AVG)) {
            result += ((result.isEmpty() ? "" : " | ") + prefixSpaces(df.format(stats.getMean()), avgLength - unitLength) + Headers.MSec);
        }

        if (flags.contains(StatsFlag.WITH_SD)) {
            result += ((result.isEmpty() ? "" : " | ") + prefixSpaces(df.format(stats.getStandardDeviation()), sdLength - unitLength) + Headers.MSec);
        }

        if (flags.contains(StatsFlag.WITH_VAR)) {
            result += ((result.isEmpty() ? "" : " | ") + prefixSpaces(df.format(stats.getVariance()), varLength - unitLength) + Headers.MSec);
        }

        if (flags.contains(StatsFlag.WITH_TOT)) {
            result += ((result.isEmpty() ? "" : " | ") + prefixSpaces(df.format(stats.getMean() * stats.getCount()), totLength - unitLength) + Headers.MSec);
        }

        return result;
    }

    /**
     * StringBuffer's capacity constructor throws for a negative length, so callers must keep text
     * no longer than its column width.
     */
    public static String spaces(int length) {
        StringBuffer outputBuffer = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            outputBuffer.append(" ");
        }
        return outputBuffer.toString();
    }

    /**
     * Right-aligns the string form of original, e.g. ("7", 5) gives four spaces followed by 7.
     */
    public static String prefixSpaces(Object original, int maxLength) {
        final String _original = original + "";
        int length = maxLength - _original.length();
        return spaces(length) + _original;
    }

    /**
     * Left-aligns; it is used for the key column so names line up from the left edge.
     */
    public static String postfixSpaces(Object original, int maxLength) {
        final String _original = original + "";
        int length = maxLength - _original.length();
        return _original + spaces(length);
    }

    /**
     * An empty map prints nothing, not even the banner.
     */
    public void print(PrintStream stream) {
        // Copies the keys into a list so they can be sorted without touching the map.
        List<T> keys = statistics.keySet().stream().collect(Collectors.toList());

        if (keys.isEmpty()) {
            return;
        }

        Collections.sort(keys);

        stream.println(formatBanner("Statistics"));

        for (T key : keys) {
            String id = postfixSpaces(key, keyLength);
            String stats = formatStatistic(statistics.get(key));

            stream.println("| " + id + " | " + stats + " |");
        }
    }
}
