/*
 * Presents a String-keyed map whose lookups ignore case, while each stored key keeps the spelling
 * last used to put it. Two maps are kept in step: mOriginalMap holds the entries under their real
 * keys, and mCaseInsensitiveKeyMapper maps each lower-cased key to that real key. Reads go through
 * the mapper to find the real key. Writes and removals, including those made through the key set,
 * the entry set and their iterators, update both maps.
 */
package com.drasatia.common.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a map with String keys so that keys are looked up case-insensitively,
 * while the original key spelling is kept in the wrapped map.
 */
@SuppressWarnings("serial")
public class CaseInsensitiveMapWrapper<V> implements Map<String, V>, Serializable {

    private final Map<String, V> mOriginalMap;

    /**
     * Maps a lower-cased key to the spelling stored in mOriginalMap, e.g. "content-type" to
     * "Content-Type"; its key set also serves as the wrapper's case-insensitive key set.
     */
    private final Map<String, String> mCaseInsensitiveKeyMapper;

    public CaseInsensitiveMapWrapper() {
        mOriginalMap = new HashMap<String, V>();
        mCaseInsensitiveKeyMapper = new HashMap<String, String>();
    }

    /**
     * Wraps the given map itself rather than a copy and builds the mapper once from its current
     * keys, so later changes made directly to pMap bypass the mapper.
     */
    public CaseInsensitiveMapWrapper(Map<String, V> pMap) {
        mOriginalMap = pMap;
        mCaseInsensitiveKeyMapper = new HashMap<String, String>();
        for (String key : pMap.keySet()) {
            mCaseInsensitiveKeyMapper.put(toLowerCase(key), key);
        }
    }

    /**
     * Lower-cases with the default locale and passes null through, so a null key gets its own
     * mapper entry instead of throwing.
     */
    private String toLowerCase(String pKey) {
        return pKey != null ? pKey.toLowerCase() : null;
    }

    public void clear() {
        mOriginalMap.clear();
        mCaseInsensitiveKeyMapper.clear();
    }

    public boolean containsKey(Object pKey) {
        return mCaseInsensitiveKeyMapper.containsKey(toLowerCase((String) pKey));
    }

    public boolean containsValue(Object pValue) {
        return mOriginalMap.containsValue(pValue);
    }

    public Set<Map.Entry<String, V>> entrySet() {
        return new EntrySet<V>(mOriginalMap.entrySet());
    }

    /**
     * Delegates to the wrapped map, so equality with another map depends on exact key spelling.
     */
    public boolean equals(Object pMap) {
        return mOriginalMap.equals(pMap);
    }

    /**
     * Lower-cases the key, finds the stored spelling in the mapper, then fetches from
     * mOriginalMap, e.g. get("ACCEPT") reaches the value stored under "Accept".
     */
    public V get(Object pKey) {
        String key = toLowerCase((String) pKey);
        if (mCaseInsensitiveKeyMapper.containsKey(key)) {
            return mOriginalMap.get(mCaseInsensitiveKeyMapper.get(key));
        } else {
            return null;
        }
    }

    public int hashCode() {
        return mOriginalMap.hashCode();
    }

    public boolean isEmpty() {
        return mOriginalMap.isEmpty();
    }

    public Set<String> keySet() {
        return new KeySet(mOriginalMap.keySet(), mCaseInsensitiveKeyMapper.keySet());
    }

    /**
     * After put("Foo", 1), put("FOO", 2) points the mapper's "foo" at "FOO", removes the "Foo"
     * entry and returns 1, then stores 2 under "FOO", leaving size 1. containsKey must run before
     * the mapper is updated, because afterwards the key would always look present.
     */
    public V put(String pKey, V pValue) {
        boolean contains = containsKey(pKey);
        String key = mCaseInsensitiveKeyMapper.put(toLowerCase(pKey), pKey);
        V old = null;
        if (contains) {
            old = mOriginalMap.remove(key);
        }
        mOriginalMap.put(pKey, pValue);
        return old;
    }

    /**
     * Calling put for each entry collapses keys in pMap that differ only in case into one entry,
     * and the one iterated last wins.
     */
    public void putAll(Map<? extends String, ? extends V> pMap) {
        for (Map.Entry<? extends String, ? extends V> entry : pMap.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * On a miss the mapper returns null, and the containsKey guard keeps that from removing an
     * entry stored under a null key in mOriginalMap.
     */
    public V remove(Object pKey) {
        boolean contains = containsKey(pKey);
        String key = mCaseInsensitiveKeyMapper.remove(toLowerCase((String) pKey));
        if (contains) {
            return mOriginalMap.remove(key);
        }
        return null;
    }

    public int size() {
        return mOriginalMap.size();
    }

    public Collection<V> values() {
        // Read-only, since a removal through it would leave the key in the case-insensitive mapper.
        return Collections.unmodifiableCollection(mOriginalMap.values());
    }

    public String toString() {
        return mOriginalMap.toString();
    }

    /**
     * Size and iteration follow the stored spellings, while contains matches case-insensitively
     * through the mapper's key set; adding is refused.
     */
    private final class KeySet extends AbstractSet<String> {

        private final Set<String> mOriginalKeySet;

        private final Set<String> mCaseInsensitiveKeySet;

        public KeySet(Set<String> pOriginalKeySet, Set<String> pCaseInsensitiveKeySet) {
            mOriginalKeySet = pOriginalKeySet;
            mCaseInsensitiveKeySet = pCaseInsensitiveKeySet;
        }

        public boolean add(String o) {
            throw new UnsupportedOperationException("add not supported");
        }

        public boolean addAll(Collection<? extends String> c) {
            throw new UnsupportedOperationException("addAll not supported");
        }

        public void clear() {
            mOriginalKeySet.clear();
            mCaseInsensitiveKeySet.clear();
        }

        public boolean contains(Object pKey) {
            return pKey instanceof String ? mCaseInsensitiveKeySet.contains(toLowerCase((String) pKey))
                            : false;
        }

        public Iterator<String> iterator() {
            return new KeySetIterator();
        }

        /**
         * The stored spelling must be read from the mapper before the lower-cased key is removed
         * from the mapper's key set, because that removal also drops the mapping.
         */
        public boolean remove(Object pKey) {
            String key = toLowerCase((String) pKey);
            boolean removed = mOriginalKeySet.remove(mCaseInsensitiveKeyMapper.get(key));
            mCaseInsensitiveKeySet.remove(key);
            return removed;
        }

        public int size() {
            return mOriginalKeySet.size();
        }

        private final class KeySetIterator implements Iterator<String> {

            private Iterator<String> mIterator;

            /** Need to know here too just in case remove() is called. */
            private String mCurrent;

            public KeySetIterator() {
                mIterator = mOriginalKeySet.iterator();
            }

            public boolean hasNext() {
                return mIterator.hasNext();
            }

            public String next() {
                mCurrent = mIterator.next();
                return mCurrent;
            }

            /**
             * The underlying iterator removes the whole entry from mOriginalMap, and mCurrent
             * supplies the spelling whose lower-cased form is then removed from the mapper.
             */
            public void remove() {
                mIterator.remove();
                mCaseInsensitiveKeySet.remove(toLowerCase(mCurrent));
            }
        }
    }

    private final class EntrySet<T> extends AbstractSet<Map.Entry<String, T>> {

        private final Set<Map.Entry<String, T>> mOriginalEntrySet;

        public EntrySet(Set<Map.Entry<String, T>> pEntrySet) {
            mOriginalEntrySet = pEntrySet;
        }

        public boolean add(Map.Entry<String, T> pValue) {
            throw new UnsupportedOperationException("add not supported");
        }

        public boolean addAll(Collection<? extends Map.Entry<String, T>> pValues) {
            throw new UnsupportedOperationException("addAll not supported");
        }

        public void clear() {
            mOriginalEntrySet.clear();
            mCaseInsensitiveKeyMapper.clear();
        }

        /**
         * Matches the key case-insensitively and then compares values, so ("ACCEPT", v) is
         * contained when "Accept" maps to an equal v; an entry whose stored value is null never
         * counts as contained.
         */
        public boolean contains(Object pEntry) {
            if (pEntry instanceof Map.Entry) {
                Map.Entry<String, T> entry = (Map.Entry<String, T>) pEntry;
                V value = mOriginalMap
                                .get(mCaseInsensitiveKeyMapper.get(toLowerCase(entry.getKey())));
                return value != null && value.equals(entry.getValue());
            } else {
                return false;
            }
        }

        public Iterator<Map.Entry<String, T>> iterator() {
            return new EntrySetIterator();
        }

        /**
         * Removes only an entry equal to a stored one, so the key must match in exact case, and
         * the mapper changes only after a successful removal. An argument that is not a Map.Entry
         * fails the cast and yields false.
         */
        public boolean remove(Object pEntry) {
            try {
                Map.Entry<String, T> entry = (Map.Entry<String, T>) pEntry;
                boolean removed = mOriginalEntrySet.remove(entry);
                if (removed) {
                    mCaseInsensitiveKeyMapper.remove(toLowerCase(entry.getKey()));
                }
                return removed;
            } catch (ClassCastException e) {
                return false;
            }
        }

        public int size() {
            return mOriginalEntrySet.size();
        }

        private final class EntrySetIterator implements Iterator<Map.Entry<String, T>> {

            private final Iterator<Map.Entry<String, T>> mIterator;

            Map.Entry<String, T> mCurrent;

            public EntrySetIterator() {
                mIterator = mOriginalEntrySet.iterator();
            }

            public boolean hasNext() {
                return mIterator.hasNext();
            }

            public Map.Entry<String, T> next() {
                mCurrent = mIterator.next();
                return mCurrent;
            }

            /**
             * Like KeySetIterator.remove, the entry leaves mOriginalMap through the underlying
             * iterator and its lower-cased key leaves the mapper.
             */
            public void remove() {
                mIterator.remove();
                mCaseInsensitiveKeyMapper.remove(toLowerCase(mCurrent.getKey()));
            }
        }
    }
}
