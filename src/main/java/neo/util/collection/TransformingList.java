/*
 * Presents a raw list through two Transformers. Values handed in are converted by the in
 * transformer before they are stored, looked up or removed. Stored values are converted by the out
 * transformer whenever they are handed back by get, remove(int), set, iterators and toArray.
 * Lookups such as contains and indexOf therefore match only if transforming the argument gives a
 * value equal to a stored one. Sub lists and iterators reuse the same transformers and write
 * through to the backing list.
 */
package neo.util.collection;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.collections.Transformer;

public class TransformingList implements List {

    private final Transformer inTransformer;
    private final Transformer outTransformer;

    protected final List list;

    public TransformingList(List pList, Transformer pInTransformer,
            Transformer pOutTransformer) {
        // Wrapping another TransformingList takes its backing list directly, so that list's
        // transformers are dropped rather than chained with these.
        if (pList instanceof TransformingList) {
            this.list = ((TransformingList) pList).list;
        }
        else {
            this.list = pList;
        }
        this.inTransformer = pInTransformer;
        this.outTransformer = pOutTransformer;
    }

    public TransformingList(Transformer pInTransformer,
            Transformer pOutTransformer) {
        this(new ArrayList(), pInTransformer, pOutTransformer);
    }

    public void add(int pIndex, Object pElement) {
        list.add(pIndex, transformIn(pElement));
    }

    public boolean add(Object pElement) {
        return list.add(transformIn(pElement));
    }

    public boolean addAll(int pIndex, Collection pCollection) {
        boolean result = false;
        // Inserts one by one at rising positions to keep the collection's order: adding [p, q] at
        // 1 to [x, y] stores x, p', q', y. Returns true exactly when the collection is non-empty.
        int i = pIndex;

        for (Iterator iterator = pCollection.iterator(); iterator.hasNext();) {
            list.add(i, transformIn(iterator.next()));
            result = true;
            i++;
        }

        return result;
    }

    public boolean addAll(Collection pCollection) {
        boolean result = false;

        for (Iterator iterator = pCollection.iterator(); iterator.hasNext();) {
            list.add(transformIn(iterator.next()));
            result = true;
        }

        return result;
    }

    public void clear() {
        list.clear();
    }

    public boolean contains(Object pElement) {
        return list.contains(transformIn(pElement));
    }

    public boolean containsAll(Collection pCollection) {
        for (Iterator iterator = pCollection.iterator(); iterator.hasNext();) {
            if (!contains(iterator.next())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares and hashes the stored form, not the transformed-out values. The argument is passed
     * to the backing list unchanged.
     */
    public boolean equals(Object pList) {
        return list.equals(pList);
    }

    public Object get(int pIndex) {
        return transformOut(list.get(pIndex));
    }

    public int hashCode() {
        return list.hashCode();
    }

    public int indexOf(Object pElement) {
        return list.indexOf(transformIn(pElement));
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public Iterator iterator() {
        return listIterator();
    }

    public int lastIndexOf(Object pElement) {
        return list.lastIndexOf(transformIn(pElement));
    }

    public ListIterator listIterator() {
        return new TransformListIterator(list.listIterator());
    }

    public ListIterator listIterator(int pIndex) {
        return new TransformListIterator(list.listIterator(pIndex));
    }

    public Object remove(int pIndex) {
        return transformOut(list.remove(pIndex));
    }

    public boolean remove(Object pElement) {
        return list.remove(transformIn(pElement));
    }

    public boolean removeAll(Collection pCollection) {
        boolean result = false;

        // Each element of the collection removes only the first matching stored value, so stored
        // [a, a] minus [a] leaves [a].
        for (Iterator iterator = pCollection.iterator(); iterator.hasNext();) {
            if (remove(iterator.next())) {
                result = true;
            }
        }

        return result;
    }

    public boolean retainAll(Collection pCollection) {
        boolean result = false;

        // Iterates the out-transformed values and tests them against the collection as is, unlike
        // removeAll, which transforms its elements in. Removal goes through the iterator's remove.
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            Object o = iterator.next();
            if (!pCollection.contains(o)) {
                iterator.remove();
                if (!result) {
                    result = true;
                }
            }
        }

        return result;
    }

    public Object set(int pIndex, Object pElement) {
        return transformOut(list.set(pIndex, transformIn(pElement)));
    }

    public int size() {
        return list.size();
    }

    public List subList(int pFromIndex, int pToIndex) {
        // The sub list shares the backing list's range, so changes made through it show in this
        // list.
        return new TransformingList(list.subList(pFromIndex, pToIndex),
                getInTransformer(), getOutTransformer());
    }

    public Object[] toArray() {
        Object[] result = new Object[size()];
        int i = 0;
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            result[i] = iterator.next();
            i++;
        }
        return result;
    }

    public Object[] toArray(Object[] pArray) {
        // Always makes a new array of exactly size() slots. The argument only supplies the
        // component type, and its contents are ignored. An out-transformed value not of that type
        // gives ArrayStoreException.
        pArray = (Object[]) Array.newInstance(pArray.getClass()
                .getComponentType(), size());

        int i = 0;
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            pArray[i] = iterator.next();
            i++;
        }
        return pArray;
    }

    public String toString() {
        return getClass().getName() + ": " + this.list.toString();
    }

    private Transformer getInTransformer() {
        return inTransformer;
    }

    private Transformer getOutTransformer() {
        return outTransformer;
    }

    private Object transformIn(Object pObjectToTransform) {
        return getInTransformer().transform(pObjectToTransform);
    }

    private Object transformOut(Object pObjectToTransform) {
        return getOutTransformer().transform(pObjectToTransform);
    }

    /**
     * Wraps a backing list iterator. Values read by next and previous are transformed out, and
     * values written by add and set are transformed in. Positions and remove pass through
     * unchanged.
     */
    private class TransformListIterator implements ListIterator {

        private final ListIterator listIterator;

        private TransformListIterator(ListIterator pListIterator) {
            this.listIterator = pListIterator;
        }

        public int nextIndex() {
            return listIterator.nextIndex();
        }

        public int previousIndex() {
            return listIterator.previousIndex();
        }

        public void remove() {
            listIterator.remove();
        }

        public boolean hasNext() {
            return this.listIterator.hasNext();
        }

        public boolean hasPrevious() {
            return this.listIterator.hasPrevious();
        }

        public Object next() {
            return transformOut(listIterator.next());
        }

        public Object previous() {
            return transformOut(listIterator.previous());
        }

        public void add(Object pElement) {
            listIterator.add(transformIn(pElement));
        }

        public void set(Object pElement) {
            listIterator.set(transformIn(pElement));
        }

    };
}
