/*
 * Walks a paged Atom change log outward from stored positions and hands each entry or deletion
 * tombstone not yet handled to a callback. safeRun loads or creates the State, follows "previous"
 * links from the head URI, then "next" links from the tail URI, and moves each bound whenever a
 * page yields a further link. poll fetches one page through the Client, parses it with XOM,
 * processes its entries and returns the link for the requested direction. Progress is written to
 * the StateStorage after every entry and every bound change, and the processed checksums are
 * cleared at the end of a run.
 */
package com.drasatia.common.changelog;

import com.drasatia.common.util.thread.SafeRunnable;
import com.drasatia.common.util.thread.StopException;
import com.drasatia.common.util.xom.XOMUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.XPathContext;

import org.apache.commons.lang.StringUtils;

public final class PollTask extends SafeRunnable {
    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    private static final String ATOM_PUB_NS = "http://purl.org/atompub/tombstones/1.0";
    private static final String APP_NS = "http://www.w3.org/2007/app";

    private final URI mStartURI;
    private final StateStorage mStateStorage;
    private final Client mClient;
    private final Callback mCallback;
    private final XPathContext mXPathContext;

    public PollTask(URI pStartURI, StateStorage pStateStorage, Client pClient, Callback pCallback) {
        super();
        mStartURI = Objects.requireNonNull(pStartURI, "Start URI is null");
        mStateStorage = Objects.requireNonNull(pStateStorage, "State store is null");
        mClient = Objects.requireNonNull(pClient, "Client is null");
        mCallback = Objects.requireNonNull(pCallback, "Callback is null");
        mXPathContext = new XPathContext();
        mXPathContext.addNamespace("atom", ATOM_NS);
        mXPathContext.addNamespace("at", ATOM_PUB_NS);
    }

    @Override
    protected void safeRun() throws StopException {
        // Load state.
        State state = mStateStorage.load();
        // If no state could be loaded, create new state based on start URI.
        if (state == null) {
            // Head and tail both start at the start URI, so a first run polls that page in both
            // directions.
            state = new State(mStartURI);
            // And store state.
            mStateStorage.store(state);
        }
        // Poll previous.
        {
            URI previousURI = state.getHeadURI();
            // The bound is stored before its page is fetched, so a failed run resumes there; when
            // a page has no link the bound stays on it and the next run polls it again.
            while (previousURI != null) {
                previousURI = poll(previousURI, "previous", state);
                if (previousURI != null) {
                    state.setHeadURI(previousURI);
                    mStateStorage.store(state);
                }
            }
        }
        // Poll next.
        {
            // On a first run the tail equals the head page polled above; the processed checksums
            // keep its entries from reaching the callback twice.
            URI nextURI = state.getTailURI();
            while (nextURI != null) {
                nextURI = poll(nextURI, "next", state);
                if (nextURI != null) {
                    state.setTailURI(nextURI);
                    mStateStorage.store(state);
                }
            }
        }
        // Clear processed.
        state.clearProcessed();
        // Checksums are dropped only after both directions finish, so they also guard against
        // repeats after a failed run.
        mStateStorage.store(state);
    }

    /**
     * Entries are handled before the link is read, so a page's entries are processed even when it
     * ends the walk; returns the first non-blank href with a matching rel, or null.
     */
    private URI poll(URI pURI, String pDirection, State pState) {
        try {
            try (
                final InputStream inputStream = mClient.get(pURI);
            ) {
                final Reader reader = new InputStreamReader(inputStream, "UTF-8");
                final Document document = XOMUtilities.build(reader);
                // Query entries and tombstones:
                {
                    final String xpathQuery = "//atom:feed/atom:entry | //atom:feed/at:deleted-entry";
                    final Nodes entryNodes = document.query(xpathQuery, mXPathContext);
                    for (Node entryNode : XOMUtilities.iterable(entryNodes)) {
                        if (entryNode instanceof Element) {
                            Element entryElement = (Element) entryNode;
                            String checksum = getChecksum(entryElement);
                            // Only process entries which are not marked as
                            // processed.
                            if (!pState.isProcessed(checksum)) {
                                // Unlink entry from parent, i.e. detach it.
                                entryElement.detach();
                                // Detaching first hands the callback a parentless element, which
                                // XOM lets it append to another document.
                                mCallback.handle(entryElement);
                                // Store checksum.
                                pState.addProcessed(checksum);
                                // Saving after each entry keeps already handled entries from being
                                // passed on again when a later entry or page fails.
                                mStateStorage.store(pState);
                            }
                        }
                    }
                }
                // Query link in the given direction:
                {
                    final String xpathQuery = String.format("//atom:feed/atom:link[@rel='%s']", pDirection);
                    final Nodes nodes = document.query(xpathQuery, mXPathContext);
                    for (Node node : XOMUtilities.iterable(nodes)) {
                        if (node instanceof Element) {
                            Element linkElement = (Element) node;
                            String hrefValue = linkElement.getAttributeValue("href");
                            if (StringUtils.isNotBlank(hrefValue)) {
                                return new URI(hrefValue);
                            }
                        }
                    }
                }
                // Nothing found:
                {
                    return null;
                }
            }
        } catch (
            IOException |
            ParsingException |
            URISyntaxException e)
        {
            // Fetch, parse and link syntax errors are logged and rethrown unchecked; bounds and
            // checksums saved so far stay in storage.
            String message = String.format("Error while polling change log for URI: %s", pURI);
            mLogger.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * The feed query only selects entry and deleted-entry elements, so the default case is hit
     * only by other callers.
     */
    private static String getChecksum(Element pElement) {
        String checksum;
        switch (pElement.getLocalName()) {
            case "entry":
                checksum = getChecksumForEntry(pElement);
                break;
            case "deleted-entry":
                checksum = getChecksumForDeletedEntry(pElement);
                break;
            default:
                throw new IllegalArgumentException(String.format("Wrong element: %s", pElement.getLocalName()));
        }
        return checksum;
    }

    /**
     * An entry whose edited or updated value changes gets a new checksum and is handled again;
     * with id "e1", updated "T" and no edited element the result is "e1 [T]".
     */
    private static String getChecksumForEntry(Element pElement) {
        String id = XOMUtilities.getFirstChildElementValue(pElement, "id", ATOM_NS);
        String date = XOMUtilities.getFirstChildElementValue(pElement, "edited", APP_NS);
        if (StringUtils.isBlank(date)) {
            date = XOMUtilities.getFirstChildElementValue(pElement, "updated", ATOM_NS);
        }
        return String.format("%s [%s]", id, date);
    }

    /**
     * Builds the same "id [date]" form from the ref and when attributes, so ref "e1" with when "T"
     * gives "e1 [T]".
     */
    private static String getChecksumForDeletedEntry(Element pElement) {
        String id = pElement.getAttributeValue("ref");
        String date = pElement.getAttributeValue("when");
        return String.format("%s [%s]", id, date);
    }

    public interface Callback {
        void handle(Element pElement);
    }
}
