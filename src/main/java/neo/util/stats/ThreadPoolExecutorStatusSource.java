/*
 * Adapts a ThreadPoolExecutor to the status and statistics interfaces by reading its counters on
 * demand. Each key in KEYS names an executor getter, which getStatistic calls reflectively. Both
 * report formats walk KEYS in order and print the description with each value. Nothing is stored
 * here, so reset has nothing to clear.
 */
package neo.util.stats;

import com.drasatia.common.util.JSONMap;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import neo.util.StatisticsSource;
import neo.util.StatusSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Exposes the metrics of a ThreadPoolExecutor as a status and statistics
 * source.
 */
public final class ThreadPoolExecutorStatusSource implements StatusSource,
                                                             StatisticsSource {
    /**
     * Insertion-ordered, so reports list the keys in this order. Each key must match a public
     * getter of the executor once "get" and capitalisation are added.
     */
    private static final Set<String> KEYS =
            Collections.unmodifiableSet(new LinkedHashSet<String>() {
        {
            add("activeCount");
            add("taskCount");
            add("completedTaskCount");
            add("corePoolSize");
            add("poolSize");
            add("largestPoolSize");
            add("maximumPoolSize");
        }
    });
    private final ThreadPoolExecutor mExecutor;
    private final String mDescription;

    /**
     * Constructs a ThreadPoolExecutorStatusSource instance.
     *
     * @param pExecutor the threadpool to adapt
     * @param pName     the name of the threadpool
     */
    public ThreadPoolExecutorStatusSource(ThreadPoolExecutor pExecutor,
                                          String pName) {
        mExecutor = Objects.requireNonNull(pExecutor, "Executor is null");
        // The name is checked for null and built into the description once, at construction.
        mDescription = String.format("ThreadPoolExecutor '%s' metrics",
                                     Objects.requireNonNull(pName, "Name is null"));
    }

    @Override
    public String getReport(String pType) {
        if ("application/json".equals(pType)) {
            return getReportAsJson();
        } else if ("text/plain".equals(pType)) {
            return getReportAsPlainText();
        } else {
            throw new IllegalArgumentException(String.format("Report format '%s' is unsupported", pType));
        }
    }

    private String getReportAsJson() {
        final JSONMap jsonMap = new JSONMap();
        jsonMap.put("description", mDescription);

        // Each value is read separately, so values from a running pool may come from slightly
        // different moments.
        for (String key : KEYS) {
            jsonMap.put(key, getStatistic(key));
        }

        return jsonMap.toString();
    }

    private String getReportAsPlainText() {
        final StringBuilder builder = new StringBuilder();
        builder.append(mDescription).append(": ");
        final Iterator<String> it = KEYS.iterator();
        while (it.hasNext()) {
            final String key = it.next();
            builder.append(key).append(": ").append(getStatistic(key));
            if (it.hasNext()) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    /**
     * The counters belong to the executor, and this class keeps no sample state to clear.
     */
    @Override
    public void reset() {
    }

    @Override
    public Number getStatistic(String pKey) {
        // Unknown keys fail with IllegalArgumentException before any reflection happens.
        Validate.isTrue(KEYS.contains(pKey), "Wrong key: ", pKey);

        try {
            // Builds the getter name, so activeCount becomes getActiveCount. The int or long
            // result arrives boxed and is returned as a Number.
            final Method method = mExecutor.getClass().getMethod("get" + StringUtils.capitalize(pKey));
            return (Number) method.invoke(mExecutor);
        } catch (Exception e) {
            // Any reflection failure, including an exception thrown by the getter itself, is
            // wrapped with the key in the message.
            throw new RuntimeException("Error while get value for key: " + pKey,
                                       e);
        }
    }

    @Override
    public Set<String> getStatisticKeys() {
        return KEYS;
    }
}
