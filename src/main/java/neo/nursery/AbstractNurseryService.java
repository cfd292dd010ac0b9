/*
 * Wraps a subclass's startService and stopService with state bookkeeping. Each call first sets
 * STARTING or STOPPING, then moves to that state's successor, passing the exception when the hook
 * failed, and rethrows that exception to the caller. The state is volatile, so isServiceRunning
 * and assertServiceRunning in other threads see the latest transition. The validation helpers use
 * Commons Lang Validate, which throws IllegalArgumentException, so a failed check inside
 * startService fails the start.
 */
package neo.nursery;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Base class of services run by the bus: doStartService and doStopService call
 * {@link #startService()} and {@link #stopService()} and move the service through the
 * {@link NurseryServiceState}s.
 */
public abstract class AbstractNurseryService implements NurseryService {

    protected final Logger mLogger = Logger.getLogger(getClass());

    /**
     * Every instance begins as CONSTRUCTED and changes only in doStartService and doStopService.
     */
    private volatile NurseryServiceState mState = NurseryServiceState.CONSTRUCTED;

    protected AbstractNurseryService() {
    }

    protected abstract void startService() throws Exception;

    protected abstract void stopService() throws Exception;

    @Override
    public void doStartService() throws Exception {
        mState = NurseryServiceState.STARTING;
        try {
            startService();
            mState = mState.nextState();
        } catch (Exception e) {
            // The failed state chooses its successor from the exception, and the exception still
            // reaches the caller afterwards.
            mState = mState.nextState(e);
            throw e;
        }
    }

    @Override
    public void doStopService() throws Exception {
        mState = NurseryServiceState.STOPPING;
        try {
            stopService();
            mState = mState.nextState();
        } catch (Exception e) {
            mState = mState.nextState(e);
            throw e;
        }
    }

    public boolean isServiceRunning() {
        return mState == NurseryServiceState.RUNNING;
    }

    public boolean isServiceIdle() {
        return mState == NurseryServiceState.IDLE;
    }

    protected void assertServiceRunning() {
        if (!isServiceRunning()) {
            throw new IllegalInvocationException("The service " + getClass().getName() + " is not running: " + mState.getDescription());
        }
    }

    protected void validateIsTrue(boolean pCondition, String pMessage) {
        // Throws IllegalArgumentException with the message when the condition is false.
        Validate.isTrue(pCondition, pMessage);
    }

    protected void validateNotNull(Object pObject, String pMessage) {
        Validate.notNull(pObject, pMessage);
    }
}
