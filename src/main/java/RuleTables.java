import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * One tile's rule table: the new state bits for every pattern of Automaton.stepBits bits. lookup
 * is the forward table while Automaton.phaseZero is 0, and its inverse while it is 1, so that a
 * permutation rule runs backwards under Reverse.
 */
public class RuleTables {
  /**
   * tableLength is shared, so prepare must run before any table is built; tables built earlier
   * keep their old length.
   */
  public static int tableLength;
  // Wolfram rule numbers that R2D.reseed deals out: linear, non-linear, and Hortensius' pair.
  public static int[] tableA = {60, 90, 102, 150, 105, 153, 165, 195};
  public static int[] tableB = {30, 45, 75, 86, 89, 101, 135, 149};
  public static int[] tableC = {90, 150};
  public int[] lookup;
  public int[] forward;
  public int[] inverse;

  public static void prepare(int bits) {
    // With 3 bits the table has 8 entries, one per pattern.
    tableLength = 1 << bits;
  }

  /**
   * The named rule of the current mode; a rule the mode doesn't name gives the identity.
   */
  public RuleTables(int rule) {
    forward = new int[tableLength];
    for(int p = 0; p < tableLength; p++) {
      forward[p] = named(rule, p);
    }
    finish();
  }

  /**
   * A random table. conserve: a random permutation that keeps each pattern's particle count,
   * rotating each count class by a random number of places with rotateOnly. Otherwise count of
   * the patterns not kept by keepEmpty and keepFull get a random result: a shuffle of themselves
   * with noRepeats, any pattern with anyResult, else the pattern ORed with rounds draws of random
   * bits.
   */
  public RuleTables(int conserve, int keepEmpty, int keepFull, int count, int anyResult, int noRepeats, int unusedA, int rotateOnly, int rounds, int unusedB) {
    forward = new int[tableLength];
    ArrayList<Integer> chosen = new ArrayList<Integer>();
    for(int p = 0; p < tableLength; p++) {
      forward[p] = p;
    }
    if(conserve != 0) {
      // n runs while 2^n is at most tableLength, which reaches every count from 0 to the bit
      // count: for 8 entries, n runs from 0 to 3.
      for(int n = 0; (1 << n) <= tableLength; n++) {
        chosen.clear();
        for(int p = 0; p < tableLength; p++) {
          if(Integer.bitCount(p) == n) {
            chosen.add(p);
          }
        }
        // Each count class maps only onto itself, so every result keeps its pattern's particle
        // count and the whole table is a permutation.
        place(chosen, rotateOnly);
      }
    } else {
      for(int p = 0; p < tableLength; p++) {
        // Patterns left out here are never chosen, so with keepEmpty pattern 0 maps to 0 and with
        // keepFull the all-ones pattern maps to itself.
        if(!(keepEmpty != 0 && p == 0) && !(keepFull != 0 && p == tableLength - 1)) {
          chosen.add(p);
        }
      }
      // The shuffle draws on the shared Automaton.random, so a seeded random gives the same tables
      // again.
      Collections.shuffle(chosen, Automaton.random);
      // Trimming after the shuffle keeps a random subset; with a count at or above the size all
      // are kept, and with a count of 0 the table stays the identity.
      while(chosen.size() > count) {
        chosen.remove(chosen.size() - 1);
      }
      if(noRepeats != 0) {
        // Shuffling the chosen patterns among themselves keeps the table a permutation, so it can
        // still be reversed.
        place(chosen, 0);
      } else {
        for(int p : chosen) {
          if(anyResult != 0) {
            forward[p] = Automaton.random.nextInt(tableLength);
          } else {
            int added = 0;
            // The loop always runs at least once, so a rounds value of 0 still makes one draw.
            for(int i = 0; i < rounds || i == 0; i++) {
              added |= Automaton.random.nextInt(tableLength);
            }
            // ORing keeps the pattern's own bits, so a result can only gain bits: pattern 5 with a
            // draw of 2 gives 7.
            forward[p] = p | added;
          }
        }
      }
    }
    finish();
  }

  /**
   * Maps the patterns onto a shuffle of themselves, or onto themselves rotated a random number of
   * places.
   */
  private void place(ArrayList<Integer> patterns, int rotateOnly) {
    ArrayList<Integer> results = new ArrayList<Integer>(patterns);
    if(rotateOnly != 0) {
      // Every count class holds at least one pattern, so nextInt gets a positive bound; a rotation
      // by 0 leaves the class unchanged.
      Collections.rotate(results, Automaton.random.nextInt(results.size()));
    } else {
      Collections.shuffle(results, Automaton.random);
    }
    for(int i = 0; i < patterns.size(); i++) {
      forward[patterns.get(i)] = results.get(i);
    }
  }

  /**
   * Builds the inverse where the forward table is a permutation, then picks the direction.
   */
  private void finish() {
    inverse = new int[tableLength];
    Arrays.fill(inverse, -1);
    for(int p = 0; p < tableLength; p++) {
      // A result reached twice means forward is not a permutation; inverse becomes null, and
      // lookup then stays forward in both directions.
      if(inverse[forward[p]] != -1) {
        inverse = null;
        break;
      }
      inverse[forward[p]] = p;
    }
    update();
  }

  public void update() {
    // Call this after phaseZero changes. Reverse takes the inverse only when one exists.
    lookup = (Automaton.phaseZero == 1 && inverse != null) ? inverse : forward;
  }

  /**
   * The result of a named rule for pattern p in the current mode.
   */
  private static int named(int rule, int p) {
    int n = Integer.bitCount(p);
    switch(Automaton.mode) {
    case 0: // Q*Bert
      switch(rule) {
      case 3: // Gaseous
        return Automaton.neighbourMask8[p];
      case 2: // Universal computation
        return n == 1 ? Automaton.neighbourMask8[p] : n == 2 ? Automaton.flipMask8[p] : p;
      }
      break;

    case 4: // Triumphant
      switch(rule) {
      case 17: // Slight interactions
        return n == 2 ? Automaton.neighbourMask8[p] : p;
      case 2: // Make triangles
        return Automaton.neighbourMask8[p];
      case 3: // Near-static blob
        return n == 1 ? Automaton.neighbourMask8[p] : p;
      }
      break;

    case 2: // Star of David
      switch(rule) {
      case 8: // SWAP-ON-DIAG
        return Automaton.neighbourMask64[p];
      case 3: // Gaseous
        return Automaton.neighbourMask64[collide(p, true)];
      case 2: // Universal computation
        return Automaton.neighbourMask64[collide(p, false)];
      }
      break;

    case 1: // Margolus: top-left 1, top-right 2, bottom-left 4, bottom-right 8
      switch(rule) {
      case 0: // HPP-GAS
        // The two diagonal pairs, 9 and 6, turn into each other; every other pattern crosses to
        // the opposite corners.
        return p == 9 ? 6 : p == 6 ? 9 : swapCorners(p);
      case 2: // BBM
        // A lone particle crosses to the opposite corner and a diagonal pair turns into the other
        // diagonal; all other patterns stay.
        return n == 1 ? swapCorners(p) : p == 9 ? 6 : p == 6 ? 9 : p;
      case 3: // Bounce gas I
        // A pair along one side of the block (3, 12, 5 or 10) stays put.
        return p == 3 || p == 12 || p == 5 || p == 10 ? p : swapCorners(p);
      case 4: // Bounce gas II
        return p == 9 ? 6 : p == 6 ? 9 : p == 3 || p == 12 || p == 5 || p == 10 ? p : swapCorners(p);
      case 1: // String thing
        return n == 1 ? clockwise(p) : p;
      case 7: // String thing II
        return (n & 1) != 0 ? clockwise(p) : p;
      case 5: // CRITTERS
        // Two-particle blocks stay as they are; every other block is complemented and then turned
        // through half a turn.
        return n == 2 ? p : swapCorners(p ^ 15);
      case 6: // TRON
        // Only an empty or a full block changes: 0 becomes 15 and 15 becomes 0.
        return p == 0 || p == 15 ? p ^ 15 : p;
      case 8: // SWAP-ON-DIAG
        return swapCorners(p);
      case 9: // Rotations I
        return clockwise(p);
      case 10: // Rotations II
        return anticlockwise(p);
      case 11: // Rotations III
        return (n & 1) != 0 ? clockwise(p) : anticlockwise(p);
      }
      break;
    }
    return p;
  }

  /**
   * Star of David collisions: a lone head-on pair turns by 60 degrees, and with triples the two
   * symmetric triples turn into each other.
   */
  private static int collide(int p, boolean triples) {
    switch(p) {
    // 33, 18 and 12 form a three-cycle and 38 and 25 swap, so collide is one-to-one.
    case 33: // bits 0 and 5
      return 18;
    case 18: // bits 1 and 4
      return 12;
    case 12: // bits 2 and 3
      return 33;
    case 38: // bits 1, 2 and 5
      return triples ? 25 : p;
    case 25: // bits 0, 3 and 4
      return triples ? 38 : p;
    }
    return p;
  }

  private static int swapCorners(int p) {
    // Each corner goes to the opposite one, 1 with 8 and 2 with 4: pattern 3 becomes 12. Applied
    // twice it gives back the pattern.
    return (p & 1) << 3 | (p & 8) >>> 3 | (p & 2) << 1 | (p & 4) >>> 1;
  }

  // 1 to 2, 2 to 8, 8 to 4, 4 to 1
  private static int clockwise(int p) {
    return (p & 1) << 1 | (p & 2) << 2 | (p & 8) >>> 1 | (p & 4) >>> 2;
  }

  private static int anticlockwise(int p) {
    // This undoes clockwise: 2 to 1, 8 to 2, 4 to 8 and 1 to 4. For example, clockwise turns 3
    // into 10, and this turns 10 back into 3.
    return (p & 2) >>> 1 | (p & 8) >>> 2 | (p & 4) << 1 | (p & 1) << 2;
  }
}
