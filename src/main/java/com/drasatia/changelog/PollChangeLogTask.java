/*
 * Reads one change-log page per run and hands each entry to the inherited processEntry.
 * retrieveChangeLog fetches and parses the URL held in DaemonState, or the daemon's start URL.
 * process orders the children by direction, processEntries skips checksums already recorded, and
 * resolveNextUrl follows the link whose rel equals the direction. DaemonState is stored after each
 * entry and again after the page.
 */
package com.drasatia.changelog;

import com.drasatia.common.util.thread.StopException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

class PollChangeLogTask extends ProcessTask
{
    private DaemonState mDaemonState;
    private Namespace mAtomAppNameSpace = Namespace.getNamespace("http://www.w3.org/2007/app");

    PollChangeLogTask(Daemon pDaemon, DaemonState pDaemonState)
    {
        super(pDaemon);
        mDaemonState = pDaemonState;
    }

    DaemonState getDaemonState()
    {
        return mDaemonState;
    }

    /**
     * Deleted entries are keyed by ref and when: ref r1 and when w1 give "r1 [w1]", and a missing
     * attribute shows as null.
     */
    private String getChecksumDeletedEntry(Element pElement)
    {
        return pElement.getAttributeValue("ref") + " [" + pElement.getAttributeValue("when") + "]";
    }

    /**
     * Keyed by the id text plus edited, else updated, else nothing. Id a with updated u gives "a
     * [u]", and with neither it gives "a []". A newer edit therefore yields a new checksum, and
     * the entry is handed over again.
     */
    private String getChecksumEntry(Element pElement)
    {
        String date = "";

        if (pElement.getChild("edited", mAtomAppNameSpace) != null)
        {
            date = pElement.getChild("edited", mAtomAppNameSpace).getText();
        }
        else if (pElement.getChild("updated", mAtomNamespace) != null)
        {
            date = pElement.getChild("updated", mAtomNamespace).getText();
        }

        return pElement.getChild("id", mAtomNamespace).getText() + " [" + date + "]";

    }

    private String getChecksum(Element pElement)
    {
        if ("entry".equals(pElement.getName()))
        {
            return getChecksumEntry(pElement);
        }
        else if ("deleted-entry".equals(pElement.getName()))
        {
            return getChecksumDeletedEntry(pElement);
        }

        return "";
    }

    @Override
    protected void process() throws StopException
    {
        // Null means the fetch failed in a way worth retrying; nothing changes until the next
        // scheduled run.
        Document document = retrieveChangeLog();

        if (document != null)
        {
            List<Element> childrenAsList = document.getRootElement().getChildren();

            if (childrenAsList.size() > 0)
            {
                mLogger.info("Processing " + childrenAsList.size() + " entries");
                if (getDaemon().getDirection().equals(Daemon.Direction.previous.name()))
                {
                    // With previous, entries are handled from last to first. The reversal works on
                    // a copy, so the document's own child list keeps its order.
                    childrenAsList = new ArrayList<Element>(childrenAsList);
                    Collections.reverse(childrenAsList);
                }

                // Entries are removed from the list as they are handled, so the page's link
                // elements remain for resolveNextUrl.
                processEntries(childrenAsList);

                // Checksums only protect the current page after a restart partway through it. Once
                // the URL moves to the next page they are cleared, and the new URL is saved in one
                // store; while the URL stays they keep the page's entries from being handed again.
                String previousUrl = String.valueOf(getDaemonState().getCurrentURL());
                resolveNextUrl(document);

                // Remove old checksums
                if (!previousUrl.equals(String.valueOf(getDaemonState().getCurrentURL())))
                {
                    getDaemonState().clearProcessed();
                }

                mLogger.info("New url is " + getDaemonState().getCurrentURL());
                try
                {
                    getDaemonState().store();
                }
                catch (IOException e)
                {
                    mLogger.error("Could not store state file", e);
                }
            }
            else
            {
                // An empty page leaves the URL and checksums untouched, so the same URL is fetched
                // again on the next run.
                mLogger.info("The change log was empty. No more entries to process");
            }

            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Will continue in " + getDaemon().getPollInterval() + " seconds");
            }
        }
    }

    /**
     * Uses the first link whose rel equals the direction name. A malformed href is logged and
     * leaves the URL unchanged, as does a page with no such link.
     */
    private void resolveNextUrl(Document pDocument)
    {
        List<Element> links = pDocument.getRootElement().getChildren("link", mAtomNamespace);
        for (Element link : links)
        {
            if (getDaemon().getDirection().equals(link.getAttribute("rel").getValue()))
            {
                try
                {
                    getDaemonState().setCurrentURL(new URL(link.getAttribute("href").getValue()));
                }
                catch (MalformedURLException e)
                {
                    mLogger.error("The rel attribute was not a valid url", e);
                }

                break;
            }
        }
    }

    private void processEntries(List<Element> pChildrenAsList)
    {
        Iterator<Element> children = pChildrenAsList.iterator();
        while (children.hasNext())
        {
            Element child = children.next();

            if ("entry".equals(child.getName()) || "deleted-entry".equals(child.getName()))
            {
                // Both steps are needed: the iterator drops the element from whichever list is
                // walked, and detach frees it from the document, because new Document needs an
                // element without a parent.
                children.remove();
                child.detach();

                Document entry = new Document(child);
                String checksum = getChecksum(child);

                if (getDaemonState().isProcessed(checksum))
                {
                    if (mLogger.isDebugEnabled())
                    {
                        mLogger.debug("Entry with identifier '" + checksum + "' already processed.");
                    }

                    continue;
                }

                // A stop after processEntry but before store means this entry is handed over again
                // after a restart, since its checksum was never saved.
                processEntry(entry);
                getDaemonState().addProcessed(checksum);

                try
                {
                    getDaemonState().store();
                }
                catch (IOException e)
                {
                    mLogger.error("Could not store daemon state", e);
                }
            }
        }

    }

    private Document retrieveChangeLog() throws StopException
    {
        // With no stored URL, or an unparsable one, the request uses the daemon's configured start
        // URL.
        URL url = getDaemonState().getCurrentURL();
        if (url == null)
            url = getDaemon().getUrl();

        GetMethod method = new GetMethod(url.toString());

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("Retrieving change log from '" + url + "'");
        }

        long start = System.currentTimeMillis();
        boolean success = false;
        try
        {
            int responseCode = getDaemon().getHttpClient().executeMethod(method);

            // Only 200 yields a document. A 502, 503 or 504 is logged and null is returned so the
            // next run retries, and every other status raises StopException.
            if (responseCode == HttpStatus.SC_OK)
            {
                InputStream stream = method.getResponseBodyAsStream();
                // The change log comes from the network; do not resolve external entities
                SAXBuilder builder = new SAXBuilder();
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document document = builder.build(stream);
                stream.close();

                success = true;
                return document;
            }
            else if (responseCode == HttpStatus.SC_BAD_GATEWAY || responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE
                    || responseCode == HttpStatus.SC_GATEWAY_TIMEOUT)
            {
                mLogger.error("Retrieving the change log failed with HTTP " + responseCode + ". Will retry later");
            }
            else
            {
                throw new StopException("Retrieving the change log failed with HTTP " + responseCode + " Reconfigure the service and try again");
            }
        }
        catch (ConnectException pConnectException)
        {
            // ConnectException, NoRouteToHostException and UnknownHostException are IOException
            // subclasses, so their catches must come before the general one. A refused connection
            // is retried, while an unroutable or unknown host stops the task.
            mLogger.error("Failed connecting to the change log with uri '" + url + "'. Will retry later", pConnectException);
        }
        catch (NoRouteToHostException pNoRouteToHost)
        {
            mLogger.error("No route to the '" + url.getHost() + "' host", pNoRouteToHost);
            throw new StopException("No route to configured host");
        }
        catch (UnknownHostException pUnknownHost)
        {
            mLogger.error("'" + url.getHost() + "' is an unknown host", pUnknownHost);
            throw new StopException("Unknown host");
        }
        catch (IOException pException)
        {
            mLogger.error("An io exception occurred when reading from uri '" + url + "'. Will retry later", pException);
        }
        catch (StopException pStopException)
        {
            // Rethrown unchanged so the StopException for an unexpected status is not caught by
            // the Throwable branch and replaced.
            throw pStopException;
        }
        catch (Throwable pThrowable)
        {
            // A body that is not well-formed XML throws JDOMException, which is not an
            // IOException, so it lands here and stops the task.
            mLogger.error("Unexpected error when reading from the change log, with the uri '" + url + "'", pThrowable);
            throw new StopException("Unexpected exception when reading from the change log ");
        }
        finally
        {
            // Runs on every path: the elapsed milliseconds and the outcome go to the change-log
            // hit collector, and the connection is released.
            getDaemon().getChangeLogHitCollector().hit(System.currentTimeMillis() - start, success);
            method.releaseConnection();
        }

        return null;
    }

}
