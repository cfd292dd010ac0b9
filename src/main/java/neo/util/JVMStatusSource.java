/*
 * Reports JVM memory use, thread count, uptime and a running allocation estimate, both as JSON or
 * plain-text reports and as named numeric statistics. startTime is fixed once at class
 * initialization, so uptime counts from class load, not from construction or doStartService. Per
 * instance, lastUsedMemory is a baseline that reset sets for the plain-text delta, and
 * getAllocatedBytes updates its two counters on every call, including calls made while building
 * the JSON report or answering getStatistic.
 */
package neo.util;

import com.drasatia.common.util.JSONMap;
import com.drasatia.jmx.JVMStatusSourceMXBean;
import com.drasatia.util.mbean.MXBeanUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Reports memory, thread and uptime statistics of the JVM.
 */
public class JVMStatusSource 
	implements StatusSource, StatisticsSource, JVMStatusSourceMXBean {

    private static final String STATISTICS_KEY_TIME = "time";
    private static final String STATISTICS_KEY_UPTIME = "uptime";
    private static final String STATISTICS_KEY_MEMORY = "memory";
    private static final String STATISTICS_KEY_ALLOCATED = "allocated";
    private static final String STATISTICS_KEY_THREADS = "threads";

    /**
     * getStatisticKeys hands out this unmodifiable set, listing exactly the five keys getStatistic
     * accepts.
     */
    private static final Set STATISTICS_KEYS;
    
    private static final long startTime;

    static {
        Set<String> s = new HashSet<String>();
        s.add(STATISTICS_KEY_TIME);
        s.add(STATISTICS_KEY_UPTIME);
        s.add(STATISTICS_KEY_MEMORY);
        s.add(STATISTICS_KEY_ALLOCATED);
        s.add(STATISTICS_KEY_THREADS);

        STATISTICS_KEYS = Collections.unmodifiableSet(s);

        startTime = System.currentTimeMillis();
    }

    
    /**
     * Zero until reset is first called, so the first plain-text delta equals the whole used
     * memory.
     */
    private long lastUsedMemory = 0;
    private long mLastAllocatedBytes;
    private long mGarbageCollectedBytes;
    NumberFormat leadingZero = new DecimalFormat("00");

    public JVMStatusSource() {
    }

    public void doStartService() {
    	MXBeanUtil.register("com.drasatia.jvm:type=statistics", this);
	}

    /**
     * The type must equal one of the two MIME types exactly, with no parameters or case folding;
     * anything else throws IllegalArgumentException.
     */
    public String getReport(String type) {
    	if ("application/json".equals(type)) {
    		return this.getReportAsJson(Runtime.getRuntime()).toString();
    	} else if ("text/plain".equals(type)) {
    		return this.getReportAsPlainText(Runtime.getRuntime());
    	} else {
    		throw new IllegalArgumentException(
    				String.format("report format %s is unsupported", type));
    	}
    }

    private JSONMap getReportAsJson(Runtime pRuntime) {
		JSONMap map = new JSONMap();

    	map.put("description", "JVM metrics");
    	map.put("start-time", startTime);
    	map.put("uptime", this.getUptime());
    	map.put("total-memory", pRuntime.totalMemory());
    	map.put("free-memory", pRuntime.freeMemory());
    	map.put("used-memory", this.getUsedMemory());
    	map.put("used-memory-percentage", this.getUsedMemoryPercentage());
    	map.put("threads", this.getNumberOfThreads());
    	// Reading the allocation here also advances the counters kept by getAllocatedBytes.
    	map.put("allocated", this.getAllocatedBytes());

		return map;
	}
    
	private String getReportAsPlainText(Runtime pRuntime) {
		long uptime = this.getUptime();

		long usedMemory = this.getUsedMemory();
		
    	String serverName = System.getProperty("drasatia.server"); 
    	if (serverName == null) {
    		serverName = "";
    	}

		// Integer division truncates: 52,428,800 used bytes show as 50Mb, and a delta of 1,000,000
		// bytes from the reset baseline shows as 976k.
		return serverName +
				": " + usedMemory / 1024 / 1024 + "Mb in use by applications (" + 
				(usedMemory - this.lastUsedMemory) / 1024 + "k delta) ; " +
				pRuntime.totalMemory() / 1024 / 1024 + "Mb total allocated by JVM; " + 
				this.getNumberOfThreads() + " threads; uptime " +
                StringUtil.formatDuration(uptime);
    }

    /**
     * @return the Java virtual machine currently being used memory.
     */
    public long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();

        return runtime.totalMemory() - runtime.freeMemory();
    }
    
    private double getUsedMemoryPercentage() {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();

        // With 200 MB total and 50 MB free this gives 75.0; the 100D makes the division floating
        // point.
        return (totalMemory - freeMemory) * 100D / totalMemory;
    }

    /**
     * @return number of milliseconds since this class was loaded.
     */
    public long getUptime() {
        return System.currentTimeMillis() - startTime;
    }

    public void reset() {
        this.lastUsedMemory = this.getUsedMemory();
    }

    public Number getStatistic(String pStatisticKey) {
        if (pStatisticKey.equals(STATISTICS_KEY_TIME)) {
            return System.currentTimeMillis();
        } else if (pStatisticKey.equals(STATISTICS_KEY_UPTIME)) {
            return System.currentTimeMillis() - startTime;
        } else if (pStatisticKey.equals(STATISTICS_KEY_MEMORY)) {
            return this.getUsedMemory();
        } else if (pStatisticKey.equals(STATISTICS_KEY_ALLOCATED)) {
            return this.getAllocatedBytes();
        } else if (pStatisticKey.equals(STATISTICS_KEY_THREADS)) {
            // The cast makes every statistic a Long, like the other branches.
            return (long) this.getNumberOfThreads();
        } else {
            throw new IllegalArgumentException("The key '" + pStatisticKey + 
                "' does not exist in JVM Status Source.");
        }
    }
    
    /**
     * @return the number of active threads.
     */
    public int getNumberOfThreads() {
    	try {
	        // Climbing to the root group makes activeCount cover the whole JVM rather than the
	        // caller's group; the count is an estimate.
	        ThreadGroup top = Thread.currentThread().getThreadGroup();
	        while (top.getParent() != null) {
	        	top = top.getParent();
	        }
	
	        return top.activeCount();
    	} catch (Exception e) {
    		// If walking the groups throws, one thread is reported.
    		return 1;
    	}
    }
    
    /**
     * The bytes allocated since this <code>JVMStatusSource</code> started
     * counting. Memory that gets garbage collected between calls is added to the
     * total, so the number returned here is imprecise. The only guarantee is that
     * the number will only increase or stay the same.
     *
     * @return the allocated bytes counted by this <code>JVMStatusSource</code>.
     */
    public synchronized long getAllocatedBytes() {
        long allocatedBytes = this.getUsedMemory();

        // Used memory below the previous reading is taken as collected garbage: 100 MB last time
        // and 60 MB now adds 40 MB to the collected total, so the result stays at least 100 MB.
        if (allocatedBytes < this.mLastAllocatedBytes) {
            this.addGarbageCollectedBytes(
                this.mLastAllocatedBytes - allocatedBytes);
        }

        // Each call moves this baseline, so reports, statistics and MXBean reads all share one
        // sequence of readings.
        mLastAllocatedBytes = allocatedBytes;
        
        return allocatedBytes + this.mGarbageCollectedBytes;
    }
    
    private synchronized void addGarbageCollectedBytes(long bytes) {
        this.mGarbageCollectedBytes += bytes;
    }

    public Set getStatisticKeys() {
        return STATISTICS_KEYS;
    }
}
