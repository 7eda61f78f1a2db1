/*
 * Reads an item record from a bit stream: a required unit reference, then an optional extra
 * reference.
 */
package app.game;

import mojo.BitStreamReader;

public final class ItemDatum extends BaseRecord {
   public EntityDef unit;
   public UnitMover extra;

   @Override
   public final void readDatum(BitStreamReader reader) {
      this.unit = (EntityDef)reader.readDatumRef();
      // A set bit means an extra reference follows; otherwise extra keeps whatever value it
      // already held.
      if (reader.readBit()) {
         this.extra = (UnitMover)reader.readDatumRef();
      }
   }
}
