package neo.nursery;

/**
 * getObject and getExpandedObject both parse the raw text and differ only in whether substitution
 * from the current component's Properties is done.
 */
public interface PropertyValue {
    /**
     * Get the raw String, unparsed value.
     *
     * @return String - between { and }
     */
    String getUnparsedValue() throws BusException;

    /**
     * Get the properly parsed Object, with substitution done as necessary.
     * This will be done as best as possible with just the current Component's Properties.
     *
     * @return Object - between { and }, parsed
     */
    Object getExpandedObject() throws BusException;

    /**
     * Get the properly parsed Object, no dereferencing/substitution done.
     *
     * @return Object - between { and }, parsed
     */
    Object getObject() throws BusException;

    String getValue() throws BusException;

    String getExpandedValue() throws BusException;

    boolean isMeaningless() throws BusException;
}
