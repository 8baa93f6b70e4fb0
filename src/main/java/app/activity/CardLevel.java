/*
 * Defines a fixed, ordered table of 48 size levels and works out each level's total capacity from
 * its step group. Each level stores its grid and block dimensions exactly as given. Its capacity
 * is the sum, over the group's block specs, of size plus the group's offset, times count. The
 * table is built once when the class initializes, and all its fields are final, though the spec
 * array that was summed is still shared with the StepGroup. toString exposes only the index.
 */
package app.activity;

import app.blocks.BlockSpec;

/// One entry of the fixed size table: index, rows, columns, block width and height, and the
/// step group whose specs give the total capacity.
public final class CardLevel
{
  /**
   * Indices run from 1 to 48 in order, so LEVELS[i] holds index i + 1. The first 24 entries have
   * equal rows and columns, while entries 25 to 48 all have fewer rows than columns. Every entry
   * except the 24th passes an offset and a single spec, which Java resolves to the fixed-arity
   * StepGroup(int, BlockSpec) constructor rather than the varargs one, so each of those groups
   * holds a one-element array. Entry 24 uses the two-spec constructor, whose offset is fixed at
   * 0x003E.
   */
  public static final CardLevel[] LEVELS = {
                                    new CardLevel( 1,  10,  10,  8,  8, new StepGroup( 0x0005,
                                                                                      new BlockSpec(1, 0x0003,   1))),

                                    new CardLevel( 2,  12,  12, 10, 10, new StepGroup( 0x0007,
                                                                                      new BlockSpec(1, 0x0005,   1))),

                                    new CardLevel( 3,  14,  14, 12, 12, new StepGroup( 0x000A,
                                                                                      new BlockSpec(1, 0x0008,   1))),

                                    new CardLevel( 4,  16,  16, 14, 14, new StepGroup( 0x000C,
                                                                                      new BlockSpec(1, 0x000C,   1))),

                                    new CardLevel( 5,  18,  18, 16, 16, new StepGroup( 0x000E,
                                                                                      new BlockSpec(1, 0x0012,   1))),

                                    new CardLevel( 6,  20,  20, 18, 18, new StepGroup( 0x0012,
                                                                                      new BlockSpec(1, 0x0016,   1))),

                                    new CardLevel( 7,  22,  22, 20, 20, new StepGroup( 0x0014,
                                                                                      new BlockSpec(1, 0x001E,   1))),

                                    new CardLevel( 8,  24,  24, 22, 22, new StepGroup( 0x0018,
                                                                                      new BlockSpec(1, 0x0024,   1))),

                                    new CardLevel( 9,  26,  26, 24, 24, new StepGroup( 0x001C,
                                                                                      new BlockSpec(1, 0x002C,   1))),

                                    new CardLevel(10,  32,  32, 14, 14, new StepGroup( 0x0024,
                                                                                      new BlockSpec(1, 0x003E,   1))),

                                    new CardLevel(11,  36,  36, 16, 16, new StepGroup( 0x002A,
                                                                                      new BlockSpec(1, 0x0056,   1))),

                                    new CardLevel(12,  40,  40, 18, 18, new StepGroup( 0x0030,
                                                                                      new BlockSpec(1, 0x0072,   1))),

                                    new CardLevel(13,  44,  44, 20, 20, new StepGroup( 0x0038,
                                                                                      new BlockSpec(1, 0x0090,   1))),

                                    new CardLevel(14,  48,  48, 22, 22, new StepGroup( 0x0044,
                                                                                      new BlockSpec(1, 0x00AE,   1))),

                                    new CardLevel(15,  52,  52, 24, 24, new StepGroup( 0x002A,
                                                                                      new BlockSpec(2, 0x0066,   1))),

                                    new CardLevel(16,  64,  64, 14, 14, new StepGroup( 0x0038,
                                                                                      new BlockSpec(2, 0x008C,   1))),

                                    new CardLevel(17,  72,  72, 16, 16, new StepGroup( 0x0024,
                                                                                      new BlockSpec(4, 0x005C,   1))),

                                    new CardLevel(18,  80,  80, 18, 18, new StepGroup( 0x0030,
                                                                                      new BlockSpec(4, 0x0072,   1))),

                                    new CardLevel(19,  88,  88, 20, 20, new StepGroup( 0x0038,
                                                                                      new BlockSpec(4, 0x0090,   1))),

                                    new CardLevel(20,  96,  96, 22, 22, new StepGroup( 0x0044,
                                                                                      new BlockSpec(4, 0x00AE,   1))),

                                    new CardLevel(21, 104, 104, 24, 24, new StepGroup( 0x0038,
                                                                                      new BlockSpec(6, 0x0088,   1))),

                                    new CardLevel(22, 120, 120, 18, 18, new StepGroup( 0x0044,
                                                                                      new BlockSpec(6, 0x00AF,   1))),

                                    new CardLevel(23, 132, 132, 20, 20, new StepGroup( 0x003E,
                                                                                      new BlockSpec(8, 0x00A3,   1))),

                                    new CardLevel(24, 144, 144, 22, 22, new StepGroup(new BlockSpec(8, 0x009C, 1),
                                                                                        new BlockSpec(2, 0x009B,   1))),

                                    new CardLevel(25,   8,  18,  6, 16, new StepGroup( 0x0007,
                                                                                      new BlockSpec(1, 0x0005,   1))),

                                    new CardLevel(26,   8,  32,  6, 14, new StepGroup( 0x000B,
                                                                                      new BlockSpec(1, 0x000A,   1))),

                                    new CardLevel(27,  12,  26, 10, 24, new StepGroup( 0x000E,
                                                                                      new BlockSpec(1, 0x0010,   1))),

                                    new CardLevel(28,  12,  36, 10, 16, new StepGroup( 0x0012,
                                                                                      new BlockSpec(1, 0x0016,   1))),

                                    new CardLevel(29,  16,  36, 14, 16, new StepGroup( 0x0018,
                                                                                      new BlockSpec(1, 0x0020,   1))),

                                    new CardLevel(30,  16,  48, 14, 22, new StepGroup( 0x001C,
                                                                                      new BlockSpec(1, 0x0031,   1))),

                                    new CardLevel(31,   8,  48,  6, 22, new StepGroup( 0x000F,
                                                                                      new BlockSpec(1, 0x0012,   1))),

                                    new CardLevel(32,   8,  64,  6, 14, new StepGroup( 0x0012,
                                                                                      new BlockSpec(1, 0x0018,   1))),

                                    new CardLevel(33,   8,  80,  6, 18, new StepGroup( 0x0016,
                                                                                      new BlockSpec(1, 0x0020,   1))),

                                    new CardLevel(34,   8,  96,  6, 22, new StepGroup( 0x001C,
                                                                                      new BlockSpec(1, 0x0026,   1))),

                                    new CardLevel(35,   8, 120,  6, 18, new StepGroup( 0x0020,
                                                                                      new BlockSpec(1, 0x0031,   1))),

                                    new CardLevel(36,   8, 144,  6, 22, new StepGroup( 0x0024,
                                                                                      new BlockSpec(1, 0x003F,   1))),

                                    new CardLevel(37,  12,  64, 10, 14, new StepGroup( 0x001B,
                                                                                      new BlockSpec(1, 0x002B,   1))),

                                    new CardLevel(38,  12,  88, 10, 20, new StepGroup( 0x0024,
                                                                                      new BlockSpec(1, 0x0040,   1))),

                                    new CardLevel(39,  16,  64, 14, 14, new StepGroup( 0x0024,
                                                                                      new BlockSpec(1, 0x003E,   1))),

                                    new CardLevel(40,  20,  36, 18, 16, new StepGroup( 0x001C,
                                                                                      new BlockSpec(1, 0x002C,   1))),

                                    new CardLevel(41,  20,  44, 18, 20, new StepGroup( 0x0022,
                                                                                      new BlockSpec(1, 0x0038,   1))),

                                    new CardLevel(42,  20,  64, 18, 14, new StepGroup( 0x002A,
                                                                                      new BlockSpec(1, 0x0054,   1))),

                                    new CardLevel(43,  22,  48, 20, 22, new StepGroup( 0x0026,
                                                                                      new BlockSpec(1, 0x0048,   1))),

                                    new CardLevel(44,  24,  48, 22, 22, new StepGroup( 0x0029,
                                                                                      new BlockSpec(1, 0x0050,   1))),

                                    new CardLevel(45,  24,  64, 22, 14, new StepGroup( 0x002E,
                                                                                      new BlockSpec(1, 0x006C,   1))),

                                    new CardLevel(46,  26,  40, 24, 18, new StepGroup( 0x0026,
                                                                                      new BlockSpec(1, 0x0046,   1))),

                                    new CardLevel(47,  26,  48, 24, 22, new StepGroup( 0x002A,
                                                                                      new BlockSpec(1, 0x005A,   1))),

                                    new CardLevel(48,  26,  64, 24, 14, new StepGroup( 0x0032,
                                                                                      new BlockSpec(1, 0x0076,   1)))
                                    };

  /**
   * Taken from the first constructor argument; nothing checks it against the entry's position in
   * LEVELS.
   */
  public final int index;
  public final int rows;
  public final int columns;
  /**
   * Width and height are stored without being checked against rows or columns; in the table they
   * differ from each other only in some of entries 25 to 48.
   */
  public final int blockWidth;
  public final int blockHeight;
  /**
   * The StepGroup object passed in, not a copy; its spec array is what totalCapacity was summed
   * from.
   */
  public final StepGroup group;
  /**
   * Computed once in the constructor, so later changes to the group's spec array are not reflected
   * here.
   */
  public final int totalCapacity;

  public CardLevel(int levelIndex,
                   int levelRows,
                   int levelColumns,
                   int width,
                   int height,
                   StepGroup group)
  {
    // Fields are assigned before the capacity loop, but the loop reads only the group parameter,
    // so this order is not required.
    this.index = levelIndex;
    this.rows = levelRows;
    this.columns = levelColumns;
    this.blockWidth = width;
    this.blockHeight = height;
    this.group = group;

    // Requires group.groups to hold a BlockSpec array: a StepGroup built from a MainActivity
    // throws ClassCastException here, a null group throws NullPointerException, and a null array
    // fails in the loop below.
    BlockSpec[] specs = (BlockSpec[]) group.groups;
    // An empty spec array leaves the total at 0.
    int total = 0;

    // Each spec contributes (size + offset) * count. For example, a spec with size 3 and count 1
    // in a group with offset 5 adds (3 + 5) * 1 = 8, and with count 2 it would add 16. For entry
    // 24, the fixed offset 0x003E (62) is added to each of its two specs before multiplying, and
    // the two products are summed.
    for (BlockSpec spec : specs)
    {
      // A count of zero makes the spec add nothing, whatever its size.
      int count = spec.count;
      // The offset is applied to every spec and multiplied by that spec's count, so it is not a
      // single per-group addition. This is plain int arithmetic and would wrap silently on
      // overflow, but the numbers in LEVELS are far too small for that.
      total += (spec.size + group.offset) * count;
    }

    // Assigned exactly once after the loop, as a blank final field must be before the constructor
    // returns.
    totalCapacity = total;
  }

  @Override
  public final String toString()
  {
    // Returns only the index as text, for example "12" for the entry built with index 12, so
    // dimensions and capacity do not appear when a level is printed or concatenated.
    return String.valueOf(index);
  }
}
