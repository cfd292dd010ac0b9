package neo.util.cache;

import java.rmi.RemoteException;
import java.util.Set;
import java.util.TreeSet;

public class TwoGenerationCache<K,V> extends LRUCache<K,V>
{
    SimpleCache<K,V> mOldGeneration;
    /**
     * Null until setPromoteThreshold or startService runs. getImpl, addImpl, expireImpl and
     * onRemoval all require it.
     */
    KeyPromoter mKeysThatICareAbout;

    public TwoGenerationCache()
    throws RemoteException
    {
    }

    /**
     * Replaces the promoter and discards all counts so far. pThreshold must be at least 1, since
     * include always uses the first generation.
     */
    public void setPromoteThreshold(int pThreshold)
    {
        mKeysThatICareAbout=new KeyPromoter(pThreshold);
    }

    public int getPromoteThreshold()
    {
        return(mKeysThatICareAbout==null?-1:
            mKeysThatICareAbout.getNumberOfGenerations());
    }

    public void setOldGeneration(SimpleCache<K,V> pCache)
    {
        mOldGeneration=pCache;
    }

    @Override
    protected void startService()
    throws Exception
    {
        super.startService();
        // Defaults to 5 generations when no threshold was set.
        if(getPromoteThreshold()<0)
        {
            setPromoteThreshold(5);
        }
    }

    @Override
    CacheItem<K,V> getImpl(K pKey)
    {
        CacheItem<K,V> o=super.getImpl(pKey);
        if(o!=null)
        {
            // With 5 generations, include returns true on the sixth hit: hits one to five move the
            // key up through generations 1 to 5, and the next hit promotes it. The entry then
            // leaves this cache and moves to the old generation.
            if(mKeysThatICareAbout.include(pKey))
            {
                expireObject(pKey);
                mOldGeneration.addObject(pKey,o.getObject());
            }

            return o;
        }
        else
        {
            // A miss here falls back to the old generation, which must be set before the first
            // read.
            V value=mOldGeneration.getObject(pKey);
            return value==null?null:new CacheItem(pKey,value);
        }
    }

    @Override
    CacheItem<K,V> addImpl(K pKey,CacheItem<K,V> pValue)
    {
        // A new value resets the key's count and removes the old-generation copy, so a stale copy
        // cannot surface once this entry is evicted.
        mKeysThatICareAbout.drop(pKey);
        mOldGeneration.expireObject(pKey);
        return super.addImpl(pKey,pValue);
    }

    @Override
    void onRemoval(final CacheItem<K,V> pTheItemThatWasRemoved)
    {
        super.onRemoval(pTheItemThatWasRemoved);
        // An evicted key starts counting from zero if it returns.
        mKeysThatICareAbout.drop(pTheItemThatWasRemoved.getId());
    }

    @Override
    void flushImpl()
    {
        // Promoted keys are no longer in this generation, so the old generation is flushed too.
        super.flushImpl();
        mOldGeneration.flushCache();
    }

    @Override
    CacheItem<K,V> expireImpl(K pKey)
    {
        mKeysThatICareAbout.drop(pKey);
        mOldGeneration.expireObject(pKey);
        return super.expireImpl(pKey);
    }

    public Cache getOldGeneration()
    {
        return(mOldGeneration);
    }

    /**
     * @see #include(Object)
     */
    static class KeyPromoter
    {
        /**
         * The thresholds.
         */
        Set<Object>[] mGenerations;

        KeyPromoter(int pGenerations)
        {
            mGenerations=new Set[pGenerations];

            for(int i=0;i<mGenerations.length;i++)
            {
                // These are TreeSets without a comparator, so keys must be mutually Comparable and
                // non-null, or include and drop throw.
                mGenerations[i]=new TreeSet<Object>();
            }
        }

        /**
         * This method tests whether the object is included 
         * in the current set of thresholds. If it is not included, it
         * will be added to the first threshold Set. If it is included, 
         * it will be removed from the current threshold and added to the
         * next one. There is a notion of when the Threshold is exceeded.
         * If the object is included in the last threshold, this method returns
         * true, otherwise it always returns false.
         */

        public synchronized boolean include(Object pKey)
        {
            for(int i=0;i<mGenerations.length;i++)
            {
                Set<Object> generation=mGenerations[i];

                if(generation.remove(pKey))
                {
                    if(i+1<mGenerations.length)
                    {
                        mGenerations[i+1].add(pKey);
                        return(false);
                    }
                    else
                    {
                        return(true);
                    }
                }
            }

            mGenerations[0].add(pKey);
            return(false);
        }

        public synchronized void drop(Object pKey)
        {
            for(Set generation : mGenerations)
            {
                generation.remove(pKey);
            }
        }

        public int getNumberOfGenerations()
        {
            return(mGenerations.length);
        }

        /**
         * Returns the 1-based generation of the key, or 0 when the key is not tracked.
         */
        int generationOf(Object pKey)
        {
            for(int i=0;i<mGenerations.length;i++)
            {
                Set<Object> generation=mGenerations[i];
                if(generation.contains(pKey))
                {
                    return(i+1);
                }
            }

            return(0);
        }
    }
}
