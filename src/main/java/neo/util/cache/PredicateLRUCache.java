package neo.util.cache;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.PredicateUtils;

/**
 * A Predicate-filtered LRU-Cache.
 * 
 * Objects to be added needs to be accepted by a {@link Predicate} first, otherwise they won't be added.
 * 
 * <p/>
 * TODO: JMX
 */
public class PredicateLRUCache<K,V> extends LRUCache<K,V>
{
    /**
     * the predicate used to accept addObject(key,value)-calls
     */
    private Predicate mPredicate=PredicateUtils.truePredicate();
    /**
     * Counts rejected adds, which are reported by getCacheStatistics.
     */
    private AtomicLong statsRejected=new AtomicLong();

    public Predicate getPredicate()
    {
        return mPredicate;
    }

    /**
     * The predicate to use to evaluate objects being added to the cache.
     * @param pPredicate a predicate evaluating the object being added using <code>evaluate(<theObject>)</code>
     */
    public void setPredicate(Predicate pPredicate)
    {
        // Must not be null, because every add calls evaluate on it.
        mPredicate=pPredicate;
    }

    @Override
    CacheItem<K,V> addImpl(K pKey,CacheItem<K,V> pValue)
    {
        // The predicate sees the unwrapped value, not the CacheItem. On rejection any entry
        // already under the key stays, and null is returned as for a key with no previous item.
        if(predicate(pValue.getObject()))
        {
            return super.addImpl(pKey,pValue);
        }
        else return null;
    }

    /**
     * if the object is accepted by the predicate
     * @param pValue - V being tested in addObject call
     * @return true if pValue is accepted, else false
     */
    boolean predicate(Object pValue)
    {
        if(getPredicate().evaluate(pValue))
        {
            return true;
        }
        
        if(mLogger.isDebugEnabled())
        {
            mLogger.debug("The '"+pValue+"' was not accepted by configured predicate, will not be added to the '"+
            getCacheType()+"' cache.");
        }

        statsRejected.incrementAndGet();
        return false;
    }

    @Override
    protected String getCacheStatistics()
    {
        return super.getCacheStatistics()+" "+statsRejected+" rejected";
    }
}
