/*
 * Holds two scores XOR-masked with a salt in memory. readDatum unmasks them, overwrites each one
 * whose flag bit is set, then remasks both with a fresh 31-bit salt.
 */
package app.game;

import app.util.AppUtil;
import mojo.BitStreamReader;

public final class ScoreDatum extends BaseRecord {
   public int scoreA;
   public int scoreB;
   public int salt;

   @Override
   public final void readDatum(BitStreamReader reader) {
      // Unmasking first keeps scores absent from the stream correct: stored 6 with salt 3 gives 5
      // back before remasking.
      this.scoreA ^= this.salt;
      this.scoreB ^= this.salt;
      if (reader.readBit()) {
         this.scoreA = reader.readInt();
      }

      if (reader.readBit()) {
         this.scoreB = reader.readInt();
      }

      // scores are kept XOR-masked in memory
      int mask = AppUtil.nextBits(31);
      this.salt = mask;
      this.scoreA ^= mask;
      this.scoreB ^= mask;
   }
}
