/*
 * Growable char buffer that appends characters, strings, ints and 16.16 fixed-point values, with
 * templates that substitute "$1". Only chars[0..length) counts: equals, hashCode and toString all
 * use that range, so spare capacity never affects them. Every append goes through ensureCapacity
 * before it writes.
 */
package app.util2;

import mojo.Base;
import mojo.Platform;

import net.hexage.reaper.MainActivity;

public final class TextBuilder extends Base {

    public int length;
    public char[] chars;

    public TextBuilder() {
        this(16);
    }

    public TextBuilder(int capacity) {
        this.chars = new char[capacity];
    }

    public final void appendChar(char c) {
        ensureCapacity(this.length + 1);
        char[] chars = this.chars;
        int length = this.length;
        this.length = length + 1;
        chars[length] = c;
    }

    public final void appendObject(Object value) {
        MainActivity z = Platform.activity;
        String text;
        if (value == null) {
            // A null value appends the four characters null, matching String.valueOf.
            text = "null";
        } else {
            text = value.toString();
        }
        appendRange(text, 0, text.length());
    }

    public final void appendRange(String text, int start, int end) {
        int count = end - start;
        ensureCapacity(this.length + count);
        // getChars writes straight into chars at the current length, after the array has been
        // sized.
        text.getChars(start, end, this.chars, this.length);
        this.length += count;
    }

    public final void appendChars(char[] source, int offset, int count) {
        // ensureCapacity runs first, so arraycopy never writes past the end of chars.
        ensureCapacity(this.length + count);
        char[] chars = this.chars;
        int length = this.length;
        MainActivity z = Platform.activity;
        System.arraycopy(source, offset, chars, length, count);
        this.length += count;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TextBuilder)) {
            return false;
        }
        TextBuilder textBuilder = (TextBuilder) obj;
        int length = this.length;
        // A length mismatch fails early; the loop then compares only the used characters, which
        // keeps equals consistent with hashCode.
        if (length != textBuilder.length) {
            return false;
        }
        char[] chars = this.chars;
        char[] otherChars = textBuilder.chars;
        for (int i = 0; i < length; i++) {
            if (chars[i] != otherChars[i]) {
                return false;
            }
        }
        return true;
    }

    public final void pushChar(char c) {
        ensureCapacity(this.length + 1);
        char[] chars = this.chars;
        int length = this.length;
        this.length = length + 1;
        chars[length] = c;
    }

    public final void appendInt(int value) {
        if (value <= 0) {
            char[] digits = DigitTables.DIGITS;
            // MIN_VALUE has no positive int counterpart, so negating it would overflow; it is
            // appended as text instead.
            if (value == Integer.MIN_VALUE) {
                appendObject("-2147483648");
                return;
            } else if (value == 0) {
                pushChar('0');
                return;
            } else {
                value = -value;
                pushChar('-');
            }
        }
        // digitCount stops at the first POWERS index whose entry is greater than value, capped at
        // 10; the next loop divides by POWERS[digitCount-1] down to POWERS[0], appends each
        // quotient through DIGITS and subtracts it out.
        int digitCount = 1;
        while (true) {
            int[] powers = DigitTables.POWERS;
            if (digitCount >= 10 || value < powers[digitCount]) {
                break;
            }
            digitCount++;
        }
        while (true) {
            digitCount--;
            if (digitCount >= 0) {
                int power = DigitTables.POWERS[digitCount];
                int digit = value / power;
                value -= digit * power;
                pushChar(DigitTables.DIGITS[digit]);
            } else {
                return;
            }
        }
    }

    public final void ensureCapacity(int required) {
        char[] chars = this.chars;
        if (required > chars.length) {
            // The +2 lets a zero-length array grow; capacity 16 that needs 17 becomes 34.
            char[] grown = new char[Math.max(required, (chars.length * 2) + 2)];
            char[] current = this.chars;
            int length = this.length;
            MainActivity z = Platform.activity;
            System.arraycopy(current, 0, grown, 0, length);
            this.chars = grown;
        }
    }

    // FNV-1a over the used characters.
    @Override
    public final int hashCode() {
        char[] chars = this.chars;
        int length = this.length;
        int hash = -2128831035;
        for (int i = 0; i < length; i++) {
            hash = (hash ^ chars[i]) * 16777619;
        }
        return hash;
    }

    // Appends the template with every "$1" replaced by the argument.
    public final void appendTemplate(String template, String argument) {
        int indexOf = template.indexOf("$1", 0);
        if (indexOf == -1) {
            appendObject(template);
            return;
        }
        int length = this.length;
        // Pre-sizing for the whole template covers its literal parts; the argument can still grow
        // the buffer through appendObject.
        ensureCapacity(template.length() + length);
        int start = 0;
        // Example: template a$1b$1 with argument x appends a, x, b, x; start then equals the
        // template length, so no tail is added.
        while (indexOf != -1) {
            appendRange(template, start, indexOf);
            appendObject(argument);
            start = indexOf + 2;
            indexOf = template.indexOf("$1", start);
        }
        int templateLength = template.length();
        if (start < templateLength) {
            appendRange(template, start, templateLength);
        }
    }

    // Appends a 16.16 fixed-point value with up to three decimals.
    public final void appendFixed(int value) {
        if (value < 0) {
            value = -value;
            pushChar('-');
        }
        // Once the sign is handled, the integer part comes from the high 16 bits, and the fraction
        // is scaled by POWERS[3] and truncated.
        appendInt(value >> 16);
        int fraction = value & 65535;
        if (fraction != 0) {
            int[] powers = DigitTables.POWERS;
            int decimals = (powers[3] * fraction) / 65536;
            // A nonzero fraction that scales down to 0 writes no point at all.
            if (decimals > 0) {
                pushChar('.');
                char[] digits = DigitTables.DIGITS;
                int digitCount = 1;
                while (digitCount < 10 && decimals >= powers[digitCount]) {
                    digitCount++;
                }
                // Adds 3 - digitCount leading zeros when digitCount is below 3, so the written
                // fraction has at least three digits.
                for (int i = digitCount; i < 3; i++) {
                    pushChar('0');
                }
                while (true) {
                    digitCount--;
                    if (digitCount >= 0) {
                        int power = powers[digitCount];
                        int digit = decimals / power;
                        decimals -= power * digit;
                        pushChar(digits[digit]);
                    } else {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final String toString() {
        char[] chars = this.chars;
        int length = this.length;
        // Copies only the used characters, and the builder can still be appended to afterwards.
        return new String(chars, 0, length);
    }
}
