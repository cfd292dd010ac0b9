package com.drasatia.common.xml.sax;

import java.io.IOException;

import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogManager;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * {@code EntityResolver} implementation that resolves against a classpath
 * XML Catalog.
 * <p/>
 * The catalog must reside in {@code /catalog/catalog.xml}, and any document in
 * the catalog must be relative to the catalog's parent directory for its URI.
 */
public class CatalogEntityResolver extends AbstractEntityResolver {

	private Catalog mCatalog;

    /**
     * Default constructor.
     * 
     * @throws RuntimeException If the {@code /catalog/catalog.xml} can't be parsed.
     */
    public CatalogEntityResolver() {
        CatalogManager catalogManager = new CatalogManager();
        catalogManager.setPreferPublic(true);
        catalogManager.setVerbosity(0);
        catalogManager.setIgnoreMissingProperties(true);

        mCatalog =  new Catalog(catalogManager);
        mCatalog.setupReaders();
        try {
            mCatalog.parseCatalog(getClass().getResource("/catalog/catalog.xml"));
        } catch (IOException e) {
            throw new RuntimeException("Unable to parse catalog", e);
        }
    }

    @Override
    protected InputSource resolveImpl(String pPublicId, String pSystemId) throws SAXException, IOException {

        // The catalog cannot look up a null public id, so a system id alone goes to resolveSystem.
        String resolvedUri = pPublicId == null ? null : mCatalog.resolvePublic(pPublicId, pSystemId);
        if (resolvedUri == null) {
            resolvedUri = mCatalog.resolveSystem(pSystemId);
        }

        if (resolvedUri != null) {
            return new InputSource(resolvedUri);
        }
        return null;
    }


}
