// Stand-in for the app's content server, for running and testing the app here: HTTP, routing and the content endpoints.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the data set in a data folder (sections.json, articles.json, users.json, pricing.json,
 * appconfig-v1.xml, paywall.xml, ads/, assets/, faq/) on 127.0.0.1. The API base is the server's
 * own base URL; the config XML fills every URL it holds with that base.
 */
public final class ContentServer {
    static final String[] LANGS = {"en_GB", "zh_CN", "zh_TW"};
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
    private static final String AD_TEMPLATE = "{?date,access,product,form-factor,region,os}";

    private final File dataDir;
    private final List<Map<String, Object>> sections;
    private final List<Map<String, Object>> articles;
    private final Map<String, Object> adManifest;
    private final Accounts accounts;
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    @SuppressWarnings("unchecked")
    private ContentServer(File dataDir) {
        this.dataDir = dataDir;
        this.sections = (List<Map<String, Object>>) readJson("sections.json");
        this.articles = (List<Map<String, Object>>) readJson("articles.json");
        this.adManifest = (Map<String, Object>) readJson("ads/manifest.json");
        this.accounts = new Accounts((List<Map<String, Object>>) readJson("users.json"),
                (Map<String, Object>) readJson("pricing.json"), id -> liveArticle(id) != null);
    }

    public static ContentServer start(int port, File dataDir) {
        ContentServer cs = new ContentServer(dataDir);
        try {
            cs.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        cs.executor = Executors.newCachedThreadPool();
        cs.server.setExecutor(cs.executor);
        cs.server.createContext("/", cs::handle);
        cs.server.start();
        cs.baseUrl = "http://127.0.0.1:" + cs.server.getAddress().getPort();
        return cs;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        ContentServer cs = start(port, data);
        System.out.println(cs.getBaseUrl());
        System.out.println("config: " + cs.getBaseUrl() + "/appconfig-v1.xml");
    }

    // ---- HTTP plumbing ----

    /** One request: method, decoded path, and the query and form parameters merged. */
    static final class Req {
        final String method;
        final String path;
        final String url;
        final Map<String, List<String>> params = new LinkedHashMap<>();

        Req(String method, String path, String url) {
            this.method = method;
            this.path = path;
            this.url = url;
        }

        String get(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String get(String name, String fallback) {
            String value = get(name);
            return value == null ? fallback : value;
        }

        /** Every value of a form array: repeated "name[]" keys, or indexed "name[0]", "name[1]", .... */
        List<String> all(String name) {
            List<String> values = new ArrayList<>(params.getOrDefault(name, Collections.emptyList()));
            String base = name.endsWith("[]") ? name.substring(0, name.length() - 2) : name;
            for (int i = 0; params.containsKey(base + "[" + i + "]"); i++) {
                values.addAll(params.get(base + "[" + i + "]"));
            }
            return values;
        }
    }

    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
        }

        static Reply json(Object value) {
            return json(200, value);
        }

        static Reply error(int status, String message) {
            return json(status, Json.obj("error", true, "message", message));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), baseUrl + ex.getRequestURI());
            parseForm(ex.getRequestURI().getRawQuery(), req.params);
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), req.params);
            }
            reply = route(req);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, "server error: " + e.getMessage());
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status());
        reply.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.getResponseHeaders().set("Content-Type", reply.type());
        byte[] body = reply.body();
        ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private Reply route(Req r) {
        String p = r.path;
        boolean get = r.method.equals("GET");
        boolean post = r.method.equals("POST");
        if (p.startsWith("/assets/") && get) {
            return staticFile(new File(dataDir, "assets"), p.substring("/assets/".length()));
        }
        if (p.startsWith("/faq/") && get) {
            return staticFile(new File(dataDir, "faq"), p.substring("/faq/".length()));
        }
        if (p.startsWith("/cms/archives/") && get) {
            return adArchive(p.substring("/cms/archives/".length()));
        }
        if (p.startsWith("/favorites/count_likes_for_article/") && get) {
            return accounts.countLikes(p.substring("/favorites/count_likes_for_article/".length()));
        }
        if (p.startsWith("/voucher/get_info/") && get) {
            return accounts.voucherInfo(p.substring("/voucher/get_info/".length()));
        }
        String route = r.method + " " + p;
        switch (route) {
            case "GET /appconfig-v1.xml": return xml(readText("appconfig-v1.xml").replace("{base}", baseUrl));
            case "GET /paywall/app_strings.xml": return xml(readText("paywall.xml"));
            case "GET /toc/get_articles": return toc(r);
            case "GET /toc/getArticleDetail": return articleDetail(r.get("article_id"));
            case "GET /article/index": return articleContent(r.get("id"));
            case "GET /search/index": return search(r.get("key", ""), Boolean.parseBoolean(r.get("eng")));
            case "GET /search/filter": return filter(r.all("arr[]"));
            case "GET /cms/ad-content": return adContent();
            case "GET /cms/ads": return adManifest(r);
            case "GET /oauth2/authorize": return accounts.authorize(r, baseUrl);
            case "GET /oauth2/echoer": return accounts.echoer(r);
            case "POST /oauth2/token": return accounts.token(r);
            case "GET /account/me": return accounts.me(r);
            case "POST /account/register": return accounts.register(r);
            case "POST /account/get_id_by_email": return accounts.idByEmail(r);
            case "POST /account/request_reset": return accounts.requestReset(r);
            case "GET /account/user_highlight": return accounts.userHighlights(r);
            case "POST /account/article_highlight": return accounts.saveHighlights(r);
            case "POST /sharearticle/generate_token": return accounts.shareToken(r);
            case "GET /subscriptions/get_all": return accounts.subscriptions(r);
            case "POST /subscriptions/add": return accounts.addSubscription(r);
            case "GET /favorites/get_all": return accounts.favorites(r);
            case "POST /favorites/like": return accounts.like(r, true);
            case "POST /favorites/unlike": return accounts.like(r, false);
            case "POST /favorites/bookmark": return accounts.bookmark(r);
            case "POST /favorites/synchronize_likes": return accounts.synchronizeLikes(r);
            case "POST /gcm/register": return accounts.registerDevice(r);
            case "POST /voucher/subscribe": return accounts.voucherSubscribe(r);
            case "GET /alipay/pricing": return accounts.alipayPricing();
            case "POST /alipay/subscribe_new":
            case "POST /alipay/subscribe_existing_new": return accounts.alipaySubscribe(r);
            case "POST /alipay/unsign_cancel": return accounts.alipayUnsign(r);
            case "POST /alipay/sign_return_new": return accounts.alipaySignReturn(r);
            case "POST /wechat/authorize": return accounts.wechatAuthorize(r);
            case "GET /wechat/unified_order": return accounts.wechatOrder(r);
            case "POST /wechat/subscribe": return accounts.wechatSubscribe(r);
            case "POST /wechat/addUserContactInformation": return accounts.wechatContact(r);
            default:
                return get || post ? Reply.error(404, "not found: " + route) : Reply.error(405, "method not allowed");
        }
    }

    // ---- data files ----

    private Object readJson(String name) {
        return Json.parse(readText(name));
    }

    private String readText(String name) {
        try {
            return Files.readString(new File(dataDir, name).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Reply xml(String text) {
        return new Reply(200, "application/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }

    private static Reply staticFile(File root, String relative) {
        try {
            File base = root.getCanonicalFile();
            File file = new File(base, relative).getCanonicalFile();
            if (!file.getPath().startsWith(base.getPath() + File.separator) || !file.isFile()) {
                return Reply.error(404, "no such file: " + relative);
            }
            return new Reply(200, contentType(file.getName()), Files.readAllBytes(file.toPath()), new LinkedHashMap<>());
        } catch (IOException e) {
            return Reply.error(404, "no such file: " + relative);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    static long parseDate(Object value) {
        return OffsetDateTime.parse((String) value, DATE).toEpochSecond();
    }

    /** A sync time is epoch seconds as this server sent it; empty or unreadable means "from the start". */
    private static long parseSyncTime(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return Long.MIN_VALUE;
        }
    }

    private Map<String, Object> liveArticle(String id) {
        for (Map<String, Object> a : articles) {
            if (a.get("article_id").equals(id) && a.get("deleted_date") == null) {
                return a;
            }
        }
        return null;
    }

    // ---- content endpoints ----

    @SuppressWarnings("unchecked")
    private static List<Object> langList(Object langMap, String field) {
        List<Object> list = new ArrayList<>();
        if (langMap instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) langMap).entrySet()) {
                list.add(Json.obj("lang", e.getKey(), field, e.getValue()));
            }
        }
        return list;
    }

    /** One article in the TOC shape (ArticleJson); related articles are listed one level deep. */
    private Map<String, Object> tocArticle(Map<String, Object> a, boolean withRelated) {
        String id = (String) a.get("article_id");
        String section = (String) a.get("section_id");
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("article_id", id);
        json.put("section_id", section);
        json.put("shortlink", List.of(
                Json.obj("lang", "en_GB", "alt_lang", "zh_CN", "url", baseUrl + "/share/zh-CN/" + section + "/" + id),
                Json.obj("lang", "en_GB", "alt_lang", "zh_TW", "url", baseUrl + "/share/zh-TW/" + section + "/" + id)));
        json.put("publication_date", a.get("publication_date"));
        json.put("last_modified_date", a.get("last_modified_date"));
        json.put("is_public", a.get("is_public"));
        json.put("is_featured", a.get("is_featured"));
        json.put("audio_path", a.get("audio_path"));
        json.put("has_video", a.get("has_video"));
        // The app plays the link's path under the config's asset_path, so the path is the file's under assets/.
        json.put("videoUrl", a.get("video_path") == null ? null : baseUrl + "/" + a.get("video_path"));
        json.put("thumbnail_image", a.get("thumbnail_image"));
        json.put("body", Json.obj("title", langList(a.get("title"), "text"),
                "rubric", langList(a.get("rubric"), "text"),
                "fly_title", langList(a.get("fly_title"), "text")));
        List<Object> related = new ArrayList<>();
        if (withRelated) {
            for (Object rid : (List<?>) a.get("related")) {
                Map<String, Object> r = liveArticle((String) rid);
                if (r != null) {
                    related.add(tocArticle(r, false));
                }
            }
        }
        json.put("related", related);
        return json;
    }

    private static Map<String, Object> sectionJson(Map<String, Object> s) {
        return Json.obj("section_id", s.get("section_id"), "order_id", s.get("order_id"),
                "data", langList(s.get("name"), "name"));
    }

    /**
     * New: published (sections: added) after new_article_sync_time. Updated: modified after
     * update_article_sync_time and not new. Deleted: deleted after delete_article_sync_time.
     * The three times sent back are the server's clock in epoch seconds.
     */
    private Reply toc(Req r) {
        long newSince = parseSyncTime(r.get("new_article_sync_time", ""));
        long updateSince = parseSyncTime(r.get("update_article_sync_time", ""));
        long deleteSince = parseSyncTime(r.get("delete_article_sync_time", ""));
        String now = String.valueOf(Instant.now().getEpochSecond());

        List<Object> newSections = new ArrayList<>();
        List<Object> updatedSections = new ArrayList<>();
        for (Map<String, Object> s : sections) {
            if (parseDate(s.get("added")) > newSince) {
                newSections.add(sectionJson(s));
            } else if (parseDate(s.get("last_modified_date")) > updateSince) {
                updatedSections.add(sectionJson(s));
            }
        }
        List<Object> newArticles = new ArrayList<>();
        List<Object> updatedArticles = new ArrayList<>();
        List<Object> deletedArticles = new ArrayList<>();
        for (Map<String, Object> a : articles) {
            if (a.get("deleted_date") != null) {
                if (parseDate(a.get("deleted_date")) > deleteSince) {
                    deletedArticles.add(Json.obj("article_id", a.get("article_id"), "section_id", a.get("section_id"),
                            "last_modified_date", a.get("deleted_date")));
                }
            } else if (parseDate(a.get("publication_date")) > newSince) {
                newArticles.add(tocArticle(a, true));
            } else if (parseDate(a.get("last_modified_date")) > updateSince) {
                updatedArticles.add(tocArticle(a, true));
            }
        }
        return Reply.json(Json.obj(
                "sections", Json.obj("new", newSections, "updated", updatedSections, "deleted", new ArrayList<>()),
                "articles", Json.obj("new", newArticles, "updated", updatedArticles, "deleted", deletedArticles),
                "new_article_sync_time", now,
                "update_article_sync_time", now,
                "delete_article_sync_time", now));
    }

    private Reply articleDetail(String id) {
        Map<String, Object> a = id == null ? null : liveArticle(id);
        if (a == null) {
            return Reply.json(404, Json.obj("error", true, "data", null, "message", "Article not found"));
        }
        return Reply.json(Json.obj("error", false, "data", tocArticle(a, true)));
    }

    /** Full text (ArticleData): each content block holds one data entry per language. */
    @SuppressWarnings("unchecked")
    private Reply articleContent(String id) {
        Map<String, Object> a = id == null ? null : liveArticle(id);
        if (a == null) {
            return Reply.json(404, Json.obj("articleId", id, "error", true, "message", "Article not found"));
        }
        List<Object> content = new ArrayList<>();
        for (Object o : (List<?>) a.get("content")) {
            Map<String, Object> block = (Map<String, Object>) o;
            String type = (String) block.get("type");
            List<Object> data = new ArrayList<>();
            for (String lang : LANGS) {
                Map<String, Object> caption = (Map<String, Object>) block.get("caption");
                data.add(Json.obj(
                        "caption", caption == null ? "" : caption.getOrDefault(lang, ""),
                        "image_path", block.getOrDefault("image_path", ""),
                        "lang", lang,
                        "text", block.getOrDefault(lang, ""),
                        "url", block.getOrDefault("url", "")));
            }
            content.add(Json.obj("type", type, "data", data));
        }
        return Reply.json(Json.obj("articleId", id,
                "body", Json.obj("content", content,
                        "fly_title", langList(a.get("fly_title"), "text"),
                        "rubric", langList(a.get("rubric"), "text"),
                        "title", langList(a.get("title"), "text")),
                "error", false));
    }

    @SuppressWarnings("unchecked")
    private static String searchableText(Map<String, Object> a, String lang) {
        StringBuilder sb = new StringBuilder();
        for (String field : new String[]{"title", "rubric", "fly_title"}) {
            sb.append(((Map<String, Object>) a.get(field)).getOrDefault(lang, "")).append('\n');
        }
        for (Object o : (List<?>) a.get("content")) {
            Map<String, Object> block = (Map<String, Object>) o;
            sb.append(block.getOrDefault(lang, "")).append('\n');
            if (block.get("caption") != null) {
                sb.append(((Map<String, Object>) block.get("caption")).getOrDefault(lang, "")).append('\n');
            }
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /** Reply for search and filter: success, articles (TOC shape, newest first), message per language. */
    private Reply searchReply(List<Map<String, Object>> found, String en, String zhCn, String zhTw) {
        found.sort((x, y) -> Long.compare(parseDate(y.get("publication_date")), parseDate(x.get("publication_date"))));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> a : found) {
            list.add(tocArticle(a, false));
        }
        List<Object> message = found.isEmpty()
                ? List.of(Json.obj("lang", "en_GB", "text", en), Json.obj("lang", "zh_CN", "text", zhCn),
                          Json.obj("lang", "zh_TW", "text", zhTw))
                : new ArrayList<>();
        return Reply.json(Json.obj("success", !found.isEmpty(), "articles", list, "message", message));
    }

    /** Keyword search: English text when eng is true, otherwise both Chinese texts. */
    private Reply search(String key, boolean eng) {
        String needle = key.trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<>();
        if (!needle.isEmpty()) {
            for (Map<String, Object> a : articles) {
                if (a.get("deleted_date") != null) {
                    continue;
                }
                String text = eng ? searchableText(a, "en_GB") : searchableText(a, "zh_CN") + searchableText(a, "zh_TW");
                if (text.contains(needle)) {
                    found.add(a);
                }
            }
        }
        return searchReply(found, "No articles match \"" + key + "\".", "没有与“" + key + "”匹配的文章。",
                "沒有與「" + key + "」相符的文章。");
    }

    /** Month filter: each arr[] entry is YYYY-MM (or YYYY for a whole year) of the publication date. */
    private Reply filter(List<String> yearMonths) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> a : articles) {
            if (a.get("deleted_date") != null) {
                continue;
            }
            OffsetDateTime date = Instant.ofEpochSecond(parseDate(a.get("publication_date"))).atOffset(ZoneOffset.UTC);
            for (String ym : yearMonths) {
                String[] parts = ym.trim().split("-");
                try {
                    int year = Integer.parseInt(parts[0]);
                    int month = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                    if (date.getYear() == year && (month == 0 || date.getMonthValue() == month)) {
                        found.add(a);
                        break;
                    }
                } catch (NumberFormatException ignored) {
                    // An entry that is not a year or year-month matches nothing.
                }
            }
        }
        return searchReply(found, "No articles were published in the chosen months.", "所选月份没有发表的文章。",
                "所選月份沒有發表的文章。");
    }

    // ---- adverts ----

    private Reply adContent() {
        return Reply.json(Json.obj("_links", Json.obj(
                "self", Json.obj("href", baseUrl + "/cms/ad-content"),
                "v2_ad_collection", Json.obj("href", baseUrl + "/cms/ads" + AD_TEMPLATE))));
    }

    /** The ad manifest for one access level (all or paying), with the data set's Last-Modified. */
    @SuppressWarnings("unchecked")
    private Reply adManifest(Req r) {
        String access = r.get("access", "all");
        List<Object> ads = new ArrayList<>();
        for (Object o : (List<?>) adManifest.get("ads")) {
            Map<String, Object> ad = (Map<String, Object>) o;
            if (!((List<?>) ad.get("access")).contains(access)) {
                continue;
            }
            String archive = baseUrl + "/cms/archives/" + ad.get("archive");
            ads.add(Json.obj("id", ad.get("id"), "modified", ad.get("modified"), "advertiser", ad.get("advertiser"),
                    "campaign", ad.get("campaign"), "randomPosition", ad.get("randomPosition"),
                    "premiumPosition", ad.get("premiumPosition"), "fixedPosition", ad.get("fixedPosition"),
                    "_links", Json.obj("self", Json.obj("href", archive), "interactive", Json.obj("href", archive))));
        }
        return Reply.json(Json.obj("access", access, "frequency", adManifest.get("frequency"),
                        "_embedded", Json.obj("ad", ads), "_links", Json.obj("self", Json.obj("href", r.url))))
                .header("Last-Modified", (String) adManifest.get("last_modified"));
    }

    @SuppressWarnings("unchecked")
    private Reply adArchive(String name) {
        for (Object o : (List<?>) adManifest.get("ads")) {
            if (name.equals(((Map<String, Object>) o).get("archive"))) {
                return staticFile(new File(dataDir, "ads"), name);
            }
        }
        return Reply.error(404, "no such archive: " + name);
    }
}
