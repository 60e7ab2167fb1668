/*
 * Selects which statistic columns StatisticsPrinter writes; ALL_OPTS holds every one.
 */
package com.milaren.util.statistics;

import java.util.EnumSet;

enum StatsFlag {
    WITH_CNT, WITH_AVG, WITH_MIN, WITH_MAX, WITH_TOT, WITH_VAR, WITH_SD;

    public final static EnumSet<StatsFlag> ALL_OPTS = EnumSet.allOf(StatsFlag.class);
}
