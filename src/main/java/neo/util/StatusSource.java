package neo.util;

/**
 * A source of a status report.
 */
public interface StatusSource {

    /**
     * @param type "text/plain" or "application/json".
     */
    String getReport(String type);

    void reset();
}
