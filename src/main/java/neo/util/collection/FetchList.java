package neo.util.collection;

import gnu.trove.TIntArrayList;

import java.io.Serializable;
import java.util.AbstractList;

import org.apache.log4j.Logger;

/**
 * This List implementation has performance issues, since most operations will result in
 * index based lookups on the given Array.
 */
public class FetchList<T> extends AbstractList<T> implements Serializable {

    /**
     * Excluded from serialization.
     */
    private static final Logger LOGGER = Logger.getLogger(FetchList.class);

    /**
     * Only ids are stored. Elements are fetched again on every get, so the list reflects whatever
     * the fetcher returns at that moment.
     */
    private TIntArrayList ids;

    private Fetcher<T> fetcher;

    /**
     * Duplicates the given FetchList. creates a new objec rather than referencing the pointers.
     * 
     * @param pList
     * @throws IllegalArgumentException
     *             when the fetcher of the supplied list is <code>null</code>
     */
    public FetchList(FetchList<T> pList) throws IllegalArgumentException {
        // Copies the id values, so the two lists do not share ids; the fetcher is shared.
        this(pList.getFetcher(), pList.getIds() == null ? null : pList.getIds().toNativeArray());
    }

    /**
     * uses the given Fetcher to fetch up the results
     * 
     * @param pFetcher
     *            {@link Fetcher} used to fetch the Objects with the correspondinng id's
     * @param pList
     *            {@link FetchList} which will get duplicated
     * @throws IllegalArgumentException
     *             pFetcher was <code>null</code>
     */
    public FetchList(Fetcher<T> pFetcher, FetchList<T> pList) throws IllegalArgumentException {
        this(pFetcher, pList.getIds() == null ? null : pList.getIds().toNativeArray());
    }

    /**
     * uses the given Fetcher to fetch up the results
     * 
     * @param pFetcher
     *            {@link Fetcher} used to fetch the Objects with the correspondinng id's
     * @param pIds
     *            a {@link TIntArrayList}
     * @throws IllegalArgumentException
     *             pIds or pFetcher were <code>null</code>
     */
    public FetchList(Fetcher<T> pFetcher, TIntArrayList pIds) throws IllegalArgumentException {
        this(pFetcher, pIds == null ? null : pIds.toNativeArray());
    }

    /**
     * uses the given Fetcher to fetch up the results
     * 
     * @param pFetcher
     *            {@link Fetcher} used to fetch the Objects with the correspondinng id's
     * @param pIds
     *            id's identifying the objects
     * @throws IllegalArgumentException
     *             pIds or pFetcher were <code>null</code>
     */
    public FetchList(Fetcher<T> pFetcher, int[] pIds) throws IllegalArgumentException {
        if (pFetcher == null) {
            throw new IllegalArgumentException("pFetcher not allowd to be null.");
        }
        if (pIds == null) {
            throw new IllegalArgumentException("pIds not allowd to be null.");
        }
        setFetcher(pFetcher);
        // Starts empty and appends the values of pIds, so later changes to the caller's array are
        // not seen here.
        ids = new TIntArrayList();
        add(pIds);

    }

    public FetchList(Fetcher<T> pFetcher) throws IllegalArgumentException {
        this(pFetcher, new TIntArrayList());
    }

    /**
     * These add methods work on ids. The inherited add(T) comes from AbstractList and throws
     * UnsupportedOperationException.
     */
    public void add(int id) {
        getIds().add(id);
    }

    public void add(int[] ids) {
        getIds().add(ids);
    }

    public void add(TIntArrayList ids) {
        add(ids.toNativeArray());
    }

    public void add(int pIndex, int pElement) {
        getIds().insert(pIndex, pElement);
    }

    public T get(int pIndex) {
        /*
         * Ugly, but this has to be done when the Fetcher throws a runtime exception due to not
         * being able to fetch up the object.
         */
        T result;
        try {
            // The index lookup is inside the try, so an index out of range gives null here, the
            // same as a failing fetch.
            result = getFetcher().get(ids.get(pIndex));
        }
        catch (Exception e) {
            LOGGER.info("unexpected exception. Turn on debug for more information: "+e);
            LOGGER.debug("stacktrace", e);
            result = null;
        }
        return result;
    }

    /**
     * The id is removed before fetching, so a fetch that throws still removes the entry and
     * returns null.
     */
    public T remove(int pIndex) {
        int id = getIds().remove(pIndex);
        T removed = null;
        try {
            removed = getFetcher().get(id);
        }
        catch (RuntimeException e) {
        }
        return removed;
    }

    /**
     * Removes only the first occurrence of pId; an absent id removes nothing and gives null.
     */
    public T removeObjectWithId(int pId) {
        int index = getIds().indexOf(pId);
        return index < 0 ? null : remove(index);
    }

    public int size() {
        return getIds().size();
    }

    TIntArrayList getIds() {
        return ids;
    }

    void setFetcher(Fetcher<T> pFetcher) {
        fetcher = pFetcher;
    }

    Fetcher<T> getFetcher() {
        return fetcher;
    }

    /**
     * Clears only the ids; the fetcher stays set.
     */
    @Override
    public void clear() {
        getIds().clear();
    }

}
