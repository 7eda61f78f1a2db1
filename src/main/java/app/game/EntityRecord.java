/*
 * Saves and restores an entity record's state in a byte layout and also loads it from asset data.
 * readDatum takes its fields from a BitStreamReader, where presence flags guard the entity, the
 * layer and zOrder. write and read use a ByteBuffer2 and must keep the same field order: sheet id,
 * width, effect, the count and indices, layer, timeout, the length-prefixed label, then zOrder's
 * key. Board and UnitMover references are saved as long keys and looked up again through
 * GameApp.findObject.
 */
package app.game;

import mojo.Base;
import mojo.Platform;

import net.hexage.reaper.MainActivity;

// A record owned by an EntityDef; it can be saved to and restored from a ByteBuffer2.
public class EntityRecord extends BaseRecord {
    public Board sheet;
    public short width;
    public short[] indices;
    public short effect = 60;
    public short layer;
    public short timeout;
    public String label;
    public UnitMover zOrder;
    public EntityDef entity;

    @Override
    public void readDatum(mojo.BitStreamReader r) {
        boolean hasEntity = r.readBoolean();
        if (hasEntity) {
            entity = (EntityDef) r.readDatumRef();
        }
        sheet = (Board) r.readDatumRef();
        indices = r.readShortArray();
        boolean hasLayer = r.readBoolean();
        if (hasLayer) {
            layer = (short) r.readUnsignedByte();
        }
        timeout = (short) r.readUnsignedShort();
        label = Base.NLS(r.readAscii());
        boolean hasEffect = r.readBoolean();
        if (hasEffect) {
            zOrder = (UnitMover) r.readDatumRef();
        }
    }

    // Restores the saved state; the label is stored as modified UTF-8.
    public final void read (app.util2.ByteBuffer2 r) {
        // This key is the one write takes from sheet.id, so sheet must be non-null when saving.
        long id = r.readLong();
        this.sheet = (Board) GameApp.findObject(id);
        this.width = (short) r.readUnsignedByte();
        this.effect = (short) r.readUnsignedByte();
        int n = r.readShort();
        // An empty list uses the shared ByteBuffer2.EMPTY_SHORTS array instead of a new one.
        short[] indexArray = n == 0 ? app.util2.ByteBuffer2.EMPTY_SHORTS : new short[n];
        for (int i = 0; i < n; ++i) {
            indexArray[i] = (short) r.readShort();
        }
        this.indices = indexArray;
        this.layer = (short) r.readUnsignedByte();
        this.timeout = (short) r.readByte();
        int byteCount = r.readUnsignedShort();
        String text;
        if (byteCount == 0) {
            text = "";
        } else {
            int pos = r.position;
            byte[] data = (byte[]) r.data;
            int end = byteCount + pos;
            // The whole label must lie within the buffer's limit before either pass reads it.
            if (end > r.limit) {
                throw new RuntimeException();
            }
            // count the characters first
            int charCount = 0;
            int p = pos;
            while (p < end) {
                charCount++;
                // The high nibble of the lead byte gives the length: 12 or 13 means two bytes, 14
                // means three, and any other value counts as one.
                switch ((data[p] & 0xff) >> 4) {
                    case 12:
                    case 13:
                        p += 2;
                        break;
                    case 14:
                        p += 3;
                        break;
                    default:
                        p++;
                        break;
                }
            }
            char[] chars = new char[charCount];
            int count = 0;
            while (pos < end) {
                byte first = data[pos];
                int firstValue = first & 0xff;
                // Lead bytes with a high nibble of 8 to 11 or 15 end in the default case and
                // throw. For example, bytes C3 A9 give (0x29 | 0x03 << 6) = 0xE9.
                switch (firstValue >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        chars[count++] = (char) firstValue;
                        pos++;
                        break;
                    case 12:
                    case 13: {
                        if (pos + 2 > end) {
                            throw new RuntimeException();
                        }
                        byte second = data[pos + 1];
                        if ((second & 0xc0) != 128) {
                            throw new RuntimeException();
                        }
                        chars[count++] = (char) (second & 0x3f | (first & 0x1f) << 6);
                        pos += 2;
                        break;
                    }
                    case 14: {
                        if (pos + 3 > end) {
                            throw new RuntimeException();
                        }
                        byte second = data[pos + 1];
                        byte third = data[pos + 2];
                        if ((second & 0xc0) != 128 || (third & 0xc0) != 128) {
                            throw new RuntimeException();
                        }
                        chars[count++] = (char) (third & 0x3f | ((second & 0x3f) << 6 | (first & 0xf) << 12));
                        pos += 3;
                        break;
                    }
                    default:
                        throw new RuntimeException();
                }
            }
            // The position moves past the label only once it has decoded in full.
            r.position = pos;
            MainActivity activity = Platform.activity;
            text = new String(chars, 0, charCount);
        }
        this.label = Base.NLS(text);
        id = r.readLong();
        this.zOrder = (UnitMover) GameApp.findObject(id);
    }

    // Saves the state in the form read() expects.
    public final void write (app.util2.ByteBuffer2 w) {
        w.writeLong(this.sheet.id);
        w.writeByte(this.width);
        w.writeByte(this.effect);
        short[] indexArray = this.indices;
        w.writeShort(indexArray.length);
        for (int i = 0; i < indexArray.length; ++i) {
            w.writeShort(indexArray[i]);
        }
        w.writeByte(this.layer);
        w.writeByte(this.timeout);
        String text = this.label;
        // A null label is saved with length 0 and comes back as the empty string.
        if (text == null) {
            w.writeShort(0);
        } else {
            int length = text.length();
            int byteCount = 0;
            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if (c >= 0x01 && c <= 0x7f) {
                    byteCount++;
                } else if (c != 0 && (c < 0x80 || c > 0x7ff)) {
                    byteCount += 3;
                } else {
                    byteCount += 2;
                }
                if (byteCount > 65535) {
                    throw new RuntimeException();
                }
            }
            // Both the size limit and the buffer space are checked before the length is written,
            // so a failure leaves no partial label behind.
            if (w.position + 2 + byteCount > w.limit) {
                throw new RuntimeException();
            }
            w.writeShort(byteCount);
            int pos = w.position;
            byte[] data = (byte[]) w.data;
            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if (c >= 0x01 && c <= 0x7f) {
                    data[pos++] = (byte) c;
                } else if (c != 0 && (c < 0x80 || c > 0x7ff)) {
                    data[pos++] = (byte) (c >> 12 & 0xf | 0xe0);
                    data[pos++] = (byte) (c >> 6 & 0x3f | 0x80);
                    data[pos++] = (byte) (c & 0x3f | 0x80);
                } else {
                    data[pos++] = (byte) (c >> 6 & 0x1f | 0xc0);
                    data[pos++] = (byte) (c & 0x3f | 0x80);
                }
            }
            w.position = pos;
        }
        // A missing zOrder is saved as key 0.
        w.writeLong(this.zOrder == null ? 0L : this.zOrder.hashKey);
    }
}
