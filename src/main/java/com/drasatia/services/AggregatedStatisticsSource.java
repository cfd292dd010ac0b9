package com.drasatia.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import neo.nursery.GlobalBus;
import neo.util.StatisticsSource;

/**
 * The <code>AggregatedStatisticsSource</code> allows users to collect
 * statistics from several different components. It uses the global bus to
 * find the other statistics sources, and uses a unique key to find the
 * statistics you're interested in.
 * 
 */
public class AggregatedStatisticsSource implements StatisticsSource {

  private final Map mInternalStatisticsSources = new HashMap();
  private final Map mInternalStatisticsKeys = new HashMap();

  /**
   * The <code>addStatistic</code> method registers an external statistics
   * under the given <code>pKey</code>. The different statistics generated
   * will then be referred to by the same key.
   * <p>
   * Example of a statistic key <code>clients#hits</code>.
   * 
   */
  public void addStatistic(String pKey, String pComponentNameKey) {
    // "clients#hits" maps pKey to component "clients" and metric "hits". Split drops trailing
    // empty parts, so "clients#" and "a#b#c" are rejected, while "#hits" passes with an empty
    // component name.
    String[] parts = pComponentNameKey.split("#");
    if (parts.length != 2) {
      throw new IllegalArgumentException(
          "Component Name must be in the form <component-name>#<key>, not '"
              + pComponentNameKey + "'.");
    }
    // Re-adding a key replaces both entries.
    this.mInternalStatisticsSources.put(pKey, parts[0]);
    this.mInternalStatisticsKeys.put(pKey, parts[1]);
  }

  private StatisticsSource getStatisticsSourceFor(String pKey) {
    // Looked up on every call, so a component bound after addStatistic is still found; a missing
    // or non-StatisticsSource object gives null.
    Object o = GlobalBus.lookupSafe((String) this.mInternalStatisticsSources
        .get(pKey));
    if (o instanceof StatisticsSource) {
      return (StatisticsSource) o;
    } else {
      return null;
    }
  }

  private String getMetricKeyFor(String pKey) {
    return (String) this.mInternalStatisticsKeys.get(pKey);
  }

  @Override
  public Number getStatistic(String pStatisticKey) {
    // Null when pStatisticKey was not added or its component is not a StatisticsSource on the bus.
    StatisticsSource source = this.getStatisticsSourceFor(pStatisticKey);
    return source == null ? null : source.getStatistic(this.getMetricKeyFor(pStatisticKey));
  }

  @Override
  public Set getStatisticKeys() {
    // A read-only live view, so later additions appear in it.
    return Collections.unmodifiableSet(this.mInternalStatisticsSources
        .keySet());
  }

}
