package com.drasatia.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.commons.lang.StringUtils;

public class URIUtil {

    /**
     * Escapes characters 0 to 32 (controls and space), everything from 127 upward, and the
     * characters in the switch below. Other characters, including '/', '?', '&', '#' and ':', pass
     * through, so URL structure is kept. '%' is escaped too, so "%20" becomes "%2520".
     */
    public static String encode(String pEncoded) {
        StringBuilder result = new StringBuilder(pEncoded.length() + 10);

        for (int i = 0; i < pEncoded.length(); i++) {
            char c = pEncoded.charAt(i);

            boolean encode = false;

            if (c >= 0 && c <= 32) {
                /* outside range for url characters */
                encode = true;
            } else if (c >= 127) {
                /* outside range for url characters */
                encode = true;
            } else {
                switch (c) {
                    case '<': {
                        encode = true;
                        break;
                    }
                    case '>': {
                        encode = true;
                        break;
                    }
                    case '"': {
                        encode = true;
                        break;
                    }
                    case '%': {
                        encode = true;
                        break;
                    }
                    case '{': {
                        encode = true;
                        break;
                    }
                    case '}': {
                        encode = true;
                        break;
                    }
                    case '|': {
                        encode = true;
                        break;
                    }
                    case '\\': {
                        encode = true;
                        break;
                    }
                    case '^': {
                        encode = true;
                        break;
                    }
                    case '[': {
                        encode = true;
                        break;
                    }
                    case ']': {
                        encode = true;
                        break;
                    }
                    case '`': {
                        encode = true;
                        break;
                    }

                }
            }

            if (encode) {
                String s = pEncoded.substring(i, i + Character.charCount(pEncoded.codePointAt(i)));
                i += s.length() - 1;

                /* encode character */
                try {
                    byte[] b = s.getBytes("UTF-8");

                    for (int j = 0; j < b.length; j++) {
                        result.append('%');
                        // Adding 256 maps a negative byte into 0 to 255. Example: 'é' has the
                        // UTF-8 bytes -61 and -87, giving 195 and 169, so it is written as
                        // "%C3%A9". A space gives "%20".
                        result.append(String.format("%02X", b[j] < 0 ? b[j] + 256 : (int) b[j]));
                    }
                } catch (UnsupportedEncodingException exp) {
                    // Every Java platform supports UTF-8.
                    throw new RuntimeException("Failed to encode '" + c + "'. URL:" + pEncoded, exp);
                }
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }


    /**
     * Decode the supplied string.
     * 
     * @param pEncoded the encoded string.
     * 
     * @return the decoded string.
     */
    public static String decode(String pEncoded) {
        try {
            // The UTF-8 length of the input is an upper bound: each three-character "%XX" yields
            // one byte, and every other character copies its own UTF-8 bytes.
            byte[] bytes = new byte[pEncoded.getBytes("UTF-8").length];
            int pos = 0;

            for (int i = 0; i < pEncoded.length(); i++) {
                if (pEncoded.charAt(i) == '%') {
                    /* next id the hexa number */
                    bytes[pos++] = (byte) Integer.parseInt(pEncoded.substring(i + 1, i + 3), 16);

                    /* jump 2 extra ahead */
                    i += 2;
                } else {
                    /* ascii or regular character, just transfer */
                    String s = pEncoded.substring(i, i + Character.charCount(pEncoded.codePointAt(i)));
                    i += s.length() - 1;
                    for (byte b : s.getBytes("UTF-8")) {
                        bytes[pos++] = b;
                    }
                }
            }

            // Only the first pos bytes were filled, so the rest of the buffer is ignored.
            return new String(bytes, 0, pos, "UTF-8");
        } catch (UnsupportedEncodingException exp) {
            throw new RuntimeException("Failed to encode " + pEncoded, exp);
        }
    }


    /**
     * Tries to absolutize a relative URL based upon a known absolute URL. Absolutizing is BEST EFFORT only and hence
     * success cannot be guaranteed.
     * 
     * @param pAbsoluteURI the <b>absolute</b> URI that the relative URI is a part of.
     * @param pRelativeURI the <b>relative</b> URI to be absolutized based on the absolute URI.
     * 
     * @return the absolute URI if the absolutation was able to be done, otherwise the relative URI.
     */
    public static URI absolutize(URI pAbsoluteURI, URI pRelativeURI) {
        // Returns the relative URI unchanged if either argument is null, the relative URI is
        // already absolute, or the base is not absolute.
        if (pAbsoluteURI == null || pRelativeURI == null || pRelativeURI.isAbsolute() || !pAbsoluteURI.isAbsolute()) {
            /* parameters not applicable... */
            return pRelativeURI;
        }

        String absolutePath = pAbsoluteURI.getPath();
        String relativePath = pRelativeURI.getPath();

        // The query is kept as part of the path being matched and rebuilt.
        if (StringUtils.isNotBlank(pRelativeURI.getQuery())) {
            relativePath = pRelativeURI.getPath() + "?" + pRelativeURI.getQuery();
        }

        /* try to find a sequence of show, section and story identifiers in the relative URI just in order to prune it */
        boolean startWithSlash = false;

        if (relativePath.startsWith("/")) {
            startWithSlash = true;

            relativePath = relativePath.substring(1);
        }

        String[] relativeSegments = relativePath.split("/");

        String test = "/" + relativeSegments[0] + "/";

        String match = "";
        int i = 1;
        while (true) {
            // With a leading slash the segments must prefix the absolute path; otherwise they may
            // occur anywhere in it. Each pass adds one segment, so match ends up as the longest
            // run found, and each segment must be followed by '/' in the absolute path.
            if (startWithSlash && absolutePath.startsWith(test) || !startWithSlash && absolutePath.indexOf(test) >= 0) {
                match = test;
            } else {
                break;
            }

            if (i == relativeSegments.length) {
                break;
            }

            test = test + relativeSegments[i++] + "/";
        }

        if (match.length() > 0) {
            /* cut off the part of the absolute URI that doesn't match the beginning of relative URI */
            String subPath = absolutePath.substring(absolutePath.indexOf(match) + match.length());

            /* find number of directory slashes in uri */
            int slashes = 0;

            int start = 0;
            // The search starts after index 0, so a slash in the first position is not counted;
            // "sport/article.html" counts 1.
            while ((start = subPath.indexOf("/", start + 1)) >= 0) {
                slashes++;
            }

            /* cut off the part of the relative URI that doesn't match the end of absolute URI */
            // A match ending in the relative path's last segment, such as "sport" against
            // "/sport/", leaves nothing.
            String remainingRelativePath = relativePath.substring(Math.min(relativePath.length(), relativePath.indexOf(match) + match.length()));

            for (i = 0; i < slashes; i++) {
                remainingRelativePath = "../" + remainingRelativePath;
            }

            return pAbsoluteURI.resolve(URI.create(remainingRelativePath));
        }

        // No leading segment of the relative path occurs in the base path, so the relative URI is
        // returned unchanged.
        return pRelativeURI;
    }

}
