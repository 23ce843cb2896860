/*
 * Stand-in for the app's servers (used by tests and the start example): reads request bodies and
 * queries. multipart/form-data (text parts and files such as "uploaded" or "uploaded[0]") and
 * application/x-www-form-urlencoded bodies become one FormData; query strings become a map.
 */
package stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FormData {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** One uploaded file part. */
    static final class FilePart {
        final String field;
        final String fileName;
        final String contentType;
        final byte[] data;

        FilePart(String field, String fileName, String contentType, byte[] data) {
            this.field = field;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** Text fields in body order; the first value of a repeated name wins. */
    final Map<String, String> fields = new LinkedHashMap<String, String>();
    final List<FilePart> files = new ArrayList<FilePart>();

    String get(String name) {
        String v = fields.get(name);
        return v == null ? null : v.trim();
    }

    /** Values of name[0], name[1], ... (or name[1], name[2], ...) in index order; no gaps allowed past the first. */
    List<String> indexed(String name) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < 1000; ++i) {
            String v = get(name + "[" + i + "]");
            if (v == null) {
                if (i == 0) {
                    continue;
                }
                break;
            }
            result.add(v);
        }
        return result;
    }

    /** Parses a body by its Content-Type; an unknown type gives an empty FormData. */
    static FormData parse(String contentType, byte[] body) {
        FormData form = new FormData();
        if (contentType == null || body == null || body.length == 0) {
            return form;
        }
        String lower = contentType.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/")) {
            String boundary = param(contentType, "boundary");
            if (boundary != null) {
                form.parseMultipart(body, boundary);
            }
        } else if (lower.startsWith("application/x-www-form-urlencoded")) {
            form.fields.putAll(parseQuery(new String(body, UTF8)));
        }
        return form;
    }

    /** "a=1&b=x+y" → {a=1, b=x y}; names and values are URL-decoded, the first value wins. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.length() == 0) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!map.containsKey(name)) {
                map.put(name, value);
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Value of a header parameter such as boundary=xyz or name="uploaded[0]". */
    static String param(String header, String name) {
        for (String part : header.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(UTF8);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            readPart(body, start, Math.max(start, end));
            pos = next;
        }
    }

    private void readPart(byte[] body, int start, int end) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
        int dataStart;
        if (headerEnd < 0 || headerEnd > end) {
            headerEnd = indexOf(body, "\n\n".getBytes(UTF8), start);
            if (headerEnd < 0 || headerEnd > end) {
                return;
            }
            dataStart = headerEnd + 2;
        } else {
            dataStart = headerEnd + 4;
        }
        String headers = new String(body, start, headerEnd - start, UTF8);
        String name = null;
        String fileName = null;
        String type = null;
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String h = line.substring(0, colon).trim();
            String v = line.substring(colon + 1).trim();
            if (h.equalsIgnoreCase("Content-Disposition")) {
                name = param(v, "name");
                fileName = param(v, "filename");
            } else if (h.equalsIgnoreCase("Content-Type")) {
                type = v;
            }
        }
        if (name == null) {
            return;
        }
        int length = Math.max(0, end - dataStart);
        byte[] data = new byte[length];
        System.arraycopy(body, dataStart, data, 0, length);
        if (fileName != null) {
            files.add(new FilePart(name, fileName, type, data));
        } else if (!fields.containsKey(name)) {
            fields.put(name, new String(data, UTF8));
        }
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            ++i;
        }
        if (i < b.length && b[i] == '\n') {
            ++i;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; ++i) {
            for (int j = 0; j < pattern.length; ++j) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
