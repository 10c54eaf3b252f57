/*
 * Stands in for the app's backend, the service behind com.ixritec.common.network.Api, which does
 * not exist here. A small working replacement on 127.0.0.1 (a free port) with in-memory state:
 * users, sessions, balance, chest, cashback, bonus codes, history, withdrawals and promo trackings.
 * Configuration and data: backend.json and bonus-codes.json in the folder named by the system
 * property "ixritec.backendData" (default stubs/data). Point the app at it with the system property
 * "ixritec.apiHost" = start()'s base URL. Money is in hundredths unless a field says otherwise.
 * Errors are HTTP 4xx with {"exception": {"type": ..., "message": ...}}.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request goes through handle, which normalizes the path, decodes the query and the JSON
 * body and, while holding the server's lock, passes them to route. route answers the two login
 * paths without a session; every other path first resolves the user from a session id and is then
 * dispatched on method and path. The handlers read the config loaded once at construction and
 * change the User records that users and usersByAccount share. One nextId counter numbers users,
 * events, withdrawals and trackings alike. ApiError sets its own status and type, and any other
 * runtime exception becomes a 400 BAD_REQUEST. creditUser and setBalance change money directly
 * under the same lock as requests.
 */
public class BackendServer {

    private static final Gson GSON = new Gson();
    /**
     * Milliseconds per day. Day numbers are now / DAY, so days roll over at midnight UTC.
     */
    private static final long DAY = 86_400_000L;
    /**
     * events() returns at most this many rows per call.
     */
    private static final int EVENTS_PAGE = 20;
    /**
     * Matches e.g. withdrawals/v2/12/take: group 1 is the withdrawal id, group 2 the action.
     */
    private static final Pattern WITHDRAWAL_ACTION = Pattern.compile("withdrawals/v2/(\\d+)/(take|activate)");
    /**
     * Matches e.g. offers/trackings/7/complete. This path alone takes its session from the
     * sessionId query parameter instead of id_token.
     */
    private static final Pattern TRACKING = Pattern.compile("offers/trackings/(\\d+)/complete");

    /**
     * Shared by chest draws and code(), so with a fixed seed the same request sequence gives the
     * same prizes and codes.
     */
    private final Random random;
    private final JsonObject config;
    /**
     * Bonus code to amount in hundredths, read from bonus-codes.json.
     */
    private final Map<String, Long> bonusCodes;
    /**
     * Keyed by "google:" plus the sub claim or "facebook:" plus the token; users holds the same
     * User objects by id.
     */
    private final Map<String, User> usersByAccount = new HashMap<>();
    private final Map<Long, User> users = new HashMap<>();
    /**
     * Session id to user and expiry. Expired entries are rejected by session() but stay in the
     * map.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * One counter for user, event, withdrawal and tracking ids, so ids of every kind are distinct
     * and grow over time.
     */
    private long nextId = 1;
    private HttpServer server;
    /**
     * Null until the first start(). Later starts reuse its port, and offers() builds promo/direct
     * links from it.
     */
    private String baseUrl;

    /** seed makes prize draws and generated codes repeatable. */
    public BackendServer(long seed) {
        random = new Random(seed);
        // A relative default, resolved against the working directory.
        Path dir = Path.of(System.getProperty("ixritec.backendData", "stubs/data"));
        try {
            config = GSON.fromJson(Files.readString(dir.resolve("backend.json")), JsonObject.class);
            bonusCodes = GSON.fromJson(Files.readString(dir.resolve("bonus-codes.json")),
                    new TypeToken<Map<String, Long>>() {}.getType());
        } catch (IOException e) {
            // A missing or unreadable file fails construction. Malformed JSON throws Gson's own
            // runtime exception instead, which this catch does not wrap.
            throw new IllegalStateException("backend data not readable in " + dir.toAbsolutePath(), e);
        }
    }

    public BackendServer() {
        // Seeded from System.nanoTime, so draws and codes differ from run to run.
        this(System.nanoTime());
    }

    /**
     * Starts on 127.0.0.1 and a free port, or the same port again after stop(); returns the base
     * URL, e.g. "http://127.0.0.1:PORT/".
     */
    public synchronized String start() throws IOException {
        // Port 0 lets the system pick a free port. After stop(), the port saved in baseUrl is
        // requested again, and binding throws an IOException if it is taken.
        int port = baseUrl == null ? 0 : URI.create(baseUrl).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single context on / receives every path; route does the dispatching.
        server.createContext("/", this::handle);
        server.start();
        // Reads back the port actually bound, which on the first start is not 0.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        // Stops at once. server and baseUrl stay set, so a later start() rebinds the same port.
        if (server != null) server.stop(0);
    }

    /** Earnings (as from an offerwall): balance, cashback progress and the referrer's share. */
    public synchronized void creditUser(long userId, long amount) {
        // Goes through earn, so the amount also advances started cashback and pays the referrer's
        // share; an unknown id throws IllegalArgumentException.
        earn(user(userId), amount, "Offer reward");
    }

    public synchronized void setBalance(long userId, long balance) {
        // Overwrites the balance with no event, cashback or referral effect.
        user(userId).balance = balance;
    }

    public static void main(String[] args) throws IOException {
        // Prints the base URL to pass as ixritec.apiHost.
        System.out.println(new BackendServer().start());
    }

    // ---- state ----

    static class User {
        long id;
        /**
         * ref is the user's own six-character referral code from code(6); referrer holds the
         * inviter's ref, not an id.
         */
        String ref, name, icon, gameName, referrer, advertisingId, trackRef;
        /**
         * Null until signup picks a pay system; account then reports that system's minimum instead
         * of the lowest of all.
         */
        Integer paySystemId;
        /**
         * balance and refEarned are in hundredths; withdrawn sums paymentInCurrency in whole
         * units.
         */
        long balance, withdrawn, refEarned;
        boolean agreementAccepted, cashbackStarted;
        int cashbackCount;
        /**
         * cashbackValue accrues a percentage of each earning while started; cashbackTaken totals
         * what take has paid out.
         */
        long cashbackValue, cashbackTaken;
        /**
         * Day numbers (now / DAY) of the last free chest attempt and of the attempt counter. -1
         * never equals a real day, so a new user has a free attempt.
         */
        long freeDay = -1, attemptsDay = -1;
        int attemptsToday;
        final Set<String> usedCodes = new HashSet<>();
        final List<Event> events = new ArrayList<>();
        final List<Withdrawal> withdrawals = new ArrayList<>();
        /**
         * Insertion order keeps listed offers in promoOffers order.
         */
        final Map<Integer, Integer> trackings = new LinkedHashMap<>(); // tracking id -> promo offer index
        final Set<Integer> completedTrackings = new HashSet<>();
    }

    /**
     * validUntil is in epoch milliseconds.
     */
    record Session(User user, long validUntil) {}

    static class Event {
        long id, createTime;
        String message;
        /**
         * How many times the same message came in a row; see event().
         */
        int count = 1;
    }

    static class GiftCode {
        /**
         * state goes EMPTY, GIVEN, TAKEN, then ACTIVATED or EXPIRED; code stays null until the
         * second take copies secret into it.
         */
        String state = "EMPTY", code;
        Long expireTime;
        /**
         * transient keeps the secret out of Gson output, so clients see the code only after it is
         * taken.
         */
        transient String secret;
    }

    static class Withdrawal {
        long id, processedTime;
        /**
         * state is NOT_READY, READY or PROCESSED, and notReadyReason tells why a withdrawal is
         * NOT_READY.
         */
        String account, state, notReadyReason;
        /**
         * The whole pay system object from config, serialized with each withdrawal.
         */
        JsonObject paySystem;
        GiftCode giftCode = new GiftCode();
        /**
         * Whole currency units; the balance was charged 100 times this.
         */
        int paymentInCurrency;
    }

    /**
     * handle turns status and type into the HTTP status and the exception body.
     */
    static class ApiError extends RuntimeException {
        final int status;
        final String type;

        ApiError(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    /**
     * Used by the test hooks only; an unknown id throws IllegalArgumentException.
     */
    private User user(long id) {
        User u = users.get(id);
        if (u == null) throw new IllegalArgumentException("no user " + id);
        return u;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            // Leading and trailing slashes are stripped, so /inl-wt/account/ and inl-wt/account
            // route the same.
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "").replaceFirst("/+$", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A blank body becomes an empty object, so handlers can call has() on it. A body that
            // is not a JSON object throws here and gives 400 BAD_REQUEST.
            JsonObject json = text.isBlank() ? new JsonObject() : GSON.fromJson(text, JsonObject.class);
            // The lock is held only around route. start, creditUser and setBalance use the same
            // lock, so state changes are serialized, while body parsing and response writing run
            // outside it.
            synchronized (this) {
                body = route(ex.getRequestMethod(), path, q, json);
            }
        } catch (ApiError e) {
            status = e.status;
            body = Map.of("exception", Map.of("type", e.type, "message", e.getMessage()));
        } catch (RuntimeException e) {
            status = 400;
            body = Map.of("exception", Map.of("type", "BAD_REQUEST", "message", String.valueOf(e)));
        }
        byte[] out = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The body is built fully in memory, so its exact length is sent up front.
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        // No query string gives an empty map.
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            // A key without = maps to an empty string, and a repeated key keeps its last value.
            String k = i < 0 ? pair : pair.substring(0, i);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private Object route(String method, String path, Map<String, String> q, JsonObject body) {
        // One clock reading per request keeps expiry and day checks consistent within it.
        long now = System.currentTimeMillis();
        // Google login: when the id token decodes as a JWT, its sub claim is the account key,
        // otherwise the whole token is.
        if (path.equals("inl-wt/authorize")) {
            String token = required(q.get("id_token"), "INVALID_TOKEN");
            JsonObject claims = jwtClaims(token);
            // E.g. a plain token "abc" logs in as google:abc.
            String sub = claims != null && claims.has("sub") ? claims.get("sub").getAsString() : token;
            return login("google:" + sub, claims, now);
        }
        // Facebook login keys the account by the raw token, so a different token means a different
        // user.
        if (path.equals("inl-wt/auth") && method.equals("POST")) {
            JsonObject c = body.has("credentials") ? body.getAsJsonObject("credentials") : new JsonObject();
            String token = required(str(c, "fbToken"), "INVALID_TOKEN");
            return login("facebook:" + token, null, now);
        }
        Matcher tracking = TRACKING.matcher(path);
        // Every remaining route needs a live session, found before dispatch, so an unknown path
        // without a session gives 401, not 404.
        User u = session(tracking.matches() ? q.get("sessionId") : q.get("id_token"), now);
        Matcher action = WITHDRAWAL_ACTION.matcher(path);
        switch (method + " " + path) {
            case "GET inl-wt/account":
                // Events are included unless readEvents is exactly "false".
                return account(u, !"false".equals(q.get("readEvents")), now);
            case "POST inl-wt/signup":
                return signUp(u, q, now);
            case "GET inl-wt/bonus-code/use":
                return useBonusCode(u, q.getOrDefault("code", "").trim(), now);
            case "GET inl-wt/agreement/accept":
                u.agreementAccepted = true;
                return Map.of();
            case "GET inl-wt/chest/info":
                return chestInfo(u, now);
            case "GET inl-wt/chest/attempt":
                return chestAttempt(u, now);
            case "GET inl-wt/events":
                // before is an event id; a non-numeric value throws and becomes 400.
                return events(u, q.containsKey("before") ? Long.parseLong(q.get("before")) : null);
            case "GET cashback":
                return cashback(u, true);
            case "POST cashback/start":
                // Starting while already started keeps the current progress.
                if (!u.cashbackStarted) {
                    u.cashbackStarted = true;
                    u.cashbackCount = 0;
                    u.cashbackValue = 0;
                }
                return cashback(u, true);
            case "POST cashback/take":
                return cashbackTake(u, now);
            case "GET withdrawals/v2":
                return withdrawals(u, q, now);
            case "POST withdrawals/v2":
                return createWithdrawal(u, body, now);
            case "GET track":
                // Both are overwritten with what was sent, null when absent.
                u.advertisingId = q.get("advertising_id");
                u.trackRef = q.get("ref");
                return Map.of();
            case "GET promo/direct":
                return directLink(u, required(q.get("url"), "UNKNOWN_PROMO_URL"));
            default:
                // Paths carrying ids are tried after the fixed routes; any method other than POST
                // on them ends in 404.
                if (action.matches() && method.equals("POST")) {
                    return withdrawalAction(u, Long.parseLong(action.group(1)), action.group(2), now);
                }
                if (tracking.matches() && method.equals("POST")) {
                    return completeTracking(u, Integer.parseInt(tracking.group(1)), now);
                }
                throw new ApiError(404, "NOT_FOUND", method + " /" + path);
        }
    }

    /**
     * Null, empty or whitespace-only values fail with 400 and the given error type.
     */
    private static String required(String value, String errorType) {
        if (value == null || value.isBlank()) throw new ApiError(400, errorType, "missing value");
        return value;
    }

    /**
     * A missing key and a JSON null both give null.
     */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * A missing key throws NullPointerException, which handle reports as 400.
     */
    private static long num(JsonObject o, String key) {
        return o.get(key).getAsLong();
    }

    // ---- sessions and account ----

    /** The claims of a JWT (a Google id token), or null when the token is no JWT. */
    private static JsonObject jwtClaims(String token) {
        // Only the middle part, the payload, is decoded, as base64url JSON.
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        try {
            return GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8),
                    JsonObject.class);
        } catch (RuntimeException e) {
            // Bad base64 or JSON that is not an object makes route treat the token as opaque.
            return null;
        }
    }

    private Object login(String accountKey, JsonObject claims, long now) {
        User u = usersByAccount.get(accountKey);
        // The reply's state is 1 for a just-created account and 0 for an existing one.
        boolean created = u == null;
        if (created) {
            u = new User();
            u.id = nextId++;
            u.ref = code(6);
            usersByAccount.put(accountKey, u);
            users.put(u.id, u);
        }
        // Facebook logins pass no claims, so name and icon stay as they were.
        if (claims != null) {
            // Falls back to the email claim when there is no name claim; either may be null.
            u.name = claims.has("name") ? str(claims, "name") : str(claims, "email");
            u.icon = str(claims, "picture");
        }
        String id = UUID.randomUUID().toString();
        // Sessions last 30 days, and each login adds one while older ones stay valid.
        long validUntil = now + 30 * DAY;
        sessions.put(id, new Session(u, validUntil));
        return Map.of("sessionId", id, "state", created ? 1 : 0, "validUntil", validUntil, "issuedAt", now);
    }

    private User session(String id, long now) {
        Session s = id == null ? null : sessions.get(id);
        // Missing, unknown and expired ids all give 401 UNAUTHORIZED.
        if (s == null || s.validUntil() < now) throw new ApiError(401, "UNAUTHORIZED", "no valid session");
        return s.user();
    }

    private String code(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
            // Retries until the result differs from every user's ref. For the four-character gift
            // code parts the check never matches, since refs have six.
            if (users.values().stream().noneMatch(o -> b.toString().equals(o.ref))) return b.toString();
        }
    }

    private Map<String, Object> account(User u, boolean withEvents, long now) {
        JsonObject cashbackConfig = config.getAsJsonObject("cashback");
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", u.id);
        user.put("userId", u.ref);
        user.put("balance", u.balance);
        // E.g. a balance of 12345 gives "123.45".
        user.put("balanceAsString", java.math.BigDecimal.valueOf(u.balance, 2).toPlainString());
        user.put("gameName", u.gameName);
        user.put("paySystemId", u.paySystemId);
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("user", user);
        a.put("userName", u.name);
        a.put("iconUrl", u.icon);
        // gainedMoney is already in whole units; gainedRef divides hundredths by 100, so 250 gives
        // "2".
        a.put("gainedMoney", String.valueOf(u.withdrawn));
        a.put("gainedRef", String.valueOf(u.refEarned / 100));
        JsonObject ps = u.paySystemId == null ? null : paySystem(u.paySystemId);
        // The chosen pay system's minimum, or the lowest of all of them; with no pay systems this
        // is Double.MAX_VALUE.
        a.put("minimalSum", ps != null ? ps.get("minPaymentSumInCurrency").getAsDouble()
                : minOf(config.getAsJsonArray("paySystems")));
        // Milliseconds to the next UTC midnight, e.g. 21600000 at 18:00 UTC.
        a.put("nextFreeLotteryAttempt", freeAttempt(u, now) ? 0L : DAY - now % DAY);
        a.put("hasFreeLotteryAttempt", freeAttempt(u, now));
        a.put("ps", config.get("paySystems"));
        // The latest 50 withdrawals, each refreshed by page() as it is listed.
        a.put("withdrawals", page(u, null, 50, false, now).get("data"));
        if (withEvents) a.put("events", events(u, null).get("data"));
        a.put("bonusConfig", config.get("bonus"));
        a.put("agreementAvailable", config.get("agreementAvailable"));
        a.put("agreementAccepted", u.agreementAccepted);
        a.put("offerwalls", config.get("offerwalls"));
        a.put("offerProvider", config.get("offerProvider"));
        a.put("offerwallTipVideoId", config.get("offerwallTipVideoId"));
        a.put("twitch", config.get("twitch"));
        a.put("supportCashback", true);
        a.put("cashbackConfig", Map.of("count", num(cashbackConfig, "count")));
        // The first call also creates the user's tracking ids.
        a.put("offers", offers(u));
        return a;
    }

    private static double minOf(Iterable<JsonElement> paySystems) {
        double min = Double.MAX_VALUE;
        for (JsonElement e : paySystems) min = Math.min(min, e.getAsJsonObject().get("minPaymentSumInCurrency").getAsDouble());
        return min;
    }

    private JsonObject paySystem(long id) {
        for (JsonElement e : config.getAsJsonArray("paySystems")) {
            if (num(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        }
        return null;
    }

    private Object signUp(User u, Map<String, String> q, long now) {
        if (q.containsKey("paysystem")) {
            // A non-numeric value gives 400 BAD_REQUEST, and a known id is stored narrowed to int.
            long id = Long.parseLong(q.get("paysystem"));
            if (paySystem(id) == null) throw new ApiError(400, "INVALID_PAYSYSTEM", "unknown pay system " + id);
            u.paySystemId = (int) id;
        }
        if (q.containsKey("gname")) {
            // A present but blank gname fails with INVALID_GAME_NAME. A name set here readies
            // withdrawals waiting for it the next time they are refreshed.
            u.gameName = required(q.get("gname"), "INVALID_GAME_NAME").trim();
        }
        String ref = q.get("referrer");
        // The referrer is set once, only to another existing user's code. The invitee then gets
        // referralInviteBonus, e.g. 500 hundredths, logged as "Invite bonus +5".
        if (u.referrer == null && ref != null && !ref.isBlank() && !ref.equals(u.ref)
                && users.values().stream().anyMatch(o -> ref.equals(o.ref))) {
            u.referrer = ref;
            long bonus = num(config.getAsJsonObject("bonus"), "referralInviteBonus");
            u.balance += bonus;
            event(u, "Invite bonus +" + bonus / 100, now);
        }
        return account(u, true, now);
    }

    private Object useBonusCode(User u, String code, long now) {
        Long amount = bonusCodes.get(code);
        if (amount == null) throw new ApiError(400, "BONUS_CODE_NOT_FOUND", "unknown code " + code);
        // Set.add returns false for a repeat, so each code pays a user only once.
        if (!u.usedCodes.add(code)) throw new ApiError(400, "BONUS_CODE_ALREADY_USED", "code used " + code);
        u.balance += amount;
        event(u, "Bonus code " + code + " +" + amount / 100, now);
        // hasAvailableBonus stays true until the user has used every known code.
        return Map.of("successMessage", "+" + amount / 100, "balance", u.balance,
                "hasAvailableBonus", !u.usedCodes.containsAll(bonusCodes.keySet()));
    }

    // ---- earnings, history ----

    private void earn(User u, long amount, String what) {
        long now = System.currentTimeMillis();
        u.balance += amount;
        event(u, what + " +" + amount / 100, now);
        JsonObject cashback = config.getAsJsonObject("cashback");
        if (u.cashbackStarted) {
            // The count stops at the configured count while the value keeps growing by percent of
            // each amount, e.g. 20 percent of 1000 adds 200.
            u.cashbackCount = (int) Math.min(u.cashbackCount + 1, num(cashback, "count"));
            u.cashbackValue += amount * num(cashback, "percent") / 100;
        }
        // The referrer is looked up by ref code; none when no user has it.
        User referrer = u.referrer == null ? null
                : users.values().stream().filter(o -> u.referrer.equals(o.ref)).findFirst().orElse(null);
        // Integer division drops fractions: 5 percent of 30 is 150 / 100 = 1, and a share of 0
        // pays nothing.
        long share = amount * num(config.getAsJsonObject("bonus"), "referrerCompletionPercent") / 100;
        if (referrer != null && share > 0) {
            // The share is added directly, not through earn, so it does not pass on to the
            // referrer's own referrer or count toward their cashback.
            referrer.balance += share;
            referrer.refEarned += share;
            event(referrer, "Referral reward +" + share / 100, now);
        }
    }

    /** A message equal to the newest one counts it again instead of adding a row. */
    private void event(User u, String message, long now) {
        Event last = u.events.isEmpty() ? null : u.events.get(u.events.size() - 1);
        if (last != null && last.message.equals(message)) {
            last.count++;
        } else {
            last = new Event();
            last.id = nextId++;
            last.message = message;
            u.events.add(last);
        }
        // A repeat moves createTime to the latest one but keeps the first id, so paging by id is
        // unaffected.
        last.createTime = now;
    }

    private Map<String, Object> events(User u, Long before) {
        List<Event> data = new ArrayList<>();
        Long next = null;
        // Walks newest first; with before, ids at or above it are skipped.
        for (int i = u.events.size() - 1; i >= 0; i--) {
            Event e = u.events.get(i);
            if (before != null && e.id >= before) continue;
            // A 21st matching event makes next the id of the last one returned; passing it back as
            // before gives the following page. Otherwise next stays null.
            if (data.size() == EVENTS_PAGE) {
                next = data.get(data.size() - 1).id;
                break;
            }
            data.add(e);
        }
        Map<String, Object> page = new HashMap<>();
        page.put("data", data);
        page.put("next", next);
        return page;
    }

    // ---- chest ----

    private static boolean freeAttempt(User u, long now) {
        // True until an attempt on day now / DAY records that day in freeDay, so there is one free
        // attempt per UTC day.
        return u.freeDay != now / DAY;
    }

    private Map<String, Object> chestInfo(User u, long now) {
        JsonObject chest = config.getAsJsonObject("chest");
        // Resets the day's attempt count when the day number changes; this runs on every info
        // call.
        if (u.attemptsDay != now / DAY) {
            u.attemptsDay = now / DAY;
            u.attemptsToday = 0;
        }
        // Sums all prize weights and keeps the weight and payment of the prize named JACKPOT; with
        // no such prize both stay 0.
        long total = 0, jackpotWeight = 0, jackpot = 0;
        for (JsonElement e : chest.getAsJsonArray("prizes")) {
            JsonObject p = e.getAsJsonObject();
            total += num(p, "weight");
            if (str(p, "name").equals("JACKPOT")) {
                jackpotWeight = num(p, "weight");
                jackpot = num(p, "payment");
            }
        }
        boolean free = freeAttempt(u, now);
        // jackpotWinRate is weight over total, e.g. 1 of 200 gives 0.005. expense is 0 while the
        // free attempt remains.
        return Map.of("expense", free ? 0 : num(chest, "price"),
                "jackpotWinRate", (double) jackpotWeight / total,
                "jackpotPayment", jackpot,
                "nextFreeLotteryAttempt", free ? 0 : DAY - now % DAY,
                "canAttempt", u.attemptsToday < num(chest, "maxAttemptsPerDay"));
    }

    private Object chestAttempt(User u, long now) {
        JsonObject chest = config.getAsJsonObject("chest");
        // chestInfo also does the day reset before the limit check.
        if (!(Boolean) chestInfo(u, now).get("canAttempt")) {
            throw new ApiError(400, "ATTEMPTS_LIMIT_EXCEEDED", "no more attempts today");
        }
        // The free attempt goes first; a paid one needs a balance of at least price, checked
        // before charging.
        if (freeAttempt(u, now)) {
            u.freeDay = now / DAY;
        } else if (u.balance < num(chest, "price")) {
            throw new ApiError(400, "NOT_ENOUGH_MONEY", "balance below the chest price");
        } else {
            u.balance -= num(chest, "price");
        }
        u.attemptsToday++;
        long total = 0;
        for (JsonElement e : chest.getAsJsonArray("prizes")) total += num(e.getAsJsonObject(), "weight");
        // Weighted draw: with weights 70, 25 and 5 (total 100), a draw of 80 passes the first
        // prize (80 - 70 = 10), and the second wins (10 - 25 < 0).
        long draw = (long) (random.nextDouble() * total);
        JsonObject prize = null;
        for (JsonElement e : chest.getAsJsonArray("prizes")) {
            prize = e.getAsJsonObject();
            draw -= num(prize, "weight");
            if (draw < 0) break;
        }
        long payment = num(prize, "payment");
        // The prize goes straight to balance, not through earn, so it adds no cashback progress or
        // referral share.
        u.balance += payment;
        event(u, "Chest: " + str(prize, "name") + " +" + payment / 100, now);
        // The lottery info is read after the attempt, so canAttempt and expense already reflect
        // it.
        return Map.of("prizeData", Map.of("name", str(prize, "name"), "payment", payment),
                "lotteryInfoData", chestInfo(u, now), "userBalance", u.balance);
    }

    // ---- cashback ----

    private Map<String, Object> cashback(User u, boolean mustBeStarted) {
        if (mustBeStarted && !u.cashbackStarted) {
            throw new ApiError(400, "CASHBACK_IS_NOT_STARTED_EXCEPTION", "cashback not started");
        }
        // value and valueTotal are whole units with fractions dropped, e.g. 199 hundredths shows
        // as 1.
        return Map.of("count", u.cashbackCount, "totalCount", num(config.getAsJsonObject("cashback"), "count"),
                "value", u.cashbackValue / 100, "valueTotal", u.cashbackTaken / 100);
    }

    private Object cashbackTake(User u, long now) {
        // Called only for its check: it throws when cashback was never started.
        cashback(u, true);
        // Needs the full configured count of earnings since the last take.
        if (u.cashbackCount < num(config.getAsJsonObject("cashback"), "count")) {
            throw new ApiError(400, "CASHBACK_IS_NOT_READY_EXCEPTION", "not enough tasks yet");
        }
        u.balance += u.cashbackValue;
        u.cashbackTaken += u.cashbackValue;
        event(u, "Cashback +" + u.cashbackValue / 100, now);
        // Progress restarts from zero while cashbackStarted stays true, so earnings keep counting.
        u.cashbackCount = 0;
        u.cashbackValue = 0;
        return cashback(u, false);
    }

    // ---- withdrawals ----

    /** Moves a withdrawal on by time and user data: a game name readies it, an untaken code expires. */
    private Withdrawal refresh(User u, Withdrawal w, long now) {
        // A withdrawal waiting for a game name takes the user's current one as its account. It
        // then becomes READY for discrete pay systems, which wait for a code, or PROCESSED for the
        // others.
        if ("NOT_READY".equals(w.state) && "GAME_UID_NOT_DEFINED".equals(w.notReadyReason) && u.gameName != null) {
            w.account = u.gameName;
            w.notReadyReason = null;
            w.state = w.paySystem.get("discrete").getAsBoolean() ? "READY" : "PROCESSED";
            if (w.state.equals("PROCESSED")) w.processedTime = now;
        }
        // Expiry is applied only when a withdrawal is refreshed; ACTIVATED codes are not affected.
        if ("TAKEN".equals(w.giftCode.state) && w.giftCode.expireTime < now) w.giftCode.state = "EXPIRED";
        return w;
    }

    private Map<String, Object> page(User u, Long before, int limit, boolean success, long now) {
        List<Withdrawal> data = new ArrayList<>();
        Integer next = null;
        for (int i = u.withdrawals.size() - 1; i >= 0; i--) {
            // Each withdrawal visited is refreshed first, so states are current even when a filter
            // then skips it.
            Withdrawal w = refresh(u, u.withdrawals.get(i), now);
            // Newest first like events: ids at or above before are skipped, and with success so is
            // anything not PROCESSED.
            if ((before != null && w.id >= before) || (success && !"PROCESSED".equals(w.state))) continue;
            if (data.size() == limit) {
                next = (int) data.get(data.size() - 1).id;
                break;
            }
            data.add(w);
        }
        Map<String, Object> page = new HashMap<>();
        page.put("data", data);
        page.put("next", next);
        page.put("balance", u.balance);
        return page;
    }

    private Object withdrawals(User u, Map<String, String> q, long now) {
        // limit defaults to 50; success=true keeps only PROCESSED withdrawals.
        return page(u, q.containsKey("before") ? Long.valueOf(q.get("before")) : null,
                Integer.parseInt(q.getOrDefault("limit", "50")), "true".equals(q.get("success")), now);
    }

    private Object createWithdrawal(User u, JsonObject body, long now) {
        // A missing or unknown paySystemId and a pay system with withdrawalAvailable false all
        // give INVALID_PAYSYSTEM.
        JsonObject ps = body.has("paySystemId") ? paySystem(num(body, "paySystemId")) : null;
        if (ps == null || !ps.get("withdrawalAvailable").getAsBoolean()) {
            throw new ApiError(400, "INVALID_PAYSYSTEM", "pay system not available");
        }
        // The minimum is rounded up to whole units, e.g. 2.5 becomes 3, and is also the amount
        // when paymentInCurrency is absent.
        int min = (int) Math.ceil(ps.get("minPaymentSumInCurrency").getAsDouble());
        int amount = body.has("paymentInCurrency") ? body.get("paymentInCurrency").getAsInt() : min;
        if (amount < min) throw new ApiError(400, "SUM_LESS_THAN_MINIMAL", "minimum is " + min);
        // The amount is in whole units and the balance in hundredths, so 3 units need a balance of
        // at least 300.
        if (u.balance < amount * 100L) throw new ApiError(400, "NOT_ENOUGH_MONEY", "balance below " + amount);
        u.balance -= amount * 100L;
        u.withdrawn += amount;
        Withdrawal w = new Withdrawal();
        w.id = nextId++;
        w.paySystem = ps;
        w.paymentInCurrency = amount;
        // An account key in the body wins over the game name, even when its value is null.
        w.account = body.has("account") ? str(body, "account") : u.gameName;
        // Pay systems needing a game name wait as NOT_READY until refresh finds one; otherwise
        // discrete ones wait READY for a code, and the rest complete at once.
        if (ps.get("gameNameRequired").getAsBoolean() && (w.account == null || w.account.isBlank())) {
            w.state = "NOT_READY";
            w.notReadyReason = "GAME_UID_NOT_DEFINED";
        } else if (ps.get("discrete").getAsBoolean()) {
            w.state = "READY";
        } else {
            w.state = "PROCESSED";
            w.processedTime = now;
        }
        u.withdrawals.add(w);
        event(u, "Withdrawal " + amount + " (" + str(ps, "title") + ")", now);
        Map<String, Object> answer = new HashMap<>();
        // Same shape as a page: a data list and the new balance.
        answer.put("data", List.of(w));
        answer.put("balance", u.balance);
        return answer;
    }

    /**
     * take: READY (code EMPTY) -> PROCESSED with a code GIVEN; GIVEN -> TAKEN, the code shown until it
     * expires. activate: TAKEN -> ACTIVATED.
     */
    private Object withdrawalAction(User u, long id, String action, long now) {
        Withdrawal w = u.withdrawals.stream().filter(o -> o.id == id).findFirst()
                .orElseThrow(() -> new ApiError(404, "WITHDRAWAL_NOT_FOUND", "no withdrawal " + id));
        // Refreshed first, so a game name that just arrived or a code just past expiry is judged
        // in its current state.
        refresh(u, w, now);
        GiftCode g = w.giftCode;
        // The first take creates the hidden code; the reply's code stays null because only the
        // second take copies it out.
        if (action.equals("take") && "READY".equals(w.state) && g.state.equals("EMPTY")) {
            w.state = "PROCESSED";
            w.processedTime = now;
            g.state = "GIVEN";
            // Three four-character groups, e.g. ABCD-EF23-GH45.
            g.secret = code(4) + "-" + code(4) + "-" + code(4);
        } else if (action.equals("take") && "PROCESSED".equals(w.state) && g.state.equals("GIVEN")) {
            g.state = "TAKEN";
            g.code = g.secret;
            // The code expires giftCodeDays days after the second take, after which activate is
            // refused.
            g.expireTime = now + num(config, "giftCodeDays") * DAY;
        } else if (action.equals("activate") && g.state.equals("TAKEN")) {
            g.state = "ACTIVATED";
            event(u, "Code activated", now);
        } else {
            // Every other combination, such as take on a NOT_READY withdrawal or a repeated
            // activate, is refused.
            throw new ApiError(400, "WRONG_WITHDRAWAL_STATE", action + " not possible in " + w.state + "/" + g.state);
        }
        Map<String, Object> answer = new HashMap<>();
        // Null until the second take.
        answer.put("code", g.code);
        answer.put("withdrawal", w);
        return answer;
    }

    // ---- promo offers ----

    private List<Map<String, Object>> offers(User u) {
        var promos = config.getAsJsonArray("promoOffers");
        // Tracking ids are made once, on the first call, one per promo offer; offers later added
        // to promoOffers get none for this user.
        if (u.trackings.isEmpty()) {
            for (int i = 0; i < promos.size(); i++) u.trackings.put((int) nextId++, i);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        u.trackings.forEach((trackingId, index) -> {
            // Completed offers are left out of the list.
            if (u.completedTrackings.contains(trackingId)) return;
            JsonObject p = promos.get(index).getAsJsonObject();
            boolean direct = p.get("directLink").getAsBoolean();
            Map<String, Object> o = new LinkedHashMap<>();
            for (String k : List.of("title", "description", "disclaimer", "paymentText", "iconUrl")) o.put(k, str(p, k));
            // Offers that are not direct point back at this server's promo/direct with the target
            // URL-encoded, so the click gets a tracking id; this uses baseUrl from start().
            o.put("url", direct ? str(p, "target")
                    : baseUrl + "promo/direct?url=" + URLEncoder.encode(str(p, "target"), StandardCharsets.UTF_8));
            o.put("directLink", direct);
            o.put("trackingId", trackingId);
            list.add(o);
        });
        return list;
    }

    /** Resolves an offer's target to the link that carries the user's tracking id. */
    private Object directLink(User u, String target) {
        // Makes sure the tracking ids exist before matching.
        offers(u);
        for (Map.Entry<Integer, Integer> t : u.trackings.entrySet()) {
            JsonObject p = config.getAsJsonArray("promoOffers").get(t.getValue()).getAsJsonObject();
            if (target.equals(str(p, "target"))) {
                // Appends click_id with & or ? depending on whether the target already has a
                // query: target "o?a=1" with tracking 7 gives "o?a=1&click_id=7". The first offer
                // with an equal target wins, even a completed one.
                return Map.of("url", target + (target.contains("?") ? "&" : "?") + "click_id=" + t.getKey());
            }
        }
        throw new ApiError(404, "UNKNOWN_PROMO_URL", target);
    }

    private Object completeTracking(User u, int trackingId, long now) {
        // Makes sure the tracking ids exist, so a fresh user's id can be found.
        offers(u);
        Integer index = u.trackings.get(trackingId);
        if (index == null) throw new ApiError(404, "TRACKING_NOT_FOUND", "no tracking " + trackingId);
        // Each tracking pays once; a second completion fails.
        if (!u.completedTrackings.add(trackingId)) {
            throw new ApiError(400, "TRACKING_ALREADY_COMPLETED", "tracking " + trackingId);
        }
        JsonObject p = config.getAsJsonArray("promoOffers").get(index).getAsJsonObject();
        long payment = num(p, "payment");
        // Paid through earn, so it also advances cashback and pays the referrer's share.
        earn(u, payment, "Promo offer");
        return Map.of("payment", payment, "balance", u.balance);
    }
}
