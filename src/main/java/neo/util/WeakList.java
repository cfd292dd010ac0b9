/*
 * A list whose elements are held through WeakReferences registered with one ReferenceQueue, so an
 * element can be garbage-collected while it is in the list. add, get, set, remove and size each
 * first call processQueue, which drops the references the collector has enqueued, before touching
 * the backing ArrayList; sizes and indexes refer to what remains after that purge. Until a cleared
 * reference is enqueued, get returns null for its slot. An index out of range gives null, or is
 * ignored by add, instead of throwing.
 */
package neo.util;

import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

/**
* A list that uses weak references
*/
public class WeakList extends AbstractList implements List, Serializable {
    private static transient Category LOGGER = Category.getInstance(WeakList.class);
    /**
     * Holds WeakReference wrappers, never the elements themselves; create wraps an element on the
     * way in and castObject unwraps it on the way out.
     */
    private final List list;
    /**
     * The collector enqueues references made by create here once their referents are cleared.
     */
    private final transient ReferenceQueue queue = new ReferenceQueue();


    public WeakList() {
        this.list = new ArrayList();
    }

    public WeakList(int initialCapacity) {
        this.list = new ArrayList(initialCapacity);
    }

    public WeakList(Collection c) {
        // Reserves about 10% more than the source size, so 20 elements get 22 slots.
        this((int) (c.size() * 1.1));
        Iterator i = c.iterator();
        while (i.hasNext()) {
            list.add(create(i.next()));
        }
    }


    protected void processQueue() {

        WeakReference reference;
        while ((reference = (WeakReference) queue.poll()) != null) {
            // WeakReference keeps Object's identity equals, so exactly the enqueued wrapper is
            // removed.
            list.remove(reference);
        }
    }

    protected Object create(Object element) {
        return new WeakReference(element, queue);
    }

    public void add(int index, Object element) {
        processQueue();
        try {
            // An out-of-range index is silently ignored.
            list.add(index, create(element));
        }
        catch (IndexOutOfBoundsException e) {
            // do nothing here

        }
    }

    public boolean add(Object element) {
        processQueue();
        return list.add(create(element));
    }

    public Object get(int index) {
        processQueue();
        try {
            return castObject(list.get(index));
        }
        catch (IndexOutOfBoundsException e) {
            // Null is returned both for an index out of range and for a slot whose referent was
            // already collected.
            return null;
        }
    }

    public Object remove(int index) {
        processQueue();
        try {
            return castObject(list.remove(index));
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    protected Object castObject(Object o) {
        WeakReference wr = (WeakReference) o;
        return wr.get();
    }


    public boolean remove(Object element) {
        processQueue();
        // the list holds references, so compare against their referents
        for (Iterator i = list.iterator(); i.hasNext();) {
            Object referent = castObject(i.next());
            // Compares referents with equals, and a null argument matches a cleared reference or a
            // stored null.
            if (element == null ? referent == null : element.equals(referent)) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    public Object set(int index, Object element) {
        processQueue();
        try {
            return castObject(list.set(index, create(element)));
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public int size() {
        processQueue();
        return list.size();
    }

}
