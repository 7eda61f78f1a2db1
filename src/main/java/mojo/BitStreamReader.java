/*
 * Decodes a byte buffer through a forward-moving byte cursor, with a separate bit cursor over
 * 32-bit words. Multi-byte numbers are big-endian, and every read advances position by exactly the
 * bytes it consumed, so calls must follow the order the data was written in. Arrays take a
 * readVarLength prefix and strings an unsigned 16-bit prefix. A zero length returns a shared empty
 * constant or an empty string. readDatum either returns an entry of the datums table or builds a
 * new object through GameHost and lets that object read its own fields from this reader.
 */
package mojo;

import app.game.ItemTableDatum;

import net.hexage.reaper.MainActivity;

public final class BitStreamReader extends Base {
    /**
     * Shared zero-length results returned instead of a new array when a length prefix is 0, so
     * callers receive the same instance each time.
     */
    public static final byte[] BYTE_ARRAY;
    public static final short[] SHORT_ARRAY;
    public static final int[] INT_ARRAY;
    public static final float[] FLOAT_ARRAY;
    public static final String[] STRING_ARRAY;
    /**
     * Byte offset of the next read into data; every byte-oriented method advances it.
     */
    public int position;
    /**
     * Bit offset into bitWords for readBit and readBits, kept separately from position.
     */
    public int bitPosition;
    /**
     * Lookup table indexed by the 16-bit reference values read in readDatum and readDatumRef.
     */
    public Datum[] datums;
    public int[] bitWords;
    public byte[] data;
    public ItemTableDatum datumLibrary;

    /**
     * Starts the byte cursor at pos inside buffer; bitWords, datums and datumLibrary are not set
     * here.
     */
    public BitStreamReader(byte[] buffer, int pos, int length) {
        this.data = buffer;
        this.position = pos;
    }

    public boolean readBit() {
        int wordIndex = this.bitPosition;
        int nextPosition = wordIndex + 1;
        this.bitPosition = nextPosition;
        // Bits are taken least-significant first within each word, so bit index 37 is bit 5 of
        // word 1.
        return ((this.bitWords[wordIndex >> 5] >> (wordIndex & 31) & 1) != 0);
    }

    /**
     * Reads bitCount bits starting at bitPosition, least-significant first, and joins two words
     * when the field crosses a 32-bit boundary. The final mask (1 << bitCount) - 1 supports counts
     * of 1 to 31.
     */
    public int readBits(int bitCount) {
        int bitPosition = this.bitPosition;
        this.bitPosition += bitCount;
        int bitOffset = bitPosition & 31;
        int wordIndex = bitPosition >> 5;
        int bitsLeft = 32 - bitOffset;
        int value = this.bitWords[wordIndex] >> bitOffset;
        // Example: bitPosition 30 and bitCount 4 give bitOffset 30 and bitsLeft 2, so the top two
        // bits of this word become bits 0..1 and the next word's low bits fill in above them.
        if (bitCount > bitsLeft) {
            // value spans two words
            value = this.bitWords[wordIndex + 1] << bitsLeft | value & (1 << bitsLeft) - 1;
        }
        // The mask also removes sign bits that the arithmetic >> brought in from the top of the
        // word.
        return ((1 << bitCount) - 1 & value);
    }

    public boolean readBoolean() {
        return this.readByte() != 0;
    }

    /**
     * Sign-extended, so this returns -128..127; readUnsignedByte gives 0..255.
     */
    public int readByte() {
        return this.data[this.position++];
    }

    /**
     * Copies the n bytes that follow a readVarLength prefix into a new array.
     */
    public byte[] readBytes() {
        int n = this.readVarLength();
        if (n == 0) {
            return BYTE_ARRAY;
        }
        byte[] array = new byte[n];
        MainActivity activity = Platform.activity;
        System.arraycopy(this.data, this.position, array, 0, n);
        this.position += n;
        return array;
    }

    /**
     * Reads a 16-bit reference. readShort sign-extends, so the 32768 test checks the top bit of
     * the 16 bits rather than the sign. Example: 0x8005 calls createObject(5) and lets the new
     * object read its fields, while 0x0005 returns datums[5] and consumes nothing more.
     */
    public Datum readDatum() {
        int ref = this.readShort();
        // high bit clear: reference to an already read datum
        if (((ref & 32768) == 0)) {
            Datum datum = this.datums[ref];
            return datum;
        }
        this.datumLibrary.getClass();
        Datum obj = GameHost.instance.createObject(ref & 32767);
        obj.readDatum(this);
        return obj;
    }

    /**
     * Reads a plain index with no high-bit check, so the value must name an existing datums entry.
     */
    public Datum readDatumRef() {
        return this.datums[this.readShort()];
    }

    /**
     * Builds a bit mask from a count followed by that many bit-index bytes. Example: count 2 with
     * bytes 0 and 3 gives 1 | 8 = 9. Repeated indices change nothing, and Java uses only the low
     * five bits of a shift distance, so index 33 sets bit 1.
     */
    public int readSet() {
        int store = 0;
        int count = this.readUnsignedShort();
        for (int i = 0; i < count; ++i) {
            store |= 1 << (this.data[this.position++] & 255);
        }
        return store;
    }

    /**
     * Big-endian: bytes 0x12 0x34 0x56 0x78 give 0x12345678. The top byte needs no & 255 because
     * its sign-extended bits are shifted out by << 24.
     */
    public int readInt() {
        int pos = this.position;
        this.position = pos + 4;
        int b0 = this.data[pos];
        int b1 = this.data[pos + 1];
        int b2 = this.data[pos + 2];
        return this.data[pos + 3] & 255 | (b0 << 24 | (b1 & 255) << 16 | (b2 & 255) << 8);
    }

    /**
     * Reads a readVarLength count of big-endian ints; the cursor is moved past all of them before
     * decoding.
     */
    public int[] readIntArray() {
        int n = this.readVarLength();
        switch (n) {
            case 0: {
                return BitStreamReader.INT_ARRAY;
            }
        }
        int[] array = new int[n];
        int position = this.position;
        this.position = position + n * 4;
        for (int i = 0; i < n; ++i) {
            int offset = position + i * 4;
            int b0 = this.data[offset];
            int b1 = this.data[offset + 1];
            int b2 = this.data[offset + 2];
            int value = b0 << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | this.data[offset + 3] & 255;
            array[i] = value;
        }
        return array;
    }

    // 15-bit length in two bytes; if the top bit is set, a third byte adds bits 15..22
    public int readVarLength() {
        // Branchless: header is negative when the first byte's top bit is set, so extended is -1
        // and both the extra byte and the third-byte term are kept. Otherwise extended is 0 and
        // that term masks to 0. Example: 0x80 0x05 0x02 gives (2 << 15) | 5 = 65541 and advances
        // 3; 0x01 0x00 gives 256 and advances 2.
        int pos = this.position;
        int header = this.data[pos] << 8 | this.data[pos + 1] & 255;
        int extended = header >> 31;
        this.position = (extended & 1) + 2 + pos;
        return (this.data[pos + 1 + (extended & 1)] & (extended & 255)) << 15 | (header & 32767);
    }

    /**
     * Signed: the high byte keeps its sign, so 0xFF 0xFE gives -2.
     */
    public int readShort() {
        int pos = this.position;
        this.position = pos + 2;
        int high = this.data[pos];
        int low = this.data[pos + 1];
        return high << 8 | (low & 255);
    }

    /**
     * Writes len big-endian shorts into array starting at off and advances 2 * len bytes.
     */
    public void readShortsInto(short[] array, int off, int len) {
        int position = this.position;
        this.position = position + len * 2;
        for (int i = 0; i < len; ++i) {
            int offset = position + i * 2;
            int high = this.data[offset];
            int low = this.data[offset + 1];
            int value = (short) (high << 8 | (low & 255));
            array[off + i] = (short) value;
        }
    }

    public short[] readShortArray() {
        int n = this.readVarLength();
        switch (n) {
            case 0: {
                return BitStreamReader.SHORT_ARRAY;
            }
        }
        short[] array = new short[n];
        int position = this.position;
        this.position = position + n * 2;
        for (int i = 0; i < n; ++i) {
            int offset = position + i * 2;
            int high = this.data[offset];
            int low = this.data[offset + 1];
            int value = (short) (high << 8 | (low & 255));
            array[i] = (short) value;
        }
        return array;
    }

    /**
     * Each byte becomes one char in 0..255 with no multi-byte decoding; the length prefix is an
     * unsigned short.
     */
    public String readAscii() {
        int n = this.readUnsignedShort();
        switch (n) {
            case 0: {
                return "";
            }
        }
        char[] ch = new char[n];
        int start = this.position;
        this.position += n;
        for (int i = 0; i < n; ++i) {
            ch[i] = (char) (this.data[start + i] & 255);
        }
        MainActivity activity = Platform.activity;
        return new String(ch, 0, n);
    }

    /**
     * Reads an unsigned 16-bit count, then that many readAscii strings in sequence.
     */
    public String[] readStrings() {
        int n = this.readUnsignedShort();
        switch (n) {
            case 0: {
                return BitStreamReader.STRING_ARRAY;
            }
        }
        String[] array = new String[n];
        for (int i = 0; i < n; ++i) {
            array[i] = this.readAscii();
        }
        return array;
    }

    // decodes up to three-byte UTF-8 sequences; invalid lead bytes are skipped
    public String readUtf8() {
        int n = this.readUnsignedShort();
        switch (n) {
            case 0: {
                return "";
            }
        }
        int count = 0;
        // Each char takes at least one byte, so n chars is always enough room; count tracks how
        // many chars were produced.
        char[] ch = new char[n];
        int pos = this.position;
        // The cursor moves past all n bytes up front, so dropped bytes do not change where the
        // next read starts.
        this.position += n;
        for (int end = pos + n; pos < end; ) {
            int lead = this.data[pos++] & 255;
            // Lead bytes 0x80..0xBF and 0xF0..0xFF match no case and produce no output.
            switch (lead >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    ch[count++] = (char) lead;
                    continue;
                }
                case 12:
                case 13: {
                    ch[count++] = (char) ((lead & 31) << 6 | (this.data[pos++] & 63));
                    continue;
                }
                case 14: {
                    // Example: E2 82 AC gives (2 << 12) | (2 << 6) | 44 = 0x20AC.
                    lead = ((lead & 15) << 12 | (this.data[pos++] & 63) << 6 | (this.data[pos++] & 63));
                    ch[count++] = (char) lead;
                    continue;
                }
            }
        }
        MainActivity activity = Platform.activity;
        return new String(ch, 0, count);
    }

    public int readUnsignedByte() {
        return this.data[this.position++] & 255;
    }

    public int readUnsignedShort() {
        int pos = this.position;
        this.position += 2;
        return (this.data[pos] & 255) << 8 | (this.data[pos + 1] & 255);
    }

    /**
     * Moves only the byte cursor; bitPosition is not affected.
     */
    public void skip(int delta) {
        this.position += delta;
    }

    static {
        FLOAT_ARRAY = new float[0];
        BYTE_ARRAY = new byte[0];
        SHORT_ARRAY = new short[0];
        INT_ARRAY = new int[0];
        STRING_ARRAY = new String[0];
    }
}
