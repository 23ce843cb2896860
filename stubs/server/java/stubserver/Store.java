/*
 * Stand-in for the app's servers (used by tests and the start example): the in-memory state. It is
 * loaded from the class-path resource /stubserver/seed.json at start and holds every list the
 * server answers plus what clients post (users and tokens, phone codes, uploads). Seed strings of
 * the form "now", "now-3d", "now+2h", "now-90m", "now-30s" become unix seconds at load, so the
 * seed's dates stay fresh. Pictures named /pictures/<name>.png are drawn here as solid colours.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Store {

    /** A list of JSON objects with its id key and the next id to give out. */
    static final class Coll {
        final String name;
        final String idKey;
        final List<JsonObject> items = new ArrayList<JsonObject>();
        long nextId = 1;

        Coll(String name, String idKey) {
            this.name = name;
            this.idKey = idKey;
        }

        JsonObject byId(long id) {
            for (JsonObject o : items) {
                if (num(o, idKey, -1) == id) {
                    return o;
                }
            }
            return null;
        }

        /** Gives o the next id (and created_at/updated_at = now when absent) and stores it. */
        JsonObject add(JsonObject o) {
            long id = nextId++;
            o.addProperty(idKey, id);
            long now = now();
            if (!o.has("created_at")) {
                o.addProperty("created_at", now);
            }
            if (!o.has("updated_at")) {
                o.addProperty("updated_at", now);
            }
            items.add(o);
            return o;
        }

        List<JsonObject> where(String field, String value) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject o : items) {
                if (ListQuery.condition(o.get(field), value)) {
                    list.add(o);
                }
            }
            return list;
        }
    }

    /** A stored upload, served at /uploads/<name>. */
    static final class Upload {
        final String contentType;
        final byte[] data;

        Upload(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** Collection names and their id keys (the key each list's parser reads). */
    private static final String[][] COLLECTIONS = {
            {"organizations", "id"}, {"categories", "category_id"}, {"category-organization", "id"},
            {"options", "option_id"}, {"buttons", "button_id"}, {"events", "id"}, {"actions", "id"},
            {"background-colors", "id"}, {"about", "id"}, {"tags", "id"}, {"news", "id"},
            {"posts", "id"}, {"comments", "id"}, {"ratings", "id"},
            {"shop-organizations", "id"}, {"kitchens", "id"}, {"product-categories", "id"},
            {"products", "id"}, {"currencies", "id"}, {"carts", "id"}, {"orders", "id"},
            {"bug-reports", "id"}, {"devices", "id"}, {"push-messages", "push_id"},
            {"geo-records", "id"}, {"users", "id"}, {"uploads", "id"},
    };

    private static final Pattern NOW = Pattern.compile("now(?:([+-]\\d+)([smhd]?))?");

    final String base;
    final Map<String, Coll> colls = new LinkedHashMap<String, Coll>();
    JsonObject applicationVersion = new JsonObject();
    /** token → user id */
    final Map<String, Long> tokens = new HashMap<String, Long>();
    /** phone → pending confirmation code */
    final Map<String, String> phoneCodes = new HashMap<String, String>();
    final Map<String, Upload> files = new HashMap<String, Upload>();
    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    final SecureRandom random = new SecureRandom();

    Store(String base) throws IOException {
        this.base = base;
        for (String[] c : COLLECTIONS) {
            colls.put(c[0], new Coll(c[0], c[1]));
        }
        load();
    }

    Coll coll(String name) {
        Coll c = colls.get(name);
        if (c == null) {
            throw new IllegalArgumentException("no collection " + name);
        }
        return c;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private void load() throws IOException {
        InputStream in = Store.class.getResourceAsStream("/stubserver/seed.json");
        if (in == null) {
            throw new IOException("class-path resource /stubserver/seed.json not found");
        }
        JsonObject seed;
        try (Reader r = new InputStreamReader(in, "UTF-8")) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        seed = resolveTimes(seed, now()).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if ("application_version".equals(e.getKey())) {
                applicationVersion = e.getValue().getAsJsonObject();
            } else if (colls.containsKey(e.getKey())) {
                Coll c = colls.get(e.getKey());
                for (JsonElement item : e.getValue().getAsJsonArray()) {
                    JsonObject o = item.getAsJsonObject();
                    long id = num(o, c.idKey, 0);
                    if (id == 0) {
                        c.add(o);
                    } else {
                        c.items.add(o);
                        c.nextId = Math.max(c.nextId, id + 1);
                        if (!o.has("updated_at")) {
                            o.addProperty("updated_at", now());
                        }
                    }
                }
            }
        }
        for (JsonObject u : coll("users").items) {
            if (u.has("token")) {
                tokens.put(str(u, "token"), num(u, "id", 0));
                u.remove("token");
            }
        }
        // Comment counts follow the seed comments.
        for (JsonObject post : coll("posts").items) {
            post.addProperty("comment_count", commentCount(num(post, "id", 0)));
        }
        // Start the id counters of what clients create a little above the seed, so new ids stand out.
        for (String name : new String[]{"posts", "comments", "ratings", "news", "events", "actions",
                "organizations", "users"}) {
            Coll c = coll(name);
            c.nextId = Math.max(c.nextId, 1000);
        }
    }

    int commentCount(long postId) {
        int n = 0;
        for (JsonObject c : coll("comments").items) {
            if (num(c, "entity_id", 0) == postId && "applications_posts".equals(str(c, "entity_name"))
                    && num(c, "is_deleted", 0) != 1) {
                ++n;
            }
        }
        return n;
    }

    private static JsonElement resolveTimes(JsonElement e, long now) {
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                copy.add(m.getKey(), resolveTimes(m.getValue(), now));
            }
            return copy;
        } else if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                copy.add(resolveTimes(x, now));
            }
            return copy;
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = NOW.matcher(e.getAsString());
            if (m.matches()) {
                long offset = m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""));
                String unit = m.group(2) == null ? "" : m.group(2);
                long scale = "d".equals(unit) ? 86400 : "h".equals(unit) ? 3600 : "m".equals(unit) ? 60 : 1;
                return new JsonPrimitive(now + offset * scale);
            }
        }
        return e;
    }

    // ---------------------------------------------------------------------------------------------
    // Users

    JsonObject user(long id) {
        return coll("users").byId(id);
    }

    String newToken(long userId) {
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 16; ++i) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        tokens.put(sb.toString(), userId);
        return sb.toString();
    }

    static String displayName(JsonObject user) {
        if (user == null) {
            return "Гость";
        }
        String first = str(user, "first_name");
        String last = str(user, "last_name");
        String full = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        if (full.length() != 0) {
            return full;
        }
        String name = str(user, "name");
        return name != null && name.length() != 0 ? name : "Пользователь " + num(user, "id", 0);
    }

    // ---------------------------------------------------------------------------------------------
    // Files and pictures

    /** Stores an upload and returns its relative URL (/uploads/<name>). */
    String saveUpload(FormData.FilePart part, String userId) {
        long n = coll("uploads").nextId;
        String clean = part.fileName == null ? "file" : part.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = n + "_" + clean;
        String type = part.contentType;
        if (type == null || type.length() == 0 || "null".equals(type)) {
            type = guessType(clean);
        }
        files.put(name, new Upload(type, part.data));
        JsonObject meta = new JsonObject();
        meta.addProperty("name", name);
        meta.addProperty("url", "/uploads/" + name);
        meta.addProperty("field", part.field);
        meta.addProperty("content_type", type);
        meta.addProperty("size", part.data.length);
        if (userId != null) {
            meta.addProperty("user_id", userId);
        }
        coll("uploads").add(meta);
        return "/uploads/" + name;
    }

    static String guessType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".webp")) {
            return "image/webp";
        } else if (n.endsWith(".txt")) {
            return "text/plain; charset=UTF-8";
        }
        return "application/octet-stream";
    }

    /**
     * A solid-colour PNG for a picture name. A name of six hex digits ("ff8800.png") gives that
     * colour; any other name gets a soft colour of its own, derived from the name.
     */
    synchronized byte[] picture(String name, int width, int height) throws IOException {
        String key = name + "@" + width + "x" + height;
        byte[] cached = pictures.get(key);
        if (cached != null) {
            return cached;
        }
        String stem = name.replaceAll("\\.[A-Za-z]+$", "");
        Color color;
        if (stem.matches("[0-9a-fA-F]{6}")) {
            color = new Color(Integer.parseInt(stem, 16));
        } else {
            float hue = (stem.hashCode() & 0xffff) / 65536f;
            color = Color.getHSBColor(hue, 0.45f, 0.85f);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = color.getRGB();
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        byte[] bytes = out.toByteArray();
        pictures.put(key, bytes);
        return bytes;
    }

    // ---------------------------------------------------------------------------------------------
    // Output

    /**
     * The copy of an item that is sent: keys starting with "_" are dropped, relative /pictures/
     * and /uploads/ URLs get this server's base, and "pictures" / "schedule" arrays become JSON
     * text (the app's parsers read them as strings).
     */
    JsonObject out(JsonObject item) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : item.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("_")) {
                continue;
            }
            JsonElement v = absolute(e.getValue());
            if (("pictures".equals(k) || "schedule".equals(k)) && !v.isJsonPrimitive() && !v.isJsonNull()) {
                v = new JsonPrimitive(v.toString());
            }
            copy.add(k, v);
        }
        return copy;
    }

    JsonElement absolute(JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.startsWith("/pictures/") || s.startsWith("/uploads/")) {
                return new JsonPrimitive(base + s);
            }
        } else if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                copy.add(absolute(x));
            }
            return copy;
        } else if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                copy.add(m.getKey(), absolute(m.getValue()));
            }
            return copy;
        }
        return e;
    }

    // ---------------------------------------------------------------------------------------------
    // JSON helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String key, long def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return def;
        }
        try {
            JsonPrimitive p = e.getAsJsonPrimitive();
            return p.isBoolean() ? (p.getAsBoolean() ? 1 : 0) : (long) Double.parseDouble(p.getAsString().trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    static double dbl(JsonObject o, String key, double def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return def;
        }
        try {
            return Double.parseDouble(e.getAsString().trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            return def;
        }
    }
}
