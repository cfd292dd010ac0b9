/*
 * Supplies the test components that the nursery configuration folder names, so that the bus tests
 * can look them up by path and check what the container did to them. Plain beans with setters
 * receive configured properties. Classes with @Inject fields are filled by reflection. Generic
 * bases exercise type resolution, and the service, provider and login-module classes cover
 * lifecycle and JAAS wiring. Services report their starts and stops into the shared EVENTS list,
 * which the tests clear before each bus start and then compare entry by entry.
 */
package neo.nursery;

import com.drasatia.nursery.Inject;
import com.drasatia.services.AbstractNurseryServiceProvider;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import neo.nursery.auth.LoginModuleFactory;

/**
 * Components that the test configuration folder src/test/resources/nursery names.
 */
public class Fixtures {

    /**
     * Synchronized because services may start or stop on threads other than the test's. Entries
     * are strings such as "start:first", and their order is the order tests assert.
     */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public enum Color { RED, GREEN }

    /**
     * Lookups that return a JDK proxy can only be cast to an interface, so proxied components are
     * used through this type.
     */
    public interface Greeting {
        String greet(String pName);
    }

    /**
     * One headers map takes both String and Integer values, so both keyed-property styles can be
     * checked on a single component.
     */
    public static class Widget implements Greeting {
        private Object mOther;
        private final Map<String, Object> mHeaders = new HashMap<String, Object>();

        public Object getOther() { return mOther; }
        public void setOther(Object pOther) { mOther = pOther; }
        public Map<String, Object> getHeaders() { return mHeaders; }
        public void putHeader(String pKey, String pValue) { mHeaders.put(pKey, pValue); }
        /**
         * Stores an Integer, not a String, which is why a header configured as "max" compares
         * equal to the boxed int 5.
         */
        public void addLimit(String pKey, Integer pValue) { mHeaders.put(pKey, pValue); }
        public String greet(String pName) { return "hello " + pName; }
    }

    /**
     * Reachable only through INSTANCE or getInstance, because the constructor is private; the test
     * expects the bus to return exactly INSTANCE.
     */
    public static class Single {
        public static final Single INSTANCE = new Single();
        private Single() { }
        public static Single getInstance() { return INSTANCE; }
    }

    /**
     * Has only a private constructor and no factory method; the test still expects an instance,
     * and a report line naming the private constructor.
     */
    public static class Hidden {
        private Hidden() { }
    }

    /**
     * Each slot is filled by a component reference written a different way (absolute, sibling,
     * upward, parent bus), and mAll holds a list of references.
     */
    public static class Refs {
        private Widget mAbsolute, mSibling, mUp, mParent;
        private Widget[] mAll;
        public Widget getAbsolute() { return mAbsolute; }
        public void setAbsolute(Widget p) { mAbsolute = p; }
        public Widget getSibling() { return mSibling; }
        public void setSibling(Widget p) { mSibling = p; }
        public Widget getUp() { return mUp; }
        public void setUp(Widget p) { mUp = p; }
        public Widget getParent() { return mParent; }
        public void setParent(Widget p) { mParent = p; }
        public Widget[] getAll() { return mAll; }
        public void setAll(Widget[] p) { mAll = p; }
    }

    /**
     * No setters, so every value must arrive by field injection. Each field type exercises one
     * string conversion, from primitives to File, URL, Pattern, enum, arrays and Locale.
     */
    public static class Typed {
        @Inject String mText;
        @Inject int mCount;
        @Inject long mSize;
        @Inject float mRatio;
        @Inject double mScale;
        @Inject boolean mEnabled;
        @Inject boolean mDisabled;
        @Inject File mFile;
        @Inject URL mUrl;
        @Inject URI mUri;
        @Inject Pattern mPattern;
        @Inject InetAddress mAddress;
        @Inject Color mColor;
        @Inject String[] mNames;
        @Inject int[] mNumbers;
        @Inject Locale mLocale;
    }

    public static class InjectedBase<T> {
        @Inject protected String mBaseName;
        /**
         * Declared as T, so the injector must resolve T through the subclass's type argument to
         * know it is building a List<String>.
         */
        @Inject protected T mItems;
    }

    public static class Injected extends InjectedBase<List<String>> {
        @Inject private int mDefaultPort;
        /**
         * The annotation value is a default used when the configuration gives none: mAnswer
         * expects 42 from it, while mLabel expects "configured" over "fallback".
         */
        @Inject("42") private int mAnswer;
        @Inject("fallback") private String mLabel;
    }

    public static class Base<T> {
        private T mValue;
        public T getValue() { return mValue; }
        public void setValue(T pValue) { mValue = pValue; }
    }

    public static class Lists extends Base<List<String>> {
        private List<Integer> mCounts;
        private Set<String> mColors;
        private Map<String, Integer> mLimits;
        private Collection<Long> mSizes;
        public List<Integer> getCounts() { return mCounts; }
        public void setCounts(List<Integer> p) { mCounts = p; }
        public Set<String> getColors() { return mColors; }
        public void setColors(Set<String> p) { mColors = p; }
        public Map<String, Integer> getLimits() { return mLimits; }
        public void setLimits(Map<String, Integer> p) { mLimits = p; }
        public Collection<Long> getSizes() { return mSizes; }
        public void setSizes(Collection<Long> p) { mSizes = p; }
    }

    public static class Own<T> extends Base<List<String>> {
        /**
         * T is unbound here, so its erased type is Object and a reference value is stored as the
         * component itself.
         */
        @Inject T mOwn;
        @Inject String mX;
        /**
         * Not annotated, so it is set only through setMine.
         */
        T mMine;
        public void setMine(T p) { mMine = p; }
    }

    /**
     * Records its start and stop in EVENTS; mode "fail" throws at start, "idle" refuses to start.
     */
    public static class Service extends AbstractNurseryService {
        private String mName;
        private String mMode = "ok";
        public void setName(String pName) { mName = pName; }
        public void setMode(String pMode) { mMode = pMode; }

        @Override
        protected void startService() throws Exception {
            // Recorded before the mode checks, so failing and idle services also appear as
            // started.
            EVENTS.add("start:" + mName);
            if ("fail".equals(mMode)) throw new Exception("broken");
            // A different exception type from the "fail" mode, and the test expects it to leave
            // the service idle rather than failed.
            if ("idle".equals(mMode)) throw new IllegalStateException("not yet");
        }

        @Override
        protected void stopService() {
            EVENTS.add("stop:" + mName);
        }
    }

    /**
     * Both hooks are empty, so whether a provider runs rests on the base class's own start checks.
     */
    public static class Provider extends AbstractNurseryServiceProvider {
        protected void startServiceProvider() { }
        protected void stopServiceProvider() { }
    }

    /**
     * The caller's LoginModuleFactory: the login succeeds for the user "good".
     */
    public static class LoginFactory implements LoginModuleFactory {
        /**
         * Each call builds a fresh module; login uses the handler stored by initialize, so
         * initialize must run first.
         */
        public LoginModule createLoginModule() {
            return new LoginModule() {
                private CallbackHandler mHandler;
                public void initialize(Subject s, CallbackHandler h, Map<String, ?> st, Map<String, ?> o) { mHandler = h; }
                public boolean login() throws LoginException {
                    NameCallback name = new NameCallback("user");
                    try {
                        // Any handler failure is rethrown as LoginException, so the caller sees it
                        // as a failed login.
                        mHandler.handle(new Callback[] {name});
                    } catch (Exception e) {
                        throw new LoginException(e.toString());
                    }
                    // Only the exact name "good" passes; a null name also fails, since equals on
                    // null is false.
                    if (!"good".equals(name.getName())) throw new FailedLoginException(name.getName());
                    return true;
                }
                // No principals are added to the subject, so these steps only report success.
                public boolean commit() { return true; }
                public boolean abort() { return true; }
                public boolean logout() { return true; }
            };
        }
    }
}
