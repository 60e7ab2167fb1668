/*
 * Lazily creates one shared instance whose constructor switches on the static String-keyed
 * Analyzer; the synchronized getInstance keeps concurrent first calls from building two.
 */
package com.milaren.util.statistics;

public class PerformanceInspector {
    private static PerformanceInspector instance = null;

    private final static Analyzer<String> analyzer = new Analyzer<>();

    private PerformanceInspector() {
        analyzer.setAnalyzing(true);
    }

    public static synchronized PerformanceInspector getInstance() {
        if (instance == null)
            // first access => create
            instance = new PerformanceInspector();
        return instance;
    }

    public Analyzer<String> getAnalyzer() {
        return analyzer;
    }
}
