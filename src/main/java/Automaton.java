/*
 * Runs a cellular automaton on a grid of packed ints and paints it with AWT in several display
 * styles. The mode picks the lattice: modes 0 and 4 keep three state bits per cell on rows shifted
 * by half a cell, mode 1 keeps four quadrant bits, mode 2 keeps six bits on a hexagonal layout,
 * and mode 3 applies a one-bit line rule along rows or columns. step reads cells and writes next
 * states mainly into nextCells, taking rules from the 16 RuleTables that buildTables creates, and
 * then adds noise. paint either draws the whole grid, draws only what differs between cells and
 * nextCells, or decodes words from input into pixel and histogram views. Every method shares
 * static scratch fields such as loopX, loopY, scratch and cell, so calls must not interleave.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.util.Random;

public class Automaton {
  /**
   * Set per mode by buildTables and passed to RuleTables for rule presets -3 and -4.
   */
  public static int randomRounds;
  /**
   * Each int packs one cell. Bits 0-7 are state bits (3, 4, 6 or 1 of them, depending on mode).
   * Bits 8-15 are per-bit flags that stop the rule, or mode 3's direction bits. Bits 16-23 hold a
   * second tile nibble, mode 3's column rule or intermediate results. Bits 24-31 hold the tile
   * nibble, mode 3's row rule and the palette index drawn by display mode 1.
   */
  public static int[][] cells;
  /**
   * step writes the new generation here; the diff drawers compare it against cells to find what to
   * repaint.
   */
  public static int[][] nextCells;
  public static int[][] spareGrid;
  /**
   * One larger than the grid in each direction. Mode 0's odd pass stores one combined three-bit
   * block per cell with x below maxX and y below maxY.
   */
  public static int[][] edgeCells;
  /**
   * Counts of byte values 0-255 read from input; sortedHistogram is a copy reordered for the
   * sorted view.
   */
  public static int[] histogram;
  public static int[] sortedHistogram;
  /**
   * Reverses six bits, so bit i moves to bit 5-i; filled in initialize.
   */
  public static int[] neighbourMask64;
  /**
   * Rotates three bits 1 to 2, 2 to 4 and 4 to 1; flipMask8 holds the inverse rotation.
   */
  public static int[] neighbourMask8;
  public static int[] flipMask8;
  /**
   * Sixteen rule tables; each cell picks one with a four-bit nibble of its packed int.
   */
  public static RuleTables[] tiles;
  public static int[] polyX8;
  public static int[] polyY8;
  public static int[] polyX6;
  public static int[] polyY6;
  public static int[] polyX4;
  public static int[] polyY4;
  public static int[] triX;
  public static int[] triY;
  /**
   * Copied from RuleTables.tableLength by buildTables; tableMax and tableMid are one and two less
   * and feed the rule presets.
   */
  public static int tableSize;
  public static int tableMax;
  public static int tableMid;
  /**
   * Low stepBits bits set, covering the state bits of the current mode; addNoise flips only bits
   * inside this mask.
   */
  public static int stepMask;
  public static int stepBits;
  public static Display canvas;
  public static Engine input;
  /**
   * -1 turns noise off; any other value is the number of random flips per 4096 cells per step.
   */
  public static int noiseRate;
  public static int noiseValue;
  /**
   * When 1, the bits that border cells would take from outside the grid are inverted in modes 0
   * and 1; buildTables sets it to 1 only for rules 5 and 6.
   */
  public static int swapParity = 1;
  /**
   * In modes 0, 1 and 3 a generation parity equal to this picks the first kind of pass. In modes
   * 2, 3 and 4, zero versus nonzero picks between two update schemes.
   */
  public static int phaseZero = 0;
  public static int phaseOne = 1;
  /**
   * Only its parity is read, to alternate between horizontal and vertical passes; step never
   * changes it.
   */
  public static int generation;
  /**
   * Makes the next paint clear the canvas and draw every cell instead of only the changes.
   */
  public static boolean needsRedraw = true;
  public static Graphics graphics;
  public static int rightShift;
  public static int leftShift;
  /**
   * Scratch registers shared by step and the drawers. Drawing helpers read their cell coordinates
   * from loopX and loopY, which the caller's loops set.
   */
  public static int cell;
  public static int leftCell;
  public static int scratch;
  public static int loopCounter;
  public static int oldCell;
  public static int pixelX;
  public static int pixelY;
  public static int colorIndex;
  public static int lastColorIndex;
  public static Random random;
  /**
   * Row or column being painted by the scroll views; frameCounter counts frames in those views.
   */
  public static int edgeIndex;
  public static int frameCounter;
  public static int width;
  public static int height;
  /**
   * cellSize is the pixel pitch of a cell; the fields after it are derived from it in setCellSize.
   */
  public static int cellSize;
  public static int cellInner;
  public static int cellStride;
  public static int dotSize;
  public static int halfCell;
  public static int quarterCell;
  public static int cellRemainder;
  public static int rowStride;
  public static int rowOffset;
  public static int rowSize;
  /**
   * Lattice and update scheme, 0 to 4; step, paint, buildTables and computeStepMask all switch on
   * it.
   */
  public static int mode;
  /**
   * Pixel block geometry for display modes 4-9, set by computeBlocks.
   */
  public static int blockW;
  public static int blockRowCount;
  public static int blockSizeW;
  public static int blockRowsMinus;
  public static int rowStep;
  public static int rowHeight;
  public static int maxX;
  public static int maxY;
  public static int loopX;
  public static int loopY;
  public static int outWidth;
  public static int outHeight;
  /**
   * Pixel size the grid is scaled to fit; allocateGrid divides it by the width to get cellSize.
   */
  public static int canvasSize;
  public static int scanX;
  public static int scanY;


  public static Color background;
  /**
   * 0 draws state bits, 1 draws top-byte colours, 2 and 3 scroll, 4 to 7 plot points decoded from
   * input, 8 and 9 draw histograms.
   */
  public static int displayMode;
  /**
   * 512 colours indexed by nine bits, three for each of red, green and blue; built in initialize.
   */
  public static Color[] palette;
  /**
   * Values of 0 or more are handed to RuleTables directly; -1 to -4 select built-in presets in
   * buildTables.
   */
  public static int rule;

  public Automaton() { }

  static {

    // Vertex buffers reused by every polygon drawer, one pair for each vertex count.
    polyX8 = new int[8];
    polyY8 = new int[8];
    polyX6 = new int[6];
    polyY6 = new int[6];
    polyX4 = new int[4];
    polyY4 = new int[4];
    triX = new int[3];
    triY = new int[3];
    random = new Random();
    edgeIndex = 0;
    frameCounter = 0;
    // Defaults before initialize: 4-pixel cells, mode 4, a 512-pixel canvas and rule 30.
    cellSize = 4;
    mode = 4;
    canvasSize = 512;
    background = Color.black;
    displayMode = 0;
    rule = 30;
  }

  /**
   * Sets up the grid and the lookup tables; it must run before step or paint, because both use
   * palette and the masks built here.
   */
  public static void initialize(int width, int height) {
    int idx;

    // Noise stays off until noiseRate is set.
    noiseRate = -1;
    allocateGrid(width, height);
    // Bits 0-2 give red, 3-5 green and 6-8 blue, each times 32. For example, 0x1ff gives
    // (224,224,224), and index 0 is then replaced by gray 64 so clear bits stay visible.
    palette = new Color[512];
    palette[0] = new Color(64, 64, 64);
    for(int i = 1; i < 512; i++) {
      palette[i] = new Color((i & 0x7) * 32, (i & 0x38) * 4, (i & 0x1c0) / 2);
    }

    histogram = new int[256];
    sortedHistogram = new int[256];
    neighbourMask64 = new int[64];
    // Reverses six bits: index 1 gives 32, index 3 gives 48, and 0x21 gives itself.
    for(idx = 0; idx < 64; idx++) {
      scratch = 0;
      if((idx & 1) != 0) {
        scratch |= 32;
      }
      if((idx & 2) != 0) {
        scratch |= 16;
      }
      if((idx & 4) != 0) {
        scratch |= 8;
      }
      if((idx & 8) != 0) {
        scratch |= 4;
      }
      if((idx & 0x10) != 0) {
        scratch |= 2;
      }
      if((idx & 0x20) != 0) {
        scratch |= 1;
      }
      neighbourMask64[idx] = scratch;
    }

    neighbourMask8 = new int[8];
    // Rotation 1 to 2, 2 to 4 and 4 to 1; for example, index 3 gives 6.
    for(idx = 0; idx < 8; idx++) {
      scratch = 0;
      if((idx & 1) != 0) {
        scratch |= 2;
      }
      if((idx & 2) != 0) {
        scratch |= 4;
      }
      if((idx & 4) != 0) {
        scratch |= 1;
      }
      neighbourMask8[idx] = scratch;
    }

    flipMask8 = new int[8];
    // Inverse of neighbourMask8 (1 to 4, 2 to 1, 4 to 2), so flipMask8[neighbourMask8[i]] equals i
    // for every i from 0 to 7.
    for(idx = 0; idx < 8; idx++) {
      scratch = 0;
      if((idx & 1) != 0) {
        scratch |= 4;
      }
      if((idx & 2) != 0) {
        scratch |= 1;
      }
      if((idx & 4) != 0) {
        scratch |= 2;
      }
      flipMask8[idx] = scratch;
    }
  }

  /**
   * Replaces all three grids with zeroed ones. width and height are stored first because
   * setCellSize computes outWidth and outHeight from them.
   */
  public static void allocateGrid(int width, int height) {
    Automaton.width = width;
    Automaton.height = height;
    maxX = width - 1;
    maxY = height - 1;
    // The v-smear row restarts, since the old one may lie past the new height.
    frameCounter = 0;
    // Integer division picks the pixel pitch; for example, 512/64 gives 8, and any width above 512
    // gives 0, which setCellSize raises to 1.
    setCellSize(canvasSize / width);
    cells = new int[width][height];
    nextCells = new int[width][height];
    // Gets one spare row and column so the mode 0 block indices stay inside the array.
    edgeCells = new int[width + 1][height + 1];
    for(int x = 0; x < Automaton.width; x++) {
      for(int y = 0; y < Automaton.height; y++) {
        cells[x][y] = 0;
        nextCells[x][y] = 0;
      }
    }
    clearCells();
  }

  /**
   * Splits a w by h pixel area into size by size blocks. For example, 512 pixels with size 32
   * gives blockW 16 and a drawn width blockSizeW of 15, leaving a one-pixel gap.
   */
  public static void computeBlocks(int w, int h, int size) {
    blockW = w / size;
    blockRowCount = h / size;
    blockSizeW = blockW - 1;
    blockRowsMinus = blockRowCount - 1;
    // Blocks under 4 pixels are drawn at full width, with no gap, so they do not shrink to a
    // single pixel.
    if(blockSizeW < 3) {
      blockSizeW++;
    }
    if(blockRowsMinus < 3) {
      blockRowsMinus++;
    }
    // Offset-row modes squeeze rows to three quarters of the block height; for example,
    // blockRowCount 16 gives rowStep 12 and rowHeight 11.
    if(isAlternateMode() != 0) {
      rowStep = blockRowCount * 3 >>> 2;
      rowHeight = (blockRowCount * 3 >>> 2) - 1;
      // Bumped like the drawn width, or the 256-row displays would draw rows 0 pixels high.
      if(rowHeight < 3) {
        rowHeight++;
      }
    } else {
      rowStep = blockRowCount;
      rowHeight = blockRowsMinus;
    }
  }

  /**
   * Derives all drawing geometry from one cell pitch. For example, 8 gives halfCell 4, quarterCell
   * 2, cellStride 6, cellInner 7, dotSize 3 and cellRemainder 1.
   */
  public static void setCellSize(int size) {
    cellSize = size;
    halfCell = cellSize >> 1;
    quarterCell = cellSize >> 2;
    cellStride = halfCell + quarterCell;
    cellInner = cellSize - 1;
    dotSize = halfCell - 1;
    cellRemainder = quarterCell - 1;
    // rowStride, rowOffset and rowSize follow whatever mode is set when this runs. Offset-row
    // modes step rows by cellStride, which is three quarters of a cell.
    if(isAlternateMode() != 0) {
      rowStride = cellStride;
      rowOffset = cellStride >>> 1;
      rowSize = (cellStride >>> 1) - 1;
    } else {
      rowStride = cellSize;
      rowOffset = halfCell;
      rowSize = dotSize;
    }
    // Small pitches would leave zero-sized or gap-only shapes. For example, cellSize 4 gives
    // dotSize 1, raised to 2, and rowSize 0, raised to 1.
    if(cellSize < 3) {
      cellInner = cellSize;
    }
    if(halfCell < 3) {
      dotSize++;
    }
    if(rowOffset < 3) {
      rowSize++;
    }
    if(halfCell < 1) {
      halfCell = 1;
    }
    if(cellSize < 1) {
      cellSize = 1;
    }
    // Grid size in pixels after the pitch has been clamped; computeBlocks receives these in paint.
    outWidth = width * cellSize;
    outHeight = height * cellSize;
  }

  /**
   * Clears only the low-byte state bits of each cell; flags, rule nibbles and top-byte colours
   * survive.
   */
  public static void clearCells() {
    for(loopX = width; loopX-- > 0; ) {
      for(loopY = height; loopY-- > 0; ) {
        cells[loopX][loopY] &= 0xffffff00;
      }

    }

    // A full redraw is needed, because the diff drawers would miss cells whose flags did not
    // change.
    needsRedraw = true;
  }

  /**
   * Advances one generation for the current mode and then calls addNoise. Mode 0's odd pass also
   * writes edgeCells, and modes 2 and 4 with phaseZero nonzero write bits 16-23 of cells first.
   * Any mode outside 0-4 only adds noise.
   */
  public static final void step() {

    switch(mode) {

    default:
      break;

    case 0:
      // The block passes below need at least two cells in each direction, so thin grids are copied
      // unchanged.
      if(width == 1 || height == 1) {
        copyThrough();

      } else if((generation & 1) == phaseZero) {
        for(loopY = height; loopY-- > 0; ) {
          for(loopX = width; loopX-- > 0; ) {
            cell = cells[loopX][loopY];
            if((cell & 0x700) == 0) {
              nextCells[loopX][loopY] = (cell & 0xfffffff8) | tiles[cell >>> 24 & 0xf].lookup[cell & 7];

            } else {
              nextCells[loopX][loopY] = cell;
            }
          }
        }

      } else {
        // Builds one block per cell with x below maxX and y below maxY. The mask ~0xf0fbfb keeps
        // the cell's bit 4 with flag 0x400 plus bits 16-19 and 24-31. The right neighbour adds bit
        // 2 with flag 0x200, and bit 1 with flag 0x100 comes from the cell below on even rows or
        // below-right on odd rows.
        for(loopY = maxY; loopY-- > 0; )
          for(loopX = maxX; loopX-- > 0; )
            edgeCells[loopX][loopY] = (cells[loopX][loopY] & ~0xf0fbfb) | (cells[loopX + 1][loopY] & 0x202) | ((loopY & 1) == 0 ? cells[loopX][loopY + 1] & 0x101 : cells[loopX + 1][loopY + 1] & 0x101);

        // Applies the tile picked by the kept bits 16-19 to each unflagged block. A flagged
        // block's edgeCells entry keeps the gathered bits, so it passes through unchanged.
        for(loopY = maxY; loopY-- > 0; ) {
          for(loopX = maxX; loopX-- > 0; ) {
            cell = edgeCells[loopX][loopY];
            if((cell & 0x700) == 0) {
              edgeCells[loopX][loopY] = tiles[cell >>> 16 & 0xf].lookup[cell & 7];
            } else {
              nextCells[loopX][loopY] = cell;
            }
          }
        }

        // Sends each block's bits back to their owning cells through getEdgeBit; bits 3 and up
        // come from the cell. This pass reads only edgeCells and cells, so the visiting order does
        // not matter.
        for(loopX = width; loopX-- > 0; ) {
          for(loopY = height; loopY-- > 0; ) {
            nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xfffffff8) | getEdgeBit(loopX, loopY, 1) | getEdgeBit(loopX, loopY, 2) | getEdgeBit(loopX, loopY, 4);
          }
        }

      }
      break;

    case 1:
      if(width == 1 || height == 1) {
        copyThrough();

      } else if((generation & 1) == phaseZero) {
        for(loopY = 0; loopY < height; loopY++) {
          leftCell = cells[0][loopY];
          // Seeds the virtual block left of column 0 so that it hands column 0 its own left column
          // back. For example, leftCell 1 gives leftShift 2, and (2&10)>>>1 restores 1. With
          // swapParity set, the XOR with 0xa inverts those two bits.
          if(swapParity == 0) {
            leftShift = leftCell << 1;
          } else {
            leftShift = ((leftCell << 1) ^ 0xa);
          }
          for(loopX = 0; loopX < maxX; loopX++) {
            cell = cells[loopX + 1][loopY];
            // The block is skipped if a flag guards either of its four bits: 0xa00 covers the left
            // cell's right column and 0x500 the right cell's left column.
            if((leftCell & 0xa00) == 0 && (cell & 0x500) == 0) {

          // leftCell's bits 2 and 8 become index bits 1 and 4, and cell's bits 1 and 4 become
          // index bits 2 and 8. For example, leftCell 0xa and cell 1 give 5|2 = 7. The tile comes
          // from leftCell's bits 24-27.
          rightShift = tiles[leftCell >>> 24 & 0xf].lookup[(leftCell & 10) >>> 1 | (cell & 5) << 1];
          // The left cell's new left column is the previous block's right column, and its new
          // right column is the current block's left column. Bits 4 and up are kept.
          nextCells[loopX][loopY] = (leftCell & 0xfffffff0) | ((leftShift & 10) >>> 1) | ((rightShift & 5) << 1);
            } else {
              rightShift = ((leftCell & 0xa) >>> 1) | ((cell & 5) << 1);
              nextCells[loopX][loopY] = (leftCell & 0xfffffff0) | ((leftShift & 10) >>> 1) | ((rightShift & 5) << 1);
            }
            // The right cell and this block's result carry over as the next pair's left side.
            leftCell = cell;
            leftShift = rightShift;
          }


          // Closes the row: the last cell's right column maps back onto itself, inverted when
          // swapParity is set.
          if(swapParity == 0) {
            rightShift = (leftCell & 0xa) >>> 1;
          } else {
            rightShift = ((leftCell & 0xa) ^ 0xa) >>> 1;
          }
          nextCells[maxX][loopY] = (leftCell & 0xfffffff0) | ((leftShift & 10) >>> 1) | ((rightShift & 5) << 1);
        }

      } else {
        // Vertical half-step, working like the horizontal one on rows: bits 4 and 8 of the upper
        // cell and bits 1 and 2 of the lower cell form the block, with the tile taken from bits
        // 16-19.
        for(loopX = 0; loopX < width; loopX++) {
          leftCell = cells[loopX][0];
          if(swapParity == 0) {
            leftShift = leftCell << 2;
          } else {
            leftShift = (leftCell ^ 3) << 2;
          }
          for(loopY = 0; loopY < maxY; loopY++) {
            cell = cells[loopX][loopY + 1];
            if((leftCell & 0xc00) == 0 && (cell & 0x300) == 0) {

          rightShift = tiles[leftCell >>> 16 & 0xf].lookup[(leftCell & 12) >>> 2 | (cell & 3) << 2];
          nextCells[loopX][loopY] = (leftCell & 0xfffffff0) | ((leftShift & 12) >>> 2) | ((rightShift & 3) << 2);
            } else {
              rightShift = ((leftCell & 0xc) >>> 2) | ((cell & 3) << 2);
              nextCells[loopX][loopY] = (leftCell & 0xfffffff0) | ((leftShift & 12) >>> 2) | ((rightShift & 3) << 2);
            }
            leftCell = cell;
            leftShift = rightShift;
          }


          if(swapParity == 0) {
            rightShift = (leftCell & 0xc) >>> 2;
          } else {
            rightShift = ((leftCell & 0xc) ^ 0xc) >>> 2;
          }
          nextCells[loopX][maxY] = (leftCell & 0xfffffff0) | ((leftShift & 12) >>> 2) | ((rightShift & 3) << 2);
        }

      }
      break;

    case 2:
      if(width == 1 || height == 1) {
        copyThrough();

      } else if(phaseZero == 0) {
        // These two loops visit every border cell exactly once: columns 0 and maxX for all rows,
        // then rows 0 and maxY for the inner columns.
        for(loopY = height; loopY-- > 0; ) {
          stepEdgeCellA(maxX, loopY);
          stepEdgeCellA(0, loopY);
        }

        for(loopX = maxX; loopX-- > 1; ) {
          stepEdgeCellA(loopX, maxY);
          stepEdgeCellA(loopX, 0);
        }


        for(loopY = maxY; loopY-- > 1; ) {
          // Even rows take their diagonal neighbours from columns x-1 and x, odd rows from x and
          // x+1, matching the half-cell shift of odd rows.
          if((loopY & 1) == 0) {
            for(loopX = maxX; loopX-- > 1; ) {
              cell = cells[loopX][loopY];
              // Each neighbour gives the bit that faces this cell, stored in reversed order. For
              // example, the upper-left neighbour's 0x20 lands at bit 1 and the last lower
              // neighbour's bit 1 lands at 0x20.
              scratch = (cells[loopX - 1][loopY - 1] & 0x20) >>> 5 | (cells[loopX][loopY - 1] & 0x10) >>> 3 | (cells[loopX - 1][loopY] & 8) >>> 1 | (cells[loopX + 1][loopY] & 4) << 1 | (cells[loopX - 1][loopY + 1] & 2) << 3 | (cells[loopX][loopY + 1] & 1) << 5;
              if((cell & 0xff00) == 0) {
                nextCells[loopX][loopY] = (cell & 0xffffff00) | tiles[cell >>> 24 & 0xf].lookup[scratch];
              } else {
                // Flagged cells skip the rule, so they get the reversed gather unchanged, the same
                // as neighbourMask64 gives border cells.
                nextCells[loopX][loopY] = (cell & 0xffffff00) | (scratch & 0x3f);
              }
            }

          } else {
            for(loopX = maxX; loopX-- > 1; ) {
              cell = cells[loopX][loopY];
              scratch = (cells[loopX][loopY - 1] & 0x20) >>> 5 | (cells[loopX + 1][loopY - 1] & 0x10) >>> 3 | (cells[loopX - 1][loopY] & 8) >>> 1 | (cells[loopX + 1][loopY] & 4) << 1 | (cells[loopX][loopY + 1] & 2) << 3 | (cells[loopX + 1][loopY + 1] & 1) << 5;
              if((cell & 0xff00) == 0) {
                nextCells[loopX][loopY] = (cell & 0xffffff00) | tiles[cell >>> 24 & 0xf].lookup[scratch];
              } else {
                nextCells[loopX][loopY] = (cell & 0xffffff00) | (scratch & 0x3f);
              }
            }
          }
        }

      } else {
        for(loopY = height; loopY-- > 0; ) {
          applyEdgeTileA(maxX, loopY);
          applyEdgeTileA(0, loopY);

        }
        for(loopX = maxX; loopX-- > 1; ) {
          applyEdgeTileA(loopX, maxY);
          applyEdgeTileA(loopX, 0);
        }

        for(loopY = maxY; loopY-- > 1; ) {
          for(loopX = maxX; loopX-- > 1; ) {
            // Bits 16-23 are cleared first so the OR leaves only the fresh result; the flag test
            // still sees bits 8-15.
            cell = cells[loopX][loopY] & 0xff00ffff;
            if((cell & 0xff00) == 0) {
              cells[loopX][loopY] = cell | (tiles[cell >>> 24 & 0xf].lookup[cell & 0x3f] << 16);
            } else {
              cells[loopX][loopY] = cell | ((cell & 0x3f) << 16);
            }
          }
        }


        for(loopY = maxY; loopY-- > 1; ) {
          if((loopY & 1) == 0) {
            for(loopX = maxX; loopX-- > 1; ) {
              cell = cells[loopX][loopY];
              // Shifts each neighbour's result bit into reversed position; for example, 0x200000
              // from the upper-left neighbour becomes bit 1.
              scratch = (cells[loopX - 1][loopY - 1] & 0x200000) >>> 21 | (cells[loopX][loopY - 1] & 0x100000) >>> 19 | (cells[loopX - 1][loopY] & 0x80000) >>> 17 | (cells[loopX + 1][loopY] & 0x40000) >>> 15 | (cells[loopX - 1][loopY + 1] & 0x20000) >>> 13 | (cells[loopX][loopY + 1] & 0x10000) >>> 11;
              nextCells[loopX][loopY] = (cell & 0xffffff00) | scratch;

            }

          } else {
            for(loopX = maxX; loopX-- > 1; ) {
              cell = cells[loopX][loopY];
              scratch = (cells[loopX][loopY - 1] & 0x200000) >>> 21 | (cells[loopX + 1][loopY - 1] & 0x100000) >>> 19 | (cells[loopX - 1][loopY] & 0x80000) >>> 17 | (cells[loopX + 1][loopY] & 0x40000) >>> 15 | (cells[loopX][loopY + 1] & 0x20000) >>> 13 | (cells[loopX + 1][loopY + 1] & 0x10000) >>> 11;
              nextCells[loopX][loopY] = (cell & 0xffffff00) | scratch;
            }
          }
        }

        // Border cells gather last, through getCell, so neighbours outside the grid count as zero.
        for(loopY = height; loopY-- > 0; ) {
          stepEdgeCellC(maxX, loopY);
          stepEdgeCellC(0, loopY);

        }
        for(loopX = maxX; loopX-- > 1; ) {
          stepEdgeCellC(loopX, maxY);
          stepEdgeCellC(loopX, 0);
        }

      }
      break;

    case 3:
      // Simple scheme: every cell's new bit depends only on old bits.
      if(phaseZero == 0) {
      if((generation & 1) == phaseZero) {
        if(width > 1) {
          for(loopY = 0; loopY < height; loopY++) {
            // Bit 0x8000 of the row's first cell sets the direction. When set, each cell reads the
            // two cells to its right; otherwise it reads the two to its left.
            if((cells[0][loopY] & 0x8000) != 0) {

              for(loopX = 0; loopX < width - 2; loopX++) {
                // Builds a 3-bit index from three state bits. The cell's bits from 24 up are
                // shifted right by that index, so the tile byte doubles as the rule; the new state
                // is the one rule bit that lands in bit 0.
                scratch = (cells[loopX + 2][loopY] & 1) | ((cells[loopX + 1][loopY] & 1) << 1) | ((cells[loopX][loopY] & 1) << 2);
                nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xffffff00) | ((cells[loopX][loopY] >>> 24 >>> scratch) & 1);
              }
              // The last two cells lack two right neighbours: width-2 takes the XOR of itself and
              // the last cell, and the last cell keeps its bit.
              scratch = (cells[width - 2][loopY] & 1) ^ (cells[width - 1][loopY] & 1);
              nextCells[width - 2][loopY] = (cells[width - 2][loopY] & 0xffffff00) | scratch;
              scratch = (cells[maxX][loopY] & 1);
              nextCells[maxX][loopY] = (cells[maxX][loopY] & 0xffffff00) | scratch;
            } else {
              for(loopX = maxX; loopX > 1; loopX--) {
                // The cell itself is always the index's high bit, so the same rule byte serves
                // both directions.
                scratch = (cells[loopX - 2][loopY] & 1) | ((cells[loopX - 1][loopY] & 1) << 1) | ((cells[loopX][loopY] & 1) << 2);
                nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xffffff00) | ((cells[loopX][loopY] >>> 24 >>> scratch) & 1);
              }

              // Mirror of the forward case: cell 1 takes the XOR of cells 1 and 0, and cell 0
              // keeps its bit.
              scratch = (cells[1][loopY] & 1) ^ (cells[0][loopY] & 1);
              nextCells[1][loopY] = (cells[1][loopY] & 0xffffff00) | scratch;
              scratch = cells[0][loopY] & 1;
              nextCells[0][loopY] = (cells[0][loopY] & 0xffffff00) | scratch;
            }
          }
        } else {
          copyThrough();
        }
      } else if(height > 1) {
        for(loopX = 0; loopX < width; loopX++) {
          if((cells[loopX][0] & 0x4000) != 0) {

            for(loopY = 0; loopY < height - 2; loopY++) {
              scratch = (cells[loopX][loopY + 2] & 1) | ((cells[loopX][loopY + 1] & 1) << 1) | ((cells[loopX][loopY] & 1) << 2);
              nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xffffff00) | ((cells[loopX][loopY] >>> 16 >>> scratch) & 1);
            }
            scratch = (cells[loopX][height - 2] & 1) ^ (cells[loopX][maxY] & 1);
            nextCells[loopX][height - 2] = (cells[loopX][height - 2] & 0xffffff00) | scratch;
            scratch = (cells[loopX][maxY] & 1);
            nextCells[loopX][maxY] = (cells[loopX][maxY] & 0xffffff00) | scratch;
          } else {
            for(loopY = height - 1; loopY > 1; loopY--) {
              scratch = (cells[loopX][loopY - 2] & 1) | ((cells[loopX][loopY - 1] & 1) << 1) | ((cells[loopX][loopY] & 1) << 2);
              nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xffffff00) | ((cells[loopX][loopY] >>> 16 >>> scratch) & 1);
            }

            scratch = (cells[loopX][1] & 1) ^ (cells[loopX][0] & 1);
            nextCells[loopX][1] = (cells[loopX][1] & 0xffffff00) | scratch;
            scratch = cells[loopX][0] & 1;
            nextCells[loopX][0] = (cells[loopX][0] & 0xffffff00) | scratch;
          }
        }

      } else {
        copyThrough();
      }
      } else {
        // Sequential scheme: each row is swept from the end opposite the direction, so every
        // cell's index uses the two neighbours already written to nextCells in this step.
        if((generation & 1) == phaseZero) {
          if(width > 1) {
            for(loopY = 0; loopY < height; loopY++) {
              if((cells[0][loopY] & 0x8000) != 0) {
                scratch = cells[maxX][loopY] & 1;
                nextCells[maxX][loopY] = (cells[maxX][loopY] & 0xffffff00) | scratch;
                // width-2 becomes its old bit XORed with the last cell's new bit.
                scratch = (cells[width - 2][loopY] ^ nextCells[maxX][loopY]) & 1;
                nextCells[width - 2][loopY] = (cells[width - 2][loopY] & 0xffffff00) | scratch;
                for(loopX = width - 3; loopX >= 0; loopX--) {
                  // Index bit 4 is always set, so only rule bits 4-7 (cell bits 28-31) are read.
                  // For example, new neighbour bits 1 and 0 give index 6 and read bit 30.
                  scratch = 4 | ((nextCells[loopX + 1][loopY] & 1) << 1) | (nextCells[loopX + 2][loopY] & 1);
                  // The new bit is 1 when the rule bit equals the cell's old bit, and 0 otherwise.
                  if(((cells[loopX][loopY] >>> 24 >>> scratch) & 1) == (cells[loopX][loopY] & 1))
                    nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xffffff00) | 1;
                  else
                    nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xffffff00);
                }
              } else {
                scratch = cells[0][loopY] & 1;
                nextCells[0][loopY] = (cells[0][loopY] & 0xffffff00) | scratch;
                scratch = (cells[1][loopY] ^ nextCells[0][loopY]) & 1;
                nextCells[1][loopY] = (cells[1][loopY] & 0xffffff00) | scratch;
                for(loopX = 2; loopX < width; loopX++) {
                  scratch = 4 | ((nextCells[loopX - 1][loopY] & 1) << 1) | (nextCells[loopX - 2][loopY] & 1);
                  if(((cells[loopX][loopY] >>> 24 >>> scratch) & 1) == (cells[loopX][loopY] & 1))
                    nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xffffff00) | 1;
                  else
                    nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xffffff00);
                }
              }
            }
          } else {
            copyThrough();
          }
        } else if(height > 1) {
          for(loopX = 0; loopX < width; loopX++) {
            if((cells[loopX][0] & 0x4000) != 0) {
              scratch = cells[loopX][maxY] & 1;
              nextCells[loopX][maxY] = (cells[loopX][maxY] & 0xffffff00) | scratch;
              scratch = (cells[loopX][height - 2] ^ nextCells[loopX][maxY]) & 1;
              nextCells[loopX][height - 2] = (cells[loopX][height - 2] & 0xffffff00) | scratch;
              for(loopY = height - 3; loopY >= 0; loopY--) {
                scratch = 4 | ((nextCells[loopX][loopY + 1] & 1) << 1) | (nextCells[loopX][loopY + 2] & 1);
                // Columns in this scheme read the rule from bits 24-31, like rows do.
                if(((cells[loopX][loopY] >>> 24 >>> scratch) & 1) == (cells[loopX][loopY] & 1))
                  nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xffffff00) | 1;
                else
                  nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xffffff00);
              }
            } else {
              scratch = cells[loopX][0] & 1;
              nextCells[loopX][0] = (cells[loopX][0] & 0xffffff00) | scratch;
              scratch = (cells[loopX][1] ^ nextCells[loopX][0]) & 1;
              nextCells[loopX][1] = (cells[loopX][1] & 0xffffff00) | scratch;
              for(loopY = 2; loopY < height; loopY++) {
                scratch = 4 | ((nextCells[loopX][loopY - 1] & 1) << 1) | (nextCells[loopX][loopY - 2] & 1);
                if(((cells[loopX][loopY] >>> 24 >>> scratch) & 1) == (cells[loopX][loopY] & 1))
                  nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xffffff00) | 1;
                else
                  nextCells[loopX][loopY] = (cells[loopX][loopY] & 0xffffff00);
              }
            }
          }
        } else {
          copyThrough();
        }
      }
      break;

    case 4:
      if(width == 1 || height == 1) {
        copyThrough();

      } else if(phaseZero == 0) {
        for(loopY = height; loopY-- > 0; ) {
          stepEdgeCellB(maxX, loopY);
          stepEdgeCellB(0, loopY);
        }

        for(loopX = maxX; loopX-- > 1; ) {
          stepEdgeCellB(loopX, maxY);
          stepEdgeCellB(loopX, 0);
        }


        for(loopY = maxY; loopY-- > 1; ) {
          if((loopY & 1) == 0) {
            for(loopX = maxX; loopX-- > 1; ) {
              cell = cells[loopX][loopY];
              // Bit 4 comes from the upper-left neighbour, bit 2 from the right one and bit 1 from
              // the lower-left one, each kept in place; odd rows take the vertical neighbours from
              // column x instead of x-1.
              scratch = (getCell(loopX - 1, loopY - 1) & 4) | (getCell(loopX + 1, loopY) & 2) | (getCell(loopX - 1, loopY + 1) & 1);
              if((cell & 0xff00) == 0) {
                nextCells[loopX][loopY] = (cell & 0xffffff00) | tiles[cell >>> 24 & 0xf].lookup[scratch];
              } else {
                // Flagged cells skip the rule and get the rotated gather, the same as border cells
                // get in stepEdgeCellB.
                nextCells[loopX][loopY] = (cell & 0xffffff00) | neighbourMask8[scratch & 7];
              }
            }

          } else {
            for(loopX = maxX; loopX-- > 1; ) {
              cell = cells[loopX][loopY];
              scratch = (getCell(loopX, loopY - 1) & 4) | (getCell(loopX + 1, loopY) & 2) | (getCell(loopX, loopY + 1) & 1);
              if((cell & 0xff00) == 0) {
                nextCells[loopX][loopY] = (cell & 0xffffff00) | tiles[cell >>> 24 & 0xf].lookup[scratch];
              } else {
                nextCells[loopX][loopY] = (cell & 0xffffff00) | neighbourMask8[scratch & 7];
              }
            }
          }
        }

      } else {
        // Two-phase scheme as in mode 2: results go into bits 16-18 first, then each cell gathers
        // them.
        for(loopY = height; loopY-- > 0; ) {
          setEdgeMask(maxX, loopY);
          setEdgeMask(0, loopY);

        }
        for(loopX = maxX; loopX-- > 1; ) {
          setEdgeMask(loopX, maxY);
          setEdgeMask(loopX, 0);
        }

        for(loopY = maxY; loopY-- > 1; ) {
          for(loopX = maxX; loopX-- > 1; ) {
            cell = cells[loopX][loopY] & 0xff00ffff;
            if((cell & 0xff00) == 0) {
              cells[loopX][loopY] = cell | (tiles[cell >>> 24 & 0xf].lookup[cell & 7] << 16);
            } else {
              // Flagged cells store their own bits permuted by flipMask8 instead of a rule result.
              cells[loopX][loopY] = cell | (flipMask8[cell & 7] << 16);
            }
          }
        }


        for(loopY = maxY; loopY-- > 1; ) {
          if((loopY & 1) == 0) {
            for(loopX = maxX; loopX-- > 1; ) {
              cell = cells[loopX][loopY];
              // Bit 4 comes from the lower neighbour's bit 18, bit 2 from the left neighbour's bit
              // 17 and bit 1 from the upper neighbour's bit 16; shifting by 16 keeps each
              // position. Odd rows use column x+1 for the vertical neighbours.
              scratch = ((getCell(loopX, loopY + 1) & 0x40000) >>> 16) | ((getCell(loopX - 1, loopY) & 0x20000) >>> 16) | ((getCell(loopX, loopY - 1) & 0x10000) >>> 16);
              nextCells[loopX][loopY] = (cell & 0xffffff00) | scratch;

            }

          } else {
            for(loopX = maxX; loopX-- > 1; ) {
              cell = cells[loopX][loopY];
              scratch = ((getCell(loopX + 1, loopY + 1) & 0x40000) >>> 16) | ((getCell(loopX - 1, loopY) & 0x20000) >>> 16) | ((getCell(loopX + 1, loopY - 1) & 0x10000) >>> 16);
              nextCells[loopX][loopY] = (cell & 0xffffff00) | scratch;
            }
          }
        }

        for(loopY = height; loopY-- > 0; ) {
          stepEdgeCellD(maxX, loopY);
          stepEdgeCellD(0, loopY);

        }
        for(loopX = maxX; loopX-- > 1; ) {
          stepEdgeCellD(loopX, maxY);
          stepEdgeCellD(loopX, 0);
        }

      }
      break;
    }
    // Noise is added after every mode, including unknown ones, so it lands on the finished next
    // generation.
    addNoise();
  }

  /**
   * Writes nothing unless the grid is one cell wide or tall; in that case cells are copied
   * unchanged into nextCells.
   */
  public static final void copyThrough() {
    if((width == 1) & (height == 1)) {
      nextCells[0][0] = cells[0][0];

    } else if(height == 1) {
      for(loopX = 0; loopX < width; loopX++) {
        nextCells[loopX][0] = cells[loopX][0];
      }

    } else if(width == 1) {
      for(loopY = 0; loopY < height; loopY++) {
        nextCells[0][loopY] = cells[0][loopY];
      }

    }
  }

  /**
   * Border cells in mode 2 get no rule: their own six bits are copied into bits 16-21, where the
   * gather pass reads them like any rule output.
   */
  public static final void applyEdgeTileA(int x, int y) {
    cell = cells[x][y];
    cells[x][y] = (cell & 0xff00ffff) | ((cell & 0x3f) << 16);
  }

  /**
   * Border cells in mode 4 put their own bits, permuted by flipMask8, into bits 16-18 instead of a
   * rule result.
   */
  public static final void setEdgeMask(int x, int y) {
    cell = cells[x][y];
    cells[x][y] = (cell & 0xff00ffff) | (flipMask8[cell & 7] << 16);
  }

  /**
   * Border form of mode 2's gather. Bits are gathered in place, with missing neighbours read as 0
   * through getCell, then neighbourMask64 reverses them.
   */
  public static final void stepEdgeCellA(int x, int y) {
    if((y & 1) == 0) {
      scratch = (getCell(x - 1, y - 1) & 0x20) | (getCell(x, y - 1) & 0x10) | (getCell(x - 1, y) & 8) | (getCell(x + 1, y) & 4) | (getCell(x - 1, y + 1) & 2) | (getCell(x, y + 1) & 1);

    } else {
      scratch = (getCell(x, y - 1) & 0x20) | (getCell(x + 1, y - 1) & 0x10) | (getCell(x - 1, y) & 8) | (getCell(x + 1, y) & 4) | (getCell(x, y + 1) & 2) | (getCell(x + 1, y + 1) & 1);
    }
    nextCells[x][y] = (cells[x][y] & 0xffffff00) | neighbourMask64[scratch];
  }

  /**
   * Border form of mode 4's gather: the three bits are gathered in place and rotated by
   * neighbourMask8.
   */
  public static final void stepEdgeCellB(int x, int y) {
    if((y & 1) == 0) {
      scratch = (getCell(x - 1, y - 1) & 4) | (getCell(x + 1, y) & 2) | (getCell(x - 1, y + 1) & 1);

    } else {
      scratch = (getCell(x, y - 1) & 4) | (getCell(x + 1, y) & 2) | (getCell(x, y + 1) & 1);
    }
    nextCells[x][y] = (cells[x][y] & 0xffffff00) | neighbourMask8[scratch];
  }

  /**
   * Border form of mode 2's second-phase gather, reading neighbours' bits 16-21 through getCell.
   */
  public static final void stepEdgeCellC(int x, int y) {
    if((y & 1) == 0) {
      scratch = ((getCell(x - 1, y - 1) & 0x200000) >>> 21) | ((getCell(x, y - 1) & 0x100000) >>> 19) | ((getCell(x - 1, y) & 0x80000) >>> 17) | ((getCell(x + 1, y) & 0x40000) >>> 15) | ((getCell(x - 1, y + 1) & 0x20000) >>> 13) | ((getCell(x, y + 1) & 0x10000) >>> 11);

    } else {
      scratch = ((getCell(x, y - 1) & 0x200000) >>> 21) | ((getCell(x + 1, y - 1) & 0x100000) >>> 19) | ((getCell(x - 1, y) & 0x80000) >>> 17) | ((getCell(x + 1, y) & 0x40000) >>> 15) | ((getCell(x, y + 1) & 0x20000) >>> 13) | ((getCell(x + 1, y + 1) & 0x10000) >>> 11);
    }
    nextCells[x][y] = (cells[x][y] & 0xffffff00) | scratch;
  }

  /**
   * Border form of mode 4's second-phase gather, reading neighbours' bits 16-18 through getCell.
   */
  public static final void stepEdgeCellD(int x, int y) {
    if((y & 1) == 0) {
      scratch = ((getCell(x, y + 1) & 0x40000) >>> 16) | ((getCell(x - 1, y) & 0x20000) >>> 16) | ((getCell(x, y - 1) & 0x10000) >>> 16);

    } else {
      scratch = ((getCell(x + 1, y + 1) & 0x40000) >>> 16) | ((getCell(x - 1, y) & 0x20000) >>> 16) | ((getCell(x + 1, y - 1) & 0x10000) >>> 16);
    }
    nextCells[x][y] = (cells[x][y] & 0xffffff00) | scratch;
  }

  /**
   * Returns 0 for any coordinate outside 0..maxX by 0..maxY, so border gathers see empty
   * neighbours.
   */
  public static final int getCell(int x, int y) {
    if(x < 0) {
      return 0;
    }
    if(x > maxX) {
      return 0;
    }
    if(y < 0) {
      return 0;
    }
    if(y > maxY) {
      return 0;
    }
    return cells[x][y];
  }

  public static final int getEdgeBit(int x, int y, int bit) {
    // Decides whether the bit comes from the shared edge grid or from the cell itself
    boolean fromEdge;
    // Each branch rules out bits whose block would lie outside the computed range x below maxX, y
    // below maxY. For example, at x=maxX and y=maxY, bit 1 comes from edgeCells[maxX-1][maxY-1]
    // only when height is odd. With even height it would need column maxX, so the cell keeps its
    // own bit.
    if(x == 0) {
      fromEdge = bit != 2 && ((y & 1) != 0 || bit != 1) && (y != maxY || bit != 4);
    } else if(y == 0) {
      fromEdge = bit != 1 && (x != maxX || bit != 4);
    } else if(y == maxY) {
      fromEdge = (bit & 6) == 0 && (x != maxX || (height & 1) != 0);
    } else {
      fromEdge = x != maxX || (bit != 4 && y != maxY && (bit == 2 || ((y & 1) == 0 && y != 0)));
    }
    if(fromEdge) {
      switch(bit) {
      // Bit 1 went into the block above it: the same column when y is odd, or column x-1 when y is
      // even, mirroring the gather in step.
      case 1:
        if((y & 1) != 0) {
          return edgeCells[x][y - 1] & 1;
        } else {
          return edgeCells[x - 1][y - 1] & 1;
        }

      case 2:
        // Bit 2 was absorbed by the left neighbour's block, and bit 4 by the cell's own block.
        return edgeCells[x - 1][y] & 2;

      case 4:
        return edgeCells[x][y] & 4;
      }
    }
    // Bits that no block covers stay as they are, or are inverted when swapParity is set.
    if(swapParity == 0) {
      return cells[x][y] & bit;
    } else {
      return (cells[x][y] & bit) ^ bit;
    }
  }

  public static final void addNoise() {
    // Flips random state bits; noiseRate counts flips per 4096 cells
    if(noiseRate != -1) {

      noiseValue = random.nextInt();
      // The count is integer arithmetic. For example, noiseRate 16 on a 128×128 grid gives
      // 16*16384/4096 = 64 flips, and noiseRate 0 gives none.
      for(scratch = noiseRate * width * height / 4096; scratch-- > 0; ) {

        // x is taken from bits 2 up and y from bits 12 up of one random word, masked by maxX and
        // maxY; the same word's low bits, masked by stepMask, choose which state bits flip.
        loopX = (noiseValue >>> 2) & maxX;
        loopY = (noiseValue >>> 12) & maxY;
        nextCells[loopX][loopY] ^= noiseValue & stepMask;
        noiseValue = random.nextInt();
      }
    }
  }

  /**
   * Rebuilds the 16 tile tables for the current mode and rule. It must run after mode changes,
   * because stepBits and randomRounds depend on it.
   */
  public static final void buildTables() {
    R2D.showProgress("Calculating tables");
    tiles = new RuleTables[16];
    // stepBits must be set before RuleTables.prepare receives it and before any table is built.
    computeStepMask();
    RuleTables.prepare(stepBits);
    switch(mode) {
    case 0:
    case 4:
      randomRounds = 2;
      break;

    case 1:
      randomRounds = 4;
      break;

    case 2:
      randomRounds = 2;
      break;

    case 3:
      randomRounds = 0;
      break;
    }
    tableSize = RuleTables.tableLength;
    tableMax = tableSize - 1;
    tableMid = tableSize - 2;
    // Uses loopX as its counter, so it must not run inside a step or paint loop.
    for(loopX = 0; loopX < 16; loopX++) {
      R2D.showPercent(loopX * 100 / 16);
      if(rule >= 0) {
        tiles[loopX] = new RuleTables(rule);
      } else {
        // Presets for negative rules; rule -2 takes a different argument set in the three-bit
        // modes 0 and 4.
        if(rule == -1) {
          tiles[loopX] = new RuleTables(0, 1, 1, tableMid, 0, 0, 0, 0, 0, 0);
        }
        if(rule == -2) {
          if(mode == 0 || mode == 4) {
            tiles[loopX] = new RuleTables(1, 1, 1, 0, 0, 0, 0, 1, 0, 0);
          } else {
            tiles[loopX] = new RuleTables(1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
          }
        }
        if(rule == -3) {
          tiles[loopX] = new RuleTables(0, 1, 0, tableMax, 0, 0, 0, 0, randomRounds, 0);
        }
        if(rule == -4) {
          tiles[loopX] = new RuleTables(0, 0, 0, tableSize, 1, 1, 0, 0, randomRounds, 0);
        }
      }
    }

    R2D.showPercent(100);
    // Only rules 5 and 6 invert border bits during step.
    if(rule == 6 || rule == 5) {
      swapParity = 1;
    } else {
      swapParity = 0;
    }
    R2D.refreshCanvas();
  }

  /**
   * Fills a square sized from width alone, one pixel larger than the cell area, with the
   * background colour.
   */
  public static final void clearBackground(Graphics graphics) {
    int size = width * cellSize;
    Automaton.graphics.setColor(background);
    Automaton.graphics.fillRect(0, 0, size + 1, size + 1);

  }

  /**
   * Repaints only the quadrants of a mode 1 cell whose state bit or flag changed between nextCells
   * and cells.
   */
  private static void drawDiffSquares() {
    scratch = cells[loopX][loopY];
    oldCell = nextCells[loopX][loopY];
    // 0xf0f covers the four state bits and their flags; an unchanged cell costs one comparison.
    if((oldCell & 0xf0f) != (scratch & 0xf0f)) {
      if((oldCell & 0x101) != (scratch & 0x101)) {
        // A set bit picks 0x1ff (224,224,224), a clear bit 0 (gray 64). A flag XORs 0xc0, giving
        // 0x13f (224,224,128) or 0xc0 (0,0,96).
        colorIndex = (scratch & 1) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x100) != 0 ? 0xc0 : 0;
        graphics.setColor(palette[colorIndex]);
        lastColorIndex = colorIndex;
        // Each quadrant is a dotSize square at offset 0 or halfCell; with cellSize 8 that is 3
        // pixels at offsets 0 and 4.
        graphics.fillRect(loopX * cellSize, loopY * cellSize, dotSize, dotSize);

      }
      if((oldCell & 0x202) != (scratch & 0x202)) {
        colorIndex = (scratch & 2) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x200) != 0 ? 0xc0 : 0;
        if(colorIndex != lastColorIndex) {
          graphics.setColor(palette[colorIndex]);
          lastColorIndex = colorIndex;
        }
        graphics.fillRect((loopX * cellSize) + halfCell, loopY * cellSize, dotSize, dotSize);

      }
      if((oldCell & 0x404) != (scratch & 0x404)) {
        colorIndex = (scratch & 4) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x400) != 0 ? 0xc0 : 0;
        if(colorIndex != lastColorIndex) {
          graphics.setColor(palette[colorIndex]);
          lastColorIndex = colorIndex;
        }
        graphics.fillRect(loopX * cellSize, (loopY * cellSize) + halfCell, dotSize, dotSize);

      }
      if((oldCell & 0x808) != (scratch & 0x808)) {
        colorIndex = (scratch & 8) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x800) != 0 ? 0xc0 : 0;
        if(colorIndex != lastColorIndex) {
          graphics.setColor(palette[colorIndex]);
          lastColorIndex = colorIndex;
        }
        graphics.fillRect((loopX * cellSize) + halfCell, (loopY * cellSize) + halfCell, dotSize, dotSize);
      }
    }
  }

  /**
   * Repaints the three shapes of a mode 0 cell whose bit or flag changed: a six-point shape on top
   * for bit 1 and four-point shapes below on the left and right for bits 2 and 4.
   */
  private static void drawDiffTriangles() {
    scratch = cells[loopX][loopY];
    oldCell = nextCells[loopX][loopY];
    if((oldCell & 0x707) != (scratch & 0x707)) {
      pixelX = loopX * cellSize;
      // Rows sit cellStride apart, three quarters of a cell, so shifted rows interlock; for
      // example, cellSize 8 puts row 3 at y=18.
      pixelY = loopY * cellStride;
      if((oldCell & 0x101) != (scratch & 0x101)) {
        colorIndex = (scratch & 1) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x100) != 0 ? 0xc0 : 0;
        applyColor();
        polyX6[0] = pixelX;
        polyX6[1] = pixelX + dotSize;
        polyX6[2] = polyX6[1] + 1;
        polyX6[3] = pixelX + halfCell + dotSize;
        polyX6[4] = polyX6[2];
        polyX6[5] = polyX6[1];
        polyY6[0] = pixelY + cellRemainder;
        polyY6[1] = pixelY;
        polyY6[2] = pixelY;
        polyY6[3] = polyY6[0];
        polyY6[4] = pixelY + dotSize;
        polyY6[5] = pixelY + dotSize;
        // Odd rows shift right by half a cell, matching the row-parity neighbour choice in step.
        if((loopY & 1) != 0) {
          offsetHexX();
        }
        graphics.fillPolygon(polyX6, polyY6, 6);

      }
      if((oldCell & 0x202) != (scratch & 0x202)) {
        colorIndex = (scratch & 2) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x200) != 0 ? 0xc0 : 0;
        applyColor();
        polyX4[0] = pixelX;
        polyX4[1] = pixelX + dotSize;
        polyX4[2] = polyX4[1];
        polyX4[3] = polyX4[0];
        polyY4[0] = pixelY + quarterCell;
        polyY4[1] = pixelY + halfCell;
        polyY4[2] = pixelY + cellInner - 1;
        polyY4[3] = (pixelY + halfCell) + cellRemainder;
        if((loopY & 1) != 0) {
          offsetQuadX();
        }
        graphics.fillPolygon(polyX4, polyY4, 4);
      }
      if((oldCell & 0x404) != (scratch & 0x404)) {
        colorIndex = (scratch & 4) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x400) != 0 ? 0xc0 : 0;
        applyColor();
        polyX4[0] = pixelX + cellInner;
        polyX4[1] = pixelX + halfCell;
        polyX4[2] = polyX4[1];
        polyX4[3] = polyX4[0];
        polyY4[0] = pixelY + quarterCell;
        polyY4[1] = pixelY + halfCell;
        polyY4[2] = pixelY + cellInner - 1;
        polyY4[3] = (pixelY + halfCell) + cellRemainder;
        if((loopY & 1) != 0) {
          offsetQuadX();
        }
        graphics.fillPolygon(polyX4, polyY4, 4);
      }
    }
  }

  /**
   * Full redraw of one mode 0 cell, with the same three shapes as drawDiffTriangles, without
   * comparing against nextCells.
   */
  private static void drawFullTriangles() {
    scratch = cells[loopX][loopY];
    pixelX = loopX * cellSize;
    pixelY = loopY * cellStride;
    colorIndex = (scratch & 1) != 0 ? 0x1ff : 0;
    colorIndex ^= (scratch & 0x100) != 0 ? 0xc0 : 0;
    applyColor();
    polyX6[0] = pixelX;
    polyX6[1] = pixelX + dotSize;
    polyX6[2] = polyX6[1] + 1;
    polyX6[3] = pixelX + halfCell + dotSize;
    polyX6[4] = polyX6[2];
    polyX6[5] = polyX6[1];
    polyY6[0] = pixelY + cellRemainder;
    polyY6[1] = pixelY;
    polyY6[2] = pixelY;
    polyY6[3] = polyY6[0];
    polyY6[4] = pixelY + dotSize;
    polyY6[5] = pixelY + dotSize;
    if((loopY & 1) != 0) {
      offsetHexX();
    }
    graphics.fillPolygon(polyX6, polyY6, 6);
    colorIndex = (scratch & 2) != 0 ? 0x1ff : 0;
    colorIndex ^= (scratch & 0x200) != 0 ? 0xc0 : 0;
    applyColor();
    polyX4[0] = pixelX;
    polyX4[1] = pixelX + dotSize;
    polyX4[2] = polyX4[1];
    polyX4[3] = polyX4[0];
    polyY4[0] = pixelY + quarterCell;
    polyY4[1] = pixelY + halfCell;
    polyY4[2] = pixelY + cellInner - 1;
    polyY4[3] = (pixelY + halfCell) + cellRemainder;
    if((loopY & 1) != 0) {
      offsetQuadX();
    }
    graphics.fillPolygon(polyX4, polyY4, 4);
    colorIndex = (scratch & 4) != 0 ? 0x1ff : 0;
    colorIndex ^= (scratch & 0x400) != 0 ? 0xc0 : 0;
    applyColor();
    polyX4[0] = pixelX + cellInner;
    polyX4[1] = pixelX + halfCell;
    polyX4[2] = polyX4[1];
    polyX4[3] = polyX4[0];
    polyY4[0] = pixelY + quarterCell;
    polyY4[1] = pixelY + halfCell;
    polyY4[2] = pixelY + cellInner - 1;
    polyY4[3] = (pixelY + halfCell) + cellRemainder;
    if((loopY & 1) != 0) {
      offsetQuadX();
    }
    graphics.fillPolygon(polyX4, polyY4, 4);
  }

  /**
   * Repaints the three shapes of a mode 4 cell whose bit or flag changed: six-point shapes at the
   * top and bottom for bits 1 and 4 and an eight-point shape on the left for bit 2.
   */
  static void drawDiffHex()
  {
    scratch = cells[loopX][loopY];
    oldCell = nextCells[loopX][loopY];
    if ((oldCell & 0x707) != (scratch & 0x707))
    {
      pixelX = (loopX * cellSize);
      pixelY = (loopY * cellStride);
      if ((oldCell & 0x101) != (scratch & 0x101))
      {
        colorIndex = ((scratch & 0x1) != 0 ? 511 : 0);
        colorIndex ^= ((scratch & 0x100) != 0 ? 192 : 0);
        applyColor();
        polyX6[0] = (pixelX + quarterCell + 1);
        polyX6[1] = (pixelX + dotSize);
        polyX6[2] = (pixelX + halfCell);
        polyX6[3] = (pixelX + cellInner);
        polyX6[4] = polyX6[3];
        polyX6[5] = polyX6[2];
        polyY6[0] = (pixelY + (cellRemainder >>> 1));
        polyY6[1] = pixelY;
        polyY6[2] = pixelY;
        polyY6[3] = (pixelY + cellRemainder);
        polyY6[4] = (pixelY + dotSize);
        polyY6[5] = (pixelY + dotSize);
        if ((loopY & 0x1) != 0) {
          offsetHexX();
        }
        graphics.fillPolygon(polyX6, polyY6, 6);
      }
      if ((oldCell & 0x202) != (scratch & 0x202))
      {
        colorIndex = ((scratch & 0x2) != 0 ? 511 : 0);
        colorIndex ^= ((scratch & 0x200) != 0 ? 192 : 0);
        applyColor();
        polyX8[0] = pixelX;
        polyX8[1] = (pixelX + quarterCell - 1);
        polyX8[2] = (pixelX + quarterCell);
        polyX8[3] = (pixelX + dotSize);
        polyX8[4] = polyX8[3];
        polyX8[5] = polyX8[2];
        polyX8[6] = polyX8[1];
        polyX8[7] = polyX8[0];
        polyY8[0] = (pixelY + quarterCell);
        polyY8[1] = (pixelY + (cellRemainder >>> 1) + 1);
        polyY8[2] = (pixelY + (cellRemainder >>> 1));
        polyY8[3] = (pixelY + dotSize);
        polyY8[4] = (pixelY + halfCell);
        polyY8[5] = (pixelY + halfCell + cellRemainder + (quarterCell >>> 1));
        polyY8[6] = (pixelY + halfCell + cellRemainder + (quarterCell >>> 1) - 1);
        polyY8[7] = (pixelY + halfCell + cellRemainder);
        if ((loopY & 0x1) != 0) {
          offsetOctX();
        }
        graphics.fillPolygon(polyX8, polyY8, 8);
      }
      if ((oldCell & 0x404) != (scratch & 0x404))
      {
        colorIndex = ((scratch & 0x4) != 0 ? 511 : 0);
        colorIndex ^= ((scratch & 0x400) != 0 ? 192 : 0);
        applyColor();
        polyX6[0] = (pixelX + quarterCell + 1);
        polyX6[1] = (pixelX + halfCell);
        polyX6[2] = (pixelX + halfCell);
        polyX6[3] = (pixelX + cellInner);
        polyX6[4] = polyX6[3];
        polyX6[5] = polyX6[2];
        polyY6[0] = (pixelY + halfCell + quarterCell + (cellRemainder - 1 >>> 1));
        polyY6[1] = (pixelY + cellInner);
        polyY6[2] = (pixelY + cellInner);
        polyY6[3] = (pixelY + cellInner - quarterCell);
        polyY6[4] = (pixelY + halfCell);
        polyY6[5] = (pixelY + halfCell);
        if ((loopY & 0x1) != 0) {
          offsetHexX();
        }
        graphics.fillPolygon(polyX6, polyY6, 6);
      }
    }
  }

  /**
   * Full redraw of one mode 4 cell, with the shapes of drawDiffHex.
   */
  static void drawHexFull() {
    scratch = cells[loopX][loopY];
    pixelX = (loopX * cellSize);
    pixelY = (loopY * cellStride);
    colorIndex = ((scratch & 0x1) != 0 ? 511 : 0);
    colorIndex ^= ((scratch & 0x100) != 0 ? 192 : 0);
    applyColor();
    polyX6[0] = (pixelX + quarterCell + 1);
    polyX6[1] = (pixelX + dotSize);
    polyX6[2] = (pixelX + halfCell);
    polyX6[3] = (pixelX + cellInner);
    polyX6[4] = polyX6[3];
    polyX6[5] = polyX6[2];
    polyY6[0] = (pixelY + (cellRemainder >>> 1));
    polyY6[1] = pixelY;
    polyY6[2] = pixelY;
    polyY6[3] = (pixelY + cellRemainder);
    polyY6[4] = (pixelY + dotSize);
    polyY6[5] = (pixelY + dotSize);
    if ((loopY & 0x1) != 0) {
      offsetHexX();
    }
    graphics.fillPolygon(polyX6, polyY6, 6);
    colorIndex = ((scratch & 0x2) != 0 ? 511 : 0);
    colorIndex ^= ((scratch & 0x200) != 0 ? 192 : 0);
    applyColor();
    polyX8[0] = pixelX;
    polyX8[1] = (pixelX + quarterCell - 1);
    polyX8[2] = (pixelX + quarterCell);
    polyX8[3] = (pixelX + dotSize);
    polyX8[4] = polyX8[3];
    polyX8[5] = polyX8[2];
    polyX8[6] = polyX8[1];
    polyX8[7] = polyX8[0];
    polyY8[0] = (pixelY + quarterCell);
    polyY8[1] = (pixelY + (cellRemainder >>> 1) + 1);
    polyY8[2] = (pixelY + (cellRemainder >>> 1));
    polyY8[3] = (pixelY + dotSize);
    polyY8[4] = (pixelY + halfCell);
    polyY8[5] = (pixelY + halfCell + cellRemainder + (quarterCell >>> 1));
    polyY8[6] = (pixelY + halfCell + cellRemainder + (quarterCell >>> 1) - 1);
    polyY8[7] = (pixelY + halfCell + cellRemainder);
    if ((loopY & 0x1) != 0) {
      offsetOctX();
    }
    graphics.fillPolygon(polyX8, polyY8, 8);
    colorIndex = ((scratch & 0x4) != 0 ? 511 : 0);
    colorIndex ^= ((scratch & 0x400) != 0 ? 192 : 0);
    applyColor();
    polyX6[0] = (pixelX + quarterCell + 1);
    polyX6[1] = (pixelX + halfCell);
    polyX6[2] = (pixelX + halfCell);
    polyX6[3] = (pixelX + cellInner);
    polyX6[4] = polyX6[3];
    polyX6[5] = polyX6[2];
    polyY6[0] = (pixelY + halfCell + quarterCell + (cellRemainder - 1 >>> 1));
    polyY6[1] = (pixelY + cellInner);
    polyY6[2] = (pixelY + cellInner);
    polyY6[3] = (pixelY + cellInner - quarterCell);
    polyY6[4] = (pixelY + halfCell);
    polyY6[5] = (pixelY + halfCell);
    if ((loopY & 0x1) != 0) {
      offsetHexX();
    }
    graphics.fillPolygon(polyX6, polyY6, 6);
  }

  /**
   * Full redraw of one mode 2 cell as six triangles, two per band: bits 1 and 2 on top, 4 and 8 in
   * the middle, 0x10 and 0x20 at the bottom, each tinted by the flag eight bits higher.
   */
  private static void drawTriGrid() {
    scratch = cells[loopX][loopY];
    pixelX = loopX * cellSize;
    pixelY = loopY * cellStride;
    colorIndex = (scratch & 1) != 0 ? 0x1ff : 0;
    colorIndex ^= (scratch & 0x100) != 0 ? 0xc0 : 0;
    applyColor();
    triX[0] = pixelX;
    triX[1] = pixelX + dotSize;
    triX[2] = triX[1];
    triY[0] = pixelY + cellRemainder;
    triY[1] = pixelY;
    triY[2] = pixelY + dotSize;
    if((loopY & 1) != 0) {
      offsetTriangleX();
    }
    graphics.fillPolygon(triX, triY, 3);
    colorIndex = (scratch & 2) != 0 ? 0x1ff : 0;
    colorIndex ^= (scratch & 0x200) != 0 ? 0xc0 : 0;
    applyColor();
    triX[0] = (pixelX + halfCell) + dotSize;
    triX[1] = pixelX + halfCell;
    triX[2] = triX[1];
    triY[0] = pixelY + cellRemainder;
    triY[1] = pixelY;
    triY[2] = pixelY + dotSize;
    if((loopY & 1) != 0) {
      offsetTriangleX();
    }
    graphics.fillPolygon(triX, triY, 3);
    colorIndex = (scratch & 4) != 0 ? 0x1ff : 0;
    colorIndex ^= (scratch & 0x400) != 0 ? 0xc0 : 0;
    applyColor();
    triX[0] = pixelX;
    triX[1] = (pixelX + dotSize) - 1;
    triX[2] = pixelX;
    triY[0] = pixelY + quarterCell;
    triY[1] = (pixelY + halfCell) - 1;
    triY[2] = ((pixelY + halfCell) + cellRemainder) - 1;
    if((loopY & 1) != 0) {
      offsetTriangleX();
    }
    graphics.fillPolygon(triX, triY, 3);
    colorIndex = (scratch & 8) != 0 ? 0x1ff : 0;
    colorIndex ^= (scratch & 0x800) != 0 ? 0xc0 : 0;
    applyColor();
    triX[0] = pixelX + cellInner;
    triX[1] = (pixelX + halfCell) + 1;
    triX[2] = pixelX + cellInner;
    triY[0] = pixelY + quarterCell;
    triY[1] = (pixelY + halfCell) - 1;
    triY[2] = ((pixelY + halfCell) + cellRemainder) - 1;
    if((loopY & 1) != 0) {
      offsetTriangleX();
    }
    graphics.fillPolygon(triX, triY, 3);
    colorIndex = (scratch & 0x10) != 0 ? 0x1ff : 0;
    colorIndex ^= (scratch & 0x1000) != 0 ? 0xc0 : 0;
    applyColor();
    triX[0] = pixelX;
    triX[1] = pixelX + dotSize;
    triX[2] = triX[1];
    triY[0] = pixelY + halfCell + cellRemainder;
    triY[1] = pixelY + halfCell;
    triY[2] = pixelY + cellInner - 1;
    if((loopY & 1) != 0) {
      offsetTriangleX();
    }
    graphics.fillPolygon(triX, triY, 3);
    colorIndex = (scratch & 0x20) != 0 ? 0x1ff : 0;
    colorIndex ^= (scratch & 0x2000) != 0 ? 0xc0 : 0;
    applyColor();
    triX[0] = (pixelX + halfCell) + dotSize;
    triX[1] = pixelX + halfCell;
    triX[2] = triX[1];
    triY[0] = pixelY + halfCell + cellRemainder;
    triY[1] = pixelY + halfCell;
    triY[2] = pixelY + cellInner - 1;
    if((loopY & 1) != 0) {
      offsetTriangleX();
    }
    graphics.fillPolygon(triX, triY, 3);
  }

  /**
   * Repaints only the triangles of a mode 2 cell whose bit or flag changed; 0x3f3f covers all six
   * bits and their flags.
   */
  private static void drawDiffTriGrid() {
    scratch = cells[loopX][loopY];
    oldCell = nextCells[loopX][loopY];
    if((oldCell & 0x3f3f) != (scratch & 0x3f3f)) {
      pixelX = loopX * cellSize;
      pixelY = loopY * cellStride;
      if((oldCell & 0x101) != (scratch & 0x101)) {
        colorIndex = (scratch & 1) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x100) != 0 ? 0xc0 : 0;
        applyColor();
        triX[0] = pixelX;
        triX[1] = pixelX + dotSize;
        triX[2] = triX[1];
        triY[0] = pixelY + cellRemainder;
        triY[1] = pixelY;
        triY[2] = pixelY + dotSize;
        if((loopY & 1) != 0) {
          offsetTriangleX();
        }
        graphics.fillPolygon(triX, triY, 3);
      }
      if((oldCell & 0x202) != (scratch & 0x202)) {
        colorIndex = (scratch & 2) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x200) != 0 ? 0xc0 : 0;
        applyColor();
        triX[0] = (pixelX + halfCell) + dotSize;
        triX[1] = pixelX + halfCell;
        triX[2] = triX[1];
        triY[0] = pixelY + cellRemainder;
        triY[1] = pixelY;
        triY[2] = pixelY + dotSize;
        if((loopY & 1) != 0) {
          offsetTriangleX();
        }
        graphics.fillPolygon(triX, triY, 3);
      }
      if((oldCell & 0x404) != (scratch & 0x404)) {
        colorIndex = (scratch & 4) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x400) != 0 ? 0xc0 : 0;
        applyColor();
        triX[0] = pixelX;
        triX[1] = (pixelX + dotSize) - 1;
        triX[2] = pixelX;
        triY[0] = pixelY + quarterCell;
        triY[1] = (pixelY + halfCell) - 1;
        triY[2] = ((pixelY + halfCell) + cellRemainder) - 1;
        if((loopY & 1) != 0) {
          offsetTriangleX();
        }
        graphics.fillPolygon(triX, triY, 3);
      }
      if((oldCell & 0x808) != (scratch & 0x808)) {
        colorIndex = (scratch & 8) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x800) != 0 ? 0xc0 : 0;
        applyColor();
        triX[0] = pixelX + cellInner;
        triX[1] = (pixelX + halfCell) + 1;
        triX[2] = pixelX + cellInner;
        triY[0] = pixelY + quarterCell;
        triY[1] = (pixelY + halfCell) - 1;
        triY[2] = ((pixelY + halfCell) + cellRemainder) - 1;
        if((loopY & 1) != 0) {
          offsetTriangleX();
        }
        graphics.fillPolygon(triX, triY, 3);
      }
      if((oldCell & 0x1010) != (scratch & 0x1010)) {
        colorIndex = (scratch & 0x10) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x1000) != 0 ? 0xc0 : 0;
        applyColor();
        triX[0] = pixelX;
        triX[1] = pixelX + dotSize;
        triX[2] = triX[1];
        triY[0] = pixelY + halfCell + cellRemainder;
        triY[1] = pixelY + halfCell;
        triY[2] = pixelY + cellInner - 1;
        if((loopY & 1) != 0) {
          offsetTriangleX();
        }
        graphics.fillPolygon(triX, triY, 3);
      }
      if((oldCell & 0x2020) != (scratch & 0x2020)) {
        colorIndex = (scratch & 0x20) != 0 ? 0x1ff : 0;
        colorIndex ^= (scratch & 0x2000) != 0 ? 0xc0 : 0;
        applyColor();
        triX[0] = (pixelX + halfCell) + dotSize;
        triX[1] = pixelX + halfCell;
        triX[2] = triX[1];
        triY[0] = pixelY + halfCell + cellRemainder;
        triY[1] = pixelY + halfCell;
        triY[2] = pixelY + cellInner - 1;
        if((loopY & 1) != 0) {
          offsetTriangleX();
        }
        graphics.fillPolygon(triX, triY, 3);
      }
    }
  }

  // Odd rows are shifted right by half a cell
  private static void offsetTriangleX() {
    for(loopCounter = 3; loopCounter-- > 0;) {
      triX[loopCounter] += halfCell;
    }

  }

  /**
   * Same half-cell shift for four-point shapes.
   */
  private static void offsetQuadX() {
    for(loopCounter = 4; loopCounter-- > 0;) {
      polyX4[loopCounter] += halfCell;
    }

  }

  private static void offsetHexX() {
    for(loopCounter = 6; loopCounter-- > 0;) {
      polyX6[loopCounter] += halfCell;
    }

  }

  private static void offsetOctX() {
    for(loopCounter = 8; loopCounter-- > 0;) {
      polyX8[loopCounter] += halfCell;
    }

  }

  /**
   * Skips setColor when the colour is already current. lastColorIndex must be reset whenever the
   * Graphics changes, which paint does.
   */
  static void applyColor() {
    if(colorIndex != lastColorIndex) {
      graphics.setColor(palette[colorIndex]);
      lastColorIndex = colorIndex;
    }
  }

  /**
   * Full redraw of one mode 1 cell as four quadrants, without flag tint. The first setColor is
   * unconditional, so it does not depend on lastColorIndex.
   */
  private static void drawFullSquares() {
    scratch = cells[loopX][loopY];
    colorIndex = (scratch & 1) != 0 ? 0x1ff : 0;
    graphics.setColor(palette[colorIndex]);
    lastColorIndex = colorIndex;
    graphics.fillRect(loopX * cellSize, loopY * cellSize, dotSize, dotSize);
    colorIndex = (scratch & 2) != 0 ? 0x1ff : 0;
    applyColor();
    graphics.fillRect((loopX * cellSize) + halfCell, loopY * cellSize, dotSize, dotSize);
    colorIndex = (scratch & 4) != 0 ? 0x1ff : 0;
    applyColor();
    graphics.fillRect(loopX * cellSize, (loopY * cellSize) + halfCell, dotSize, dotSize);
    colorIndex = (scratch & 8) != 0 ? 0x1ff : 0;
    applyColor();
    graphics.fillRect((loopX * cellSize) + halfCell, (loopY * cellSize) + halfCell, dotSize, dotSize);
  }

  /**
   * Paints the cell's top byte as a palette index 0-255. cellInner leaves a one-pixel gap when
   * cellSize is 3 or more.
   */
  private static void drawColorSquares() {
    colorIndex = cells[loopX][loopY] >>> 24;
    applyColor();
    graphics.fillRect(loopX * cellSize, loopY * cellSize, cellInner, cellInner);
  }

  /**
   * Mode 3 incremental draw: only cells whose bit 0 differs between cells and nextCells are
   * repainted.
   */
  private static void drawChangedSquares() {
    if((cells[loopX][loopY] & 1) != (nextCells[loopX][loopY] & 1)) {
      colorIndex = (cells[loopX][loopY] & 1) != 0 ? 0x1ff : 0;
      applyColor();
      graphics.fillRect(loopX * cellSize, loopY * cellSize, cellInner, cellInner);
    }
  }

  private static void drawSimpleSquares() {
    colorIndex = (cells[loopX][loopY] & 1) != 0 ? 0x1ff : 0;
    applyColor();
    graphics.fillRect(loopX * cellSize, loopY * cellSize, cellInner, cellInner);
  }

  /**
   * Fills one eight-point outline per cell in its top-byte colour, shifted half a cell on odd
   * rows; display mode 1 uses this for modes 0, 2 and 4.
   */
  private static void drawOctTiles() {
    scratch = cells[loopX][loopY];
    pixelX = loopX * cellSize;
    pixelY = loopY * cellStride;
    colorIndex = cells[loopX][loopY] >>> 24;
    applyColor();
    polyX8[0] = pixelX;
    polyX8[1] = pixelX + dotSize;
    polyX8[2] = polyX8[1] + 1;
    polyX8[3] = pixelX + halfCell + dotSize;
    polyX8[4] = polyX8[3];
    polyX8[5] = polyX8[2];
    polyX8[6] = polyX8[1];
    polyX8[7] = polyX8[0];
    polyY8[0] = pixelY + cellRemainder;
    polyY8[1] = pixelY;
    polyY8[2] = pixelY;
    polyY8[3] = polyY8[0];
    polyY8[4] = (pixelY + halfCell) + cellRemainder;
    polyY8[5] = (pixelY + cellInner) - 1;
    polyY8[6] = polyY8[5];
    polyY8[7] = polyY8[4];
    if((loopY & 1) != 0) {
      offsetOctX();
    }
    graphics.fillPolygon(polyX8, polyY8, 8);
  }

  /**
   * Paints the newly exposed right column after the back buffer was shifted left, from the grid's
   * last column. Even frames show bits 1 and 2 and odd frames show bits 4 and 8, so one column
   * takes two frames.
   */
  private static void drawScrollRight() {
    // edgeIndex is the grid row; the dots go in the right half of the last column.
    if((frameCounter & 1) == 0) {
      scratch = cells[maxX][edgeIndex];
      colorIndex = (scratch & 1) != 0 ? 0x1ff : 0;
      applyColor();
      graphics.fillRect(((width - 1) * cellSize) + halfCell, edgeIndex * rowStride, dotSize, rowSize);
      colorIndex = (scratch & 2) != 0 ? 0x1ff : 0;
      applyColor();
      graphics.fillRect(((width - 1) * cellSize) + halfCell, (edgeIndex * rowStride) + rowOffset, dotSize, rowSize);
    } else {
      scratch = cells[maxX][edgeIndex];
      colorIndex = (scratch & 4) != 0 ? 0x1ff : 0;
      applyColor();
      graphics.fillRect(((width - 1) * cellSize) + halfCell, edgeIndex * rowStride, dotSize, rowSize);
      colorIndex = (scratch & 8) != 0 ? 0x1ff : 0;
      applyColor();
      graphics.fillRect(((width - 1) * cellSize) + halfCell, (edgeIndex * rowStride) + rowOffset, dotSize, rowSize);
    }
  }

  /**
   * Reveals grid row frameCounter>>1 across the whole width: on even frames bits 1 and 2 at the
   * row's top, and on odd frames bits 4 and 8 rowOffset lower.
   */
  private static void drawScrollDown() {
    if((frameCounter & 1) == 0) {
      scratch = cells[edgeIndex][frameCounter >> 1];
      colorIndex = (scratch & 1) != 0 ? 0x1ff : 0;
      applyColor();
      graphics.fillRect(edgeIndex * cellSize, (frameCounter >> 1) * rowStride, dotSize, rowSize);
      colorIndex = (scratch & 2) != 0 ? 0x1ff : 0;
      applyColor();
      graphics.fillRect((edgeIndex * cellSize) + halfCell, (frameCounter >> 1) * rowStride, dotSize, rowSize);
    } else {
      scratch = cells[edgeIndex][frameCounter >> 1];
      colorIndex = (scratch & 4) != 0 ? 0x1ff : 0;
      applyColor();
      graphics.fillRect(edgeIndex * cellSize, ((frameCounter >> 1) * rowStride) + rowOffset, dotSize, rowSize);
      colorIndex = (scratch & 8) != 0 ? 0x1ff : 0;
      applyColor();
      graphics.fillRect((edgeIndex * cellSize) + halfCell, ((frameCounter >> 1) * rowStride) + rowOffset, dotSize, rowSize);
    }
  }

  /**
   * Paints two random bits (nextInt()>>>30 gives 0 to 3) as a pair of dots, moving down by
   * rowOffset each frame.
   */
  private static void drawScrollAcross() {
    scratch = random.nextInt() >>> 30;
    colorIndex = (scratch & 1) != 0 ? 0x1ff : 0;
    applyColor();
    graphics.fillRect(edgeIndex * cellSize, frameCounter * rowOffset, dotSize, rowSize);
    colorIndex = (scratch & 2) != 0 ? 0x1ff : 0;
    applyColor();
    graphics.fillRect((edgeIndex * cellSize) + halfCell, frameCounter * rowOffset, dotSize, rowSize);
  }


  /**
   * Paints two random bits as dots in the right-hand column opened by the scroll.
   */
  private static void drawScrollEdge() {

    scratch = random.nextInt() >>> 30;
    colorIndex = (scratch & 1) != 0 ? 0x1ff : 0;
    applyColor();
    graphics.fillRect((((width - 1) * cellSize) + halfCell), (edgeIndex * rowStride), dotSize, rowSize);
    colorIndex = (scratch & 2) != 0 ? 0x1ff : 0;
    applyColor();
    graphics.fillRect((((width - 1) * cellSize) + halfCell), (((edgeIndex * rowStride) + halfCell)), dotSize, rowSize);
  }

  public static final void drawPixelsA() {
    while(input.limit >= input.pos + 4) {

      // Combines four consecutive entries as a little-endian 32-bit word and advances pos by 4. If
      // fewer than four remain, they wait for a later call.
      scratch = input.data[input.pos] + (input.data[input.pos + 1] << 8) + (input.data[input.pos + 2] << 16) + (input.data[input.pos + 3] << 24);
      input.pos = input.pos + 4;
      // Each word holds three 10-bit points, x in the low 5 bits and y in the next 5, on the 32×32
      // block grid from computeBlocks(..., 32).
      loopX = scratch & 0x1f;
      loopY = scratch >>> 5 & 0x1f;
      // Colour of the first point comes from bit 30. The second and third points both test bit 31
      // of the original word (0x200000 after 10 bits of shift, 0x800 after 20).
      colorIndex = (scratch & 0x40000000) != 0 ? 455 : 7;
      applyColor();
      graphics.fillRect(loopX * blockW, loopY * rowStep, blockSizeW, rowHeight);
      scratch >>>= 10;
      loopX = scratch & 0x1f;
      loopY = scratch >>> 5 & 0x1f;
      colorIndex = (scratch & 0x200000) != 0 ? 448 : 63;
      applyColor();
      graphics.fillRect(loopX * blockW, loopY * rowStep, blockSizeW, rowHeight);
      scratch >>>= 10;
      loopX = scratch & 0x1f;
      loopY = scratch >>> 5 & 0x1f;
      colorIndex = (scratch & 0x800) != 0 ? 56 : 504;
      applyColor();
      graphics.fillRect(loopX * blockW, loopY * rowStep, blockSizeW, rowHeight);

    }
  }

  public static final void drawPixelsB() {

    while(input.limit >= input.pos + 4) {
      scratch = input.data[input.pos] + (input.data[input.pos + 1] << 8) + (input.data[input.pos + 2] << 16) + (input.data[input.pos + 3] << 24);
      input.pos = input.pos + 4;
      // Two 16-bit points per word: x in bits 0-5 and y in bits 6-11 on a 64×64 grid.
      loopX = scratch & 0x3f;
      loopY = scratch >>> 6 & 0x3f;
      // Bits 12-15 become the palette index's high nibble, with 3 in the low bits for the first
      // point and 7 for the second.
      colorIndex = (scratch >>> 8 & 0xf0) | 3;
      applyColor();
      graphics.fillRect(loopX * blockW, loopY * rowStep, blockSizeW, rowHeight);
      scratch >>>= 16;
      loopX = scratch & 0x3f;
      loopY = scratch >>> 6 & 0x3f;
      colorIndex = (scratch >>> 8 & 0xf0) | 7;
      applyColor();
      graphics.fillRect(loopX * blockW, loopY * rowStep, blockSizeW, rowHeight);

    }
  }


  public static final void drawPixelsC() {
    while(input.limit >= input.pos + 4) {


      scratch = input.data[input.pos] + (input.data[input.pos + 1] << 8) + (input.data[input.pos + 2] << 16) + (input.data[input.pos + 3] << 24);
      input.pos = input.pos + 4;
      // Two 16-bit points: x in bits 0-6 and y in bits 7-13 on a 128×128 grid.
      loopX = scratch & 0x7f;
      loopY = scratch >>> 7 & 0x7f;
      // Bits 14-15 pick one of four colours, 32, 96, 160 or 224, or one less for the second point.
      colorIndex = 32 + 64 * (scratch >> 14 & 3);
      applyColor();
      graphics.fillRect(loopX * blockW, loopY * rowStep, blockSizeW, rowHeight);
      scratch >>>= 16;
      loopX = scratch & 0x7f;
      loopY = scratch >>> 7 & 0x7f;
      colorIndex = 31 + 64 * (scratch >> 14 & 3);
      applyColor();
      graphics.fillRect(loopX * blockW, loopY * rowStep, blockSizeW, rowHeight);
    }
  }

  public static final void drawPixelsD() {
    while(input.limit >= input.pos + 4) {
      scratch = input.data[input.pos] + (input.data[input.pos + 1] << 8) + (input.data[input.pos + 2] << 16) + (input.data[input.pos + 3] << 24);
      input.pos = input.pos + 4;
      // Two 16-bit points with 8-bit x and y on a 256×256 grid, in fixed colours 255 and 240.
      loopX = scratch & 0xff;
      loopY = scratch >>> 8 & 0xff;
      colorIndex = 255;
      applyColor();
      graphics.fillRect(loopX * blockW, loopY * rowStep, blockSizeW, rowHeight);
      scratch >>>= 16;
      loopX = scratch & 0xff;
      loopY = scratch >>> 8 & 0xff;
      colorIndex = 240;
      applyColor();
      graphics.fillRect(loopX * blockW, loopY * rowStep, blockSizeW, rowHeight);
    }

  }

  /**
   * Resets all 256 counts; in the histogram display modes it also blanks the canvas so old bars
   * disappear.
   */
  public static final void clearHistogram() {

    scratch = 256;
    for(; scratch-- > 0;) {
      histogram[scratch] = 0;
    }

    if(displayMode == 8 || displayMode == 9) {
      clearBackground(graphics);
    }
  }

  /**
   * Incremental histogram: each byte of each word raises its bin by one and draws one new block.
   */
  public static final void drawRandomHistogram() {

    while(input.limit >= input.pos + 4) {
      addHistogramBar(input.data[input.pos] & 0xff);
      addHistogramBar(input.data[input.pos + 1] & 0xff);
      addHistogramBar(input.data[input.pos + 2] & 0xff);
      addHistogramBar(input.data[input.pos + 3] & 0xff);
      input.pos = input.pos + 4;
      // nextInt()>>>24 picks a uniform random bin from 0 to 255. Once that bin has passed 255
      // everything is reset, so clearing happens at random after bars reach the top.
      if(histogram[random.nextInt() >>> 24] > 255) {
        clearHistogram();
      }
    }
  }

  /**
   * Draws only the newest block of the bar, at row 255 minus the new count; a bin's first value
   * lands on row 254.
   */
  public static final void addHistogramBar(int value) {
    histogram[value]++;
    loopX = value;
    loopY = histogram[value];
    // OR with 0x20 sets bit 5 of the palette index, giving each bin a colour from its own value.
    colorIndex = value | 0x20;
    graphics.setColor(palette[colorIndex]);
    lastColorIndex = colorIndex;
    graphics.fillRect(loopX * blockW, (255 - loopY) * rowStep, blockSizeW, rowHeight);
  }


  /**
   * Full redraw of every bar from the stored counts; lastColorIndex records the last colour set.
   */
  public static final void drawHistogram() {
    for(loopX = 256; loopX-- > 0;) {
      loopY = histogram[loopX];
      colorIndex = loopX | 0x20;
      graphics.setColor(palette[colorIndex]);
      if(loopY > 0) {
        // Draws count+1 blocks, from row 255 up to row 255 minus count, one fillRect each.
        for(scratch = loopY + 1; scratch-- > 0;) {
          graphics.fillRect(loopX * blockW, (255 - scratch) * rowStep, blockSizeW, rowHeight);
        }
      }
    }
    lastColorIndex = colorIndex;
  }

  /**
   * Updates four bins per word and redraws the whole sorted view after each word, then resets at
   * random as drawRandomHistogram does.
   */
  public static final void drawHistogramRandom() {

    while(input.limit >= input.pos + 4) {
      int first = input.data[input.pos] & 0xff;
      histogram[first]++;

      int second = input.data[input.pos + 1] & 0xff;
      histogram[second]++;

      int third = input.data[input.pos + 2] & 0xff;
      histogram[third]++;

      int fourth = input.data[input.pos + 3] & 0xff;
      histogram[fourth]++;

      input.pos = input.pos + 4;

      drawSortedHistogramB();
      if(histogram[random.nextInt() >>> 24] > 255) {

        clearBackground(graphics);
        clearHistogram();
      }

    }
  }

  public static final void drawSortedHistogram() {

    for(scratch = 256; scratch-- > 0;) {
      // Copies the counts first, so sorting leaves histogram intact for later increments.
      sortedHistogram[scratch] = histogram[scratch];
    }

    ArrayUtil.sort(sortedHistogram);
    // blockRowsMinus equals blockRowCount only when computeBlocks raised it, which happens when
    // blocks are at most 3 pixels tall. Each bar is then a single fillRect of loopY*rowStep pixels
    // instead of many tiny blocks.
    if(blockRowCount != blockRowsMinus) {
      for(loopX = 256; loopX-- > 0;) {
        loopY = sortedHistogram[loopX];
        // Masking with 0xdf clears bit 5, so sorted bars use shades distinct from the unsorted
        // view, which sets it.
        colorIndex = loopX & 0xdf;
        graphics.setColor(palette[colorIndex]);

        if(loopY > 0) {
          for(scratch = loopY + 1; scratch-- > 0;) {
            graphics.fillRect(loopX * blockW, (255 - scratch) * rowStep, blockSizeW, rowHeight);
          }
        }
      }
    } else {
      for(loopX = 256; loopX-- > 0;) {
        loopY = sortedHistogram[loopX];
        colorIndex = loopX & 0xdf;
        graphics.setColor(palette[colorIndex]);

        if(loopY > 0) {
          graphics.fillRect(loopX * blockW, (255 - loopY) * rowStep, blockSizeW, loopY * rowStep);
        }
      }
    }

    lastColorIndex = colorIndex;
  }

  /**
   * Same as drawSortedHistogram, except that with blocks at most 3 pixels tall only the top block
   * of each bar is drawn.
   */
  public static final void drawSortedHistogramB() {
    for(scratch = 256; scratch-- > 0;) {
      sortedHistogram[scratch] = histogram[scratch];
    }

    ArrayUtil.sort(sortedHistogram);
    if(blockRowCount != blockRowsMinus) {
      for(loopX = 256; loopX-- > 0;) {
        loopY = sortedHistogram[loopX];
        colorIndex = loopX & 0xdf;
        graphics.setColor(palette[colorIndex]);

        if(loopY > 0) {
          for(scratch = loopY + 1; scratch-- > 0;) {
            graphics.fillRect(loopX * blockW, (255 - scratch) * rowStep, blockSizeW, rowHeight);
          }
        }
      }
    } else {
      for(loopX = 256; loopX-- > 0;) {
        loopY = sortedHistogram[loopX];
        colorIndex = loopX & 0xdf;
        graphics.setColor(palette[colorIndex]);

        if(loopY > 0) {
          graphics.fillRect(loopX * blockW, (255 - loopY) * rowStep, blockSizeW, rowHeight);
        }
      }
    }

    lastColorIndex = colorIndex;
  }

  /**
   * Draws only while R2D.stepping is 0. R2D.nativeTest chooses between revealing grid rows and
   * painting random dots.
   */
  public static final void drawAnimation() {
    if(R2D.stepping == 0) {
      if(R2D.nativeTest == 0) {
        for(edgeIndex = width; edgeIndex-- > 0;) {
          drawScrollDown();
        }

      } else {
        for(edgeIndex = width; edgeIndex-- > 0;) {
          drawScrollAcross();
        }

      }
      // Two frames per grid row, so it wraps after 2*height frames; with height 64 one sweep takes
      // 128 frames.
      frameCounter = (frameCounter + 1) % (height << 1);
    }
  }

  public static final void drawScrollFrame() {
    if(R2D.stepping == 0) {
      // Redraws the back buffer halfCell pixels to the left, opening a strip at the right edge
      // that the loops below fill.
      graphics.drawImage(Display.backBuffer, -halfCell, 0, canvas);
      if(R2D.nativeTest == 0) {
        for(edgeIndex = height; edgeIndex-- > 0;) {
          drawScrollRight();
        }

      } else {
        for(edgeIndex = height; edgeIndex-- > 0;) {
          drawScrollEdge();
        }

      }
      // Only the parity of frameCounter matters here, so it is never wrapped.
      frameCounter++;
    }
  }

  /**
   * Draws onto the given Graphics. After needsRedraw it clears and draws everything; otherwise it
   * draws per-mode updates.
   */
  public static final void paint(Graphics graphics) {
    Automaton.graphics = graphics;
    // -1 matches no palette index, so the first applyColor always sets a colour on the new
    // Graphics.
    lastColorIndex = -1;
    if(needsRedraw) {
      Automaton.graphics.setColor(Color.black);
      // 9999 covers any canvas size without asking the component for its bounds.
      Automaton.graphics.fillRect(0, 0, 9999, 9999);
      switch(displayMode) {
      case 0:
        switch(mode) {
        case 0:
          for(loopX = width; loopX-- > 0;) {
            for(loopY = height; loopY-- > 0;) {
              drawFullTriangles();
            }

          }
          break;

        case 1:
          for(loopX = width; loopX-- > 0;) {
            for(loopY = height; loopY-- > 0;) {
              drawFullSquares();
            }

          }
          break;

        case 2:
          for(loopX = width; loopX-- > 0;) {
            for(loopY = height; loopY-- > 0;) {
             drawTriGrid();
            }

          }
          break;

        case 3:
          for(loopX = width; loopX-- > 0;) {
            for(loopY = height; loopY-- > 0;) {
              drawSimpleSquares();
            }

          }
          break;

        case 4:
          for(loopX = width; loopX-- > 0;) {
            for(loopY = height; loopY-- > 0;) {
              drawHexFull();
            }

          }
          break;
        }
        break;

      case 1:
        switch(mode) {
        case 0:
        case 2:
        case 4:
          for(loopX = width; loopX-- > 0;) {
            for(loopY = height; loopY-- > 0;) {
              drawOctTiles();
            }

          }
          break;

        case 1:
        case 3:
          for(loopX = width; loopX-- > 0;) {
            for(loopY = height; loopY-- > 0;) {
              drawColorSquares();
            }

          }
          break;
        }
        break;

      case 2:
        drawScrollFrame();
        break;

      case 3:
        drawAnimation();
        break;

      case 4:
        // Block sizes are computed only on a full redraw; later incremental frames in the same
        // display mode reuse them.
        computeBlocks(outWidth, outHeight, 32);
        drawPixelsA();
        break;

      case 5:
        computeBlocks(outWidth, outHeight, 64);
        drawPixelsB();
        break;

      case 6:
        computeBlocks(outWidth, outHeight, 128);
        drawPixelsC();
        break;

      case 7:
        computeBlocks(outWidth, outHeight, 256);
        drawPixelsD();
        break;

      case 8:
        computeBlocks(outWidth, outHeight, 256);
        drawHistogram();
        break;

      case 9:
        computeBlocks(outWidth, outHeight, 256);
        drawSortedHistogram();
        break;
      }
      needsRedraw = false;

    } else {
      switch(displayMode) {
      case 0:
        switch(mode) {
        case 0:
          // When R2D.showEvery is nonzero every cell is redrawn each frame; otherwise only the
          // parts that differ from nextCells are.
          if(R2D.showEvery != 0) {
            for(loopX = width; loopX-- > 0;) {
              for(loopY = height; loopY-- > 0;) {
                drawFullTriangles();
              }

            }

          } else {
            for(loopX = width; loopX-- > 0;) {
              for(loopY = height; loopY-- > 0;) {
                drawDiffTriangles();
              }

            }

          }
          break;

        case 1:
          if(R2D.showEvery != 0) {
            for(loopX = width; loopX-- > 0;) {
              for(loopY = height; loopY-- > 0;) {
                drawFullSquares();
              }

            }

          } else {
            for(loopX = width; loopX-- > 0;) {
              for(loopY = height; loopY-- > 0;) {
                drawDiffSquares();
              }

            }
          }
          break;

        case 2:
          if(R2D.showEvery != 0) {
            for(loopX = width; loopX-- > 0;) {
              for(loopY = height; loopY-- > 0;) {
                drawTriGrid();
              }

            }

          } else {
            for(loopX = width; loopX-- > 0;) {
              for(loopY = height; loopY-- > 0;) {
                drawDiffTriGrid();
              }

            }

          }
          break;

        // Mode 3 always draws incrementally, comparing only bit 0.
        case 3:
          for(loopX = width; loopX-- > 0;) {
            for(loopY = height; loopY-- > 0;) {
              drawChangedSquares();
            }

          }
          break;

        case 4:
          if(R2D.showEvery != 0) {
            for(loopX = width; loopX-- > 0;) {
              for(loopY = height; loopY-- > 0;) {
                drawHexFull();
              }

            }

          } else {
            for(loopX = width; loopX-- > 0;) {
              for(loopY = height; loopY-- > 0;) {
                drawDiffHex();
              }

            }

          }
          break;
        }
        break;

      case 1:
        switch(mode) {
        case 0:
        case 2:
        case 4:
          for(loopX = width; loopX-- > 0;) {
            for(loopY = height; loopY-- > 0;) {
              drawOctTiles();
            }

          }
          break;

        case 1:
        case 3:
          for(loopX = width; loopX-- > 0;) {
            for(loopY = height; loopY-- > 0;) {
              drawColorSquares();
            }

          }
          break;
        }
        break;

      case 2:
        drawScrollFrame();
        break;

      case 3:
        drawAnimation();
        break;

      case 4:
        drawPixelsA();
        break;

      case 5:
        drawPixelsB();
        break;

      case 6:
        drawPixelsC();
        break;

      case 7:
        drawPixelsD();
        break;

      case 8:
        drawRandomHistogram();
        break;

      case 9:
        drawHistogramRandom();
        break;
      }
    }
  }

  /**
   * Requires buildTables to have filled all 16 entries of tiles; uses loopX, so it must not run
   * inside another loop over it.
   */
  public static final void updateTiles() {
    for(loopX = 0; loopX < 16; loopX++) {
      tiles[loopX].update();
    }
  }

  /**
   * Returns 1 for modes 0, 2 and 4, whose rows are shifted and spaced by cellStride, and 0 for any
   * other mode.
   */
  public static final int isAlternateMode() {
    return mode != 2 && mode != 0 && mode != 4 ? 0 : 1;
  }

  /**
   * Sets stepBits from the mode and returns the mask of that many low bits; for example, mode 2
   * gives 6 bits and 63. For a mode outside 0-4 the previous stepBits is kept.
   */
  public static int computeStepMask() {
    switch(mode) {
    case 0:
    case 4:
      stepBits = 3;
      break;

    case 1:
      stepBits = 4;
      break;

    case 2:
      stepBits = 6;
      break;

    case 3:
      stepBits = 1;
      break;
    }
    stepMask = (1 << stepBits) - 1;
    return stepMask;
  }
}
