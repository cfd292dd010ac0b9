package neo.util.collection;

/**
 * A skeletal implementation of `Fetcher`. Unless there is a specific reason for doing otherwise,
 * it is generally recommended to extend this class, rather than implementing `Fetcher` directly.
 * 
 * @param <T>
 *            the type of object fetched.
 */
public abstract class AbstractFetcher<T> implements Fetcher<T> {
    @Override
    public final T get(int pId) {
        // Negative ids give null without calling getImpl, so subclasses only ever see ids of zero
        // or more.
        if (pId < 0) {
            return null;
        }
        return getImpl(pId);
    }

    public abstract T getImpl(int pId);
}
