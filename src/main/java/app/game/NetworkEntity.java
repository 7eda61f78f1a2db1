/*
 * Entity whose position and event link are serialised to and from a byte buffer. readOptional and
 * writeOptional must keep the same order: x, y, mode byte, the source id when mode is nonzero,
 * then stamp and own stats only when mode is 1. getEvent maps the mode to the entity's own stats
 * or to one of the source's records.
 */
package app.game;

import app.util.AppUtil;
import app.util2.ByteBuffer2;

public final class NetworkEntity extends EntityDef {
   public int mode2;
   public EntityDef source;
   public EntityDef origin;
   public EntityDef next;
   public int stamp;
   public final EntityRecord ownStats = new EntityRecord();
   public int visits;
   public int animOffset;
   public long seed;
   public final ByteBuffer2 history = new ByteBuffer2(8192);

   @Override
   public final void readOptional(ByteBuffer2 in) {
      // Any entity read this way becomes visible, which is what hasEffect reports.
      this.visible = true;
      this.x = (short)in.readShort();
      this.y = (short)in.readShort();
      if ((this.mode2 = in.readByte()) != 0) {
         this.source = (EntityDef)GameApp.findObject(in.readLong());
      }

      if (this.mode2 == 1) {
         this.stamp = in.readInt();
         this.ownStats.read(in);
      }

      // If the mode yields no record (a mode above 3, or a source lacking that record), mode drops
      // to 0, so a later write emits no source id.
      if (this.mode2 != 0) {
         EntityRecord stats = this.getEvent();
         if (stats != null) {
            this.description = stats.label;
         } else {
            this.mode2 = 0;
         }
      }

      // Each read sets a fresh animation offset from AppUtil.randomUpTo(30).
      this.animOffset = AppUtil.randomUpTo(30);
   }

   @Override
   public final void writeOptional(ByteBuffer2 out) {
      out.writeShort(this.x);
      out.writeShort(this.y);
      out.writeByte(this.mode2);
      if (this.mode2 != 0) {
         out.writeLong(this.source.id);
      }

      if (this.mode2 == 1) {
         out.writeInt(this.stamp);
         this.ownStats.write(out);
      }

   }

   @Override
   public final boolean hasEffect() {
      return this.visible;
   }

   // mode 1 uses the entity's own stats, modes 2 and 3 borrow a shape of the parent
   public final EntityRecord getEvent() {
      int mode = this.mode2;
      if (mode != 1) {
         if (mode != 2) {
            return mode != 3 ? null : this.source.travelEvent;
         } else {
            return this.source.pendingEvent;
         }
      } else {
         return this.ownStats;
      }
   }
}
