/*
 * Pairs a ciphertext with the IV needed to decrypt it. The one-argument constructor leaves the IV
 * null, which is the form the RSA path produces.
 */
package com.amazon.appaccesskeyprovider;

public class EncryptedData {
  private byte[] ciphertext;
  private byte[] iv;

  EncryptedData(byte[] ciphertext) {
    this.ciphertext = ciphertext;
  }

  EncryptedData(byte[] ciphertext, byte[] iv) {
    this.ciphertext = ciphertext;
    this.iv = iv;
  }

  public byte[] getIv() {
    return this.iv;
  }

  public byte[] getCiphertext() {
    return this.ciphertext;
  }
}
