/*
 * Proxy handler that, before forwarding each call to the target, prints the current thread's stack
 * trace when the method name is in the configured set and a stack frame's class name contains the
 * search text.
 */
package neo.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Dumps the stack when one of the configured methods is called from a class whose name contains the given text.
 */
public class DumpStackInvocationHandler extends AbstractInvocationHandler {
    private Set<String> mMethodNames = new HashSet<String>();
    private String mWhatToLookFor;

    public DumpStackInvocationHandler(Object pTarget) {
        super(pTarget);
    }

    public void setMethodNames(String[] pMethodNames) {
        // Adds to the names already held rather than replacing them.
        mMethodNames.addAll(Arrays.asList(pMethodNames));
    }

    public String[] getMethodNames() {
        return mMethodNames.toArray(new String[mMethodNames.size()]);
    }

    public String getWhatToLookFor() {
        return mWhatToLookFor;
    }

    public void setWhatToLookFor(String pWhatToLookFor) {
        mWhatToLookFor = pWhatToLookFor;
    }

    public Object invoke(Object pProxy, Method pMethod, Object[] pArguments) throws Throwable {
        if (mMethodNames.contains(pMethod.getName())) {
            for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                // One dump per matching frame, so several matches print several traces; the search
                // text must be set before a listed method is called, since contains(null) throws.
                if (element.getClassName().contains(getWhatToLookFor()))
                    Thread.dumpStack();
            }
        }
        return super.invoke(pProxy, pMethod, pArguments);
    }
}
