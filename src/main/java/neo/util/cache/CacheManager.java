package neo.util.cache;

/**
 * Interface which describes a Cache-Manager. The Cache Manager should be able
 * to retrieve objects from a specified cache, and also to instantiate a set of
 * specific Cache instances.
 * 
 */
public interface CacheManager {
	/**
	 * Cache type names as strings; getFromCache takes its cache type as a string.
	 */
	final static String CATALOG = "CATALOG";
	final static String CATALOGENTRY = "CATALOGENTRY";
	final static String ARTICLEHTML = "ARTICLEHTML";
	final static String ARTICLEXML = "ARTICLEXML";
	final static String ARTICLEPRESENTATION = "ARTICLEPRESENTATION";
	final static String SECTION = "SECTION";
	final static String SECTIONSOURCEMAP = "SECTIONSOURCEMAP";
	final static String POOLPRESENTATION = "POOLPRESENTATION";
	final static String SECTIONPRESENTATION = "SECTIONPRESENTATION";
	/**
	 * Returns the object associated with a specified id from a specified cache.
	 * 
	 * @param pCacheType
	 * @param pId
	 * @return
	 */
	public Object getFromCache(String pCacheType, int pId);


	/**
	 * Used to set the entire cache-set for this CacheManager.
	 * 
	 * @param pCaches
	 */
	public void setCache(Cache[] pCaches);


}
