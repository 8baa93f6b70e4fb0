/*
 * Pairs an offset with one or more block specs, and CardLevel reads groups as a BlockSpec array
 * and adds offset to each spec's size.
 */
package app.activity;

import app.blocks.BlockSpec;
import io.lanlenix.mirror.MainActivity;

/// Holds an offset added to every block spec in the group, together with those specs.
public final class StepGroup
{
  public final int offset;
  public final Object groups;

  public StepGroup(int offset, BlockSpec spec)
  {
    this.offset = offset;
    this.groups = new BlockSpec[]{spec};
  }

  public StepGroup(BlockSpec groupA, BlockSpec groupB)
  {
    // Always uses offset 0x003E for both specs.
    this.offset = 0x003E;
    this.groups = new BlockSpec[]{ groupA, groupB };
  }

  public StepGroup(MainActivity activity, int offset)
  {
    this.groups = activity;
    this.offset = offset;
  }

  public StepGroup(int offset, BlockSpec... groups)
  {
    this.offset = offset;
    // Keeps the caller's varargs array itself rather than a copy.
    this.groups = groups;
  }
}
