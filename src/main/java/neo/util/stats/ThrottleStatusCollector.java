package neo.util.stats;

/**
 * The throttle collector records access granted/denied to a resource.
 */
public class ThrottleStatusCollector extends HitCollector {
    /**
     * Records the access to the resource.
     *
     * @param pSuccess <b>true</b> if access granted
     */
    public void hit(boolean pSuccess) {
        // Zero duration, so only counts change; average, load and peak stay 0.
        hit(0, pSuccess);
    }

    @Override
    public String getFailureDescription() {
        String result = super.getFailureDescription();
        if (result == null) {
            // Default label, e.g. denominator "requests" gives "requests denied".
            result = getDenominator() + " denied";
        }
        return result;
    }
}
