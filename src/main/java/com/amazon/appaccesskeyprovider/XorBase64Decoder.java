/*
 * Turns a Base64 string into text by decoding it and XOR-ing the bytes against a repeating key.
 */
package com.amazon.appaccesskeyprovider;

import android.util.Base64;

public class XorBase64Decoder {
   private byte[] decodeBase64(String string) {
      return Base64.decode(string, Base64.DEFAULT);
   }

   // XORs every byte of a with the repeating key b
   private byte[] xorBytes(byte[] a, byte[] b) {
      byte[] output = new byte[a.length];

      for(int i = 0; i < a.length; ++i) {
         output[i] = (byte)(a[i] ^ b[i % b.length]);
      }

      return output;
   }

   public String decrypt(String encryptedString, String xorKey) {
      // The key uses the platform default charset; with a 3-byte key, data byte 4 is XOR-ed with
      // key byte 1.
      return new String(this.xorBytes(this.decodeBase64(encryptedString), xorKey.getBytes()));
   }
}
