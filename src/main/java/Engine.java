import java.util.Arrays;

/**
 * The bit generator that sampling feeds. Each sample gives one bit, and each 8 bits make a byte
 * from 0 to 255 in the history data; limit counts the bytes written, and pos is where the plot and
 * freq displays read on.
 */
public class Engine {
  public int[] data = new int[4096];
  public int limit;
  public int pos;
  public int total;
  public int filled;
  public int bits;
  public int bitCount;

  /**
   * Takes one sample: a 1 bit when v is non-zero.
   */
  public void feed(int v) {
    total++;
    // Bits enter at the low end, so the first sample of a byte ends up as its top bit.
    bits <<= 1;
    if(v != 0) {
      // filled counts the 1 bits, so filled / total is the proportion of ones.
      filled++;
      bits |= 1;
    }
    if(++bitCount == 8) {
      // The history doubles when full, so it keeps growing for as long as sampling goes on.
      if(limit == data.length) {
        data = Arrays.copyOf(data, limit * 2);
      }
      data[limit++] = bits;
      bits = 0;
      bitCount = 0;
    }
  }

  /**
   * Empties the history and the counts.
   */
  public void reset() {
    // The array keeps its grown size; only the counts go back to 0.
    limit = 0;
    pos = 0;
    total = 0;
    filled = 0;
    bits = 0;
    bitCount = 0;
  }
}
