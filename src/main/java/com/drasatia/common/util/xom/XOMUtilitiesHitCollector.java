/*
 * Holds the single statistics collector behind XOMUtilities' pooled queues, which record a hit or
 * miss with its elapsed time on each poll.
 */
package com.drasatia.common.util.xom;

import neo.util.stats.HitCollector;

/**
 * Collects stats from {@link XOMUtilities}.
 *
 */
public class XOMUtilitiesHitCollector extends HitCollector {

    final static XOMUtilitiesHitCollector instance = new XOMUtilitiesHitCollector();

    private XOMUtilitiesHitCollector() {
        // no-op
    }

    public static XOMUtilitiesHitCollector getInstance() {
        return instance;
    }
}
