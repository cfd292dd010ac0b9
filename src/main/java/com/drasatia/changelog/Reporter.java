/*
 * Combines the reports of named StatusSources into one, either as a JSON object keyed by name or
 * as one "name: report" line per source, in the order the sources were added. Adding, removing,
 * reporting and resetting all synchronize on the reporter, so the set of sources cannot change
 * while a report is being built. startService schedules a single-threaded task that rewrites the
 * report file after every interval, and stopService shuts that executor down. The interval is read
 * once, at start; the file is read on every write.
 */
package com.drasatia.changelog;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.drasatia.common.util.ExecutorUtil;
import neo.nursery.AbstractNurseryService;
import neo.util.NameThreadFactory;
import neo.util.StatusSource;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Gathers the reports of its status sources by name. With a report file set, the plain text
 * report is written to it every reportInterval seconds while the service runs.
 */
public class Reporter extends AbstractNurseryService implements StatusSource
{
    /**
     * Insertion-ordered. Re-adding an existing name replaces its source but keeps the name in its
     * original position.
     */
    private final Map<String, StatusSource> mStatusSources = new LinkedHashMap<String, StatusSource>();
    private File mReportFile;
    /**
     * In seconds. It is only checked, and only needs to be positive, when a report file is set.
     */
    private int mReportInterval = 10;
    private ScheduledThreadPoolExecutor mExecutor;

    public synchronized void addStatusSource(String pName, StatusSource pStatusSource)
    {
        mStatusSources.put(pName, pStatusSource);
    }

    public synchronized void removeStatusSource(StatusSource pStatusSource)
    {
        // Removes by value through the values view, which takes out one mapping to this source; if
        // the source was added under several names, the others stay.
        mStatusSources.values().remove(pStatusSource);
    }

    public File getReportFile()
    {
        return mReportFile;
    }

    public void setReportFile(File pReportFile)
    {
        mReportFile = pReportFile;
    }

    public int getReportInterval()
    {
        return mReportInterval;
    }

    public void setReportInterval(int pReportInterval)
    {
        mReportInterval = pReportInterval;
    }

    @Override
    public synchronized String getReport(String pType)
    {
        // Each source must return a JSON object string for this type, since the JSONObject
        // constructor throws on anything else.
        if ("application/json".equals(pType))
        {
            JSONObject report = new JSONObject();
            for (Map.Entry<String, StatusSource> entry : mStatusSources.entrySet())
            {
                report.put(entry.getKey(), new JSONObject(entry.getValue().getReport(pType)));
            }
            return report.toString();
        }
        else if ("text/plain".equals(pType))
        {
            StringBuilder report = new StringBuilder();
            for (Map.Entry<String, StatusSource> entry : mStatusSources.entrySet())
            {
                // Produces lines such as "daemon-entries: <that source's text report>".
                report.append(entry.getKey()).append(": ").append(entry.getValue().getReport(pType)).append("\n");
            }
            return report.toString();
        }
        // Any other type, including null, is rejected.
        throw new IllegalArgumentException("Report format '" + pType + "' is unsupported");
    }

    @Override
    public synchronized void reset()
    {
        for (StatusSource statusSource : mStatusSources.values())
        {
            statusSource.reset();
        }
    }

    @Override
    protected void startService() throws Exception
    {
        // Without a report file no executor or thread is created at all.
        if (mReportFile != null)
        {
            // Checked before the executor exists, so a bad interval fails the start without
            // leaving a thread behind.
            validateIsTrue(mReportInterval > 0, "The report interval must be positive");
            mExecutor = new ScheduledThreadPoolExecutor(1, new NameThreadFactory(getClass(), "report"));
            // With a fixed delay, each write starts one interval after the previous one finished.
            // With the default of 10, the first write happens 10 seconds after start.
            mExecutor.scheduleWithFixedDelay(() -> {
                try
                {
                    FileUtils.writeStringToFile(mReportFile, getReport("text/plain"), "UTF-8");
                }
                catch (Exception e)
                {
                    // Caught so that one failed write does not end the schedule, because a
                    // scheduled executor drops all later runs once a task throws.
                    mLogger.error("Could not write the report to " + mReportFile, e);
                }
            }, mReportInterval, mReportInterval, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void stopService() throws Exception
    {
        if (mExecutor != null)
        {
            ExecutorUtil.shutdown(mExecutor, 10, mLogger, getClass());
            // Clearing the field lets a later start create a fresh executor and makes a second
            // stop do nothing.
            mExecutor = null;
        }
    }
}
