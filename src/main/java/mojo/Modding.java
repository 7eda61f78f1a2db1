/*
 * Serves configuration values parsed from "key = value" text, addressed by endpoint indices.
 * addEndpoint hashes "group/name" and hands out a dense index, reusing it for a repeated name;
 * updateData clears the cached flag of every endpoint in the group and stores each parsed line in
 * contentMap under the hash of "group/key". get resolves an index lazily, caching the value, or
 * null, in the endpoint until its group is updated again. Keys absent from new data keep their
 * earlier values, and the typed getters fall back to their default for a missing value or another
 * type.
 */
package mojo;

import app.util2.DigitTables;
import app.util2.LongObjectMap;
import app.util.AppUtil;
import net.hexage.reaper.MainActivity;

public class Modding {
    /**
     * Both maps are keyed only by the hash of a "group/name" string, so two strings with the same
     * hash share one entry.
     */
    private static final LongObjectMap endpointsMap = new LongObjectMap(150);
    private static final LongObjectMap contentMap = new LongObjectMap(150);
    /**
     * Indexed by endpoint index; its length doubles as endpoints are added.
     */
    private static Endpoint[] endpointsArray;
    private static int endpointCount;

    public static int addEndpoint(String group, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(group);
        sb.append('/');
        sb.append(name);
        // Built the same way as the keys in parseContent, so an endpoint finds the value of the
        // line with that key.
        long dataKey = AppUtil.hashString(sb.toString());

        LongObjectMap map = endpointsMap;
        int probe = map.findSlot(dataKey);
        // A negative slot means the key is not present.
        Endpoint entry = probe >= 0 ? (Endpoint) map.values[probe] : null;

        if (entry != null) {
            // A repeated group and name gets its earlier index.
            return entry.index;
        } else {
            int groupID = endpointCount++;
            Endpoint newEntry = new Endpoint();
            newEntry.index = groupID;
            newEntry.group = group;

            newEntry.key = dataKey;
            map.put(dataKey, newEntry);

            if (endpointsArray == null) {
                endpointsArray = new Endpoint[16];
            } else if (endpointCount == endpointsArray.length) {
                Endpoint[] resized = new Endpoint[endpointCount * 2];
                MainActivity mainActivity = Platform.activity;
                System.arraycopy(endpointsArray, 0, resized, 0, endpointCount);
                endpointsArray = resized;
            }

            endpointsArray[groupID] = newEntry;
            return groupID;
        }
    }

    private static void invalidateEndpoints(String group) {
        // Compare group names and clear valid bit if they match
        if (endpointsArray == null) { return; }
        for (int i = 0; i < endpointCount; i++ ) {
            Endpoint entry = endpointsArray[i];
            if (Platform.stringsEqual(group, entry.group)) {
                // Bit 0 marks a cached value; clearing it makes the next get read contentMap
                // again.
                entry.flags &= ~1;
            }
        }
    }

    public static void updateData(String endpoint, String data) {
        invalidateEndpoints(endpoint);
        // Null data only invalidates; the group's stored values are kept.
        if (data == null) { return; }
        parseContent(endpoint, data);
    }

    private static void parseContent(String group, String data) {
        int pos = 0;
        int end = data.length();

        while (pos < end) {
            // Find end of line
            int eol = data.indexOf('\n', pos);
            // The last line may end without a newline.
            if (eol == -1) eol = end;

            int lineStart = pos;
            int lineEnd = eol;
            pos = eol + 1; // advance past newline

            if (lineStart == lineEnd) continue; // empty line

            // Trim leading whitespace
            while (lineStart < lineEnd && data.charAt(lineStart) <= ' ') {
                // Any char up to ' ', control chars included, counts as whitespace.
                lineStart++;
            }

            // Trim trailing whitespace
            while (--lineEnd > lineStart && data.charAt(lineEnd) <= ' ') {
                // just decrement lineEnd
            }
            // The backward scan stops on the last non-space char; the increment turns that into an
            // exclusive end.
            lineEnd++; // actual end index

            if (lineStart == lineEnd) continue; // all whitespace

            // Check for comment at start
            if (data.charAt(lineStart) == '#') continue;

            // Find '='
            int equalsIdx = data.indexOf('=', lineStart);
            // The search runs past the line, so an '=' on a later line is rejected here.
            if (equalsIdx == -1 || equalsIdx >= lineEnd) continue;

            // Trim spaces before '='
            int keyEnd = equalsIdx - 1;
            while (keyEnd > lineStart && data.charAt(keyEnd) <= ' ') {
                keyEnd--;
            }

            // An '=' with no key before it skips the line.
            if (lineStart == ++keyEnd) continue;

            // Trim spaces after '='
            int valueStart = equalsIdx + 1;
            while (valueStart < lineEnd && data.charAt(valueStart) <= ' ') {
                valueStart++;
            }

            // A line with nothing after '=' is skipped.
            if (valueStart == lineEnd) continue;

            // Build full key string: group + '/' + key
            StringBuilder keyBuilder = new StringBuilder();
            keyBuilder.append(group);
            keyBuilder.append('/');
            keyBuilder.append(data, lineStart, keyEnd);
            String fullKey = keyBuilder.toString();

            data.substring(lineStart, keyEnd);

            // Parse value from the rest of the line
            Object value = parseValue(data, valueStart, lineEnd);

            // Hash the full key and store in content map
            long hash = AppUtil.hashString(fullKey);
            // A later line with the same key, in this or a later update, replaces the value: group
            // "ui" with line "  speed = 0x1F " stores 31 under the hash of "ui/speed".
            contentMap.put(hash, value);
        }
    }

    private static Object parseValue(String data, int start, int end) {
        int length = end - start;

        // regionMatches compares only the value's length, so any non-empty prefix of "true", such
        // as "t", gives TRUE, while longer values fail.
        if (data.regionMatches(start, "true", 0, length)) {
            return Boolean.TRUE;
        }
        // Likewise "f" or "fal" give FALSE.
        if (data.regionMatches(start, "false", 0, length)) {
            return Boolean.FALSE;
        }

        char firstChar = data.charAt(start);
        boolean notNumeric = (firstChar < '0' || firstChar > '9')
                && firstChar != '.'
                && firstChar != '-'
                && firstChar != '+'
                && firstChar != '#';
        // Only values starting with a digit, '.', '-', '+' or '#' are parsed as numbers.
        if (notNumeric) {
            return data.substring(start, end);
        }

        // A '.' anywhere in the value sends it all to Float.parseFloat; its NumberFormatException,
        // like those below, leaves parseValue and parseContent, so later lines are not stored.
        if (data.indexOf('.', start) != -1 && data.indexOf('.', start) < end) {
            return Float.parseFloat(data.substring(start, end));
        }

        char[] digits = DigitTables.DIGITS;
        int pos = start;
        if (pos >= end) {
            throw new NumberFormatException();
        }

        // Optional sign
        char c = data.charAt(pos);
        boolean negative;
        if (c != '-' && c != '+') {
            negative = false;
        } else {
            // A sign with nothing after it is rejected.
            if (++pos == end) {
                throw new NumberFormatException();
            }
            negative = c == '-';
            c = data.charAt(pos);
        }

        // Radix prefix: 0x / 0b / leading zero / '#'
        int radix = 2;
        // The starting radix 2 serves the 0b prefix. After a leading 0, x gives hex, b binary and
        // any other char decimal from that char; '#' gives hex; anything else decimal. & ~0x20
        // makes the prefix check case-blind.
        if (c == '0') {
            int next = pos + 1;
            if (next == end) {
                // A lone 0, signed or not, returns Integer 0.
                return 0;
            }
            int prefix = data.charAt(next) & ~0x20;
            if (prefix != 'X') {
                if (prefix == 'B') {
                    pos += 2;
                } else {
                    pos = next;
                    radix = 10;
                }
            } else {
                pos += 2;
                radix = 16;
            }
        } else if (c != '#') {
            radix = 10;
        } else {
            pos++;
            radix = 16;
        }

        // A prefix with no digits after it, as in "0x", is rejected.
        if (pos == end) {
            throw new NumberFormatException();
        }

        int value = 0;
        while (true) {
            // Letters count from 10 in either case, since 55 is 'A' - 10 and 87 is 'a' - 10; a
            // digit outside the radix is rejected.
            int digit = data.charAt(pos);
            if (digit <= '9') {
                digit -= '0';
            } else if (digit <= 'Z' && digit >= 'A') {
                digit -= 55;
            } else if (digit <= 'z' && digit >= 'a') {
                digit -= 87;
            } else {
                digit = -1;
            }
            if (digit < 0 || digit >= radix) {
                throw new NumberFormatException();
            }
            int next = digit + value * radix;
            if (next < value && next >= 0) {
                throw new NumberFormatException();
            }
            if (++pos >= end) {
                // Top-bit values pass unsigned: "#FFFFFFFF" wraps to -1 and returns -1, while a
                // negative value is accepted only as Integer.MIN_VALUE, as in "-0x80000000".
                if (negative && (next & 0x80000000) != 0 && next != Integer.MIN_VALUE) {
                    throw new NumberFormatException();
                }
                return negative ? -next : next;
            }
            value = next;
        }
    }

    public static int getInt(int i, int def) {
        Object val = get(i);
        // Floats are truncated by intValue; booleans and strings give def.
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    public static float getFloat(int i, float def) {
        Object val = get(i);
        return val instanceof Number ? ((Number) val).floatValue() : def;
    }

    public static Number getNumber(int i) {
        Object val = get(i);
        return val instanceof Number ? (Number) val : null;
    }

    public static String getString(int i, String def) {
        Object val = get(i);
        // Only String values qualify; a number gives def.
        return val instanceof String ? val.toString() : def;
    }

    public static Object get(int i) {
        // The index must come from addEndpoint; any other throws from the array access.
        Endpoint entry = endpointsArray[i];
        if ((entry.flags & 1) != 0) {
            return entry.value;
        } else {
            // Set before the lookup, so a missing key caches null until the group is invalidated.
            entry.flags |= 1;
            LongObjectMap contentMap = Modding.contentMap;
            int probe = contentMap.findSlot(entry.key);
            entry.value = probe >= 0
                    ? contentMap.values[probe]
                    : null;
            return entry.value;
        }
    }
}
