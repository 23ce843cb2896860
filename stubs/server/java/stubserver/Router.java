/*
 * Stand-in for the app's servers (used by tests and the start example): the routes. Every path the
 * app's code calls on any of its hosts is answered here, by path alone (A = /api/v1_01):
 *
 *   POST|PUT|GET /api/v1auth/auth                     sign-in stand-in (social 1/2/3, phone code 4), name
 *   GET  A/{organizations|categories|category-organization|options|buttons|events|actions|
 *          background-colors|about|tags|news}[/{id}]  catalogue lists and items
 *   GET  A/{entity}/deleted                            deleted catalogue items (EntityParser ids)
 *   GET  A/entities/count-newest | count-enhanced      counts changed since updated_at
 *   POST A/news | A/events | A/actions | A/organizations   submissions (multipart, stored unpublished)
 *   POST A/application-bugs                            bug reports
 *   GET  A/news/promoted, A/news/by-tag                news feed
 *   GET  A/recommendation-system/tags | user-tags, POST|GET A/recommendation-system/preferences
 *   GET|POST A/{entity}[/{id}]/ratings                 ratings (posting updates the entity's votes)
 *   GET|POST|DELETE A/mobile-users/avatar
 *   GET|POST A/applications/posts, GET A/applications/posts/{id}, POST .../{id}/shared
 *   GET|POST A/applications_posts/{postId}/comments, PUT|DELETE .../comments/{id}, GET A/comments/{id}
 *   POST|DELETE A/application-post-votes/{id}, POST A/application-post-votes-toggle/{id},
 *   POST A/comment-votes/{id}, POST A/comment-votes-toggle/{id}, GET A/application-post-tags
 *   GET  A/applications/version, GET /applications/version/download
 *   GET  A/shop/organizations[/{id}], A/shop/organizations/kitchens, A/shop/products/categories,
 *        A/shop/organizations/{id}/products/categories, .../products/by-category/{catId},
 *        A/shop/products/{id}, A/shop/currencies
 *   POST|GET A/shop/cart, PUT|DELETE A/shop/cart/item, POST A/shop/order
 *   POST /api/android/mobile_applications/{app}/devices[/show_by_token],
 *   GET|PUT|DELETE /api/devices/{id}, GET /api/devices/{id}/push
 *   POST A/geo-records
 *   GET  /pictures/{name}, /uploads/{name}
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;

import static stubserver.Store.num;
import static stubserver.Store.str;

final class Router {

    private static final String A = "/api/v1_01";
    private static final String CATALOGUE = "(organizations|categories|category-organization|options|buttons|events"
            + "|actions|background-colors|organization_bg_colors|about|tags|news)";
    private static final String POST_TAGS = "applications_posts";

    interface Handler {
        Resp handle(Req r, Matcher m) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<Route>();
    private final Store store;
    private final StubServer server;

    Router(Store store, StubServer server) {
        this.store = store;
        this.server = server;

        // Sign-in
        on("POST", "/api/v1auth/auth", (r, m) -> authPost(r));
        on("PUT", "/api/v1auth/auth", (r, m) -> authPut(r));
        on("GET", "/api/v1auth/auth", (r, m) -> authGet(r));

        // News feed and tags (before the catalogue routes)
        on("GET", A + "/news/promoted", (r, m) -> newsPromoted(r));
        on("GET", A + "/news/by-tag", (r, m) -> newsByTag(r));
        on("GET", A + "/recommendation-system/tags", (r, m) -> list(r, "tags", store.coll("tags").items));
        on("GET", A + "/recommendation-system/user-tags", (r, m) -> userTags(r));
        on("GET", A + "/recommendation-system/preferences", (r, m) -> preferencesGet(r));
        on("POST", A + "/recommendation-system/preferences", (r, m) -> preferencesPost(r));
        on("GET", A + "/application-post-tags",
                (r, m) -> list(r, "tags", store.coll("tags").where("entity_name", POST_TAGS)));

        // Catalogue
        on("GET", A + "/" + CATALOGUE, (r, m) -> list(r, catalogue(m.group(1)), store.coll(catalogue(m.group(1))).items));
        on("GET", A + "/" + CATALOGUE + "/(\\d+)", (r, m) -> item(catalogue(m.group(1)), m.group(2)));
        on("GET", A + "/([a-z_-]+)/deleted", (r, m) -> deleted(r, m.group(1)));
        on("GET", A + "/entities/count-newest", (r, m) -> counts(r, false));
        on("GET", A + "/entities/count-enhanced", (r, m) -> counts(r, true));

        // Submissions and bug reports
        on("POST", A + "/news", (r, m) -> submitNews(r));
        on("POST", A + "/events", (r, m) -> submitEvent(r, false));
        on("POST", A + "/actions", (r, m) -> submitEvent(r, true));
        on("POST", A + "/organizations", (r, m) -> submitOrganization(r));
        on("POST", A + "/application-bugs", (r, m) -> bugReport(r));

        // Ratings and avatar
        on("GET", A + "/([a-z_-]+)(?:/(\\d+))?/ratings", (r, m) -> ratingsGet(r, m.group(1), m.group(2)));
        on("POST", A + "/([a-z_-]+)/(\\d+)/ratings", (r, m) -> ratingPost(r, m.group(1), m.group(2)));
        on("GET", A + "/mobile-users/avatar", (r, m) -> avatarGet(r));
        on("POST", A + "/mobile-users/avatar", (r, m) -> avatarPost(r));
        on("DELETE", A + "/mobile-users/avatar", (r, m) -> avatarDelete(r));

        // Posts, comments, votes
        on("GET", A + "/applications/version", (r, m) -> Resp.json(store.applicationVersion));
        on("GET", "/applications/version/download", (r, m) -> apk());
        on("GET", A + "/applications/posts", (r, m) -> list(r, "posts", store.coll("posts").items));
        on("POST", A + "/applications/posts", (r, m) -> postCreate(r));
        on("GET", A + "/applications/posts/(\\d+)", (r, m) -> item("posts", m.group(1)));
        on("POST", A + "/applications/posts/(\\d+)/shared", (r, m) -> postShare(r, m.group(1)));
        on("GET", A + "/applications_posts/(\\d+)/comments", (r, m) -> commentsGet(r, m.group(1)));
        on("POST", A + "/applications_posts/(\\d+)/comments", (r, m) -> commentPost(r, m.group(1)));
        on("PUT", A + "/applications_posts/(\\d+)/comments/(\\d+)", (r, m) -> commentPut(r, m.group(1), m.group(2)));
        on("DELETE", A + "/applications_posts/(\\d+)/comments/(\\d+)",
                (r, m) -> commentDelete(r, m.group(1), m.group(2)));
        on("GET", A + "/comments/(\\d+)", (r, m) -> item("comments", m.group(1)));
        on("POST", A + "/application-post-votes/(\\d+)", (r, m) -> vote(r, "posts", m.group(1), 1));
        on("DELETE", A + "/application-post-votes/(\\d+)", (r, m) -> vote(r, "posts", m.group(1), -1));
        on("POST", A + "/application-post-votes-toggle/(\\d+)", (r, m) -> vote(r, "posts", m.group(1), 0));
        on("POST", A + "/comment-votes/(\\d+)", (r, m) -> vote(r, "comments", m.group(1), 1));
        on("DELETE", A + "/comment-votes/(\\d+)", (r, m) -> vote(r, "comments", m.group(1), -1));
        on("POST", A + "/comment-votes-toggle/(\\d+)", (r, m) -> vote(r, "comments", m.group(1), 0));

        // Market
        on("GET", A + "/shop/organizations", (r, m) -> list(r, "shop-organizations", store.coll("shop-organizations").items));
        on("GET", A + "/shop/organizations/kitchens", (r, m) -> list(r, "kitchens", store.coll("kitchens").items));
        on("GET", A + "/shop/organizations/(\\d+)", (r, m) -> item("shop-organizations", m.group(1)));
        on("GET", A + "/shop/products/categories",
                (r, m) -> list(r, "product-categories", store.coll("product-categories").items));
        on("GET", A + "/shop/organizations/(\\d+)/products/categories", (r, m) -> list(r, "product-categories",
                store.coll("product-categories").where("delivery_organization_id", existing("shop-organizations", m.group(1)))));
        on("GET", A + "/shop/organizations/(\\d+)/products/by-category/(\\d+)", (r, m) -> products(r, m.group(1), m.group(2)));
        on("GET", A + "/shop/products/(\\d+)", (r, m) -> item("products", m.group(1)));
        on("GET", A + "/shop/currencies", (r, m) -> list(r, "currencies", store.coll("currencies").items));
        on("POST", A + "/shop/cart", (r, m) -> cartPost(r));
        on("GET", A + "/shop/cart", (r, m) -> Resp.json(render("carts", currentCart(owner(r), false))));
        on("PUT", A + "/shop/cart/item", (r, m) -> cartItem(r, false));
        on("DELETE", A + "/shop/cart/item", (r, m) -> cartItem(r, true));
        on("POST", A + "/shop/order", (r, m) -> orderPost(r));

        // Push
        on("POST", "/api/android/mobile_applications/(\\d+)/devices", (r, m) -> deviceRegister(r, m.group(1)));
        on("POST", "/api/android/mobile_applications/(\\d+)/devices/show_by_token", (r, m) -> deviceByToken(r));
        on("GET", "/api/devices/(\\d+)", (r, m) -> item("devices", m.group(1)));
        on("PUT", "/api/devices/(\\d+)", (r, m) -> deviceUpdate(r, m.group(1)));
        on("DELETE", "/api/devices/(\\d+)", (r, m) -> deviceDelete(m.group(1)));
        on("GET", "/api/devices/(\\d+)/push", (r, m) -> pushes(r, m.group(1)));

        // Tracker
        on("POST", A + "/geo-records", (r, m) -> geoRecords(r));

        // Files
        on("GET", "/pictures/([^/]+)", (r, m) -> picture(r, m.group(1)));
        on("GET", "/uploads/([^/]+)", (r, m) -> upload(m.group(1)));

        // Any stored list, for tests

        seedVotes();
    }

    /** Seed votes of organizations and delivery organizations follow the seed ratings. */
    private void seedVotes() {
        for (String entity : new String[]{"organizations", "delivery_organizations"}) {
            for (JsonObject target : entityColl(entity).items) {
                updateVotes(entity, target, false);
            }
        }
    }

    private void on(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    Resp dispatch(Req r) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (m.matches()) {
                pathKnown = true;
                if (route.method.equals(r.method)) {
                    synchronized (store) {
                        return route.handler.handle(r, m);
                    }
                }
            }
        }
        if (pathKnown) {
            throw new HttpError(405, "Метод " + r.method + " не поддерживается.");
        }
        throw new HttpError(404, "Страница не найдена.");
    }

    // =============================================================================================
    // Identity

    /** The caller's user id from the "...-User-Id" / "...-User-Token" headers, null when absent; 401 when wrong. */
    private Long identity(Req r) {
        String id = r.headerBySuffix("-User-Id");
        String token = r.headerBySuffix("-User-Token");
        if (id == null && token == null) {
            return null;
        }
        Long owner = token == null ? null : store.tokens.get(token.trim());
        if (id == null || owner == null || !String.valueOf(owner).equals(id.trim()) || store.user(owner) == null) {
            throw new HttpError(401, "Неверный идентификатор пользователя или токен.");
        }
        return owner;
    }

    private long requireUser(Req r) {
        Long u = identity(r);
        if (u == null) {
            throw new HttpError(401, "Требуется авторизация.");
        }
        return u;
    }

    // =============================================================================================
    // Lists and items

    private Resp list(Req r, String coll, List<JsonObject> source) {
        return list(r, coll, source, null);
    }

    private Resp list(Req r, String coll, List<JsonObject> source, Set<String> ignore) {
        // Identity matters to a list only for user_owns=1.
        Long user = "1".equals(r.query.get("user_owns")) ? Long.valueOf(requireUser(r)) : null;
        ListQuery.Page page = ListQuery.run(source, r.query, store.coll(coll).idKey,
                user == null ? null : String.valueOf(user), ignore);
        return pageResp(coll, page);
    }

    private Resp pageResp(String coll, ListQuery.Page page) {
        JsonArray array = new JsonArray();
        for (JsonObject o : page.items) {
            array.add(render(coll, o));
        }
        return Resp.json(array)
                .header("X-Pagination-Current-Page", String.valueOf(page.page))
                .header("X-Pagination-Page-Count", String.valueOf(page.pageCount))
                .header("X-Pagination-Per-Page", String.valueOf(page.perPage))
                .header("X-Pagination-Total-Count", String.valueOf(page.total));
    }

    private Resp item(String coll, String id) {
        return Resp.json(render(coll, find(coll, id)));
    }

    private JsonObject find(String coll, String id) {
        JsonObject o = store.coll(coll).byId(Long.parseLong(id));
        if (o == null) {
            throw new HttpError(404, "Объект не найден: " + coll + " " + id + ".");
        }
        return o;
    }

    /** The id when the item exists (404 otherwise), for use as a filter value. */
    private String existing(String coll, String id) {
        find(coll, id);
        return id;
    }

    private static String catalogue(String name) {
        return "organization_bg_colors".equals(name) ? "background-colors" : name;
    }

    /** The item as sent, with the fields each list's parser expects filled in. */
    private JsonObject render(String coll, JsonObject o) {
        JsonObject out = store.out(o);
        if ("currencies".equals(coll)) {
            out.remove("id");
        } else if ("organizations".equals(coll)) {
            JsonArray phones = o.has("phones") && o.get("phones").isJsonArray() ? o.getAsJsonArray("phones") : new JsonArray();
            out.addProperty("phones_count", phones.size());
        } else if ("shop-organizations".equals(coll)) {
            for (String k : new String[]{"payment_methods", "payment_card", "kitchen_ids", "phones"}) {
                if (!out.has(k) || !out.get(k).isJsonArray()) {
                    out.add(k, new JsonArray());
                }
            }
        } else if ("posts".equals(coll) || "comments".equals(coll)) {
            JsonObject author = out.has("author") && out.get("author").isJsonObject()
                    ? out.getAsJsonObject("author") : new JsonObject();
            JsonObject user = store.user(num(o, "user_id", 0));
            if (!author.has("name")) {
                author.addProperty("name", Store.displayName(user));
                if (user != null && user.has("avatar")) {
                    author.add("image", store.absolute(user.get("avatar")));
                }
                author.addProperty("type", 0);
            }
            if (num(o, "is_anonymous", 0) == 1) {
                author.addProperty("name", "Аноним");
                author.remove("image");
            }
            if (o.has("user_id")) {
                author.addProperty("user_id", str(o, "user_id"));
                author.addProperty("base_user_id", user != null && user.has("base_user_id")
                        ? str(user, "base_user_id") : str(o, "user_id"));
            }
            out.add("author", author);
        } else if ("ratings".equals(coll)) {
            Store.Coll entities = entityColl(str(o, "entity_name"));
            JsonObject entity = entities == null ? null : entities.byId(num(o, "entity_id", 0));
            if (entity != null && !out.has("entity_title")) {
                out.addProperty("entity_title", str(entity, "title"));
            }
            if (!out.has("author_name")) {
                out.addProperty("author_name", Store.displayName(store.user(num(o, "user_id", 0))));
            }
        }
        return out;
    }

    // =============================================================================================
    // Sign-in

    private Resp authPost(Req r) {
        FormData f = r.form();
        long network = parseLong(f.get("social_network_id"), 0);
        Store.Coll users = store.coll("users");
        if (network >= 1 && network <= 3) {
            String token = f.get("social_token");
            if (blank(token)) {
                throw invalid("social_token", "Необходимо заполнить «social_token».");
            }
            JsonObject user = null;
            for (JsonObject u : users.items) {
                if (num(u, "social_network_id", 0) == network && token.equals(str(u, "social_token"))) {
                    user = u;
                }
            }
            if (user == null) {
                user = new JsonObject();
                user.addProperty("social_network_id", network);
                user.addProperty("social_token", token);
                user.addProperty("social_network_user_id", 7000000 + users.nextId);
                users.add(user);
                user.addProperty("name", "Пользователь " + num(user, "id", 0));
                server.log("new user " + num(user, "id", 0) + " from social network " + network);
            }
            setBaseUser(user, f.get("base_user_id"));
            return Resp.json(authObject(user, store.newToken(num(user, "id", 0)), (int) network));
        }
        if (network == 4) {
            String phone = f.get("phone");
            String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
            if (digits.length() < 5) {
                throw invalid("phone", "Неверный номер телефона.");
            }
            String code = f.get("code");
            if (blank(code)) {
                String generated = String.format("%04d", store.random.nextInt(10000));
                store.phoneCodes.put(digits, generated);
                server.log("phone code for " + phone + ": " + generated);
                return Resp.json(new JsonObject());
            }
            String expected = store.phoneCodes.get(digits);
            if (expected == null || !expected.equals(code.trim())) {
                throw new HttpError(400, "Неверный код подтверждения.");
            }
            store.phoneCodes.remove(digits);
            JsonObject user = null;
            for (JsonObject u : users.items) {
                if (digits.equals(str(u, "phone"))) {
                    user = u;
                }
            }
            if (user == null) {
                user = new JsonObject();
                user.addProperty("social_network_id", 4);
                user.addProperty("phone", digits);
                users.add(user);
                server.log("new user " + num(user, "id", 0) + " by phone " + phone);
            }
            setBaseUser(user, f.get("base_user_id"));
            return Resp.json(authObject(user, store.newToken(num(user, "id", 0)), 4));
        }
        throw invalid("social_network_id", "Неизвестный способ входа.");
    }

    private static void setBaseUser(JsonObject user, String baseUserId) {
        if (!blank(baseUserId)) {
            user.addProperty("base_user_id", baseUserId);
        } else if (!user.has("base_user_id")) {
            user.addProperty("base_user_id", String.valueOf(num(user, "id", 0)));
        }
    }

    /** What SocialNetworkAuthParser reads. */
    private JsonObject authObject(JsonObject user, String token, int network) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", String.valueOf(num(user, "id", 0)));
        o.addProperty("shardIndex", 0);
        o.addProperty("token", token);
        o.addProperty("social_network_id", network);
        if (user.has("social_token")) {
            o.addProperty("social_token", str(user, "social_token"));
        }
        if (user.has("social_network_user_id")) {
            o.addProperty("social_network_user_id", num(user, "social_network_user_id", 0));
        }
        o.add("userpic", user.has("avatar") ? store.absolute(user.get("avatar")) : new JsonPrimitive(""));
        if (user.has("first_name") || user.has("last_name") || user.has("name")) {
            o.addProperty("name", Store.displayName(user));
        }
        copy(user, o, "first_name", "last_name", "phone", "base_user_id");
        return o;
    }

    private JsonObject profile(JsonObject user) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", String.valueOf(num(user, "id", 0)));
        o.addProperty("name", Store.displayName(user));
        copy(user, o, "first_name", "last_name", "phone", "social_network_id", "base_user_id");
        o.add("userpic", user.has("avatar") ? store.absolute(user.get("avatar")) : new JsonPrimitive(""));
        return o;
    }

    private Resp authPut(Req r) {
        long uid = requireUser(r);
        FormData f = r.form();
        checkSameUser(uid, f.get("user_id"), f.get("token"));
        JsonObject user = store.user(uid);
        for (String k : new String[]{"first_name", "last_name"}) {
            String v = f.get(k);
            if (v != null && !"null".equals(v)) {
                user.addProperty(k, v);
            }
        }
        user.addProperty("name", Store.displayName(user));
        user.addProperty("updated_at", Store.now());
        return Resp.json(profile(user));
    }

    private Resp authGet(Req r) {
        Long uid = identity(r);
        if (uid == null) {
            String token = r.query.get("token");
            uid = token == null ? null : store.tokens.get(token);
            if (uid == null) {
                throw new HttpError(401, "Требуется авторизация.");
            }
        }
        checkSameUser(uid, r.query.get("user_id"), r.query.get("token"));
        return Resp.json(profile(store.user(uid)));
    }

    private void checkSameUser(long uid, String userId, String token) {
        if ((!blank(userId) && !userId.trim().equals(String.valueOf(uid)))
                || (!blank(token) && !Long.valueOf(uid).equals(store.tokens.get(token.trim())))) {
            throw new HttpError(401, "Токен не принадлежит пользователю.");
        }
    }

    // =============================================================================================
    // News

    private Resp newsPromoted(Req r) {
        Set<String> ignore = set("promoted_days", "general_days", "max_promoted", "max_general");
        List<JsonObject> all = ListQuery.filter(store.coll("news").items, r.query, "id", null, ignore);
        String sort = r.query.containsKey("sort") ? r.query.get("sort") : "-date";
        long now = Store.now();
        long promotedDays = parseLong(r.query.get("promoted_days"), 0);
        long generalDays = parseLong(r.query.get("general_days"), 0);
        List<JsonObject> promoted = new ArrayList<JsonObject>();
        List<JsonObject> general = new ArrayList<JsonObject>();
        for (JsonObject n : all) {
            boolean isPromoted = num(n, "promoted", 0) > 0;
            long days = isPromoted ? promotedDays : generalDays;
            if (days <= 0 || num(n, "date", 0) >= now - days * 86400) {
                (isPromoted ? promoted : general).add(n);
            }
        }
        List<String> keys = Arrays.asList(sort.split(","));
        ListQuery.sort(promoted, keys, "id");
        ListQuery.sort(general, keys, "id");
        int maxPromoted = ListQuery.intParam(r.query, "max_promoted", 0);
        int maxGeneral = ListQuery.intParam(r.query, "max_general", 20);
        int page = Math.max(1, ListQuery.intParam(r.query, "page", 1));
        List<JsonObject> items = new ArrayList<JsonObject>();
        items.addAll(slice(promoted, (long) (page - 1) * maxPromoted, maxPromoted));
        items.addAll(slice(general, (long) (page - 1) * maxGeneral, maxGeneral));
        int pageCount = Math.max(maxPromoted > 0 ? (promoted.size() + maxPromoted - 1) / maxPromoted : 0,
                maxGeneral > 0 ? (general.size() + maxGeneral - 1) / maxGeneral : 0);
        int total = (maxPromoted > 0 ? promoted.size() : 0) + (maxGeneral > 0 ? general.size() : 0);
        return pageResp("news", new ListQuery.Page(items, page, pageCount, maxPromoted + maxGeneral, total));
    }

    private Resp newsByTag(Req r) {
        String tag = r.query.get("tag_id");
        if (blank(tag)) {
            throw invalid("tag_id", "Необходимо заполнить «tag_id».");
        }
        List<JsonObject> list = ListQuery.filter(store.coll("news").where("tags", tag), r.query, "id", null,
                set("tag_id", "count", "offset"));
        String sort = r.query.containsKey("sort") ? r.query.get("sort") : "-date";
        ListQuery.sort(list, Arrays.asList(sort.split(",")), "id");
        int count = ListQuery.intParam(r.query, "count", 20);
        int offset = Math.max(0, ListQuery.intParam(r.query, "offset", 0));
        List<JsonObject> items = slice(list, offset, count);
        int page = count > 0 ? offset / count + 1 : 1;
        int pageCount = count > 0 ? (list.size() + count - 1) / count : 1;
        return pageResp("news", new ListQuery.Page(items, page, pageCount, count, list.size()));
    }

    private static List<JsonObject> slice(List<JsonObject> list, long from, int count) {
        if (count <= 0 || from >= list.size()) {
            return Collections.emptyList();
        }
        return list.subList((int) from, (int) Math.min(list.size(), from + count));
    }

    private Resp userTags(Req r) {
        JsonObject user = store.user(requireUser(r));
        String entity = r.query.containsKey("entity_name") ? r.query.get("entity_name") : "news";
        JsonArray ids = user.has(entity + "_tag_ids") ? user.getAsJsonArray(entity + "_tag_ids") : new JsonArray();
        return Resp.json(ids);
    }

    private Resp preferencesGet(Req r) {
        JsonObject user = store.user(requireUser(r));
        String entity = r.query.containsKey("entity_name") ? r.query.get("entity_name") : "news";
        JsonObject o = new JsonObject();
        o.addProperty("entity_name", entity);
        o.add("tag_ids", user.has(entity + "_tag_ids") ? user.getAsJsonArray(entity + "_tag_ids") : new JsonArray());
        return Resp.json(o);
    }

    /** The posted tag set replaces the user's subscriptions; an empty set unsubscribes from all. */
    private Resp preferencesPost(Req r) {
        JsonObject user = store.user(requireUser(r));
        FormData f = r.form();
        String entity = blank(f.get("entity_name")) ? "news" : f.get("entity_name");
        JsonArray ids = new JsonArray();
        for (String v : f.indexed("tag_ids")) {
            JsonObject tag = store.coll("tags").byId(parseLong(v, -1));
            if (tag == null || !entity.equals(str(tag, "entity_name"))) {
                throw invalid("tag_ids", "Неизвестный тег: " + v + ".");
            }
            if (!ids.contains(new JsonPrimitive(Long.parseLong(v)))) {
                ids.add(Long.parseLong(v));
            }
        }
        user.add(entity + "_tag_ids", ids);
        user.addProperty("updated_at", Store.now());
        JsonObject o = new JsonObject();
        o.addProperty("entity_name", entity);
        o.add("tag_ids", ids);
        return Resp.json(o);
    }

    // =============================================================================================
    // Catalogue extras

    /** name → [collection, entity_name filter or null, the id key EntityParser reads]. */
    private static String[] entityRef(String name) {
        switch (name) {
            case "organizations": return new String[]{"organizations", null, "organization_id"};
            case "events": return new String[]{"events", null, "event_id"};
            case "actions": return new String[]{"actions", null, "action_id"};
            case "news": return new String[]{"news", null, "news_id"};
            case "organization_ratings": return new String[]{"ratings", "organizations", "id"};
            case "ratings": return new String[]{"ratings", null, "id"};
            case "buttons": return new String[]{"buttons", null, "button_id"};
            case "categories": return new String[]{"categories", null, "category_id"};
            case "organization_bg_colors":
            case "background-colors": return new String[]{"background-colors", null, "id"};
            case "options": return new String[]{"options", null, "option_id"};
            case "category-organization": return new String[]{"category-organization", null, "id"};
            case "about": return new String[]{"about", null, "about_id"};
            case "applications_posts": return new String[]{"posts", null, "id"};
            case "comments": return new String[]{"comments", null, "id"};
            case "application-post-tags": return new String[]{"tags", POST_TAGS, "id"};
            case "tags": return new String[]{"tags", null, "id"};
            case "delivery_organizations": return new String[]{"shop-organizations", null, "id"};
            default: return null;
        }
    }

    private List<JsonObject> entityItems(String[] ref) {
        Store.Coll c = store.coll(ref[0]);
        if (ref[1] == null) {
            return c.items;
        }
        return c.where("entity_name", ref[1]);
    }

    private Resp deleted(Req r, String name) {
        String[] ref = entityRef(name);
        if (ref == null) {
            throw new HttpError(404, "Страница не найдена.");
        }
        Store.Coll c = store.coll(ref[0]);
        List<JsonObject> gone = new ArrayList<JsonObject>();
        for (JsonObject o : entityItems(ref)) {
            if (num(o, "is_deleted", 0) == 1) {
                JsonObject e = new JsonObject();
                e.addProperty(ref[2], num(o, c.idKey, 0));
                e.addProperty("id", num(o, c.idKey, 0));
                e.addProperty("updated_at", num(o, "updated_at", 0));
                e.addProperty("is_deleted", 1);
                gone.add(e);
            }
        }
        ListQuery.Page page = ListQuery.run(gone, r.query, "id", null, null);
        JsonArray array = new JsonArray();
        for (JsonObject o : page.items) {
            array.add(o);
        }
        return Resp.json(array)
                .header("X-Pagination-Current-Page", String.valueOf(page.page))
                .header("X-Pagination-Page-Count", String.valueOf(page.pageCount))
                .header("X-Pagination-Per-Page", String.valueOf(page.perPage))
                .header("X-Pagination-Total-Count", String.valueOf(page.total));
    }

    /** entities[i][name], entities[i][updated_at] → [{name, count}] or [{name, updated, deleted}]. */
    private Resp counts(Req r, boolean enhanced) {
        JsonArray result = new JsonArray();
        for (int i = 0; r.query.containsKey("entities[" + i + "][name]"); ++i) {
            String name = r.query.get("entities[" + i + "][name]");
            long since = parseLong(r.query.get("entities[" + i + "][updated_at]"), 0);
            String[] ref = entityRef(name);
            int updated = 0;
            int deleted = 0;
            if (ref != null) {
                for (JsonObject o : entityItems(ref)) {
                    if (num(o, "updated_at", 0) > since) {
                        if (num(o, "is_deleted", 0) == 1) {
                            ++deleted;
                        } else {
                            ++updated;
                        }
                    }
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            if (enhanced) {
                o.addProperty("updated", updated);
                o.addProperty("deleted", deleted);
            } else {
                o.addProperty("count", updated);
            }
            result.add(o);
        }
        return Resp.json(result);
    }

    // =============================================================================================
    // Submissions

    private static final String THANKS = "Спасибо! Материал отправлен на модерацию.";

    private Resp submitNews(Req r) {
        Long uid = identity(r);
        FormData f = r.form();
        String body = f.get("body");
        String title = f.get("title");
        if (blank(body) && blank(title)) {
            throw invalid("body", "Необходимо заполнить «Текст новости».");
        }
        JsonObject n = new JsonObject();
        n.addProperty("title", blank(title) ? headline(body) : title);
        n.addProperty("body", blank(body) ? title : body);
        copyForm(f, n, "origin_title", "origin_link", "email", "platform_name");
        copyCoordinates(f, n, "latitude", "longitude");
        n.addProperty("date", blank(f.get("date")) ? Store.now() : parseDate(f.get("date"), "date"));
        n.addProperty("promoted", 0);
        n.add("tags", new JsonArray());
        n.addProperty("is_deleted", 0);
        n.addProperty("published", 0);
        addPictures(n, f, uid, "pic");
        setUser(n, uid);
        store.coll("news").add(n);
        return created(n);
    }

    private Resp submitEvent(Req r, boolean action) {
        Long uid = identity(r);
        FormData f = r.form();
        String title = f.get("title");
        if (blank(title)) {
            throw invalid("title", "Необходимо заполнить «Название».");
        }
        JsonObject e = new JsonObject();
        e.addProperty("title", title);
        copyForm(f, e, "address", "info", "phones", "site", "email", "platform_name");
        copyCoordinates(f, e, "latitude", "longitude");
        if (action) {
            long since = blank(f.get("date_since")) ? Store.now() : parseDate(f.get("date_since"), "date_since");
            long before = blank(f.get("date_before")) ? since : parseDate(f.get("date_before"), "date_before");
            e.addProperty("date_since", since);
            e.addProperty("date_before", before);
            e.addProperty("life_time_type", 2);
            e.addProperty("type", "action");
        } else {
            String from = f.get("schedule[0][date_from]");
            if (blank(from)) {
                throw invalid("schedule", "Необходимо указать дату начала.");
            }
            long dateFrom = parseDate(from, "schedule");
            String to = f.get("schedule[0][date_to]");
            long dateTo = blank(to) ? dateFrom : parseDate(to, "schedule");
            JsonArray schedule = new JsonArray();
            JsonObject s = new JsonObject();
            s.addProperty("date_from", dateFrom);
            s.addProperty("date_to", dateTo);
            schedule.add(s);
            e.addProperty("date", dateFrom);
            e.add("schedule", schedule);
            e.addProperty("type", "event");
        }
        e.addProperty("published", 0);
        e.addProperty("promoted", 0);
        e.addProperty("highlight", 0);
        e.addProperty("is_deleted", 0);
        List<String> urls = addPictures(e, f, uid, "avatar");
        JsonArray photos = new JsonArray();
        for (String u : urls) {
            photos.add(u);
        }
        e.add("photos", photos);
        setUser(e, uid);
        store.coll(action ? "actions" : "events").add(e);
        return created(e);
    }

    private Resp submitOrganization(Req r) {
        Long uid = identity(r);
        FormData f = r.form();
        String title = f.get("title");
        if (blank(title)) {
            throw invalid("title", "Необходимо заполнить «Название».");
        }
        List<Long> categories = new ArrayList<Long>();
        for (String v : f.indexed("categories")) {
            if (store.coll("categories").byId(parseLong(v, -1)) == null) {
                throw invalid("categories", "Неизвестная категория: " + v + ".");
            }
            categories.add(Long.parseLong(v));
        }
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        copyForm(f, o, "address", "site", "email", "platform_name");
        o.addProperty("latitude", parseDouble(f.get("lat")));
        o.addProperty("longitude", parseDouble(f.get("lon")));
        JsonArray phones = new JsonArray();
        for (int i = 0; !blank(f.get("phones[" + i + "][phone]")); ++i) {
            JsonObject p = new JsonObject();
            p.addProperty("phone", f.get("phones[" + i + "][phone]"));
            p.addProperty("description", "");
            phones.add(p);
        }
        o.add("phones", phones);
        o.addProperty("votes_count", 0);
        o.addProperty("votes_rating", 0);
        o.addProperty("pos", 1000);
        o.addProperty("bg_color_id", 0);
        o.addProperty("has_discount", 0);
        o.addProperty("work_always", 0);
        o.addProperty("published", 0);
        o.addProperty("is_deleted", 0);
        addPictures(o, f, uid, "image");
        setUser(o, uid);
        store.coll("organizations").add(o);
        for (Long category : categories) {
            JsonObject link = new JsonObject();
            link.addProperty("organization_id", num(o, "id", 0));
            link.addProperty("category_id", category);
            link.addProperty("pos", 1000);
            link.addProperty("is_deleted", 0);
            store.coll("category-organization").add(link);
        }
        return created(o);
    }

    private Resp bugReport(Req r) {
        Long uid = identity(r);
        FormData f = r.form();
        if (blank(f.get("subject")) && blank(f.get("body"))) {
            throw invalid("body", "Необходимо заполнить «Сообщение».");
        }
        JsonObject b = new JsonObject();
        copyForm(f, b, "subject", "body", "entity_name", "entity_id", "user_id", "platform_name",
                "platform_version", "device_model");
        addPictures(b, f, uid, "image");
        setUser(b, uid);
        store.coll("bug-reports").add(b);
        server.log("bug report on " + str(b, "entity_name") + " " + str(b, "entity_id") + ": " + str(b, "body"));
        JsonObject o = new JsonObject();
        o.addProperty("id", num(b, "id", 0));
        o.addProperty("message", "Спасибо! Сообщение об ошибке отправлено.");
        return Resp.json(201, o);
    }

    private Resp created(JsonObject item) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(item, "id", 0));
        o.addProperty("code", 0);
        o.addProperty("message", THANKS);
        return Resp.json(201, o);
    }

    /**
     * Stores the uploaded files; the first becomes item[coverKey], all of them item.pictures
     * ([{type 0, url, title, position}]). Returns their relative URLs.
     */
    private List<String> addPictures(JsonObject item, FormData f, Long uid, String coverKey) {
        List<String> urls = new ArrayList<String>();
        JsonArray pictures = new JsonArray();
        for (FormData.FilePart part : f.files) {
            String url = store.saveUpload(part, uid == null ? null : String.valueOf(uid));
            JsonObject p = new JsonObject();
            p.addProperty("type", 0);
            p.addProperty("url", url);
            p.addProperty("title", "");
            p.addProperty("position", urls.size());
            pictures.add(p);
            urls.add(url);
        }
        if (!urls.isEmpty()) {
            item.addProperty(coverKey, urls.get(0));
            item.add("pictures", pictures);
        }
        return urls;
    }

    private static void setUser(JsonObject item, Long uid) {
        if (uid != null) {
            item.addProperty("user_id", String.valueOf(uid));
        }
    }

    // =============================================================================================
    // Ratings and avatar

    private Store.Coll entityColl(String name) {
        if (name == null) {
            return null;
        }
        switch (name) {
            case "organizations": return store.coll("organizations");
            case "delivery_organizations": return store.coll("shop-organizations");
            case "events": return store.coll("events");
            case "actions": return store.coll("actions");
            case "news": return store.coll("news");
            case "applications_posts": return store.coll("posts");
            default: return null;
        }
    }

    private Resp ratingsGet(Req r, String entity, String id) {
        if (entityColl(entity) == null) {
            throw new HttpError(404, "Страница не найдена.");
        }
        List<JsonObject> list = store.coll("ratings").where("entity_name", entity);
        if (id != null) {
            List<JsonObject> kept = new ArrayList<JsonObject>();
            for (JsonObject o : list) {
                if (num(o, "entity_id", 0) == Long.parseLong(id)) {
                    kept.add(o);
                }
            }
            list = kept;
        }
        return list(r, "ratings", list);
    }

    private Resp ratingPost(Req r, String entity, String id) {
        long uid = requireUser(r);
        Store.Coll entities = entityColl(entity);
        if (entities == null) {
            throw new HttpError(404, "Страница не найдена.");
        }
        JsonObject target = entities.byId(Long.parseLong(id));
        if (target == null) {
            throw new HttpError(404, "Объект не найден: " + entity + " " + id + ".");
        }
        FormData f = r.form();
        long value = parseLong(f.get("rating"), 0);
        if (value < 1 || value > 5) {
            throw invalid("rating", "Оценка должна быть от 1 до 5.");
        }
        JsonObject rating = new JsonObject();
        rating.addProperty("rating", value);
        if (!blank(f.get("note"))) {
            rating.addProperty("note", f.get("note"));
        }
        rating.addProperty("entity_name", entity);
        rating.addProperty("entity_id", Long.parseLong(id));
        rating.addProperty("entity_title", str(target, "title"));
        rating.addProperty("user_id", String.valueOf(uid));
        rating.addProperty("author_name", Store.displayName(store.user(uid)));
        rating.addProperty("status", 9);
        rating.addProperty("is_deleted", 0);
        addPictures(rating, f, uid, "image");
        store.coll("ratings").add(rating);
        updateVotes(entity, target, true);
        JsonObject o = render("ratings", rating);
        o.addProperty("code", 0);
        o.addProperty("message", "Спасибо за отзыв!");
        return Resp.json(201, o);
    }

    /** votes_count and votes_rating of the rated item follow its approved ratings. */
    private void updateVotes(String entity, JsonObject target, boolean touch) {
        long id = num(target, entityColl(entity).idKey, 0);
        int count = 0;
        long sum = 0;
        for (JsonObject o : store.coll("ratings").where("entity_name", entity)) {
            if (num(o, "entity_id", 0) == id && num(o, "status", 9) == 9 && num(o, "is_deleted", 0) != 1) {
                ++count;
                sum += num(o, "rating", 0);
            }
        }
        target.addProperty("votes_count", count);
        target.addProperty("votes_rating", count == 0 ? 0 : Math.round(sum * 10.0 / count) / 10.0);
        if (touch) {
            target.addProperty("updated_at", Store.now());
        }
    }

    private Resp avatarGet(Req r) {
        JsonObject user = store.user(requireUser(r));
        JsonObject o = new JsonObject();
        o.add("avatar", user.has("avatar") ? store.absolute(user.get("avatar")) : new JsonPrimitive(""));
        return Resp.json(o);
    }

    private Resp avatarPost(Req r) {
        long uid = requireUser(r);
        FormData f = r.form();
        if (f.files.isEmpty()) {
            throw invalid("uploaded", "Файл не загружен.");
        }
        JsonObject user = store.user(uid);
        user.addProperty("avatar", store.saveUpload(f.files.get(0), String.valueOf(uid)));
        user.addProperty("updated_at", Store.now());
        JsonObject o = new JsonObject();
        o.add("avatar", store.absolute(user.get("avatar")));
        return Resp.json(o);
    }

    private Resp avatarDelete(Req r) {
        JsonObject user = store.user(requireUser(r));
        user.remove("avatar");
        user.addProperty("updated_at", Store.now());
        return Resp.json(new JsonObject());
    }

    // =============================================================================================
    // Posts, comments, votes

    private Resp postCreate(Req r) {
        long uid = requireUser(r);
        FormData f = r.form();
        String text = f.get("text");
        if (blank(text) && f.files.isEmpty()) {
            throw invalid("text", "Необходимо заполнить «Текст».");
        }
        JsonArray tags = new JsonArray();
        for (String v : f.indexed("tags")) {
            JsonObject tag = store.coll("tags").byId(parseLong(v, -1));
            if (tag == null || !POST_TAGS.equals(str(tag, "entity_name"))) {
                throw invalid("tags", "Неизвестный тег: " + v + ".");
            }
            tags.add(str(tag, "name"));
        }
        JsonObject post = new JsonObject();
        post.addProperty("user_id", String.valueOf(uid));
        post.addProperty("text", blank(text) ? "" : text);
        post.addProperty("status", 9);
        post.addProperty("like_count", 0);
        post.addProperty("comment_count", 0);
        post.addProperty("share_count", 0);
        post.addProperty("is_anonymous", "1".equals(f.get("is_anonymous")) ? 1 : 0);
        post.add("tags", tags);
        post.addProperty("is_deleted", 0);
        if (!f.files.isEmpty()) {
            post.addProperty("image", store.saveUpload(f.files.get(0), String.valueOf(uid)));
        }
        store.coll("posts").add(post);
        post.addProperty("published_at", num(post, "created_at", 0));
        return Resp.json(201, render("posts", post));
    }

    private Resp postShare(Req r, String id) {
        requireUser(r);
        JsonObject post = find("posts", id);
        post.addProperty("share_count", num(post, "share_count", 0) + 1);
        post.addProperty("updated_at", Store.now());
        JsonObject o = new JsonObject();
        o.addProperty("id", num(post, "id", 0));
        o.addProperty("share_count", num(post, "share_count", 0));
        return Resp.json(o);
    }

    private Resp commentsGet(Req r, String postId) {
        List<JsonObject> list = store.coll("comments").where("entity_name", POST_TAGS);
        if (!"0".equals(postId)) {
            find("posts", postId);
            list = ListQuery.filter(list, Collections.singletonMap("entity_id", postId), "id", null, null);
        }
        return list(r, "comments", list);
    }

    private Resp commentPost(Req r, String postId) {
        long uid = requireUser(r);
        JsonObject post = find("posts", postId);
        FormData f = r.form();
        String text = f.get("text");
        if (blank(text) && f.files.isEmpty()) {
            throw invalid("text", "Необходимо заполнить «Текст комментария».");
        }
        int level = 0;
        long parentId = parseLong(f.get("parent_id"), 0);
        if (parentId != 0) {
            JsonObject parent = store.coll("comments").byId(parentId);
            if (parent == null || num(parent, "entity_id", 0) != num(post, "id", 0)) {
                throw invalid("parent_id", "Комментарий, на который дан ответ, не найден.");
            }
            level = (int) num(parent, "level", 0) + 1;
        }
        int position = store.coll("comments").where("entity_id", postId).size() + 1;
        JsonObject c = new JsonObject();
        c.addProperty("parent_id", parentId);
        c.addProperty("entity_name", POST_TAGS);
        c.addProperty("entity_id", num(post, "id", 0));
        c.addProperty("user_id", String.valueOf(uid));
        c.addProperty("text", blank(text) ? "" : text);
        c.addProperty("status", 9);
        c.addProperty("like_count", 0);
        c.addProperty("is_anonymous", "1".equals(f.get("is_anonymous")) ? 1 : 0);
        c.addProperty("is_deleted", 0);
        c.addProperty("position", position);
        c.addProperty("level", level);
        if (!f.files.isEmpty()) {
            c.addProperty("image", store.saveUpload(f.files.get(0), String.valueOf(uid)));
        }
        store.coll("comments").add(c);
        post.addProperty("comment_count", store.commentCount(num(post, "id", 0)));
        post.addProperty("updated_at", Store.now());
        return Resp.json(201, render("comments", c));
    }

    private JsonObject ownComment(long uid, String postId, String id) {
        JsonObject c = find("comments", id);
        if (num(c, "entity_id", 0) != Long.parseLong(postId)) {
            throw new HttpError(404, "Комментарий не найден.");
        }
        if (!String.valueOf(uid).equals(str(c, "user_id"))) {
            throw new HttpError(403, "Можно изменять только свои комментарии.");
        }
        return c;
    }

    private Resp commentPut(Req r, String postId, String id) {
        long uid = requireUser(r);
        JsonObject c = ownComment(uid, postId, id);
        FormData f = r.form();
        if (f.get("text") != null) {
            c.addProperty("text", f.get("text"));
        }
        if (f.get("is_anonymous") != null) {
            c.addProperty("is_anonymous", "1".equals(f.get("is_anonymous")) ? 1 : 0);
        }
        if (!f.files.isEmpty()) {
            c.addProperty("image", store.saveUpload(f.files.get(0), String.valueOf(uid)));
        }
        c.addProperty("updated_at", Store.now());
        return Resp.json(render("comments", c));
    }

    private Resp commentDelete(Req r, String postId, String id) {
        long uid = requireUser(r);
        JsonObject c = ownComment(uid, postId, id);
        c.addProperty("is_deleted", 1);
        c.addProperty("updated_at", Store.now());
        JsonObject post = store.coll("posts").byId(Long.parseLong(postId));
        if (post != null) {
            post.addProperty("comment_count", store.commentCount(Long.parseLong(postId)));
            post.addProperty("updated_at", Store.now());
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", num(c, "id", 0));
        o.addProperty("is_deleted", 1);
        return Resp.json(o);
    }

    /** mode 1 = like (400 when already liked), -1 = remove the like, 0 = toggle. */
    private Resp vote(Req r, String coll, String id, int mode) {
        long uid = requireUser(r);
        JsonObject item = find(coll, id);
        JsonArray likedBy = item.has("_liked_by") ? item.getAsJsonArray("_liked_by") : new JsonArray();
        item.add("_liked_by", likedBy);
        JsonPrimitive me = new JsonPrimitive(String.valueOf(uid));
        boolean liked = likedBy.contains(me);
        if (mode == 1 && liked) {
            throw new HttpError(400, "Вы уже отметили эту запись.");
        }
        boolean like = mode == 0 ? !liked : mode == 1;
        if (like != liked) {
            if (like) {
                likedBy.add(me);
            } else {
                likedBy.remove(me);
            }
            item.addProperty("like_count", Math.max(0, num(item, "like_count", 0) + (like ? 1 : -1)));
            item.addProperty("updated_at", Store.now());
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", Long.parseLong(id));
        o.addProperty("like_count", num(item, "like_count", 0));
        o.addProperty("like", like ? 1 : 0);
        return Resp.json(o);
    }

    void release(String versionNumber, String versionName) {
        JsonObject version = new JsonObject();
        version.addProperty("version_number", versionNumber);
        version.addProperty("version_name", versionName);
        store.applicationVersion = version;
    }

    private Resp apk() {
        Resp resp = new Resp(200, "application/vnd.android.package-archive",
                ("stand-in package, version " + str(store.applicationVersion, "version_name")).getBytes(StubServer.UTF8));
        return resp.header("Content-Disposition", "attachment; filename=\"app.apk\"");
    }

    // =============================================================================================
    // Market

    private Resp products(Req r, String orgId, String categoryId) {
        existing("shop-organizations", orgId);
        existing("product-categories", categoryId);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject p : store.coll("products").items) {
            if (num(p, "organization_id", 0) == Long.parseLong(orgId)
                    && num(p, "category_id", 0) == Long.parseLong(categoryId)) {
                list.add(p);
            }
        }
        return list(r, "products", list);
    }

    /** Carts and orders belong to the caller's user id, or to "" for a caller without identity. */
    private String owner(Req r) {
        Long uid = identity(r);
        return uid == null ? "" : String.valueOf(uid);
    }

    private JsonObject currentCart(String owner, boolean create) {
        for (JsonObject c : store.coll("carts").items) {
            if (owner.equals(str(c, "_owner")) && "open".equals(str(c, "status"))) {
                return c;
            }
        }
        if (!create) {
            throw new HttpError(404, "Корзина не найдена.");
        }
        JsonObject cart = new JsonObject();
        cart.addProperty("_owner", owner);
        cart.addProperty("status", "open");
        cart.add("items", new JsonArray());
        if (owner.length() != 0) {
            cart.addProperty("user_id", owner);
        }
        store.coll("carts").add(cart);
        return cart;
    }

    private JsonObject cartLine(long productId, long count) {
        JsonObject product = store.coll("products").byId(productId);
        if (product == null || num(product, "is_deleted", 0) == 1) {
            throw invalid("cart", "Товар " + productId + " не найден.");
        }
        double price = Store.dbl(product, "price", 0) * (100 - num(product, "discount", 0)) / 100.0;
        JsonObject line = new JsonObject();
        line.addProperty("product_id", productId);
        line.addProperty("count", count);
        line.addProperty("title", str(product, "title"));
        line.addProperty("price", price);
        line.addProperty("sum", price * count);
        line.addProperty("delivery_organization_id", num(product, "organization_id", 0));
        return line;
    }

    private void totals(JsonObject cart) {
        double total = 0;
        for (JsonElement e : cart.getAsJsonArray("items")) {
            total += Store.dbl(e.getAsJsonObject(), "sum", 0);
        }
        cart.addProperty("total", total);
        cart.addProperty("currency", "RUB");
        cart.addProperty("updated_at", Store.now());
    }

    private Resp cartPost(Req r) {
        String owner = owner(r);
        JsonElement body = r.json();
        if (!body.isJsonObject() || !body.getAsJsonObject().has("cart") || !body.getAsJsonObject().get("cart").isJsonArray()) {
            throw invalid("cart", "Ожидается {\"cart\": [{\"product_id\", \"count\"}]}.");
        }
        JsonArray lines = new JsonArray();
        for (JsonElement e : body.getAsJsonObject().getAsJsonArray("cart")) {
            JsonObject in = e.getAsJsonObject();
            long count = num(in, "count", 0);
            if (count > 0) {
                lines.add(cartLine(num(in, "product_id", 0), count));
            }
        }
        for (JsonObject c : store.coll("carts").items) {
            if (owner.equals(str(c, "_owner")) && "open".equals(str(c, "status"))) {
                c.addProperty("status", "replaced");
            }
        }
        JsonObject cart = currentCart(owner, true);
        cart.add("items", lines);
        totals(cart);
        JsonObject o = new JsonObject();
        o.addProperty("id", num(cart, "id", 0));
        // The app takes a reply without a response block as success only when it names device_id.
        o.addProperty("device_id", owner);
        return Resp.json(201, o);
    }

    /** PUT sets the product's count (0 removes it); DELETE takes count away. */
    private Resp cartItem(Req r, boolean remove) {
        String owner = owner(r);
        long productId = parseLong(r.query.get("product_id"), 0);
        long count = parseLong(r.query.get("count"), remove ? Long.MAX_VALUE : 1);
        JsonObject cart = currentCart(owner, !remove);
        JsonArray lines = cart.getAsJsonArray("items");
        JsonObject line = null;
        for (JsonElement e : lines) {
            if (num(e.getAsJsonObject(), "product_id", 0) == productId) {
                line = e.getAsJsonObject();
            }
        }
        long now = line == null ? 0 : num(line, "count", 0);
        long next = remove ? now - count : count;
        if (remove && line == null) {
            throw new HttpError(404, "Товара нет в корзине.");
        }
        if (line != null) {
            lines.remove(line);
        }
        if (next > 0) {
            lines.add(cartLine(productId, next));
        }
        totals(cart);
        return Resp.json(render("carts", cart));
    }

    private Resp orderPost(Req r) {
        String owner = owner(r);
        JsonElement body = r.json();
        JsonObject in = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        JsonObject cart = null;
        for (JsonObject c : store.coll("carts").items) {
            if (owner.equals(str(c, "_owner")) && "open".equals(str(c, "status"))) {
                cart = c;
            }
        }
        if (cart == null || cart.getAsJsonArray("items").size() == 0) {
            throw orderError("Корзина пуста: сначала отправьте корзину.");
        }
        String name = str(in, "customer_name");
        String phone = str(in, "customer_phone");
        if (blank(name) || "null".equals(name.trim())) {
            throw orderError("Необходимо заполнить «Имя».");
        }
        if (blank(phone) || "null".equals(phone.trim())) {
            throw orderError("Необходимо заполнить «Телефон».");
        }
        JsonObject order = new JsonObject();
        order.addProperty("_owner", owner);
        order.addProperty("cart_id", num(cart, "id", 0));
        for (String k : new String[]{"customer_name", "customer_phone", "customer_address", "customer_delivery_comment"}) {
            String v = str(in, k);
            if (!blank(v) && !"null".equals(v.trim())) {
                order.addProperty(k, v.trim());
            }
        }
        order.add("items", cart.getAsJsonArray("items").deepCopy());
        order.addProperty("total", Store.dbl(cart, "total", 0));
        order.addProperty("currency", "RUB");
        JsonArray lines = cart.getAsJsonArray("items");
        if (lines.size() > 0) {
            order.addProperty("delivery_organization_id", num(lines.get(0).getAsJsonObject(), "delivery_organization_id", 0));
        }
        order.addProperty("status", "new");
        if (owner.length() != 0) {
            order.addProperty("user_id", owner);
        }
        store.coll("orders").add(order);
        order.addProperty("order_number", String.format("%d-%04d", 24, num(order, "id", 0)));
        cart.addProperty("status", "ordered");
        cart.addProperty("updated_at", Store.now());
        server.log("order " + str(order, "order_number") + " for " + str(order, "customer_name") + ", total "
                + str(order, "total") + " RUB");
        return Resp.json(201, render("orders", order));
    }

    private static HttpError orderError(String message) {
        return invalid("order", message);
    }

    // =============================================================================================
    // Push

    private JsonObject deviceBody(Req r) {
        JsonElement body = r.json();
        JsonObject o = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        return o.has("device") && o.get("device").isJsonObject() ? o.getAsJsonObject("device") : o;
    }

    private JsonObject deviceByToken(String token) {
        for (JsonObject d : store.coll("devices").items) {
            if (token.equals(str(d, "token"))) {
                return d;
            }
        }
        return null;
    }

    private Resp deviceRegister(Req r, String applicationId) {
        JsonObject in = deviceBody(r);
        String token = str(in, "token");
        if (blank(token)) {
            throw invalid("token", "Необходимо заполнить «token».");
        }
        JsonObject device = deviceByToken(token);
        boolean isNew = device == null;
        if (isNew) {
            device = new JsonObject();
            device.addProperty("application_id", Long.parseLong(applicationId));
            device.addProperty("platform", "android");
        }
        copy(in, device, "token", "user_id", "external_id", "device_name");
        device.addProperty("updated_at", Store.now());
        if (isNew) {
            store.coll("devices").add(device);
            server.log("push device " + num(device, "id", 0) + " registered");
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", num(device, "id", 0));
        return Resp.json(isNew ? 201 : 200, o);
    }

    private Resp deviceByToken(Req r) {
        JsonObject in = deviceBody(r);
        JsonObject device = blank(str(in, "token")) ? null : deviceByToken(str(in, "token"));
        if (device == null) {
            throw new HttpError(404, "Устройство не найдено.");
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", num(device, "id", 0));
        return Resp.json(o);
    }

    private Resp deviceUpdate(Req r, String id) {
        JsonObject device = find("devices", id);
        copy(deviceBody(r), device, "token", "user_id", "external_id", "device_name");
        device.addProperty("updated_at", Store.now());
        JsonObject o = new JsonObject();
        o.addProperty("id", num(device, "id", 0));
        return Resp.json(o);
    }

    private Resp deviceDelete(String id) {
        JsonObject device = find("devices", id);
        store.coll("devices").items.remove(device);
        return Resp.empty(204);
    }

    /** Seed push messages newer than push_message_id, sent within the last `days` days, oldest first, at most `max`. */
    private Resp pushes(Req r, String id) {
        find("devices", id);
        long after = parseLong(r.query.get("push_message_id"), 0);
        long days = parseLong(r.query.get("days"), 0);
        int max = ListQuery.intParam(r.query, "max", 0);
        long now = Store.now();
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject p : store.coll("push-messages").items) {
            long sent = num(p, "sent_at", 0);
            if (num(p, "push_id", 0) > after && sent <= now && (days <= 0 || sent >= now - days * 86400)) {
                list.add(p);
            }
        }
        ListQuery.sort(list, Collections.singletonList("push_id"), "push_id");
        JsonArray array = new JsonArray();
        for (JsonObject p : list) {
            if (max > 0 && array.size() >= max) {
                break;
            }
            JsonObject o = store.out(p);
            o.addProperty("push_id", String.valueOf(num(p, "push_id", 0)));
            o.addProperty("sent_at", String.valueOf(num(p, "sent_at", 0)));
            array.add(o);
        }
        return Resp.json(array);
    }

    // =============================================================================================
    // Tracker, files, test helpers

    private Resp geoRecords(Req r) {
        JsonElement body = r.json();
        JsonArray records = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
        if (body.isJsonObject()) {
            records.add(body);
        } else if (!body.isJsonArray()) {
            throw new HttpError(400, "Ожидается массив объектов.");
        }
        List<JsonObject> accepted = new ArrayList<JsonObject>();
        for (JsonElement e : records) {
            if (!e.isJsonObject()) {
                throw new HttpError(400, "Ожидается массив объектов.");
            }
            accepted.add(e.getAsJsonObject().deepCopy());
        }
        for (JsonObject o : accepted) {
            store.coll("geo-records").add(o);
            server.log("geo record " + str(o, "category") + "/" + str(o, "action") + " from device " + str(o, "device_id"));
        }
        return Resp.empty(201);
    }

    private Resp picture(Req r, String name) throws java.io.IOException {
        int w = Math.max(1, Math.min(2000, ListQuery.intParam(r.query, "w", 320)));
        int h = Math.max(1, Math.min(2000, ListQuery.intParam(r.query, "h", 200)));
        return new Resp(200, "image/png", store.picture(name, w, h));
    }

    private Resp upload(String name) {
        Store.Upload u = store.files.get(name);
        if (u == null) {
            throw new HttpError(404, "Файл не найден.");
        }
        return new Resp(200, u.contentType, u.data);
    }

    // =============================================================================================
    // Small helpers

    private static HttpError invalid(String field, String message) {
        JsonObject o = new JsonObject();
        JsonArray list = new JsonArray();
        list.add(message);
        o.add(field, list);
        return new HttpError(422, o);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static long parseLong(String s, long def) {
        if (blank(s)) {
            return def;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double parseDouble(String s) {
        if (blank(s)) {
            return 0;
        }
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" in the server's zone (GMT+3) → unix seconds; 422 when unreadable. */
    private static long parseDate(String text, String field) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        try {
            return format.parse(text.trim()).getTime() / 1000L;
        } catch (ParseException e) {
            throw invalid(field, "Неверный формат даты: " + text + ".");
        }
    }

    private static String headline(String body) {
        String first = body.trim().split("\\r?\\n")[0];
        return first.length() <= 80 ? first : first.substring(0, 77) + "...";
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) {
            JsonElement v = from.get(k);
            if (v != null && !v.isJsonNull()) {
                to.add(k, v.deepCopy());
            }
        }
    }

    private static void copyForm(FormData f, JsonObject to, String... keys) {
        for (String k : keys) {
            if (!blank(f.get(k))) {
                to.addProperty(k, f.get(k));
            }
        }
    }

    /** lat/lon form fields → the given keys, as the strings the event parsers read. */
    private static void copyCoordinates(FormData f, JsonObject to, String latKey, String lonKey) {
        if (!blank(f.get("lat"))) {
            to.addProperty(latKey, f.get("lat"));
        }
        if (!blank(f.get("lon"))) {
            to.addProperty(lonKey, f.get("lon"));
        }
    }

    private static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }
}
