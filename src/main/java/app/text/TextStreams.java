/*
 * Copies every character from a Readable into an Appendable through one reusable 2048-char buffer
 * and returns the count. toString builds its result by running that copy into a StringBuilder.
 */
package app.text;

import app.util.Preconditions;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.CharBuffer;

public final class TextStreams {

  public static long copy(Readable from, Appendable to) throws IOException {
    Preconditions.checkNotNull(from);
    Preconditions.checkNotNull(to);
    CharBuffer buf = createCharBuffer();
    long total = 0;
    while (true) {
      int r = from.read(buf);
      if (r == -1) {
        break;
      }
      ((Buffer) buf).flip();
      // After the flip above, the buffer runs from zero to the last char read, so append sees
      // exactly this round's chars. The clear below resets it for the next read.
      to.append(buf);
      total += buf.remaining();
      ((Buffer) buf).clear();
    }
    return total;
  }

  public static String toString(Readable r) throws IOException {
    return readToBuilder(r).toString();
  }

  static CharBuffer createCharBuffer() {
    return CharBuffer.allocate(2048);
  }

  private static StringBuilder readToBuilder(Readable r) throws IOException {
    StringBuilder sb = new StringBuilder();
    copy(r, sb);
    return sb;
  }
}
