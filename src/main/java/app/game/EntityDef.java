package app.game;

import mojo.Base;

// A named entity definition: its sprite, display texts and saved state with two
// optional records.
public class EntityDef extends ChildHolder {
    public String name;
    public boolean visible;
    public long id;  // hash of the asset name
    public String title;
    public EntityRecord shapeA;
    public short priority;
    public short groupId;
    public byte mode;
    public short tag;
    public short layer;
    public EntityRecord shapeB;
    public int flags;
    public boolean active;
    

    public boolean hasEffect() { return this.active || this.mode > 0; }

    // Bit 0 of the first byte is the active flag; bits 1 to 3 mark which optional values follow.
    public void readOptional(app.util2.ByteBuffer2 b) {
        // Example: an active entity with shapeA gives 0b0101. Absent values are not cleared, so
        // mode, shapeA and shapeB keep their previous contents.
        int flags = b.readByte();
        this.active = (flags & 0b0001) != 0;
        if ((flags & 0b0010) != 0) this.mode = (byte) b.readByte();
        if ((flags & 0b0100) != 0) {
            this.shapeA = new EntityRecord();
            this.shapeA.read(b);
        }
        if ((flags & 0b1000) != 0) {
            this.shapeB = new EntityRecord();
            this.shapeB.read(b);
        }
    }

    public void writeOptional(app.util2.ByteBuffer2 b) {
        // The records are saved only for an active entity, and mode only when it is positive. Any
        // other state of these fields does not survive a save and restore.
        int flags = (this.active ? 1 : 0) | (this.mode > 0 ? 0b0010 : 0) | (this.active && this.shapeA != null ? 0b0100 : 0) | (this.active && this.shapeB != null ? 0b1000 : 0);
        b.writeByte(flags);
        if ((flags & 0b0010) != 0) b.writeByte(this.mode);
        if ((flags & 0b0100) != 0) this.shapeA.write(b);
        if ((flags & 0b1000) != 0) this.shapeB.write(b);
    }

    @Override
    public final void readDatum(mojo.BitStreamReader r) {
        String assetName = r.readAscii();
        long id = app.util.AppUtil.hashString(assetName);
        // Registered under the hash before the child and texts are read.
        GameApp.objectCache.put(id, this);
        this.id = id;
        // Reads the child itself instead of calling super.readDatum, following the stream order:
        // asset name, child, name, title.
        this.child = (TransformSprite) r.readDatum();
        this.name = Base.NLS(r.readAscii());
        this.title = Base.NLS(r.readAscii());
    }
}
