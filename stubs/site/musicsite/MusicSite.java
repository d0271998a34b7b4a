// Stand-in for the two sites the app reads, www.music-site.example and the blog search at
// www.beatsblog.example, which can't be reached here. It builds their pages from catalogue.txt beside it:
// the section listings, the blog search, the post pages and the media and images they name (every cover is
// cover.png beside it, a plain placeholder).
// stubs/hosts points both names at 127.0.0.1, where this listens on port 80.
package musicsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves both host names from one HttpServer, matching each path against regexes in a fixed order:
 * the blog search only when the Host header is beatsblog, then listings, media, images and posts,
 * with anything else a 404. start is synchronized and does its work once per JVM, loading the
 * catalogue into a shared post list before the server starts. Unlike a real audio host, a media
 * URL returns 8192 pseudo-random bytes seeded by the path's hash rather than encoded audio, so the
 * same URL always gives the same bytes.
 */
public class MusicSite {

    public static final String SITE = "http://www.music-site.example";
    public static final String BLOG = "http://www.beatsblog.example";
    public static final int PAGE_SIZE = 6;

    private static final Pattern LISTING = Pattern.compile("/(popular|tracks|videos|mixtapes)/page/(\\d+)/?");
    private static final Pattern SEARCH = Pattern.compile("/page/(\\d+)/?");
    private static final Pattern MEDIA = Pattern.compile("/media/([a-z0-9-]+)-(\\d+)\\.mp3");
    private static final Pattern IMAGE = Pattern.compile("/wp-content/uploads/([a-z0-9-]+)\\.png");
    private static final Pattern POST = Pattern.compile("/([a-z0-9-]+)/?");

    private static HttpServer sServer;
    private static final List<Post> sPosts = new ArrayList<>();
    private static byte[] sImage;

    static class Post {
        String section, slug, date, artist, title;
        List<String> tags, tracks;

        String url() {
            return SITE + "/" + slug + "/";
        }

        String fullTitle() {
            return artist + " – " + title;
        }

        // a post's player lists its own title, a mixtape's each of its tracks
        List<String> trackTitles() {
            return tracks.isEmpty() ? List.of(title) : tracks;
        }
    }

    /** Starts the sites once for this JVM. */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get("stubs/site/catalogue.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            Post post = new Post();
            post.section = fields[0];
            post.slug = fields[1];
            post.date = fields[2];
            post.artist = fields[3];
            post.title = fields[4];
            post.tags = Arrays.asList(fields[5].split(" "));
            post.tracks = fields[6].isEmpty() ? List.of() : Arrays.asList(fields[6].split(";"));
            sPosts.add(post);
        }

        sImage = Files.readAllBytes(Paths.get("stubs/site/cover.png"));

        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        sServer.createContext("/", MusicSite::handle);
        sServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "music-site");
            thread.setDaemon(true);
            return thread;
        }));
        sServer.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String path = exchange.getRequestURI().getPath();
        Matcher m;
        if (host.startsWith("www.beatsblog.example") && (m = SEARCH.matcher(path)).matches()) {
            search(exchange, Integer.parseInt(m.group(1)), exchange.getRequestURI().getRawQuery());
        } else if ((m = LISTING.matcher(path)).matches()) {
            listing(exchange, m.group(1), Integer.parseInt(m.group(2)));
        } else if ((m = MEDIA.matcher(path)).matches() && find(m.group(1)) != null
                && Integer.parseInt(m.group(2)) < find(m.group(1)).trackTitles().size()) {
            byte[] media = new byte[8192];
            new Random(path.hashCode()).nextBytes(media);
            send(exchange, 200, "audio/mpeg", media);
        } else if ((m = IMAGE.matcher(path)).matches() && find(m.group(1)) != null) {
            send(exchange, 200, "image/png", sImage);
        } else if ((m = POST.matcher(path)).matches() && find(m.group(1)) != null) {
            postPage(exchange, find(m.group(1)));
        } else {
            send(exchange, 404, "text/html", "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Post find(String slug) {
        for (Post post : sPosts) {
            if (post.slug.equals(slug)) {
                return post;
            }
        }
        return null;
    }

    private static void listing(HttpExchange exchange, String section, int page) throws IOException {
        List<Post> posts = new ArrayList<>();
        for (Post post : sPosts) {
            if (post.section.equals(section)) {
                posts.add(post);
            }
        }
        int pages = Math.max(1, (posts.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page < 1 || page > pages) {
            send(exchange, 404, "text/html", "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><div class=\"rf-posts\">");
        appendPosts(html, posts, page);
        html.append("</div><div class=\"wp-paginate\">");
        for (int i = 1; i <= pages; i++) {
            html.append("<a class=\"page\" href=\"").append(SITE).append('/').append(section).append("/page/").append(i)
                    .append("\">").append(i).append("</a>");
        }
        html.append("</div></body></html>");
        send(exchange, 200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // every word of ?s= must stand in the post's artist or title; older posts are on the next page
    private static void search(HttpExchange exchange, int page, String rawQuery) throws IOException {
        String words = "";
        String rawWords = "";
        for (String param : String.valueOf(rawQuery).split("&")) {
            if (param.startsWith("s=")) {
                rawWords = param.substring(2);
                words = URLDecoder.decode(rawWords, StandardCharsets.UTF_8).toLowerCase();
            }
        }
        List<Post> posts = new ArrayList<>();
        for (Post post : sPosts) {
            String text = (post.artist + " " + post.title).toLowerCase();
            boolean matches = true;
            for (String word : words.split("\\s+")) {
                matches &= text.contains(word);
            }
            if (matches) {
                posts.add(post);
            }
        }
        int pages = (posts.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (page < 1 || page > Math.max(1, pages)) {
            send(exchange, 404, "text/html", "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><div class=\"rf-posts\">");
        appendPosts(html, posts, page);
        html.append("</div><div class=\"nav-links\">");
        if (page < pages) {
            html.append("<div class=\"nav-previous\"><a href=\"").append(BLOG).append("/page/").append(page + 1)
                    .append("/?s=").append(rawWords).append("\">Older posts</a></div>");
        }
        if (page > 1) {
            html.append("<div class=\"nav-next\"><a href=\"").append(BLOG).append("/page/").append(page - 1)
                    .append("/?s=").append(rawWords).append("\">Newer posts</a></div>");
        }
        html.append("</div></body></html>");
        send(exchange, 200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void appendPosts(StringBuilder html, List<Post> posts, int page) {
        for (Post post : posts.subList((page - 1) * PAGE_SIZE, Math.min(posts.size(), page * PAGE_SIZE))) {
            html.append("<div class=\"rf-overlay rf-post rf-type-").append(post.section).append("\">")
                    .append("<a class=\"rf-block-a\" href=\"").append(post.url()).append("\"></a>")
                    .append("<img class=\"rf-bg\" src=\"").append(SITE).append("/wp-content/uploads/").append(post.slug).append(".png\">")
                    .append("<span class=\"rf-date\">").append(post.date).append("</span>")
                    .append("<h2 class=\"rf-title\"><a rel=\"bookmark\" href=\"").append(post.url()).append("\">")
                    .append(post.fullTitle()).append("</a></h2></div>");
        }
    }

    private static void postPage(HttpExchange exchange, Post post) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><article class=\"post type-post status-publish");
        for (String tag : post.tags) {
            html.append(" tag-").append(tag);
        }
        html.append("\"><h1 class=\"single-entry-title\">").append(post.fullTitle()).append("</h1>")
                .append("<div class=\"single-thumb\"><img src=\"/wp-content/uploads/").append(post.slug).append(".png\"></div>")
                .append("<a class=\"itunes-link\" href=\"").append(SITE).append("/buy/").append(post.slug).append("/\">Buy</a>")
                .append("</article><script>jQuery(document).ready(function(){ new Player([");
        List<String> titles = post.trackTitles();
        for (int i = 0; i < titles.size(); i++) {
            html.append(i > 0 ? "," : "").append("{title:\"").append(titles.get(i)).append("\",mp3:\"")
                    .append(SITE).append("/media/").append(post.slug).append('-').append(i).append(".mp3\"}");
        }
        html.append("]); });//ready</script></body></html>");
        send(exchange, 200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
