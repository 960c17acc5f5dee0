/**
 * Holds per-island colony state: the island index, its kind copied from GameCanvas.islandKinds at
 * construction, and five building flags and five unit levels starting false or zero.
 */
public final class Slot {
   public int index;
   public int kind;
   public boolean[] done = new boolean[5];
   int[] levels = new int[5];

   public Slot(int index) {
      this.done[0] = false;
      this.done[1] = false;
      this.done[2] = false;
      this.done[3] = false;
      this.done[4] = false;

      this.levels[0] = 0;
      this.levels[1] = 0;
      this.levels[2] = 0;
      this.levels[3] = 0;
      this.levels[4] = 0;

      this.index = index;
      this.kind = GameCanvas.islandKinds[index];
   }

   
}
