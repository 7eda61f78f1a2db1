/*
 * A cursor buffer over data. Big-endian reads and writes of bytes, shorts, ints and longs move
 * position through a byte array, and they throw RuntimeException, with position unchanged, when
 * the step would pass limit. moveGap instead treats data as a char array with a gap from position
 * to gapEnd, so each method needs data to hold its own array type.
 */
package app.util2;

import mojo.Platform;

import net.hexage.reaper.MainActivity;

public final class ByteBuffer2 {

    public static final short[] EMPTY_SHORTS = new short[0];
    /**
     * Holds a byte array for the read, write and clear methods, and a char array once moveGap
     * rebuilds it.
     */
    public Object data;
    /**
     * Exclusive end of the char gap that starts at position; clear zeroes it and moveGap reads and
     * sets it.
     */
    public int gapEnd;
    public int limit;
    public int position;

    public ByteBuffer2(int capacity) {
        this.data = new byte[capacity];
        this.limit = capacity;
    }

    public void clear() {
        this.position = 0;
        this.gapEnd = 0;
        this.limit = ((byte[]) this.data).length;
    }

    public int readByte() {
        int position = this.position;
        if (position + 1 > this.limit) {
            throw new RuntimeException();
        }
        byte[] values = (byte[]) this.data;
        this.position = position + 1;
        // Sign-extends, so a stored 0xFF returns -1; readUnsignedByte returns 255 for it.
        return values[position];
    }

    public int readInt() {
        int position = this.position;
        if (position + 4 > this.limit) {
            throw new RuntimeException();
        }
        this.position = position + 4;
        byte[] values = (byte[]) this.data;
        // The top byte needs no mask because the shift by 24 pushes its sign extension out; the
        // other bytes are masked to stay within 0..255.
        int high = values[position] << 24;
        int next = position + 1;
        return values[position + 3] & 255
                | high
                | ((values[next] & 255) << 16)
                | ((values[next + 1] & 255) << 8);
    }

    public long readLong() {
        int position = this.position;
        if (position + 8 > this.limit) {
            throw new RuntimeException();
        }
        this.position = position + 8;
        byte[] values = (byte[]) this.data;
        long high =
                ((long) (values[position] & 255) << 56)
                        | ((long) (values[position + 1] & 255) << 48)
                        | ((long) (values[position + 2] & 255) << 40)
                        | ((long) (values[position + 3] & 255) << 32);
        return values[position + 7] & 255
                | high
                | ((long) (values[position + 4] & 255) << 24)
                | ((long) (values[position + 5] & 255) << 16)
                | ((long) (values[position + 6] & 255) << 8);
    }

    public int readShort() {
        int position = this.position;
        if (position + 2 > this.limit) {
            throw new RuntimeException();
        }
        this.position = position + 2;
        byte[] values = (byte[]) this.data;
        // The high byte is left signed, so bytes 0xFF 0xFE read as -2 here but as 65534 through
        // readUnsignedShort.
        return values[position + 1] & 255 | (values[position] << 8);
    }

    public int readUnsignedByte() {
        int position = this.position;
        if (position + 1 > this.limit) {
            throw new RuntimeException();
        }
        byte[] values = (byte[]) this.data;
        this.position = position + 1;
        return values[position] & 255;
    }

    public int readUnsignedShort() {
        int position = this.position;
        if (position + 2 > this.limit) {
            throw new RuntimeException();
        }
        this.position = position + 2;
        byte[] values = (byte[]) this.data;
        return values[position + 1] & 255 | ((values[position] & 255) << 8);
    }

    public int remaining() {
        return this.limit - this.position;
    }

    // Treats the data as a char gap buffer and moves the gap to the given index.
    public void moveGap(int index) {
        int position = this.position;
        // Index at the gap start: growing gapEnd by one swallows the character just after the gap,
        // so that character leaves the text without any copying.
        if (index == position) {
            this.gapEnd++;
            return;
        }
        // Index just before the gap: moving position back swallows that character into the gap
        // instead.
        if (index == position - 1) {
            this.position = position - 1;
            return;
        }
        // Otherwise the array is rebuilt with a gap of max(1, limit) slots starting at index, so
        // limit serves here as the gap size.
        int maxLimit = Math.max(1, this.limit);
        int gapSize = this.gapEnd - this.position;
        Object old = this.data;
        // The new length keeps every stored character and swaps the old gap size for maxLimit,
        // since the text length is the old length minus gapSize.
        int length = (maxLimit - gapSize) + ((char[]) old).length;
        char[] grown = new char[length];
        // The character at logical index lands at tailStart, and gapEnd is set one past it at the
        // end, so that character falls inside the gap as in the two quick cases.
        int tailStart = maxLimit + index;
        // Example: chars abcde with position = gapEnd = 3, limit 2 and index 1 give length 7 and
        // tailStart 3; bcde is copied to 3..6 and the visible text becomes a then cde.
        if (gapSize == 0) {
            MainActivity z = Platform.activity;
            System.arraycopy((char[]) old, 0, grown, 0, index);
            System.arraycopy((char[]) this.data, index, grown, tailStart, length - tailStart);
        } else if (index < position) {
            int moved = position - index;
            MainActivity z = Platform.activity;
            System.arraycopy((char[]) old, 0, grown, 0, index);
            System.arraycopy((char[]) this.data, index, grown, tailStart, moved);
            char[] current = (char[]) this.data;
            System.arraycopy(
                    current,
                    this.gapEnd,
                    grown,
                    tailStart + moved,
                    current.length - this.gapEnd);
        } else {
            // Gap left of index: the characters after the old gap, up to the index, move left to
            // fill position..index, and the rest goes after the new gap.
            int moved = index - position;
            MainActivity z = Platform.activity;
            System.arraycopy((char[]) old, 0, grown, 0, position);
            System.arraycopy(
                    (char[]) this.data, this.gapEnd, grown, this.position, moved);
            System.arraycopy(
                    (char[]) this.data,
                    this.gapEnd + moved,
                    grown,
                    tailStart,
                    length - tailStart);
        }
        this.data = grown;
        this.position = index;
        this.gapEnd = tailStart + 1;
    }

    public void skip(int count) {
        int target = this.position + count;
        if (target > this.limit) {
            throw new RuntimeException();
        }
        this.position = target;
    }

    public void writeBytes(byte[] source, int offset, int count) {
        // The OR is negative if any of offset, count, their sum (including int overflow) or the
        // room left in source is negative; offset 2 and count 5 in a 6-byte source give -1 and
        // throw.
        if (((source.length - (offset + count)) | offset | count | (offset + count)) < 0) {
            throw new RuntimeException();
        }
        int position = this.position;
        if (position + count > this.limit) {
            throw new RuntimeException();
        }
        byte[] values = (byte[]) this.data;
        MainActivity z = Platform.activity;
        System.arraycopy(source, offset, values, position, count);
        this.position += count;
    }

    public void writeByte(int value) {
        int position = this.position;
        if (position >= this.limit) {
            throw new RuntimeException();
        }
        byte[] values = (byte[]) this.data;
        this.position = position + 1;
        values[position] = (byte) value;
    }

    public void writeInt(int value) {
        int position = this.position;
        if (position + 4 > this.limit) {
            throw new RuntimeException();
        }
        this.position = position + 4;
        byte[] values = (byte[]) this.data;
        values[position] = (byte) ((value >> 24) & 255);
        int next = position + 1;
        values[next] = (byte) ((value >> 16) & 255);
        values[next + 1] = (byte) ((value >> 8) & 255);
        values[next + 2] = (byte) (value & 255);
    }

    public void writeLong(long value) {
        int position = this.position;
        if (position + 8 > this.limit) {
            throw new RuntimeException();
        }
        this.position = position + 8;
        byte[] values = (byte[]) this.data;
        values[position] = (byte) ((value >> 56) & 255);
        values[position + 1] = (byte) ((value >> 48) & 255);
        values[position + 2] = (byte) ((value >> 40) & 255);
        values[position + 3] = (byte) ((value >> 32) & 255);
        values[position + 4] = (byte) ((value >> 24) & 255);
        values[position + 5] = (byte) ((value >> 16) & 255);
        values[position + 6] = (byte) ((value >> 8) & 255);
        values[position + 7] = (byte) (value & 255);
    }

    public void writeShort(int value) {
        int position = this.position;
        if (position + 2 > this.limit) {
            throw new RuntimeException();
        }
        this.position = position + 2;
        byte[] values = (byte[]) this.data;
        values[position] = (byte) ((value >> 8) & 255);
        values[position + 1] = (byte) (value & 255);
    }

    /**
     * Leaves data null and limit 0, so any read of one or more bytes fails its bounds check before
     * data is touched.
     */
    public ByteBuffer2() {}
}
