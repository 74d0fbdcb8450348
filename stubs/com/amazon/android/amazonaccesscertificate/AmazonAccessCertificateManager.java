// Stand-in for the device's certification service (no registry serves it): hands back the certification
// scope it was given and signs bytes with HMAC-SHA256 under a secret key of its own.
package com.amazon.android.amazonaccesscertificate;

import java.security.GeneralSecurityException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class AmazonAccessCertificateManager {
  private final StarboardMessage certificationScope;
  private final SecretKey secretKey;

  public AmazonAccessCertificateManager(byte[] certificationScope) throws GeneralSecurityException {
    this.certificationScope = new StarboardMessage(certificationScope);
    this.secretKey = KeyGenerator.getInstance("HmacSHA256").generateKey();
  }

  public StarboardMessage getCertificationScope() {
    return certificationScope;
  }

  public StarboardMessage signWithCertificationSecretKey(byte[] data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(secretKey);
      return new StarboardMessage(mac.doFinal(data));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
