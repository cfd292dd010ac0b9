package neo.nursery.auth;

import javax.security.auth.spi.LoginModule;

/**
 * An simple interface to be used with {@link NurseryLoginModule}. This provides a way to lookup your LoginModule
 * implementation through the nursery bus instead of providing your LoginModule implementation to Configuration.
 */
public interface LoginModuleFactory {

    /**
     * Creates a new instance of a LoginModule.
     *
     * @return A LoginModule implementation.
     */
    public LoginModule createLoginModule();
}
