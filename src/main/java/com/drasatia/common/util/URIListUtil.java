package com.drasatia.common.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

/**
 * Utility class for dealing with lists of URIs.
 */
public abstract class URIListUtil {
    
    /**
     * Output always uses CRLF; input accepts CR, LF or CRLF.
     */
    private static final String EOL = "\r\n";
    /**
     * Any run of CR and LF characters counts as one separator, so blank lines produce no entries.
     */
    private static final String EOL_REGEX = "[\r\n]+";
    private static final char COMMENT = '#';


    /**
     * Converts the given list of URIs (separated by line breaks) into an
     * actual list.
     * 
     * @param pReader the reader from where to read the URIs.
     * @return a list of URIs. Never returns null.
     * @throws IOException if the URIs cannot be converted to a list.
     */
    public static List<URI> toURIList(Reader pReader) throws IOException {
        List<URI> uriList = new ArrayList<URI>();
        
        if (pReader != null) {
            LineIterator iterator = IOUtils.lineIterator(pReader);
            
            try {
                while (iterator.hasNext()) {
                    String line = iterator.nextLine();
                    
                    // add non-empty lines that doesn't start with #
                    if (line.length() != 0 && line.charAt(0) != COMMENT) {
                        uriList.add(URI.create(line));
                    }
                }
            } finally {
                // The reader is always closed here, even on failure, so the caller must not reuse
                // it. A null reader gives an empty list.
                IOUtils.closeQuietly(pReader);
            }
        }
        
        return uriList;
    }
    
    
    /**
     * Converts the given list of URIs (separated by line breaks) into an 
     * actual list.
     * 
     * @param pURIListString a list of URIs separated by line-breaks.
     * @return a list of URIs. Never returns null.
     */
    public static List<URI> toURIList(String pURIListString) {
        // return empty list if the list doesn't exist
        if (StringUtils.isEmpty(pURIListString)) {
            // This list is immutable, unlike the ArrayList returned for non-empty input, so
            // callers must not add to it.
            return Collections.emptyList();
        }
        
        List<URI> uriList = new ArrayList<URI>();
        
        // A leading separator yields an empty first element, which the length check skips.
        String[] parsedURIS = pURIListString.split(EOL_REGEX);
        
        for (String uri : parsedURIS) {
            // add non-empty lines that doesn't start with #
            if (uri.length() != 0 && uri.charAt(0) != COMMENT) {
                uriList.add(URI.create(uri));
            }
        }
        
        return uriList;
    }

    
    /**
     * Converts a collection of URIs into a list of URIs separated by
     * a line break.
     * 
     * @param pURIList a collection of URIs.
     * @return an empty string if the given list is empty or null, otherwise
     *  a list of URIs separated by a single line break (\r\n)
     */
    public static String fromURIList(Collection<URI> pURIList) {
        StringBuilder builder = new StringBuilder();
        
        if (pURIList != null) {
            for (URI uri : pURIList) {
                // Every URI, the last included, is followed by CRLF: two URIs give "a\r\nb\r\n",
                // which toURIList reads back as the same two.
                builder.append(uri.toString()).append(EOL);
            }
        }
        
        return builder.toString();
    }
    
    /**
     * The writer is neither flushed nor closed; the caller owns it.
     */
    public static void fromURIList(Collection<URI> pURIList, Writer pWriter) throws IOException {
        if (pURIList != null) {
            for (URI uri : pURIList) {
                pWriter.write(uri.toString() + EOL);
            }
        }
    }
}
