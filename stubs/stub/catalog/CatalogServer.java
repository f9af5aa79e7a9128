// Stand-in for the remote catalog API and the EPUB download host, which can't be reached here.
// It serves, on a loopback port, each method GutenbooksApi calls, answering from catalog.json:
// works, editions, authors and genres, filtered by the "languages" parameter and paged by limit
// and offset (the index of the first item). It also serves each edition file as an
// EPUB (with Range requests, for resume) and a plain cover image for each work, and records the
// book ids that "ldck" reports as opened and each API call it answered.
package stub.catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.GuideReference;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CatalogServer {
    private static final String API = "/_ah/api/gutebooksApi/v1/";

    private final JSONObject catalog;
    private final List<String> opened = Collections.synchronizedList(new ArrayList<>());
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> epubs = new ConcurrentHashMap<>();
    private HttpServer server;

    public CatalogServer() throws IOException, JSONException {
        this(readCatalog());
    }

    /** Serves another catalog, of the form of catalog.json. */
    public CatalogServer(JSONObject catalog) {
        this.catalog = catalog;
    }

    private static JSONObject readCatalog() throws IOException, JSONException {
        try (InputStream in = CatalogServer.class.getResourceAsStream("catalog.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Starts on a free loopback port. */
    public CatalogServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Root URL of the API, for GutenbooksApi.Builder.setRootUrl. */
    public String apiRootUrl() {
        return baseUrl() + "_ah/api/";
    }

    /** Where the edition files are served, as download/FILE/FILE.epub. */
    public String downloadBaseUrl() {
        return baseUrl() + "download/";
    }

    /** The book ids that ldck reported as opened, in order. */
    public List<String> openedBooks() {
        return new ArrayList<>(opened);
    }

    /** Each API call answered, as METHOD?QUERY, in order. */
    public List<String> calls() {
        return new ArrayList<>(calls);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Query query = new Query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith(API)) {
                calls.add(path.substring(API.length()) + "?" + exchange.getRequestURI().getQuery());
                JSONObject answer = api(path.substring(API.length()), query);
                if (answer == null) {
                    send(exchange, 204, null, new byte[0]);
                } else {
                    send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/download/") && path.endsWith(".epub")) {
                String fileId = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
                byte[] epub = epub(fileId);
                if (epub == null) {
                    send(exchange, 404, null, new byte[0]);
                } else {
                    sendRange(exchange, epub);
                }
            } else if (path.startsWith("/covers/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", cover(path.substring(8, path.length() - 4)));
            } else {
                send(exchange, 404, null, new byte[0]);
            }
        } catch (JSONException | RuntimeException e) {
            // an unknown id, genre, method or parameter is the caller's fault
            send(exchange, e instanceof IllegalArgumentException ? 404 : 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject api(String method, Query q) throws JSONException {
        List<String> languages = q.all("languages");
        switch (method) {
            case "getWorks":
                return items(page(works(null, null, null, languages), q));
            case "getWorksForGenre":
                if (!strings(catalog.getJSONArray("genres")).contains(q.one("genreName"))) {
                    throw new IllegalArgumentException("Unknown genre " + q.one("genreName"));
                }
                return items(page(works(q.one("genreName"), null, null, languages), q));
            case "getWorksForAuthor":
                return items(works(null, q.one("authorId"), null, languages));
            case "search":
                return items(page(works(null, null, q.one("query"), languages), q));
            case "getWork":
                return find(works(null, null, null, null), q.one("workId"));
            case "getEditions":
                return items(editions(q.one("workKey"), languages));
            case "getEdition":
                return find(editions(null, null), q.one("editionId"));
            case "getAuthor":
                return find(catalog.getJSONArray("authors"), q.one("authorId"));
            case "getAuthors": {
                List<String> ids = q.all("authorIds");
                JSONArray authors = catalog.getJSONArray("authors");
                List<Object> found = new ArrayList<>();
                for (int i = 0; i < authors.length(); i++) {
                    if (ids.contains(authors.getJSONObject(i).getString("id"))) {
                        found.add(authors.getJSONObject(i));
                    }
                }
                return items(found);
            }
            case "findAuthors":
                return items(page(authors(q.one("query"), languages), q));
            case "getGenres":
                return items(page(genres(q.one("query"), languages), q));
            case "ldck":
                opened.add(q.one("bookid"));
                return null;
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    private static JSONObject items(List<Object> items) throws JSONException {
        return new JSONObject().put("items", new JSONArray(items));
    }

    private static JSONObject find(JSONArray array, String id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("id").equals(id)) {
                return array.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("Not found: " + id);
    }

    private static JSONObject find(List<Object> list, String id) throws JSONException {
        return find(new JSONArray(list), id);
    }

    private static List<Object> page(List<Object> all, Query q) {
        int limit = Integer.parseInt(q.one("limit"));
        int start = Math.min(all.size(), Integer.parseInt(q.one("offset")));
        return all.subList(start, Math.min(all.size(), start + limit));
    }

    /** Whether the work has an edition in one of the languages; none given means any language. */
    private static boolean inLanguages(JSONObject work, List<String> languages) throws JSONException {
        if (languages.isEmpty()) {
            return true;
        }
        JSONArray editions = work.getJSONArray("editions");
        for (int i = 0; i < editions.length(); i++) {
            if (languages.contains(editions.getJSONObject(i).getString("language"))) {
                return true;
            }
        }
        return false;
    }

    private String authorName(String id) throws JSONException {
        return find(catalog.getJSONArray("authors"), id).getString("name");
    }

    /** Works in catalog order, as the API sends them, narrowed by genre, author and search text. */
    private List<Object> works(String genre, String authorId, String text, List<String> languages) throws JSONException {
        JSONArray all = catalog.getJSONArray("works");
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject work = all.getJSONObject(i);
            List<String> authorIds = strings(work.getJSONArray("authorIds"));
            if (genre != null && !strings(work.getJSONArray("genres")).contains(genre)
                    || authorId != null && !authorIds.contains(authorId)
                    || languages != null && !inLanguages(work, languages)) {
                continue;
            }
            if (text != null) {
                StringBuilder searched = new StringBuilder(work.getString("title"));
                for (String id : authorIds) {
                    searched.append(' ').append(authorName(id));
                }
                if (!holds(searched.toString(), text)) {
                    continue;
                }
            }
            result.add(withCover(work, new JSONObject().put("id", work.getString("id"))
                    .put("title", work.getString("title")).put("authorIds", work.getJSONArray("authorIds"))));
        }
        return result;
    }

    /** The answer, with the URL of the work's cover where the work has one. */
    private JSONObject withCover(JSONObject work, JSONObject answer) throws JSONException {
        if (work.getBoolean("cover")) {
            answer.put("coverUrl", baseUrl() + "covers/" + work.getString("id") + ".png");
        }
        return answer;
    }

    /** Editions of one work (or of all works, for workId null) in the languages. */
    private List<Object> editions(String workId, List<String> languages) throws JSONException {
        JSONArray all = catalog.getJSONArray("works");
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject work = all.getJSONObject(i);
            if (workId != null && !work.getString("id").equals(workId)) {
                continue;
            }
            JSONArray editions = work.getJSONArray("editions");
            for (int j = 0; j < editions.length(); j++) {
                JSONObject edition = editions.getJSONObject(j);
                if (languages == null || languages.isEmpty() || languages.contains(edition.getString("language"))) {
                    result.add(withCover(work, new JSONObject(edition.toString()).put("authorIds", work.getJSONArray("authorIds"))));
                }
            }
        }
        return result;
    }

    /** Authors whose name holds the text and who have a work in the languages. */
    private List<Object> authors(String text, List<String> languages) throws JSONException {
        JSONArray all = catalog.getJSONArray("authors");
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject author = all.getJSONObject(i);
            if (holds(author.getString("name"), text) && !works(null, author.getString("id"), null, languages).isEmpty()) {
                result.add(author);
            }
        }
        return result;
    }

    /** Genres whose name holds the text and that have a work in the languages. */
    private List<Object> genres(String text, List<String> languages) throws JSONException {
        JSONArray all = catalog.getJSONArray("genres");
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            String name = all.getString(i);
            if (holds(name, text) && !works(name, null, null, languages).isEmpty()) {
                result.add(new JSONObject().put("name", name));
            }
        }
        return result;
    }

    /** Whether the text stands in the name, whatever the case. */
    private static boolean holds(String name, String text) {
        return name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    /**
     * The EPUB of one edition file: a chapter for each entry of "chapters", in the folder Text with
     * a picture, a table of contents, and a guide whose text reference points at the first chapter.
     * Null for an unknown file.
     */
    private byte[] epub(String fileId) throws JSONException, IOException {
        if (epubs.containsKey(fileId)) {
            return epubs.get(fileId);
        }
        for (Object item : editions(null, null)) {
            JSONObject edition = (JSONObject) item;
            List<String> files = strings(edition.getJSONArray("fileIds"));
            if (!files.contains(fileId)) {
                continue;
            }
            String title = edition.getString("title") + (files.size() > 1 ? " " + (files.indexOf(fileId) + 1) : "");
            Book book = new Book();
            book.getMetadata().addTitle(title);
            book.getMetadata().setLanguage(edition.getString("language"));
            JSONArray chapters = catalog.getJSONArray("chapters");
            for (int i = 0; i < chapters.length(); i++) {
                String chapter = chapters.getString(i);
                // the chapters sit in a folder, as in many EPUBs; the first shows a picture beside it
                String html = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + chapter + "</title></head><body><h1>"
                        + chapter + "</h1>" + (i == 0 ? "<img src=\"picture.png\" alt=\"\"/>" : "")
                        + "<p>" + title + ", " + chapter.toLowerCase(Locale.ROOT) + ".</p></body></html>";
                Resource resource = new Resource("chapter" + (i + 1), html.getBytes(StandardCharsets.UTF_8),
                        "Text/chapter" + (i + 1) + ".xhtml", nl.siegmann.epublib.service.MediatypeService.XHTML);
                book.addSection(chapter, resource);
                if (i == 0) {
                    book.getGuide().addReference(new GuideReference(resource, GuideReference.TEXT, chapter));
                }
            }
            book.addResource(new Resource("picture", cover(fileId), "Text/picture.png", nl.siegmann.epublib.service.MediatypeService.PNG));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new EpubWriter().write(book, out);
            // made once, so that a resumed download gets the rest of the same bytes
            epubs.putIfAbsent(fileId, out.toByteArray());
            return epubs.get(fileId);
        }
        return null;
    }

    /** A plain cover: one solid colour taken from the work id. */
    private static byte[] cover(String workId) throws IOException {
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((workId.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Sends the whole file, or from the first byte a "Range: bytes=N-" header asks for. */
    private static void sendRange(HttpExchange exchange, byte[] data) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= data.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(exchange, 416, null, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            byte[] rest = new byte[data.length - from];
            System.arraycopy(data, from, rest, 0, rest.length);
            send(exchange, 206, "application/epub+zip", rest);
        } else {
            send(exchange, 200, "application/epub+zip", data);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query string's parameters; a repeated name gives a list. */
    private static final class Query {
        private final List<String[]> pairs = new ArrayList<>();

        Query(String raw) {
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    pairs.add(new String[] {decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1))});
                }
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        List<String> all(String name) {
            List<String> values = new ArrayList<>();
            for (String[] pair : pairs) {
                if (pair[0].equals(name)) {
                    values.add(pair[1]);
                }
            }
            return values;
        }

        String one(String name) {
            List<String> values = all(name);
            if (values.isEmpty()) {
                throw new IllegalArgumentException("Missing parameter " + name);
            }
            return values.get(0);
        }
    }
}
