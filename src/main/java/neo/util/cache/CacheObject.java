/*
 * Requires implementers to expose an int identifier through getId.
 */
package neo.util.cache;

public interface CacheObject {
	public int getId();
}
