package com.drasatia.common.xml.sax;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Entity resolver which is configurable to try a list of resolvers in order
 * to resolve an entity, and will return the first successfully resolved entity.
 */
public class EntityResolverChain extends AbstractEntityResolver {

    private final Set<EntityResolver> mChain =  new LinkedHashSet<EntityResolver>();

    /**
     * Constructor with pre-configured resolvers.
     *
     * @param pResolvers List Of resolvers.
     */
    public EntityResolverChain(Collection<EntityResolver> pResolvers) {
        mChain.addAll(pResolvers);
    }

    /**
     * Default constructor.
     */
    public EntityResolverChain() {

    }


    /**
     * Add {@code EntityResolver}.
     * <p/>
     * Note that {@code pKey} is ignored.
     *
     * @param pKey Thrown away
     * @param pResolver EntityResolver to add
     */
    public void addResolver(String pKey, EntityResolver pResolver) {
        mChain.add(pResolver);
    }

    public Set<EntityResolver> getChain() {
        return Collections.unmodifiableSet(mChain);
    }

    public InputSource resolveImpl(String pPublicId, String pSystemId) throws SAXException, IOException {

        if (pPublicId == null && pSystemId == null) {
            return null;
        }

        for (EntityResolver resolver : mChain) {
            InputSource inputSource = resolver.resolveEntity(pPublicId, pSystemId);
            if (inputSource != null) {
                return inputSource;
            }
        }

        return null;
    }

}
