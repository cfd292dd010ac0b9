/*
 * Connects JAAS to a LoginModuleFactory component on the nursery bus. The nested builder produces
 * an AppConfigurationEntry naming NurseryLoginModule, with a single "path" option holding the bus
 * path of the factory. When JAAS calls initialize, the module looks up the factory at that path,
 * creates the real LoginModule and passes it the same subject, handler, shared state and options.
 * From then on login, commit, abort and logout go straight to that wrapped module, so initialize
 * must run before any of them.
 */
package neo.nursery.auth;

import com.drasatia.nursery.Inject;

import java.util.Collections;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import neo.nursery.AbstractNurseryService;
import neo.nursery.BusException;
import neo.nursery.GlobalBus;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Used to connect a nursery component implementing {@link LoginModuleFactory} with JAAS. This is used in combination
 * with {@link NurseryLoginModuleConfigurationBuilder}.
 */
public class NurseryLoginModule implements LoginModule {
    /**
     * Assigned only in initialize and null until then, so calling login, commit, abort or logout
     * first throws NullPointerException.
     */
    private LoginModule mWrapped;

    public void initialize(Subject pSubject, CallbackHandler pCallbackHandler, Map<String, ?> pSharedState,
            Map<String, ?> pOptions) {
        // The "path" option is the one put in by NurseryLoginModuleConfigurationBuilder.build; if
        // it is absent, Validate.notNull throws IllegalArgumentException.
        Object path = pOptions.get("path");
        Validate.notNull(path);

        try {
            // If the component found at the path is not a LoginModuleFactory, this fails with
            // ClassCastException; only a BusException from the lookup becomes the
            // IllegalStateException below.
            LoginModuleFactory factory = (LoginModuleFactory) GlobalBus.lookup(path.toString());
            mWrapped = factory.createLoginModule();
        } catch (BusException e) {
            throw new IllegalStateException(String.format("Missing nursery component of type LoginModuleFactory at %s",
                    path), e);
        }
        // The wrapped module receives the unchanged options, including "path".
        mWrapped.initialize(pSubject, pCallbackHandler, pSharedState, pOptions);
    }

    public boolean login() throws LoginException {
        return mWrapped.login();
    }

    public boolean commit() throws LoginException {
        return mWrapped.commit();
    }

    public boolean abort() throws LoginException {
        return mWrapped.abort();
    }

    public boolean logout() throws LoginException {
        return mWrapped.logout();
    }

    /**
     * A LoginModule configuration that connects nursery with {@link AppConfigurationEntry}. This have to be used with
     * the LoginModule implemented by {@link NurseryLoginModule}.
     */
    public static class NurseryLoginModuleConfigurationBuilder extends AbstractNurseryService implements
            JaasConfiguration.AppConfigurationEntryBuilder {
        @Inject
        private AppConfigurationEntry.LoginModuleControlFlag mLoginModuleControlFlag;
        @Inject
        private String mLoginModuleFactoryPath;

        @Override
        protected void startService() throws Exception {
            // Both injected values are checked when the service starts, so a missing control flag
            // or a blank factory path fails at startup rather than at the first login.
            validateNotNull(mLoginModuleControlFlag, "Control flag may not be null");
            validateIsTrue(StringUtils.isNotBlank(mLoginModuleFactoryPath),
                    "Login module factory Path may not be null");

        }

        @Override
        protected void stopService() throws Exception {
        }

        @Override
        public AppConfigurationEntry build() {
            // Each call creates a new entry whose options map is immutable and holds only the
            // factory path under "path".
            return new AppConfigurationEntry(NurseryLoginModule.class.getName(), mLoginModuleControlFlag,
                    Collections.singletonMap("path", mLoginModuleFactoryPath));
        }
    }
}
