// Stand-in for the device's certification service message (no registry serves it): holds the bytes handed back.
package com.amazon.android.amazonaccesscertificate;

public class StarboardMessage {
  private final byte[] digest;

  public StarboardMessage(byte[] digest) {
    this.digest = digest;
  }

  public byte[] getDigest() {
    return digest;
  }
}
