/*
 * Keeps a set of distinct elements in insertion order by pairing an ArrayList, which holds the
 * order, with a HashSet, which answers membership. Every mutating method updates both, so unique
 * holds exactly the list's elements. The list decides order, size, iteration and printing, while
 * the hash set decides contains, equals and hashCode. first, last and the range views work on list
 * positions, so the order here is insertion order and comparator() is null. Range views share the
 * backing list through subList.
 */
package neo.util.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;

public class ArrayListSet<E> implements SortedSet<E> {
    public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";

    private final List<E> list;
    private HashSet<E> unique;

    public ArrayListSet() {
        super();
        list = new ArrayList<E>();
        unique = new HashSet<E>();
    }

    public ArrayListSet(Collection<? extends E> pCollection) {
        this();
        for (E item : pCollection) {
            this.add(item);
        }
    }

    /**
     * Shares pSubList rather than copying it, so the view writes through to the outer list, and
     * builds a fresh unique from the view's elements. Changing the outer set other than through
     * the view makes later use of an ArrayList sub list throw ConcurrentModificationException.
     */
    private ArrayListSet(List<E> pSubList, E pFromElement, E pToElement) {
        list = pSubList;
        unique = new HashSet<E>();
        for (E item : pSubList) {
            this.unique.add(item);
        }
    }

    @Override
    public boolean add(E pElement) {
        // The hash lookup rejects duplicates before the list is touched, which keeps both
        // collections in step. For a plain list, list.add then returns true.
        if (contains(pElement)) {
            return false;
        }
        unique.add(pElement);

        return list.add(pElement);
    }

    @Override
    public boolean addAll(Collection<? extends E> pCollection) {
        // True when at least one element was new: adding [a, b] to {a} gives true and appends only
        // b.
        boolean result = false;
        for (E item : pCollection) {
            if (this.add(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void clear() {
        unique.clear();
        list.clear();
    }

    @Override
    public boolean contains(Object pElement) {
        return unique.contains(pElement);
    }

    @Override
    public boolean containsAll(Collection<?> pCollection) {
        return unique.containsAll(pCollection);
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        // Removing through the iterator takes the element out of unique too.
        final Iterator<E> iterator = list.iterator();
        return new Iterator<E>() {
            // Last element returned by next, kept because the list iterator's remove gives back
            // nothing to take out of unique.
            private E mCurrent;

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public E next() {
                return mCurrent = iterator.next();
            }

            public void remove() {
                iterator.remove();
                unique.remove(mCurrent);
            }
        };
    }

    @Override
    public boolean remove(Object pElement) {
        // Because unique keeps the list free of duplicates, the list's first-occurrence remove
        // takes out the only copy.
        unique.remove(pElement);
        return list.remove(pElement);
    }

    @Override
    public boolean removeAll(Collection<?> pCollection) {
        unique.removeAll(pCollection);
        return list.removeAll(pCollection);
    }

    @Override
    public boolean retainAll(Collection<?> pCollection) {
        unique.retainAll(pCollection);
        return list.retainAll(pCollection);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public <T> T[] toArray(T[] pArray) {
        return list.toArray(pArray);
    }

    /**
     * Compares as a plain set through the HashSet, so element order is ignored: [a, b] equals a
     * set holding b and a.
     */
    @Override
    public boolean equals(Object pElement) {
        return unique.equals(pElement);
    }

    @Override
    public int hashCode() {
        return unique.hashCode();
    }

    @Override
    public String toString() {
        return list.toString();
    }

    public Comparator<? super E> comparator() {
        return null;
    }

    /**
     * The earliest added element still present.
     */
    public E first() {
        assertNotEmpty();
        return this.list.get(0);
    }

    public SortedSet<E> headSet(E pToElement) {
        // Covers positions before pToElement, which is excluded. If pToElement is absent, indexOf
        // gives -1 and subList throws. The view rejects every add.
        return new ArrayListSet<E>(list.subList(0, list.indexOf(pToElement)), null, pToElement) {

            @Override
            public boolean add(E pE) {

                throw new UnsupportedOperationException("key out of range");

            }
        };
    }

    public E last() {
        assertNotEmpty();
        return this.list.get(list.size() - 1);
    }

    /**
     * Makes first and last throw NoSuchElementException on an empty set, as SortedSet requires.
     */
    private void assertNotEmpty() {
        if (this.list.isEmpty()) {
            throw new NoSuchElementException("This Sorted Set is empty");
        }
    }

    public SortedSet<E> subSet(E pFromElement, E pToElement) {
        // Runs from pFromElement inclusive to pToElement exclusive by list position. Both must be
        // present and in that order, or subList throws.
        return new ArrayListSet<E>(list.subList(list.indexOf(pFromElement), list.indexOf(pToElement)),
                pFromElement, pToElement) {

            @Override
            public boolean add(E pE) {

                throw new UnsupportedOperationException("key out of range");

            }
        };
    }

    /**
     * Runs from pFromElement to the end. Adds go through the sub list into the backing list and
     * are recorded in this set's unique as well; an element already in this set is not added.
     */
    public SortedSet<E> tailSet(E pFromElement) {
        return new ArrayListSet<E>(list.subList(list.indexOf(pFromElement), list.size()), pFromElement, null) {

            @Override
            public boolean add(E pE) {
                // Checks and records in the outer set first so its unique stays in step. super.add
                // then checks the view's own unique and appends through the sub list. Because the
                // view reaches to list.size(), this lands at the end of the backing list.
                if (ArrayListSet.this.contains(pE)) {
                    return false;
                }
                ArrayListSet.this.unique.add(pE);
                return super.add(pE);
            }
        };
    }

}
