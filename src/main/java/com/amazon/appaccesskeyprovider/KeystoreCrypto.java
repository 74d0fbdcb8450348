/*
 * Provides keystore helpers for subclasses that encrypt and decrypt under a named alias in the
 * AndroidKeyStore provider. On API 23 (M) and later the alias names an AES key used with GCM and
 * no padding, created on first use by getOrCreateSecretKey. Before M it names an RSA key pair made
 * by generateRsaKeyPair and used with PKCS#1 padding. createCipher chooses the same branch by SDK
 * level and returns a cipher set up for decryption. The catch blocks log checked exceptions and
 * return null instead of throwing, so callers test the result for null.
 */
package com.amazon.appaccesskeyprovider;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

public class KeystoreCrypto {

  protected final Context context;

  public KeystoreCrypto(Context context) {
    this.context = context;
  }

  protected KeyPair generateRsaKeyPair(String alias) throws NoSuchAlgorithmException, NoSuchProviderException {
    try {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
      Calendar start = Calendar.getInstance();
      Calendar end = Calendar.getInstance();
      end.add(Calendar.YEAR, 30);
      // The pair gets a self-signed certificate with subject CN=<alias> and serial number 10,
      // valid from now for 30 years. KeyPairGeneratorSpec is the pre-M way to describe a keystore
      // key.
      KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
          .setAlias(alias)
          .setSubject(new X500Principal("CN=" + alias))
          .setSerialNumber(BigInteger.TEN)
          .setStartDate(start.getTime())
          .setEndDate(end.getTime())
          .build();
      kpg.initialize(spec);
      return kpg.generateKeyPair();
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    }
    return null;
  }

  protected Cipher createCipher(EncryptedData data, String alias) {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      // AndroidKeyStore has no file or password to read, so it is loaded with a null parameter.
      keyStore.load(null);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
        SecretKey secretKey = secretKeyEntry.getSecretKey();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Decryption uses a 128-bit GCM tag and the IV stored with the ciphertext; the ciphertext
        // itself is applied later by the caller.
        c.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, data.getIv()));
        return c;
      } else {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
        PrivateKey privateKey = privateKeyEntry.getPrivateKey();
        // On this branch the IV in data is not used, because RSA decryption needs only the private
        // key.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, privateKey);
        return c;
      }
    } catch (KeyStoreException e) {
      e.printStackTrace();
    } catch (CertificateException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (UnrecoverableEntryException e) {
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * A missing alias gets a new AES key restricted to GCM with no padding and usable for both
   * encryption and decryption. KeyGenParameterSpec needs API 23, and encryptKey calls this only on
   * M or later.
   */
  protected SecretKey getOrCreateSecretKey(String alias) {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      if (!keyStore.containsAlias(alias)) {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        // AndroidKeyStore stores the generated key under the alias, so the next call finds it
        // through containsAlias and reads the entry instead.
        return keyGenerator.generateKey();
      }
      KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
      return secretKeyEntry.getSecretKey();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (CertificateException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (UnrecoverableEntryException e) {
      e.printStackTrace();
    } catch (KeyStoreException e) {
      e.printStackTrace();
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    } catch (NoSuchProviderException e) {
      e.printStackTrace();
    }
    return null;
  }
}
