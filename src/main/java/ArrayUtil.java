import java.util.Arrays;

/**
 * Sorting for the histograms, and the record that Find period compares the grid against.
 */
public class ArrayUtil {
  public static int[][] period;
  public static int periodMask;
  public static int periodStart;

  public static void sort(int[] values) {
    Arrays.sort(values);
  }

  /**
   * Records every cell's masked state and the generation it was seen at.
   */
  public static void markPeriod(int[][] cells, int mask) {
    periodMask = mask;
    periodStart = Automaton.generation;
    // period stays null until the first markPeriod, and matches reads it, so a record must be made
    // first.
    period = new int[cells.length][];
    for(int x = 0; x < cells.length; x++) {
      period[x] = new int[cells[x].length];
      for(int y = 0; y < cells[x].length; y++) {
        // Only the masked bits are kept, so bits outside the mask never affect a match.
        period[x][y] = cells[x][y] & mask;
      }
    }
  }

  /**
   * True when every cell's masked state equals the record and the generation has moved on.
   */
  public static boolean matches(int[][] cells) {
    // At the recorded generation the grid is the record itself, so that never counts as a period.
    if(Automaton.generation == periodStart) {
      return false;
    }
    for(int x = 0; x < cells.length; x++) {
      for(int y = 0; y < cells[x].length; y++) {
        if((cells[x][y] & periodMask) != period[x][y]) {
          return false;
        }
      }
    }
    return true;
  }
}
