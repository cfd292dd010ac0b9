/*
 * Supplies two immutable SortedSet implementations: one shared empty set and a one-element set
 * made fresh per call. Both extend AbstractSet, so equals, hashCode, toString and the mutators
 * that AbstractCollection rejects come from there, and both are serializable. The empty set fails
 * every query that needs an element. The singleton accepts only its own element as a range bound,
 * with the lower bound included and the upper excluded.
 */
package neo.util.collection;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

public final class Collections {

    public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";

    /**
     * Returns the one shared raw instance through an unchecked conversion. This holds up because
     * the set contains nothing, so no element of the wrong type can come out.
     */
    public static final <T> SortedSet<T> emptySortedSet() {
        return EMPTY_SORTED_SET;
    }

    @SuppressWarnings("unchecked")
    public static final SortedSet EMPTY_SORTED_SET = new EmptySortedSet();

    private static class EmptySortedSet extends AbstractSet<Object> implements SortedSet<Object>,
            Serializable {
        public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";

        private static final long serialVersionUID = -7215403949942616573L;

        public Comparator<? super Object> comparator() {
            return null;
        }

        @Override
        public boolean contains(Object pElement) {
            return false;
        }

        /**
         * Missing elements give NoSuchElementException, while the range views below give
         * IllegalArgumentException, since no bound can be found in an empty set.
         */
        public Object first() {
            throw new NoSuchElementException("This Sorted Set is empty");
        }

        public SortedSet<Object> headSet(Object pToElement) {
            throw new IllegalArgumentException("This Sorted Set is empty");
        }

        public Object last() {
            throw new NoSuchElementException("This Sorted Set is empty");
        }

        public SortedSet<Object> subSet(Object pFromElement, Object pToElement) {
            throw new IllegalArgumentException("This Sorted Set is empty");
        }

        public SortedSet<Object> tailSet(Object pFromElement) {
            throw new IllegalArgumentException("This Sorted Set is empty");
        }

        /**
         * hasNext is always false and remove always throws, so the set cannot be changed through
         * its iterator.
         */
        public Iterator<Object> iterator() {
            return new Iterator<Object>() {
                public boolean hasNext() {
                    return false;
                }

                public Object next() {
                    throw new NoSuchElementException("This Sorted Set is empty");
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public int size() {
            return 0;
        }

        /**
         * Ensures singleton property is maintained when deserialized.
         */
        private Object readResolve() {
            return Collections.EMPTY_SORTED_SET;
        }

    }

    /**
     * Makes a new set per call. contains, headSet, subSet and tailSet call equals on the stored
     * element, so a null element makes them throw NullPointerException.
     */
    public static final <T> SortedSet<T> singletonSortedSet(T pElement) {
        return new SingletonSortedSet<T>(pElement);
    }

    private static class SingletonSortedSet<E> extends AbstractSet<E> implements SortedSet<E>,
            Serializable {
        public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";

        private static final long serialVersionUID = 2825614187399749563L;

        private final E element;

        public SingletonSortedSet(E pElement) {
            super();
            this.element = pElement;
        }

        @Override
        public Iterator<E> iterator() {
            return new Iterator<E>() {
                // One-shot flag: the first next returns the element and clears the flag, and a
                // second next throws NoSuchElementException.
                private boolean hasNext = true;

                public boolean hasNext() {
                    return hasNext;
                }

                public E next() {
                    if (hasNext) {
                        hasNext = false;
                        return element;
                    }
                    else {
                        throw new NoSuchElementException();
                    }

                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public boolean contains(Object pElement) {
            // Membership is decided by the stored element's equals, not the argument's.
            return element.equals(pElement);
        }

        public Comparator<? super E> comparator() {
            return null;
        }

        public E first() {
            return element;
        }

        /**
         * Only the element itself is accepted as a bound; any other key throws
         * IllegalArgumentException. The upper bound is excluded, so the result is the empty set.
         */
        public SortedSet<E> headSet(E pToElement) {
            if (element.equals(pToElement)) {
                return Collections.<E> emptySortedSet();
            }
            else {
                throw new IllegalArgumentException("key not found");
            }
        }

        public E last() {
            return element;
        }

        public SortedSet<E> subSet(E pFromElement, E pToElement) {
            // Both bounds must equal the element. With the lower bound included and the upper
            // excluded, the range from e up to e is empty.
            if (!element.equals(pFromElement)) {
                throw new IllegalArgumentException("key not found");
            }
            else if (!element.equals(pToElement)) {
                throw new IllegalArgumentException("key not found");
            }
            else {
                return Collections.<E> emptySortedSet();
            }
        }

        public SortedSet<E> tailSet(E pFromElement) {
            // The lower bound is included, so the tail from the element is the whole set and the
            // same instance is returned.
            if (element.equals(pFromElement)) {
                return this;
            }
            else {
                throw new IllegalArgumentException("key not found");
            }
        }
    }

}
