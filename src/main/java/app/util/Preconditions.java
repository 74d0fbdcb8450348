/*
 * Throws a message-less NullPointerException for a null argument and otherwise returns it
 * unchanged, so the check can be used inline.
 */
package app.util;

public final class Preconditions {

  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    } else {
      return reference;
    }
  }
}
