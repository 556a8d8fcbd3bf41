// Stand-in for the app's content server, for running and testing the app here: accounts, sign-in, subscriptions, favourites, highlights, push and payments.
package server;

import server.ContentServer.Reply;
import server.ContentServer.Req;

import java.net.URI;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * In-memory account state, seeded from users.json. Passwords are kept as the HMAC-SHA1 hex the
 * app sends (register: password; token: client_secret). Every method is synchronized.
 */
final class Accounts {
    private static final long CODE_SECONDS = 600;
    private static final long TOKEN_SECONDS = 3600;
    private static final Pattern EMAIL = Pattern.compile(
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");

    private static final class User {
        String id;
        String email;
        String passwordHmac;
        String firstName = "";
        String lastName = "";
        long createdAt;
        boolean marketingOptIn;
        String contactEmail;
        final Set<String> likes = new LinkedHashSet<>();
        final Set<String> bookmarks = new LinkedHashSet<>();
        final List<Map<String, Object>> subscriptions = new ArrayList<>();
        final Map<String, Object> highlights = new LinkedHashMap<>();
        final Map<String, Long> highlightTimes = new HashMap<>();
    }

    private record Grant(String userId, long expires) {
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Integer> anonymousLikes = new HashMap<>();
    private final Map<String, Map<String, String>> deviceTopics = new HashMap<>();
    private final Map<String, Object> pricing;
    private final Predicate<String> articleExists;

    @SuppressWarnings("unchecked")
    Accounts(List<Map<String, Object>> seed, Map<String, Object> pricing, Predicate<String> articleExists) {
        this.pricing = pricing;
        this.articleExists = articleExists;
        for (Map<String, Object> s : seed) {
            User u = new User();
            u.id = (String) s.get("id");
            u.email = (String) s.get("email");
            u.passwordHmac = ((String) s.get("password_hmac")).toLowerCase(Locale.ROOT);
            u.firstName = (String) s.getOrDefault("first_name", "");
            u.lastName = (String) s.getOrDefault("last_name", "");
            u.createdAt = ((Number) s.get("created_at")).longValue();
            u.marketingOptIn = Boolean.TRUE.equals(s.get("marketing_opt_in"));
            u.likes.addAll((List<String>) s.getOrDefault("likes", List.of()));
            u.bookmarks.addAll((List<String>) s.getOrDefault("bookmarks", List.of()));
            for (Object sub : (List<?>) s.getOrDefault("subscriptions", List.of())) {
                u.subscriptions.add((Map<String, Object>) sub);
            }
            users.put(u.id, u);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private User byEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    /** The user owning a live access token; when userId is given it must be the token's owner. */
    private User authed(String userId, String token) {
        Grant g = token == null ? null : accessTokens.get(token);
        if (g == null || g.expires() < now()) {
            return null;
        }
        if (userId != null && !userId.isEmpty() && !userId.equals(g.userId())) {
            return null;
        }
        return users.get(g.userId());
    }

    private static Reply unauthorized() {
        return Reply.error(401, "invalid_token");
    }

    private static Map<String, Object> userJson(User u) {
        return Json.obj("id", u.id, "email", u.email, "first_name", u.firstName, "last_name", u.lastName,
                "facebook_id", "", "profile_picture", "", "birthday", "", "location", "", "gender", "",
                "redirect_uri", "", "created_at", Json.obj("sec", u.createdAt), "alipay_signed", false);
    }

    // ---- OAuth ----

    /** Issues a code for client_id (a user id) and redirects to redirect_uri, which must be this server's echoer. */
    synchronized Reply authorize(Req r, String baseUrl) {
        String clientId = r.get("client_id");
        String redirect = r.get("redirect_uri", "");
        if (!"code".equals(r.get("response_type")) || !"web_server".equals(r.get("type"))) {
            return Reply.json(Json.obj("error", true, "message", "unsupported_response_type"));
        }
        URI target;
        try {
            target = URI.create(redirect);
        } catch (IllegalArgumentException e) {
            target = null;
        }
        URI base = URI.create(baseUrl);
        if (target == null || target.getPort() != base.getPort() || !"/oauth2/echoer".equals(target.getPath())) {
            return Reply.json(Json.obj("error", true, "message", "invalid redirect_uri"));
        }
        if (clientId == null || !users.containsKey(clientId)) {
            return Reply.json(Json.obj("error", true, "message", "Unknown account."));
        }
        String code = randomHex(16);
        codes.put(code, new Grant(clientId, now() + CODE_SECONDS));
        return new Reply(302, "text/plain", new byte[0], new LinkedHashMap<>())
                .header("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
    }

    synchronized Reply echoer(Req r) {
        String code = r.get("code");
        if (code == null || code.isEmpty()) {
            return Reply.json(Json.obj("error", true, "message", r.get("error", "no code")));
        }
        return Reply.json(Json.obj("error", false, "code", code));
    }

    private Map<String, Object> issueTokens(String userId) {
        String access = randomHex(20);
        String refresh = randomHex(20);
        accessTokens.put(access, new Grant(userId, now() + TOKEN_SECONDS));
        refreshTokens.put(refresh, userId);
        return Json.obj("access_token", access, "refresh_token", refresh, "token_type", "bearer",
                "expires_in", TOKEN_SECONDS, "error", null);
    }

    /**
     * authorization_code: the code (single use, ten minutes) must belong to client_id and
     * client_secret must equal the stored password HMAC; failures answer 200 with "error".
     * refresh_token: rotates the pair; an unknown token answers 400.
     */
    synchronized Reply token(Req r) {
        String grant = r.get("grant_type", "");
        String clientId = r.get("client_id");
        if (grant.equals("authorization_code")) {
            Grant g = codes.remove(r.get("code", ""));
            if (g == null || !g.userId().equals(clientId)) {
                return Reply.json(Json.obj("error", "invalid_grant"));
            }
            if (g.expires() < now()) {
                return Reply.json(Json.obj("error", "expired_token"));
            }
            User u = users.get(g.userId());
            if (u == null || !u.passwordHmac.equalsIgnoreCase(r.get("client_secret", ""))) {
                return Reply.json(Json.obj("error", "invalid_client"));
            }
            return Reply.json(issueTokens(u.id));
        }
        if (grant.equals("refresh_token")) {
            String owner = refreshTokens.get(r.get("refresh_token", ""));
            if (owner == null || (clientId != null && !clientId.isEmpty() && !owner.equals(clientId))) {
                return Reply.json(400, Json.obj("error", "invalid_grant"));
            }
            refreshTokens.remove(r.get("refresh_token"));
            return Reply.json(issueTokens(owner));
        }
        return Reply.json(400, Json.obj("error", "unsupported_grant_type"));
    }

    // ---- account ----

    synchronized Reply me(Req r) {
        User u = authed(r.get("client_id"), r.get("oauth_token"));
        return u == null ? unauthorized() : Reply.json(Json.obj("error", false, "user", userJson(u)));
    }

    synchronized Reply register(Req r) {
        String email = r.get("email", "").trim();
        String password = r.get("password", "");
        if (!EMAIL.matcher(email).find()) {
            return Reply.json(Json.obj("error", true, "message", "Please enter a valid email address."));
        }
        if (password.isEmpty()) {
            return Reply.json(Json.obj("error", true, "message", "Please enter a password."));
        }
        if (byEmail(email) != null) {
            return Reply.json(Json.obj("error", true, "message", "An account with this email address already exists."));
        }
        User u = new User();
        u.id = randomHex(12);
        u.email = email;
        u.passwordHmac = password.toLowerCase(Locale.ROOT);
        u.createdAt = now();
        u.marketingOptIn = Boolean.parseBoolean(r.get("marketing_opt_in"));
        users.put(u.id, u);
        return Reply.json(Json.obj("error", false, "message", "Account created.", "user", userJson(u)));
    }

    synchronized Reply idByEmail(Req r) {
        User u = byEmail(r.get("email"));
        return u == null
                ? Reply.json(Json.obj("error", true, "message", "No account is registered with this email address."))
                : Reply.json(Json.obj("error", false, "id", u.id));
    }

    /** Answers for a registered email; no mail is sent from here. */
    synchronized Reply requestReset(Req r) {
        User u = byEmail(r.get("email"));
        if (u == null) {
            return Reply.json(Json.obj("error", true, "message", "No account is registered with this email address."));
        }
        return Reply.json(Json.obj("error", false,
                "message", "A password reset has been requested for " + u.email + ".",
                "user", Json.obj("id", u.id, "email", u.email)));
    }

    // ---- subscriptions ----

    synchronized Reply subscriptions(Req r) {
        User u = authed(r.get("client_id"), r.get("oauth_token"));
        if (u == null) {
            return unauthorized();
        }
        return Reply.json(Json.obj("error", false, "message", "", "subscriptions", new ArrayList<>(u.subscriptions)));
    }

    /**
     * Records a store purchase as the app sent it. Nothing is checked with any store, so the
     * record's state is "unverified".
     */
    synchronized Reply addSubscription(Req r) {
        User u = authed(r.get("account_id"), r.get("oauth_token"));
        if (u == null) {
            return unauthorized();
        }
        String product = r.get("store_product_id", "");
        LocalDate purchased;
        LocalDate expires;
        try {
            purchased = LocalDate.parse(r.get("purchase_date", ""));
            expires = LocalDate.parse(r.get("expiration_date", ""));
        } catch (DateTimeParseException e) {
            return Reply.json(Json.obj("error", true, "message", "purchase_date and expiration_date must be YYYY-MM-DD."));
        }
        if (product.isEmpty()) {
            return Reply.json(Json.obj("error", true, "message", "store_product_id is missing."));
        }
        int months = (int) Period.between(purchased, expires).toTotalMonths();
        String platform = r.get("platform", "");
        Map<String, Object> sub = new LinkedHashMap<>();
        sub.put("id", randomHex(12));
        sub.put("platform", platform);
        sub.put("source", platform.equals("android") ? "google-play" : platform);
        sub.put("state", "unverified");
        sub.put("active", Boolean.parseBoolean(r.get("active")));
        sub.put("temporary", false);
        sub.put("store_product_id", product);
        sub.put("payment_frequency", months == 3 ? "quarterly" : months == 12 ? "annual" : months + " months");
        sub.put("purchase_date", Json.obj("sec", purchased.atStartOfDay(ZoneOffset.UTC).toEpochSecond()));
        sub.put("expiration_date", Json.obj("sec", expires.atStartOfDay(ZoneOffset.UTC).toEpochSecond()));
        sub.put("tracking_id", r.get("tracking_id"));
        sub.put("subscription_data", r.get("subscription_data", ""));
        sub.put("voucher", "");
        sub.put("voucherbatch", "");
        u.subscriptions.add(sub);
        return Reply.json(Json.obj("error", false, "message", "Subscription recorded.", "subscription", sub));
    }

    // ---- favourites ----

    synchronized Reply favorites(Req r) {
        User u = authed(r.get("client_id"), r.get("oauth_token"));
        if (u == null) {
            return unauthorized();
        }
        return Reply.json(Json.obj("error", false,
                "favorites", Json.obj("likes", new ArrayList<>(u.likes), "bookmarks", new ArrayList<>(u.bookmarks))));
    }

    private int likeCount(String articleId) {
        int count = anonymousLikes.getOrDefault(articleId, 0);
        for (User u : users.values()) {
            if (u.likes.contains(articleId)) {
                count++;
            }
        }
        return count;
    }

    synchronized Reply countLikes(String articleId) {
        if (!articleExists.test(articleId)) {
            return Reply.json(Json.obj("error", true, "message", "Unknown article."));
        }
        return Reply.json(Json.obj("error", false, "count", likeCount(articleId)));
    }

    /** With client_id and oauth_token the like is the user's; without them it is anonymous. */
    synchronized Reply like(Req r, boolean like) {
        String articleId = r.get("article_id", "");
        User u = null;
        if (r.get("oauth_token") != null) {
            u = authed(r.get("client_id"), r.get("oauth_token"));
            if (u == null) {
                return unauthorized();
            }
        }
        if (!articleExists.test(articleId)) {
            return Reply.json(Json.obj("error", true, "message", "Unknown article."));
        }
        if (u != null) {
            if (like) {
                u.likes.add(articleId);
            } else {
                u.likes.remove(articleId);
            }
        } else {
            int n = anonymousLikes.getOrDefault(articleId, 0);
            anonymousLikes.put(articleId, like ? n + 1 : Math.max(0, n - 1));
        }
        return Reply.json(Json.obj("error", false, "count", likeCount(articleId)));
    }

    /** Adds bookmarked_article_ids[] and removes unbookmarked_article_ids[]; unknown articles are skipped. */
    synchronized Reply bookmark(Req r) {
        User u = authed(r.get("client_id"), r.get("oauth_token"));
        if (u == null) {
            return unauthorized();
        }
        for (String id : r.all("bookmarked_article_ids[]")) {
            if (articleExists.test(id)) {
                u.bookmarks.add(id);
            }
        }
        u.bookmarks.removeAll(r.all("unbookmarked_article_ids[]"));
        return Reply.json(Json.obj("error", false, "bookmarks", new ArrayList<>(u.bookmarks)));
    }

    synchronized Reply synchronizeLikes(Req r) {
        User u = authed(r.get("client_id"), r.get("oauth_token"));
        if (u == null) {
            return unauthorized();
        }
        for (String id : r.all("liked_article_ids[]")) {
            if (articleExists.test(id)) {
                u.likes.add(id);
            }
        }
        u.likes.removeAll(r.all("unliked_article_ids[]"));
        return Reply.json(Json.obj("error", false, "likes", new ArrayList<>(u.likes)));
    }

    // ---- highlights and sharing ----

    /** The user's highlighted articles changed after highlight_sync_time (epoch milliseconds; empty = all). */
    synchronized Reply userHighlights(Req r) {
        User u = authed(r.get("client_id"), r.get("oauth_token"));
        if (u == null) {
            return unauthorized();
        }
        long since;
        try {
            since = Long.parseLong(r.get("highlight_sync_time", "").trim());
        } catch (NumberFormatException e) {
            since = Long.MIN_VALUE;
        }
        List<Object> data = new ArrayList<>();
        for (Map.Entry<String, Object> e : u.highlights.entrySet()) {
            if (u.highlightTimes.get(e.getKey()) > since) {
                data.add(e.getValue());
            }
        }
        return Reply.json(Json.obj("error", false, "data", data,
                "time", Json.obj("highlight_sync_time", String.valueOf(System.currentTimeMillis()))));
    }

    /** data is a JSON array of articles ({articleId, title, articleFlyTitle, highlights[]}); each replaces the stored one. */
    @SuppressWarnings("unchecked")
    synchronized Reply saveHighlights(Req r) {
        User u = authed(r.get("client_id"), r.get("oauth_token"));
        if (u == null) {
            return unauthorized();
        }
        Object parsed;
        try {
            parsed = Json.parse(r.get("data", ""));
        } catch (IllegalArgumentException e) {
            return Reply.json(400, Json.obj("error", true, "message", "data is not a JSON array: " + e.getMessage()));
        }
        if (!(parsed instanceof List)) {
            return Reply.json(400, Json.obj("error", true, "message", "data is not a JSON array"));
        }
        long time = System.currentTimeMillis();
        int saved = 0;
        for (Object item : (List<Object>) parsed) {
            if (item instanceof Map && ((Map<String, Object>) item).get("articleId") != null) {
                String id = String.valueOf(((Map<String, Object>) item).get("articleId"));
                u.highlights.put(id, item);
                u.highlightTimes.put(id, time);
                saved++;
            }
        }
        return Reply.json(Json.obj("error", false, "saved", saved,
                "time", Json.obj("highlight_sync_time", String.valueOf(time))));
    }

    synchronized Reply shareToken(Req r) {
        User u = authed(r.get("client_id"), r.get("oauth_token"));
        if (u == null) {
            return Reply.json(401, Json.obj("success", false, "token", "", "message", "invalid_token"));
        }
        String articleId = r.get("article_id", "");
        if (!articleExists.test(articleId)) {
            return Reply.json(404, Json.obj("success", false, "token", "", "message", "Article not found"));
        }
        return Reply.json(Json.obj("success", true, "token", randomHex(16), "message", ""));
    }

    // ---- push ----

    /** Subscribes the device token to subscriptionTopics[], drops topicUnsubscriptionArns[], answers topic -> ARN. */
    synchronized Reply registerDevice(Req r) {
        String device = r.get("token", "");
        if (device.isEmpty()) {
            return Reply.json(Json.obj("error", true, "message", "token is missing."));
        }
        Map<String, String> topics = deviceTopics.computeIfAbsent(device, k -> new LinkedHashMap<>());
        topics.values().removeAll(r.all("topicUnsubscriptionArns[]"));
        for (String topic : r.all("subscriptionTopics[]")) {
            if (!topic.isEmpty()) {
                topics.computeIfAbsent(topic, t -> "arn:local:sns:" + t + ":" + randomHex(8));
            }
        }
        return Reply.json(Json.obj("error", false, "subscriptionArn", new LinkedHashMap<>(topics)));
    }

    // ---- payments: none is taken here, so each answers refused ----

    synchronized Reply voucherSubscribe(Req r) {
        return Reply.json(Json.obj("error", true, "message", "This voucher code is not valid."));
    }

    synchronized Reply voucherInfo(String code) {
        return Reply.json(Json.obj("error", true, "message", "Voucher " + code + " was not found."));
    }

    synchronized Reply alipayPricing() {
        Map<String, Object> reply = new LinkedHashMap<>(pricing);
        reply.put("error", false);
        return Reply.json(reply);
    }

    synchronized Reply alipaySubscribe(Req r) {
        return Reply.json(Json.obj("error", true, "message", "Alipay payments are not available.",
                "auth_state", r.get("auth_state", "")));
    }

    synchronized Reply alipayUnsign(Req r) {
        return Reply.json(Json.obj("error", true, "message", "No Alipay agreement is signed for this account."));
    }

    synchronized Reply alipaySignReturn(Req r) {
        return Reply.json(Json.obj("error", true, "message", "The Alipay payment was not confirmed."));
    }

    synchronized Reply wechatAuthorize(Req r) {
        return Reply.json(Json.obj("error", true, "message", "WeChat sign-in is not available."));
    }

    synchronized Reply wechatOrder(Req r) {
        return Reply.json(Json.obj("error", true, "message", "WeChat Pay is not available."));
    }

    synchronized Reply wechatSubscribe(Req r) {
        return Reply.json(Json.obj("error", true, "message", "The WeChat payment was not confirmed."));
    }

    /** Stores a contact email and marketing choice on the account (account_id and oauth_token). */
    synchronized Reply wechatContact(Req r) {
        User u = authed(r.get("account_id"), r.get("oauth_token"));
        if (u == null) {
            return unauthorized();
        }
        String email = r.get("email", "").trim();
        if (!EMAIL.matcher(email).find()) {
            return Reply.json(Json.obj("error", true, "message", "Please enter a valid email address."));
        }
        u.contactEmail = email;
        u.marketingOptIn = Boolean.parseBoolean(r.get("marketing_opt_in"));
        return Reply.json(Json.obj("error", false, "message", "Contact information saved."));
    }
}
