/*
 * Wraps another InvocationHandler and keeps a component object alongside it. Every proxied call is
 * passed straight to the wrapped handler, and the component is only held so callers can fetch it
 * later.
 */
package neo.nursery;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class NurseryInvocationHandler implements InvocationHandler { 
    private InvocationHandler mInvocationHandler;
    private Object mComponent;

    public NurseryInvocationHandler(InvocationHandler pInvocationHandler, Object pComponent){
        mInvocationHandler = pInvocationHandler;
        mComponent = pComponent;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The stored component plays no part in the call, so the proxy behaves exactly as the
        // wrapped handler alone would.
        return mInvocationHandler.invoke(proxy, method, args);
    }

    public Object getComponent() {
        return mComponent;
    }

    public InvocationHandler getInvocationHandler() {
        return mInvocationHandler;
    }
}
