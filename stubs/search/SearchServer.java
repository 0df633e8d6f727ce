// Stand-in for the Bing and Google result pages that ChatHeadService.findResult reads (and the
// connection check in MainActivity): an HTTP server on 127.0.0.1 that searches a folder of plain
// text documents (*.txt, UTF-8; first line the title, the rest the text). GET /search?q=... takes
// the words and quoted phrases of q as terms (case-insensitive, whole words) and lists the
// documents holding at least one term, most terms first, ties by file name, each with its title
// and text: at most count (Bing) or num (Google) of them, 10 without. The result count is the
// number of documents holding every term, as an engine counts the pages that match the whole
// query. A request with setLang= or count= gets Bing's page (the count in
// <span class="sb_count">N Ergebnisse</span>), any other Google's ("Ungefähr N Ergebnisse", and
// "Es fehlt: TERM" under a listed result for each term it lacks). The folder is read anew for
// every request. Started by a caller (start(folder, port)) or on the command line (folder and
// optional port, 0 or none for any free port; prints its address).
package search;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds an HttpServer to the loopback address and routes /search to handle. handle splits the raw
 * query into parameters, gets lowercased terms from terms and freshly read Document objects from
 * documents, and checks each term against a document's words with a regex that rejects a letter or
 * digit on either side. The terms a document lacks are stored in its missing list, which the sort,
 * the truncation and the Google "Es fehlt" lines then read. Each request builds new Document
 * objects, so the missing lists are never shared between concurrent requests.
 */
public class SearchServer {
    private static final Pattern TERM = Pattern.compile("\"([^\"]*)\"?|([^\\s\"]+)");

    private final File folder;
    private final HttpServer server;

    private SearchServer(File folder, HttpServer server) {
        this.folder = folder;
        this.server = server;
    }

    /**
     * Serves the folder on 127.0.0.1 at the port, or at any free port for 0 (see getPort()).
     */
    public static SearchServer start(File folder, int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        SearchServer searchServer = new SearchServer(folder, httpServer);
        httpServer.createContext("/search", searchServer::handle);
        httpServer.start();
        return searchServer;
    }

    public static void main(String[] args) throws IOException {
        SearchServer searchServer = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(searchServer.getAddress());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * "http://127.0.0.1:PORT", the value for the system properties search.bing and search.google.
     */
    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        boolean bing = params.containsKey("setLang") || params.containsKey("count");
        // Only q, count, num and setLang are read, so this stub always returns the first results,
        // unlike Bing and Google, which page through results with the first and start offsets.
        String limit = params.get(bing ? "count" : "num");
        List<String> terms = terms(params.getOrDefault("q", ""));

        List<Document> found = new ArrayList<>();
        int total = 0;
        for (Document document : documents()) {
            document.missing = new ArrayList<>();
            for (String term : terms) {
                if (!Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(term) + "(?![\\p{L}\\p{N}])").matcher(document.words).find()) {
                    document.missing.add(term);
                }
            }
            if (document.missing.size() < terms.size()) {
                found.add(document);
                if (document.missing.isEmpty()) {
                    total++;
                }
            }
        }
        // most terms held first; documents() gives them in file-name order and the sort is stable
        found.sort((a, b) -> a.missing.size() - b.missing.size());
        found = found.subList(0, Math.min(found.size(), limit == null ? 10 : Integer.parseInt(limit)));

        // no title: the app counts answers in the whole page text
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>\n");
        String count = String.format(Locale.GERMANY, "%,d", total);
        if (bing) {
            page.append("<span class=\"sb_count\">").append(count).append(" Ergebnisse</span>\n<ol id=\"b_results\">\n");
            for (Document document : found) {
                page.append("<li class=\"b_algo\"><h2>").append(escape(document.title)).append("</h2><p>")
                        .append(escape(document.text)).append("</p></li>\n");
            }
            page.append("</ol>\n");
        } else {
            page.append("<div id=\"result-stats\">Ungefähr ").append(count).append(" Ergebnisse</div>\n<div id=\"search\">\n");
            for (Document document : found) {
                page.append("<div class=\"g\"><h3>").append(escape(document.title)).append("</h3><div>")
                        .append(escape(document.text)).append("</div>");
                for (String term : document.missing) {
                    page.append("<div>Es fehlt: <s>").append(escape(term)).append("</s></div>");
                }
                page.append("</div>\n");
            }
            page.append("</div>\n");
        }
        page.append("</body></html>\n");

        byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Quoted phrases as one term each, the other words as terms; lowercased, each once.
     */
    private static List<String> terms(String q) {
        Set<String> terms = new LinkedHashSet<>();
        Matcher matcher = TERM.matcher(q.toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            String term = (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)).trim().replaceAll("\\s+", " ");
            if (!term.isEmpty()) {
                terms.add(term);
            }
        }
        return new ArrayList<>(terms);
    }

    private List<Document> documents() throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".txt"));
        Arrays.sort(files);
        List<Document> documents = new ArrayList<>();
        for (File file : files) {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            String title = lines.isEmpty() ? "" : lines.get(0);
            String text = lines.isEmpty() ? "" : String.join("\n", lines.subList(1, lines.size()));
            documents.add(new Document(title, text));
        }
        return documents;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static class Document {
        final String title;
        final String text;
        /**
         * Title and text lowercased, white space as single spaces, for matching terms.
         */
        final String words;
        List<String> missing;

        Document(String title, String text) {
            this.title = title;
            this.text = text;
            this.words = (title + " " + text).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        }
    }
}
