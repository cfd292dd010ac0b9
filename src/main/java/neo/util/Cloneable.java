package neo.util;

/**
 * Indicates that the implementors can (and want to) be cloned.
 */
public interface Cloneable {
    /**
     * Perform cloning of this object.
     *
     * @return the clone of this object.
     * @see java.lang.Cloneable
     */
    Object clone();
}
