/*
 * Runs an Agent against a paged change log. startService checks every required setting, loads
 * DaemonState from the state file and sets the HTTP credentials. It then schedules
 * PollChangeLogTask to read pages and HandleTemporaryFailureTask to retry failed entries, both on
 * one thread, and both read their settings back through this object's getters. stopService shuts
 * the tasks down, stores the state and unregisters the hit collectors. Every setter must be called
 * before startService, which rejects missing values.
 */
package com.drasatia.changelog;

import com.drasatia.common.util.ExecutorUtil;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import neo.nursery.AbstractNurseryService;
import neo.util.NameThreadFactory;
import neo.util.stats.HitCollector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.lang.Validate;

/**
 * With an {@link com.drasatia.changelog.Agent} implementation, the intention
 * of a daemon is to provide an easy and safe way of all jobs that needs to be
 * done based on the entities found in the change log.
 */
public class Daemon extends AbstractNurseryService
{
    /**
     * The constants are lower case so that the configured string, the name compared in
     * PollChangeLogTask and the rel value of a link are the same text.
     */
    enum Direction
    {
        next, previous
    }

    private String mUsername;
    private String mPassword;
    private boolean mPrettyPrint;
    private File mTemporaryErrorsFolder;
    private File mPermanentErrorsFolder;
    private File mStateFile;
    private URL mUrl;
    private int mPollInterval;
    private int mTemporaryErrorPollInterval;
    private Agent mAgent;
    private int mBootstrapDelay;
    private ScheduledThreadPoolExecutor mExecutor;
    private HttpClient mHttpClient;
    /**
     * Created in startService and shared with PollChangeLogTask; stopService stores it.
     */
    private DaemonState mState;
    private Direction mDirection;
    private HitCollector mEntriesHitCollector;
    private HitCollector mChangeLogHitCollector;
    private Reporter mReporter;

    public URL getUrl()
    {
        return mUrl;
    }

    public void setUrl(URL pUrl)
    {
        mUrl = pUrl;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String pUsername)
    {
        mUsername = pUsername;
    }

    private String getPassword()
    {
        return mPassword;
    }

    public void setPassword(String pPassword)
    {
        mPassword = pPassword;
    }

    public boolean getPrettyPrint()
    {
        return mPrettyPrint;
    }

    public void setPrettyPrint(boolean pPrettyPrint)
    {
        mPrettyPrint = pPrettyPrint;
    }

    public File getTemporaryErrorsFolder()
    {
        return mTemporaryErrorsFolder;
    }

    public void setTemporaryErrorsFolder(File pTemporaryErrorsFolder)
    {
        mTemporaryErrorsFolder = pTemporaryErrorsFolder;
    }

    public File getPermanentErrorsFolder()
    {
        return mPermanentErrorsFolder;
    }

    public void setPermanentErrorsFolder(File pPermanentErrorsFolder)
    {
        mPermanentErrorsFolder = pPermanentErrorsFolder;
    }

    public int getPollInterval()
    {
        return mPollInterval;
    }

    public void setPollInterval(int pPollInterval)
    {
        mPollInterval = pPollInterval;
    }

    public Agent getAgent()
    {
        return mAgent;
    }

    public void setAgent(Agent pAgent)
    {
        mAgent = pAgent;
    }

    public int getBootstrapDelay()
    {
        return mBootstrapDelay;
    }

    public void setBootstrapDelay(int pBootstrapDelay)
    {
        mBootstrapDelay = pBootstrapDelay;
    }

    public String getDirection()
    {
        return mDirection == null ? null : mDirection.toString();
    }

    public void setDirection(String pDirection)
    {
        // valueOf is case-sensitive: only "next" or "previous" is accepted, any other string
        // throws IllegalArgumentException and null throws NullPointerException.
        mDirection = Direction.valueOf(pDirection);
    }

    public HttpClient getHttpClient()
    {
        return mHttpClient;
    }

    public void setHttpClient(HttpClient pHttpClient)
    {
        mHttpClient = pHttpClient;
    }

    public int getTemporaryErrorPollInterval()
    {
        return mTemporaryErrorPollInterval;
    }

    public void setTemporaryErrorPollInterval(int pTemporaryErrorPollInterval)
    {
        mTemporaryErrorPollInterval = pTemporaryErrorPollInterval;
    }

    public HitCollector getEntriesHitCollector()
    {
        return mEntriesHitCollector;
    }

    public void setEntriesHitCollector(HitCollector pEntriesHitCollector)
    {
        mEntriesHitCollector = pEntriesHitCollector;
    }

    public Reporter getReporter()
    {
        return mReporter;
    }

    public void setReporter(Reporter pReporter)
    {
        mReporter = pReporter;
    }

    public HitCollector getChangeLogHitCollector()
    {
        return mChangeLogHitCollector;
    }

    public File getStateFile()
    {
        return mStateFile;
    }

    public void setStateFile(File pStateFile)
    {
        mStateFile = pStateFile;
    }

    public void setChangeLogHitCollector(HitCollector pChangeLogHitCollector)
    {
        mChangeLogHitCollector = pChangeLogHitCollector;
    }

    /**
     * Creates the folder and any missing parents when it is absent. A null or unwritable folder
     * fails with IllegalArgumentException, and a failed mkdirs fails with IllegalStateException.
     */
    private void validateThatFolderExist(File pFolder, String pPropertyName)
    {
        Validate.notNull(pFolder, pPropertyName + " is not set");

        if (!pFolder.exists())
        {
            if (!pFolder.mkdirs())
            {
                throw new IllegalStateException("Could not create folder '" + pFolder);
            }
        }

        Validate.isTrue(pFolder.canWrite(), pFolder + " is not writable");
    }

    @Override
    protected void startService() throws Exception
    {
        // Each check throws IllegalArgumentException on the first missing setting, before any
        // state is loaded or any thread is started. The agent must already be running, and all
        // three intervals must be at least 1.
        Validate.notEmpty(getUsername(), "The username to use when accessing the Web Service is not set");
        Validate.notEmpty(getPassword(), "The password to use when accessing the Web Service is not set");
        Validate.notNull(getUrl(), "The change log uri is not set");
        Validate.notNull(getAgent(), "The agent to use is not set");
        Validate.isTrue(getAgent().isServiceRunning(), "The agent is not running");
        Validate.notNull(getDirection(), "Direction is not set");
        Validate.notNull(getHttpClient(), "HttpClient is not set");
        Validate.notNull(getEntriesHitCollector(), "Entries HitCollector not set");
        Validate.notNull(getChangeLogHitCollector(), "ChangeLog HitCollector not set");
        Validate.notNull(getReporter(), "Reporter not set");
        Validate.isTrue(getPollInterval() > 0, "Poll interval not set");
        Validate.isTrue(getBootstrapDelay() > 0, "Bootstrap delay not set");
        Validate.isTrue(getTemporaryErrorPollInterval() > 0, "Temporary error pool interval not set");
        Validate.notNull(getStateFile(), "State file is not set");
        validateThatFolderExist(getTemporaryErrorsFolder(), "Temporary errors folder");
        validateThatFolderExist(getPermanentErrorsFolder(), "Permanent errors folder");

        // Reads the state file if it exists, so a restart resumes from the stored URL and
        // checksums.
        mState = new DaemonState(getStateFile());

        // An AuthScope port of -1 matches any port on the change log host, so the credentials
        // apply whatever port the URL names.
        mHttpClient.getState().setCredentials(new AuthScope(getUrl().getHost(), -1), new UsernamePasswordCredentials(getUsername(), getPassword()));
        getReporter().addStatusSource("daemon-entries", getEntriesHitCollector());
        getReporter().addStatusSource("daemon-changeLog", getChangeLogHitCollector());

        // With a single core thread the two tasks never run at the same time.
        mExecutor = new ScheduledThreadPoolExecutor(1, new NameThreadFactory(getClass(), "ChangeLog-agent"));
        // Fixed rate: with a bootstrap delay of 30 and a poll interval of 60, polls start at 30,
        // 90 and 150 seconds after start. A run longer than 60 seconds delays the next one instead
        // of overlapping it.
        mExecutor.scheduleAtFixedRate(new PollChangeLogTask(this, mState), getBootstrapDelay(), getPollInterval(), TimeUnit.SECONDS);
        // Fixed delay: the retry interval is counted from the end of each run, so slow retries
        // push later ones back.
        mExecutor.scheduleWithFixedDelay(new HandleTemporaryFailureTask(this), getBootstrapDelay(), getTemporaryErrorPollInterval(), TimeUnit.SECONDS);
    }

    @Override
    protected void stopService() throws Exception
    {
        // The executor is shut down before the state is stored, so the file gets what the tasks
        // recorded up to shutdown.
        ExecutorUtil.shutdown(mExecutor, 10, mLogger, getClass());
        mState.store();
        // The client must be set again before a restart, because startService rejects a null
        // HttpClient.
        mHttpClient = null;
        getReporter().removeStatusSource(getEntriesHitCollector());
        getReporter().removeStatusSource(getChangeLogHitCollector());
    }
}
