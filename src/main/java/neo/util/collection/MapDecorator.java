/*
 * Forwards every Map operation to a wrapped map, so subclasses can override just the calls they
 * need to change. The map given to the constructor is stored as is, not copied, so changes made to
 * it directly show through the decorator and the reverse.
 */
package neo.util.collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class MapDecorator<K, V> implements Map<K, V> {

    public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";

    private final Map<K, V> toDecorate;

    protected MapDecorator(Map<K, V> pToDecorate) {
        this.toDecorate = pToDecorate;
    }

    Map<K, V> getToDecorate() {
        return this.toDecorate;
    }

    public int size() {
        return getToDecorate().size();
    }

    public boolean isEmpty() {
        return getToDecorate().isEmpty();
    }

    public boolean containsKey(Object pKey) {
        return getToDecorate().containsKey(pKey);
    }

    public boolean containsValue(Object pValue) {
        return getToDecorate().containsValue(pValue);
    }

    public V get(Object pKey) {
        return getToDecorate().get(pKey);
    }

    public V put(K pKey, V pValue) {
        return getToDecorate().put(pKey, pValue);
    }

    public V remove(Object pKey) {
        return getToDecorate().remove(pKey);
    }

    public void putAll(Map<? extends K, ? extends V> pMap) {
        getToDecorate().putAll(pMap);
    }

    public void clear() {
        getToDecorate().clear();
    }

    /**
     * Returns the wrapped map's own view. Changes made through it, or through values and entrySet,
     * reach the wrapped map without passing through any overridden put or remove.
     */
    public Set<K> keySet() {
        return getToDecorate().keySet();
    }

    public Collection<V> values() {
        return getToDecorate().values();
    }

    public Set<java.util.Map.Entry<K, V>> entrySet() {
        return getToDecorate().entrySet();
    }

    /**
     * Delegates to the wrapped map, so a decorator equals a plain map holding the same entries.
     */
    public boolean equals(Object pOther) {
        return getToDecorate().equals(pOther);
    }

    public int hashCode() {
        return getToDecorate().hashCode();
    }

    public String toString() {
        return getToDecorate().toString();
    }
}
