package app.game;

import mojo.Base;

// A named entity definition: its sprite, display texts and saved state with two
// optional records.
public class EntityDef extends ChildHolder {
    public String name;
    public boolean visible;
    public long id;  // hash of the asset name
    public String description;
    public EntityRecord pendingEvent;
    public short x;
    public short y;
    public byte encounterBonus;
    public short spriteId;
    public short tileIndex;
    public EntityRecord travelEvent;
    public int flags;
    // Set for the locations the map's own list names (GameController.readDatum).
    public boolean reachable;
    

    public boolean hasEffect() { return this.visible || this.encounterBonus > 0; }

    // Bit 0 of the first byte is the visible flag; bits 1 to 3 mark which optional values follow.
    public void readOptional(app.util2.ByteBuffer2 b) {
        // Example: a visible entity with pendingEvent gives 0b0101. Absent values are not cleared,
        // so encounterBonus, pendingEvent and travelEvent keep their previous contents.
        int flags = b.readByte();
        this.visible = (flags & 0b0001) != 0;
        if ((flags & 0b0010) != 0) this.encounterBonus = (byte) b.readByte();
        if ((flags & 0b0100) != 0) {
            this.pendingEvent = new EntityRecord();
            this.pendingEvent.read(b);
        }
        if ((flags & 0b1000) != 0) {
            this.travelEvent = new EntityRecord();
            this.travelEvent.read(b);
        }
    }

    public void writeOptional(app.util2.ByteBuffer2 b) {
        // The records are saved only for a visible entity, and encounterBonus only when it is
        // positive. Any other state of these fields does not survive a save and restore.
        int flags = (this.visible ? 1 : 0) | (this.encounterBonus > 0 ? 0b0010 : 0) | (this.visible && this.pendingEvent != null ? 0b0100 : 0) | (this.visible && this.travelEvent != null ? 0b1000 : 0);
        b.writeByte(flags);
        if ((flags & 0b0010) != 0) b.writeByte(this.encounterBonus);
        if ((flags & 0b0100) != 0) this.pendingEvent.write(b);
        if ((flags & 0b1000) != 0) this.travelEvent.write(b);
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
        this.description = Base.NLS(r.readAscii());
    }
}
