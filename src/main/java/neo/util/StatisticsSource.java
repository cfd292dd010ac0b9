package neo.util;

import java.util.Set;

/**
 * A source of named statistics.
 */
public interface StatisticsSource {

    Number getStatistic(String key);

    Set getStatisticKeys();
}
