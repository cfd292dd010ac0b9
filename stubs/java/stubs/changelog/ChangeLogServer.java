package stubs.changelog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the change-log server that the daemon polls.
 * It serves an Atom change log built from the entry files in a folder: each *.xml file holds one
 * atom:entry or one tombstone at:deleted-entry, taken in file-name order, a few a page. Page k is
 * /changelog?page=k (/changelog is page 0), with absolute "next" and "previous" links. Every
 * request needs HTTP basic authentication; it listens on loopback only.
 * <p>
 * Usage: java stubs.changelog.ChangeLogServer &lt;entries folder&gt; &lt;port&gt; &lt;username&gt; &lt;password&gt; [page size]
 */
public class ChangeLogServer {

    private final File mFolder;
    private final String mAuthorization;
    private final int mPageSize;
    private final HttpServer mServer;

    public ChangeLogServer(File pFolder, int pPort, String pUsername, String pPassword, int pPageSize) throws IOException {
        mFolder = pFolder;
        mAuthorization = "Basic " + Base64.getEncoder().encodeToString((pUsername + ":" + pPassword).getBytes(StandardCharsets.UTF_8));
        mPageSize = pPageSize;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
        mServer.createContext("/changelog", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    private String pageUrl(int pPage) {
        return "http://127.0.0.1:" + getPort() + "/changelog?page=" + pPage;
    }

    private void handle(HttpExchange pExchange) throws IOException {
        try {
            if (!mAuthorization.equals(pExchange.getRequestHeaders().getFirst("Authorization"))) {
                pExchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"changelog\"");
                send(pExchange, 401, "Unauthorized");
                return;
            }
            final String query = pExchange.getRequestURI().getQuery();
            if (!pExchange.getRequestURI().getPath().equals("/changelog") || (query != null && !query.matches("page=\\d+"))) {
                send(pExchange, 404, "Not found");
                return;
            }
            final int page = query == null ? 0 : Integer.parseInt(query.substring(5));
            final File[] files = mFolder.listFiles((dir, name) -> name.endsWith(".xml"));
            Arrays.sort(files);

            final StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:at=\"http://purl.org/atompub/tombstones/1.0\">\n")
                    .append("<id>urn:stubs:changelog</id><title>Change log</title>\n")
                    .append("<link rel=\"self\" href=\"").append(pageUrl(page)).append("\"/>\n");
            if (page > 0) {
                feed.append("<link rel=\"previous\" href=\"").append(pageUrl(page - 1)).append("\"/>\n");
            }
            if ((page + 1) * mPageSize < files.length) {
                feed.append("<link rel=\"next\" href=\"").append(pageUrl(page + 1)).append("\"/>\n");
            }
            for (int i = page * mPageSize; i < Math.min(files.length, (page + 1) * mPageSize); i++) {
                feed.append(FileUtils.readFileToString(files[i], StandardCharsets.UTF_8).replaceFirst("^\\s*<\\?xml[^>]*\\?>", "")).append("\n");
            }
            feed.append("</feed>\n");
            pExchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
            send(pExchange, 200, feed.toString());
        } finally {
            pExchange.close();
        }
    }

    private static void send(HttpExchange pExchange, int pStatus, String pBody) throws IOException {
        final byte[] body = pBody.getBytes(StandardCharsets.UTF_8);
        pExchange.sendResponseHeaders(pStatus, body.length);
        try (OutputStream out = pExchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] pArgs) throws Exception {
        if (pArgs.length < 4) {
            System.err.println("Usage: java stubs.changelog.ChangeLogServer <entries folder> <port> <username> <password> [page size]");
            System.exit(2);
        }
        final ChangeLogServer server = new ChangeLogServer(new File(pArgs[0]), Integer.parseInt(pArgs[1]), pArgs[2], pArgs[3],
                pArgs.length > 4 ? Integer.parseInt(pArgs[4]) : 3);
        server.start();
        System.out.println("Serving the change log from " + pArgs[0] + " at http://127.0.0.1:" + server.getPort() + "/changelog");
    }
}
