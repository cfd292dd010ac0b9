package neo.util.cache;

import com.drasatia.jmx.LRUCacheMXBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import neo.util.StringUtil;

/**
 * This is here only to support the old JMX bean. Nobody in an existing (or new:-) installation should use the LRU-*ING*
 * cache.
 */
public class DeprecatedLRUCache<K,V> extends SimpleCache<K,V> implements LRUCacheMXBean
{
    /**
     * Any value below 1 means unset, and makeRoomForNewEntries then throws out a tenth of the
     * maximum size.
     */
    int throwCount=-1;

    int mPopularityContest=60; // seconds

    public DeprecatedLRUCache()
    {
    }

    /**
     * Set the maximum number of elements that are being thrown out during one iteration. Must be smaller (or equal) the
     * max number of elements.
     * <p/>
     * Note: if this exceeds the max size of the cache, it will be ignored. If it is below 1, it will be ignored.
     */
    public void setThrowCount(int throwCount)
    {
        this.throwCount=throwCount;
    }

    public int getThrowCount()
    {
        return throwCount;
    }

    public void setPopularityContest(int pPopularityContest)
    {
        mPopularityContest=pPopularityContest;
    }

    public int getPopularityContest()
    {
        return mPopularityContest;
    }

    /**
     * @todo optimization in computation
     */
    synchronized void makeRoomForNewEntries()
    {
        // Eviction starts only once the map has reached the maximum size.
        if(cachedItems.size()<getMaxSize())
        {
            // nothing to be done, we're fine.
            return;
        }

        List<CacheItem<K,V>> items=new ArrayList<CacheItem<K,V>>(cachedItems.values());

        if(mLogger.isInfoEnabled())
        {
            long duration=System.currentTimeMillis()-mStatistics.getLastThrow();
            mStatistics.lastThrow();
            mLogger.info(getCacheType()+": Throwing out elements from cache. Number of cached items is "+
            cachedItems.size()+"; "+"time since last throw is "+StringUtil.formatDuration(duration));

        }

        CacheItemComparator comp=new CacheItemComparator();

        // Sorted ascending by last access, so the oldest entries come first and are the ones
        // thrown out below.
        Collections.sort(items,comp);

        long oldestAccess=((CacheItem)items.get(0)).getLastAccess();
        long youngestAccess=
            ((CacheItem)items.get(items.size()-1)).getLastAccess();

        CacheItem<K,V> target=new CacheItem<K,V>(null);
        // The contest window is in seconds, hence the factor 1000 against millisecond access
        // times.
        target.setLastAccess(youngestAccess-mPopularityContest*1000);

        // binarySearch returns the index, or minus the insertion point minus one. For example, 100
        // items with insertion point 70 give 71, so pop is 29; the clamps keep pop between 0 and
        // the item count.
        int pop=Math.abs(Collections.binarySearch(items,target,comp));
        pop=items.size()-pop;
        pop=Math.min(items.size(),pop);
        pop=Math.max(0,pop);
        mStatistics.setPopular(pop);

        int last=0;
        int curr;

        // Only with more than 20 items: 21 boundaries split the span from oldest to youngest
        // access into 20 buckets.
        if(items.size()>20)
        {
            for(int i=0;i<21;i++)
            {
                target.setLastAccess(youngestAccess-
                ((youngestAccess-oldestAccess)*i)/20+1);

                curr=Math.abs(Collections.binarySearch(items,target,comp));

                if(i!=0)
                {
                    mStatistics.setLRUDistribution(i-1,Math.max(last-curr,0));

                    // For i=1 the index equals the size and is clamped to the last item.
                    int index=items.size()-((items.size()*(i-1))/20);

                    if(index<0)
                    {
                        index=0;
                    }

                    if(index>=items.size())
                    {
                        index=items.size()-1;
                    }

                    mStatistics.setPopularityDistribution(i-1,
                    (int)(((CacheItem)items.get(index)).getLastAccess()-
                    oldestAccess));
                }

                last=curr;
            }
        }

        // A throwCount at or above maxSize throws maxSize items, a smaller positive one throws
        // that many, otherwise maxSize/10 go; for example, maxSize 500 with throwCount unset gives
        // 50, and at least one goes. The map holds at least maxSize items here, so get(i) stays in range.
        int throwMax=
            throwCount<getMaxSize()?
            throwCount>0?throwCount:Math.max(1, getMaxSize()/10):getMaxSize();

        long old_totaltime=mStatistics.getTotalTime();
        long old_ages=mStatistics.getAges();

        for(int i=0;i<throwMax;i++)
        {
            mStatistics.age();
            mStatistics.push();
            mStatistics.lastAccess(((CacheItem)items.get(i)).getLastAccess());
            cachedItems.remove(((CacheItem)items.get(i)).id);
            ((CacheItem)items.get(i)).removedFromCache(getCacheType());
            itemLRUExpired(((CacheItem)items.get(i)).id);
        }

        mStatistics.lastThrow();
        mStatistics.agePrevious(old_ages);
        mStatistics.totalTimePrevious(old_totaltime);
    }

    /**
     * Hook for subclasses, called with the id of each item thrown out.
     */
    protected void itemLRUExpired(Object pId)
    {
    }

    class CacheItemComparator implements Comparator<CacheItem<K,V>>
    {
        public int compare(CacheItem<K,V> s1,CacheItem<K,V> s2)
        {
            // Equal access times compare as equal, so binarySearch may land on any of them.
            if(s1.getLastAccess()==s2.getLastAccess())
            {
                return 0;
            }
            return s1.getLastAccess()<s2.getLastAccess()?-1:1;
        }
    }
}
