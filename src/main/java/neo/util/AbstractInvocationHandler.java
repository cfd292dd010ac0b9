/*
 * Base InvocationHandler for dynamic proxies that forwards every proxied call reflectively to one
 * fixed, non-null target; subclasses override invoke to add behaviour around the call and then
 * delegate to super.
 */
package neo.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang.Validate;

public abstract class AbstractInvocationHandler implements InvocationHandler {
    private final Object mTarget;

    public AbstractInvocationHandler(Object pTarget) {
        Validate.notNull(pTarget, "No target defined");
        mTarget = pTarget;
    }

    public Object invoke(Object pProxy, Method pMethod, Object[] pArguments) throws Throwable {
        // Unwrapping rethrows the target's own exception instead of the reflection wrapper.
        try {
            // Delegate all calls to the target
            return pMethod.invoke(getTarget(), pArguments);
        } catch (InvocationTargetException e) {
            // Make sure we propagate the actual exception
            throw e.getTargetException();
        }
    }

    protected Object getTarget() {
        return mTarget;
    }
}
