/*
 * A small JSON model and parser: each Json wraps one Java value, which is a LinkedHashMap of Json
 * for an object, a List of Json for an array, a String, a Long or Double, a Boolean, or null. read
 * runs the nested Parser, whose value method recurses into objects and arrays while every Parser
 * method moves one shared index through the text. toString walks the same structure back to text
 * through write and quote, so keys come out in the order they were put or parsed.
 */
package org.galteza.util.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON value: an object, array, string, number, boolean or null. Objects keep the order of
 * their keys.
 */
public class Json {

    private final Object value;

    private Json(Object value) {
        this.value = value;
    }

    /**
     * Return a new, empty JSON object
     */
    public static Json object() {
        return new Json(new LinkedHashMap<String, Json>());
    }

    /**
     * Return a JSON string, number or boolean holding the value; null gives the JSON null
     */
    public static Json valueOf(Object value) {
        // An existing Json passes through unchanged, so putting a Json nests it rather than
        // wrapping it again; any other object, null included, becomes a leaf.
        return value instanceof Json ? (Json)value : new Json(value);
    }

    /**
     * Set a key of this object, returning this object
     */
    public Json put(String key, Object value) {
        ((Map<String, Json>)this.value).put(key, valueOf(value));
        // Returning this lets calls chain, as in object().put("a", 1).put("b", "x").
        return this;
    }

    /**
     * Return the value of a key of this object, or null if it has none
     */
    public Json get(String key) {
        // A value that is not an object, such as an array or a string, answers null for every key,
        // just as an object without the key does.
        return value instanceof Map ? ((Map<String, Json>)value).get(key) : null;
    }

    /**
     * Return the number of members of this array or object
     */
    public int size() {
        return value instanceof Map ? ((Map)value).size() : ((List)value).size();
    }

    /**
     * Return the text of this string
     */
    public String stringValue() {
        return (String)value;
    }

    /**
     * Parse JSON text
     * @throws IllegalArgumentException if the text is not JSON
     */
    public static Json read(String text) {
        Parser p = new Parser(text);
        Json json = p.value();
        p.space();
        // After the first value and any trailing whitespace the index must be at the end of the
        // text, so "1 2" fails with index 2 in the message.
        if (p.i != text.length()) {
            throw p.error();
        }
        return json;
    }

    /**
     * Return this value as JSON text
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Json> e : ((Map<String, Json>)value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(e.getKey(), sb);
                sb.append(':');
                e.getValue().write(sb);
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            List<Json> list = (List<Json>)value;
            for (int i=0;i<list.size();i++) {
                if (i > 0) {
                    sb.append(',');
                }
                list.get(i).write(sb);
            }
            sb.append(']');
        } else if (value instanceof String) {
            quote((String)value, sb);
        } else {
            // Long, Double and Boolean print through their own toString, and a null value appends
            // the text null, which is also its JSON form.
            sb.append(value);
        }
    }

    private static void quote(String s, StringBuilder sb) {
        sb.append('"');
        for (int i=0;i<s.length();i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int)c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    private static final class Parser {
        final String s;
        /**
         * Index of the next unread character; each method advances it past what it consumes, and
         * error reports it.
         */
        int i;

        Parser(String s) {
            this.s = s;
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("Invalid JSON at " + i);
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        Json value() {
            space();
            if (i >= s.length()) {
                throw error();
            }
            char c = s.charAt(i);
            if (c == '{') {
                Json json = object();
                // Skips the opening brace; an object with only whitespace inside, as in "{ }", is
                // returned empty here before any key is read.
                i++;
                space();
                if (at(i) == '}') {
                    i++;
                    return json;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    // A repeated key replaces the earlier value but keeps its first position, as
                    // LinkedHashMap does.
                    json.put(key, value());
                    space();
                } while (at(i++) == ',');
                if (s.charAt(i-1) != '}') {
                    throw error();
                }
                return json;
            } else if (c == '[') {
                List<Json> list = new ArrayList<Json>();
                i++;
                space();
                if (at(i) == ']') {
                    i++;
                    return new Json(list);
                }
                do {
                    list.add(value());
                    space();
                } while (at(i++) == ',');
                if (s.charAt(i-1) != ']') {
                    throw error();
                }
                return new Json(list);
            } else if (c == '"') {
                return new Json(string());
            } else if (s.startsWith("true", i)) {
                i += 4;
                return new Json(Boolean.TRUE);
            } else if (s.startsWith("false", i)) {
                i += 5;
                return new Json(Boolean.FALSE);
            } else if (s.startsWith("null", i)) {
                i += 4;
                return new Json(null);
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            try {
                String n = s.substring(start, i);
                // Text made only of an optional minus and digits becomes a Long, so 12 gives 12L;
                // anything else goes to Double, so 1.5e3 gives 1500.0. An empty run, a malformed
                // number or an integer too big for a long throws NumberFormatException, which
                // becomes the parser's error.
                return new Json(n.matches("-?\\d+") ? (Object)Long.valueOf(n) : (Object)Double.valueOf(n));
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw error();
            }
            i++;
        }

        private char at(int j) {
            // The bound is checked before each read, so text that ends early is reported as
            // invalid JSON at its length.
            if (j >= s.length()) {
                throw error();
            }
            return s.charAt(j);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (;;) {
                char c = at(i++);
                if (c == '"') {
                    return sb.toString();
                } else if (c == '\\') {
                    c = at(i++);
                    switch (c) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        // at(i+3) makes sure four characters follow before they are read as one
                        // hex code unit, so a character outside the BMP needs two escapes.
                        case 'u': at(i+3); sb.append((char)Integer.parseInt(s.substring(i, i+4), 16)); i += 4; break;
                        // Any other escaped character stands for itself, which covers quote,
                        // backslash and slash.
                        default: sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
        }
    }
}
