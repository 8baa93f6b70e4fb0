/*
 * Creates an empty String array of the requested length; a negative length throws
 * NegativeArraySizeException.
 */
package app.nfc;

import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
  @Override
  public final Object apply(int i) {
      return new String[i];
  }
}
