/*
 * Carries a message through the bus: a type, a publication ID and a read-only attribute map fixed
 * at construction, plus routing tags set only through package-private setters. ComponentBus fills
 * the source ID and class and the destination IDs or class before delivery. ComponentBus and
 * CallTerminal read these tags back through the getters to decide whether a payload is meant for a
 * terminal.
 */
package neo.util.bus;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Payload object which can be used to send
 * data to peers.
 */
public class Payload implements Serializable
{
    private String mType;
    private String mSourceTerminalClass;
    private String mSourceTerminal;
    
    private String mDestinationTerminalClass;
    private Collection mDestinationTerminals;
    
    /**
     * Stays 0 when a constructor without a publication ID is used.
     */
    private int mPublicationId;
    
    private final Map mProperties;
    
    public Payload()
    {
        this(null);
    }
    
    public Payload(String pType)
    {
        this(pType, null);
    }
    
    public Payload(String pType, int pPublicationId)
    {
        this(pType, pPublicationId, null);
    }
    
    public Payload(String pType, Properties pProperties)
    {
        this(pType, 0, pProperties);
    }
    
    public Payload(String pType, int pPublicationId, Properties pProperties)
    {
        mType = pType;
        mPublicationId = pPublicationId;
        
        // Copies the entries into a new map before wrapping it, so later changes to the Properties
        // object do not show through; Properties defaults are not copied, since putAll reads only
        // the table's own entries.
        Map tmpProperties = new HashMap();
        if (pProperties != null) {
            tmpProperties.putAll(pProperties);
        }
        mProperties = Collections.unmodifiableMap(tmpProperties);
    }
    
    public String getType()
    {
        return mType;
    }
    
    public String getAttribute(String pName)
    {
        // Properties cannot hold null values, so null here means the name is absent; any other
        // value is returned through toString.
        Object hit = mProperties.get(pName);
        if (hit == null) {
            return null;
        }
        
        return hit.toString();
    }
    
    public boolean hasAttribute(String pName)
    {
        return mProperties.containsKey(pName);
    }
    
    public Set getAttributeNames()
    {
        return mProperties.keySet();
    }
    
    void setSourceTerminalClass(String pSourceTerminalClass)
    {
        mSourceTerminalClass = pSourceTerminalClass;
    }
    
    public int getPublicationId()
    {
        return mPublicationId;
    }
    
    public String getSourceTerminalClass()
    {
        return mSourceTerminalClass;
    }
    
    void setSourceTerminal(String pSourceTerminal)
    {
        mSourceTerminal = pSourceTerminal;
    }
    
    public String getSourceTerminal()
    {
        return mSourceTerminal;
    }
    
    void setDestinationTerminalClass(String pDestinationTerminalClass)
    {
        mDestinationTerminalClass = pDestinationTerminalClass;
    }
    
    public String getDestinationTerminalClass()
    {
        return mDestinationTerminalClass;
    }
    
    public Collection getDestinationTerminals()
    {
        return mDestinationTerminals;
    }
    
    void setDestinationTerminals(String[] pDestinationTerminals)
    {
        // Duplicates collapse, so {"a","a","b"} becomes a two-element set; a null or empty array
        // leaves the field as it was, and a null field means no ID list.
        if (pDestinationTerminals != null && pDestinationTerminals.length > 0) {
            this.mDestinationTerminals = Collections.unmodifiableSet(new HashSet(Arrays.asList(pDestinationTerminals)));
        }
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[Payload: ");
        sb.append("type=").append(mType);
        sb.append("; pubId=").append(mPublicationId);
        sb.append("; attrs=").append(mProperties);
        sb.append("; dest=").append(mDestinationTerminals);
        sb.append("; destclass=").append(mDestinationTerminalClass);
        sb.append("]");
        return sb.toString();
    }
}
