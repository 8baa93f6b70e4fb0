/*
 * Accepts an NFC technology short name only when it exactly matches one of seven listed names.
 */
package app.nfc;

import java.util.Arrays;
import java.util.function.Predicate;

public final class NfcTechFilter implements Predicate {
  @Override
  public final boolean test(Object s) {
      return Arrays.asList("Ndef", "NdefFormatable", "IsoDep", "NfcA", "NfcB", "MifareUltralight", "MifareClassic").contains(s);
  }
}
