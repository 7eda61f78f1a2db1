package app.signin;

import mojo.BitStreamReader;
import mojo.Datum;

/**
 * The game's Play Games setup (datum type 16): its achievements and its leaderboards, one per
 * score category. Reading it makes it the sign-in helper's config.
 */
public final class GameData extends Datum {
   public Achievement[] achievements;
   public PendingRequest[] leaderboards;

   /**
    * Layout: achievement count (unsigned byte), each {id (unsigned byte), goal (int), key (ASCII)};
    * leaderboard count (unsigned byte), each {category (byte), key (ASCII)}.
    */
   @Override
   public final void readDatum(final BitStreamReader stream) {
      final int achievementCount = stream.readUnsignedByte();
      this.achievements = new Achievement[achievementCount];
      for (int i = 0; i < achievementCount; ++i) {
         final Achievement achievement = new Achievement();
         achievement.id = stream.readUnsignedByte();
         achievement.goal = stream.readInt();
         achievement.key = stream.readAscii();
         this.achievements[i] = achievement;
      }

      final int boardCount = stream.readUnsignedByte();
      this.leaderboards = new PendingRequest[boardCount];
      for (int i = 0; i < boardCount; ++i) {
         final PendingRequest board = new PendingRequest();
         board.kind = (byte)stream.readByte();
         board.key = stream.readAscii();
         this.leaderboards[i] = board;
      }

      GoogleSignInHelper.config = this;
   }
}
