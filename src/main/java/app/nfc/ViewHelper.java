/*
 * Declares an empty final class with no members and no behaviour.
 */
package app.nfc;

public final class ViewHelper {}
