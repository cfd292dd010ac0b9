package neo.nursery.auth;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import neo.nursery.NurseryService;

/**
 * This is a service to register new programmatic JAAS configurations. Use this if you need to do JAAS registrations
 * without using a JAAS specific configuration file.
 */
public class JaasConfiguration extends Configuration implements NurseryService {
    /**
     * Sorted by name. A second addConfiguration with the same name replaces the earlier builders.
     * A null name throws NullPointerException, because TreeMap uses natural ordering.
     */
    private Map<String, AppConfigurationEntryBuilder[]> mConfigurationMap = new TreeMap<String, AppConfigurationEntryBuilder[]>();
    private Configuration mWrappedConfiguration;

    /**
     * Adds a new configuration consisting of (possibly multiple) LoginModules.
     *
     * @param pName
     *            The name of the configuration.
     * @param pLoginModuleConfigurations
     *            {@link AppConfigurationEntryBuilder}s that will be used to generate the {@link AppConfigurationEntry}
     *            objects needed by JAAS. Typically, this will be instances of
     *            {@link NurseryLoginModule.NurseryLoginModuleConfigurationBuilder}.
     */
    public void addConfiguration(String pName, AppConfigurationEntryBuilder[] pLoginModuleConfigurations) {
        mConfigurationMap.put(pName, pLoginModuleConfigurations);
    }

    /**
     * Returns an unmodifiable view of the internal map containing all configurations.
     *
     * @return All configurations ever added through {@link #addConfiguration(String, AppConfigurationEntryBuilder[])}.
     */
    public Map<String, AppConfigurationEntryBuilder[]> getConfigurationMap() {
        return Collections.unmodifiableMap(mConfigurationMap);
    }

    @Override
    public void doStartService() throws Exception {
        // Must be captured before setConfiguration(this). Otherwise the wrapped configuration
        // would be this instance, and lookups would recurse forever.
        mWrappedConfiguration = Configuration.getConfiguration();
        setConfiguration(this);
    }

    @Override
    public void doStopService() throws Exception {
        // Puts back the configuration that was active at start.
        setConfiguration(mWrappedConfiguration);
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String pName) {
        // The wrapped configuration wins. Builders here are used only when it returns null or an
        // empty array. They run on every lookup, so each call produces fresh entries.
        AppConfigurationEntry[] entries = mWrappedConfiguration.getAppConfigurationEntry(pName);
        if (entries == null || entries.length == 0) {
            AppConfigurationEntryBuilder[] builders = mConfigurationMap.get(pName);
            if (builders != null) {
                entries = new AppConfigurationEntry[builders.length];
                for (int i = 0; i < builders.length; i++) {
                    entries[i] = builders[i].build();
                }
            }
        }
        // Returns null, or the wrapped empty array, when neither side knows the name.
        return entries;
    }

    /**
     * Used to build {@link AppConfigurationEntry}s.
     */
    public static interface AppConfigurationEntryBuilder {
        /**
         * Builds an {@link AppConfigurationEntry}.
         *
         * @return The built {@link AppConfigurationEntry}.
         */
        public AppConfigurationEntry build();
    }

}
