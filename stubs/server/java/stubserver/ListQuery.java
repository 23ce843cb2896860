/*
 * Stand-in for the app's servers (used by tests and the start example): the list engine shared by
 * every list the server answers. It filters, sorts and pages a list of JSON objects the way the
 * app's Yii2-style queries ask:
 *   sort=field | -field (comma-separated for several keys; "id" means the list's id key),
 *   per-page=N (-1 = all, default 20), page=P (1-based, a page past the end is empty),
 *   field=value | gt:V | gte:V | lt:V | lte:V | neq:V (a value equal to an array item also matches),
 *   start_with=gt:V | gte:V | lt:V | lte:V (applied to the first sort field),
 *   not_deleted=1 (drop is_deleted 1), status=all | published | approved | N (9 = published),
 *   user_owns=1 (only the caller's items: user_id equals the given user).
 * expand, append_columns, fields and _lang are accepted and ignored (the fields are always sent).
 * A filter on a field that no item of the list has is ignored, so extra query words do no harm.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ListQuery {

    static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
            "sort", "per-page", "page", "start_with", "not_deleted", "status", "user_owns",
            "expand", "append_columns", "fields", "_lang"));

    /** One page of a list and the numbers for the X-Pagination-* headers. */
    static final class Page {
        final List<JsonObject> items;
        final int page;
        final int pageCount;
        final int perPage;
        final int total;

        Page(List<JsonObject> items, int page, int pageCount, int perPage, int total) {
            this.items = items;
            this.page = page;
            this.pageCount = pageCount;
            this.perPage = perPage;
            this.total = total;
        }
    }

    private ListQuery() {
    }

    /**
     * Runs the query over source (not changed). idKey is the list's id field; userId is the
     * caller (may be null; user_owns needs it and the caller checks that); ignore names query
     * words the route has already used.
     */
    static Page run(List<JsonObject> source, Map<String, String> query, String idKey, String userId,
                    Set<String> ignore) {
        List<JsonObject> list = filter(source, query, idKey, userId, ignore);

        String sort = query.get("sort");
        List<String> sortKeys = new ArrayList<String>();
        if (sort != null) {
            for (String s : sort.split(",")) {
                if (s.trim().length() != 0) {
                    sortKeys.add(s.trim());
                }
            }
        }
        sort(list, sortKeys, idKey);

        String startWith = query.get("start_with");
        if (startWith != null && startWith.indexOf(':') > 0) {
            String field = sortKeys.isEmpty() ? idKey : field(sortKeys.get(0), idKey);
            List<JsonObject> kept = new ArrayList<JsonObject>();
            for (JsonObject o : list) {
                if (condition(value(o, field, idKey), startWith)) {
                    kept.add(o);
                }
            }
            list = kept;
        }

        return page(list, intParam(query, "per-page", 20), intParam(query, "page", 1));
    }

    /** The items of source that pass the query's filters (no sorting, no paging). */
    static List<JsonObject> filter(List<JsonObject> source, Map<String, String> query, String idKey,
                                   String userId, Set<String> ignore) {
        Set<String> known = new HashSet<String>();
        for (JsonObject o : source) {
            known.addAll(o.keySet());
        }
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject o : source) {
            if (matches(o, query, idKey, userId, ignore, known)) {
                list.add(o);
            }
        }
        return list;
    }

    /** Pages an already filtered and sorted list. perPage -1 (or 0) gives everything on page 1. */
    static Page page(List<JsonObject> list, int perPage, int page) {
        int total = list.size();
        if (page < 1) {
            page = 1;
        }
        if (perPage <= 0) {
            List<JsonObject> items = page == 1 ? list : Collections.<JsonObject>emptyList();
            return new Page(items, page, total > 0 ? 1 : 0, total, total);
        }
        int pageCount = (total + perPage - 1) / perPage;
        long from = (long) (page - 1) * perPage;
        List<JsonObject> items = from >= total ? Collections.<JsonObject>emptyList()
                : list.subList((int) from, (int) Math.min(total, from + perPage));
        return new Page(new ArrayList<JsonObject>(items), page, pageCount, perPage, total);
    }

    static void sort(List<JsonObject> list, final List<String> sortKeys, final String idKey) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                for (String key : sortKeys) {
                    boolean desc = key.startsWith("-");
                    String f = field(desc ? key.substring(1) : key, idKey);
                    int c = compareValues(value(a, f, idKey), value(b, f, idKey));
                    if (c != 0) {
                        return desc ? -c : c;
                    }
                }
                return compareValues(a.get(idKey), b.get(idKey));
            }
        });
    }

    static int intParam(Map<String, String> query, String name, int def) {
        String v = query.get(name);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean matches(JsonObject o, Map<String, String> query, String idKey, String userId,
                                   Set<String> ignore, Set<String> known) {
        for (Map.Entry<String, String> e : query.entrySet()) {
            String key = e.getKey();
            String v = e.getValue();
            if (ignore != null && ignore.contains(key)) {
                continue;
            }
            if ("not_deleted".equals(key)) {
                if ("1".equals(v) && 1 == Store.num(o, "is_deleted", 0)) {
                    return false;
                }
            } else if ("status".equals(key)) {
                if (!known.contains("status") || v == null || v.length() == 0 || "all".equals(v)) {
                    continue;
                }
                String want = "published".equals(v) || "approved".equals(v) ? "9" : v;
                if (!condition(o.get("status"), want)) {
                    return false;
                }
            } else if ("user_owns".equals(key)) {
                if ("1".equals(v) && (userId == null || !userId.equals(Store.str(o, "user_id")))) {
                    return false;
                }
            } else if (!RESERVED.contains(key)) {
                String f = field(key, idKey);
                if (known.contains(f) && !condition(value(o, f, idKey), v)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String field(String name, String idKey) {
        return "id".equals(name) ? idKey : name;
    }

    private static JsonElement value(JsonObject o, String field, String idKey) {
        JsonElement v = o.get(field);
        return v == null && "id".equals(field) ? o.get(idKey) : v;
    }

    /** True when the value meets "gt:V" (etc.) or equals V. */
    static boolean condition(JsonElement value, String cond) {
        if (cond == null) {
            return true;
        }
        String op = "eq";
        String target = cond;
        int colon = cond.indexOf(':');
        if (colon > 0) {
            String p = cond.substring(0, colon);
            if ("gt".equals(p) || "gte".equals(p) || "lt".equals(p) || "lte".equals(p) || "neq".equals(p)
                    || "eq".equals(p)) {
                op = p;
                target = cond.substring(colon + 1);
            }
        }
        if (value != null && value.isJsonArray()) {
            boolean any = false;
            for (JsonElement item : value.getAsJsonArray()) {
                any |= compareValues(item, new JsonPrimitive(target)) == 0;
            }
            return "neq".equals(op) ? !any : any;
        }
        if (value == null || value.isJsonNull()) {
            return "neq".equals(op) ? target.length() != 0 : "eq".equals(op) && target.length() == 0;
        }
        int c = compareValues(value, new JsonPrimitive(target));
        if ("gt".equals(op)) {
            return c > 0;
        } else if ("gte".equals(op)) {
            return c >= 0;
        } else if ("lt".equals(op)) {
            return c < 0;
        } else if ("lte".equals(op)) {
            return c <= 0;
        } else if ("neq".equals(op)) {
            return c != 0;
        }
        return c == 0;
    }

    /** Numbers (and numeric strings) compare as numbers, anything else as text; null is lowest. */
    static int compareValues(JsonElement a, JsonElement b) {
        boolean an = a == null || a.isJsonNull();
        boolean bn = b == null || b.isJsonNull();
        if (an || bn) {
            return an == bn ? 0 : an ? -1 : 1;
        }
        String as = text(a);
        String bs = text(b);
        Double ad = number(as);
        Double bd = number(bs);
        if (ad != null && bd != null) {
            return Double.compare(ad, bd);
        }
        return as.compareTo(bs);
    }

    private static String text(JsonElement e) {
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            return p.isBoolean() ? (p.getAsBoolean() ? "1" : "0") : p.getAsString();
        }
        return e instanceof JsonArray || e instanceof JsonObject ? e.toString() : "";
    }

    private static Double number(String s) {
        if (s.length() == 0 || s.length() > 30) {
            return null;
        }
        char c = s.charAt(0);
        if (!(Character.isDigit(c) || c == '-' || c == '+' || c == '.')) {
            return null;
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
