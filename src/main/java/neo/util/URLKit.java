package neo.util;

/**
 * Collection of simple strategies to ease the pain of dealing with urls
 */
public class URLKit {

    public static String replace(String source, int match, String replace) {
        StringBuffer buf = new StringBuffer();
        int lastpos = 0;
        int matchpos = -1;
        while ((matchpos = source.indexOf(match, lastpos)) != -1) {
            buf.append(source.substring(lastpos, matchpos));
            buf.append(replace);
            lastpos = matchpos + 1;
        }
        buf.append(source.substring(lastpos));
        return buf.toString();
    }

    /**
     * Simple strategy to do the most important encoding for a path. Sometimes people even browsers don't encode a path, in these situations a simple replace of just the spaces to %20 may be what you need.
     */
    public static String encodePath(String path) {
        return replace(path, ' ', "%20");
    }

    /**
     * Concatenate path pieces so that there is a "/" between only
     */
    public static String concat(String first, String last) {
        if (!first.endsWith("/")) {
            first = first + "/";
        }
        return first + last;
    }

    /**
     * Removes references to .. from a url
     */
    public static String canonify(String url) {
        int ddidx = url.indexOf("..");
        while (ddidx > 0) {
            String sub = url.substring(0, ddidx - 1);
            int lidx = sub.lastIndexOf("/");
            url = sub.substring(0, lidx + 1) + url.substring(ddidx + 3);
            ddidx = url.indexOf("..");
        }
        return url;
    }


    public static void main(String[] args) {
        System.out.println(URLKit.canonify("http://www/test/bang/../test.jhtml"));
    }


}
