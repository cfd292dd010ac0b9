/*
 * Looks up objects by integer id; implementations must be serializable.
 */
package neo.util.collection;

import java.io.Serializable;

public interface Fetcher<T> extends Serializable {
    public T get(int pId);
}
