/*
 * Item definition records kept in one static table, looked up by numeric id.
 */
package app.game;

import mojo.Base;

public final class ItemTable extends Base {
  public static ItemTable[] table;
  public int cost;
  public short price;
  public short dmgB;
  public int rarity;
  public String title;
  public Modifier[] parts;
  public String[] lines;
  public short id;
  public short category;
  public short hitW;
  public short hitH;

  public static ItemTable byId(int id) {
    int col = id - 100;
    // Ids 100 to 899 map to slots 0 to 799, e.g. 150 to slot 50; other ids give null.
    return col < 0 || col >= 800 ? null : table[col];
  }

  public static int indexOf(int id) {
    // A separate bucket mapping by integer division, e.g. 250 gives 1.
    return id / 100 - 1;
  }
}
