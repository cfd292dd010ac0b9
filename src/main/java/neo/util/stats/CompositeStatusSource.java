package neo.util.stats;

import com.drasatia.common.util.JSONMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import neo.util.StatusSource;

import org.apache.commons.lang.Validate;

/**
 * Contains a collection of status sources, which it can report on.
 */
public final class CompositeStatusSource implements StatusSource {
    /**
     * Insertion-ordered, so reports list sources in the order they were added; re-adding a name
     * replaces the source but keeps its position.
     */
    private final Map<String, StatusSource> mStatusSources;

    /**
     * Constructs an empty composition, keeping the status sources in
     * insertion order.
     */
    public CompositeStatusSource() {
        super();

        mStatusSources = new LinkedHashMap<String, StatusSource>();
    }

    /**
     * Returns all encapsulated status sources in an unmodifiable map.
     */
    public Map<String, StatusSource> getStatusSources() {
        return Collections.unmodifiableMap(mStatusSources);
    }

    /**
     * Adds another status source to the composition.
     *
     * @param pName         the name of the status source
     * @param pStatusSource the status source instance
     */
    public void addStatusSource(String pName, StatusSource pStatusSource) {

        // Rejects null or empty names and null sources with IllegalArgumentException before
        // anything is stored.
        Validate.notEmpty(pName, "Name is null or empty");
        Validate.notNull(pStatusSource, "StatusSource is null");
        mStatusSources.put(pName, pStatusSource);
    }

    /**
     * The report contains all sub-reports according to the mime type; in plain
     * text they are separated by line breaks.
     */
    @Override
    public String getReport(String pType) {
        if ("application/json".equals(pType)) {
            return getReportAsJson();
        } else if ("text/plain".equals(pType)) {
            return getReportAsPlainText();
        } else {
            throw new IllegalArgumentException(String.format(
                    "Report format '%s' is unsupported", pType));
        }
    }

    private String getReportAsJson() {
        final JSONMap jsonMap = new JSONMap();

        // Each source's JSON report is stored under the name it was added with.
        for (Map.Entry<String, StatusSource> entry : mStatusSources.entrySet()) {
            jsonMap.put(entry.getKey(),
                        (entry.getValue().getReport("application/json")));
        }

        return jsonMap.toString();
    }

    private String getReportAsPlainText() {
        final StringBuilder builder = new StringBuilder();
        final Iterator<StatusSource> it = mStatusSources.values().iterator();

        while (it.hasNext()) {
            final StatusSource statusSource = it.next();
            builder.append(statusSource.getReport("text/plain"));

            // Separator only between reports, so there is no trailing line break; an empty
            // composition gives an empty string.
            if (it.hasNext()) {
                builder.append("\n");
            }
        }

        return builder.toString();
    }

    /**
     * Resets all status sources.
     */
    @Override
    public void reset() {
        // Resets in insertion order; an exception from one source stops the rest.
        for (StatusSource statusSource : mStatusSources.values()) {
            statusSource.reset();
        }
    }
}
