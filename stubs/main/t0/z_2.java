package t0;

/**
 * Stand-in for Play Games' snapshot (not rebuilt here): the open call for snapshot name (create:
 * make it when missing), and the opened snapshot itself, whose data and description its owner's
 * writes replace.
 */
public final class z_2 {
   public final String name;
   public final boolean create;
   public String owner;
   public byte[] data;
   public String description;

   public z_2(String name, boolean create) {
      this.name = name;
      this.create = create;
   }
}
