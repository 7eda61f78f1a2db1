package app.game;

import app.util.AppUtil;
import app.util2.ByteBuffer2;

public final class NetworkEntity extends EntityDef {
   public int mode2;
   public EntityDef parent;
   public EntityDef left;
   public EntityDef right;
   public int variant;
   public final EntityRecord ownStats = new EntityRecord();
   public int frame;
   public int pose;
   public long timestamp;
   public final ByteBuffer2 buffer = new ByteBuffer2(8192);

   @Override
   public final void readOptional(ByteBuffer2 in) {
      this.active = true;
      this.priority = (short)in.readShort();
      this.groupId = (short)in.readShort();
      // Any nonzero mode carries a parent id. The field order must match writeOptional exactly.
      if ((this.mode2 = in.readByte()) != 0) {
         this.parent = (EntityDef)GameApp.findObject(in.readLong());
      }

      if (this.mode2 == 1) {
         this.variant = (short)in.readInt();
         this.ownStats.read(in);
      }

      if (this.mode2 != 0) {
         EntityRecord stats = this.getActiveStats();
         if (stats != null) {
            this.title = stats.label;
         } else {
            // Without usable stats the mode drops to 0, so writeOptional then writes no parent and
            // no stats.
            this.mode2 = 0;
         }
      }

      // The pose is not serialized; each read picks a fresh value.
      this.pose = AppUtil.randomUpTo(30);
   }

   @Override
   public final void writeOptional(ByteBuffer2 out) {
      out.writeShort(this.priority);
      out.writeShort(this.groupId);
      out.writeByte(this.mode2);
      if (this.mode2 != 0) {
         // parent must be set whenever mode2 is nonzero.
         out.writeLong(this.parent.id);
      }

      if (this.mode2 == 1) {
         out.writeInt(this.variant);
         this.ownStats.write(out);
      }

   }

   @Override
   public final boolean hasEffect() {
      return this.active;
   }

   // mode 1 uses the entity's own stats, modes 2 and 3 borrow a shape of the parent
   public final EntityRecord getActiveStats() {
      int mode = this.mode2;
      if (mode != 1) {
         if (mode != 2) {
            return mode != 3 ? null : this.parent.shapeB;
         } else {
            return this.parent.shapeA;
         }
      } else {
         return this.ownStats;
      }
   }
}
