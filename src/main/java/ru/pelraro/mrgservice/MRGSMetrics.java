/*
 * Records each metric as a four-int array ordered metric id, value, level, object id, appended to
 * one list shared by the process.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the metrics that the library records. No server address or protocol is known here, so
 * nothing is sent.
 */
public class MRGSMetrics {
    static final List<int[]> mMetrics = new ArrayList<>();

    /**
     * Synchronized on the class, so concurrent calls append one at a time.
     */
    public static synchronized void addMetric(int metricId, int value, int level, int objectId) {
        MRGSLog.v("MRGSMetrics addMetric " + metricId + " " + value + " " + level + " " + objectId);
        mMetrics.add(new int[]{metricId, value, level, objectId});
    }
}
