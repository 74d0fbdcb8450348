/*
 * Keeps one encrypted byte token per package name in rows of a content provider, encrypting with
 * an Android keystore key whose alias is the package name. saveToken either rewrites the
 * ciphertext and IV of an existing row or inserts a new row. loadKey reads the row back and
 * returns the decrypted bytes. Both public methods first require that the current binder caller
 * holds the RESET_PASSWORD permission, so they are reached through IPC.
 */
package com.amazon.appaccesskeyprovider;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class SettingsTokenManager extends KeystoreCrypto {
   public SettingsTokenManager(Context context) {
      super(context);
   }

   // AES-GCM with a keystore secret key on API 23+, RSA with a keystore key pair below
   private EncryptedData encrypt(byte[] key, String alias) {
      try {
         Cipher cipher;
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SecretKey secretKey = this.getOrCreateSecretKey(alias);
            if(secretKey == null) {
               Log.e("SettingsTokenManager", "Failed to get secret key");
               return null;
            }

            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so init generates a fresh one on each call; that is why cipher_iv
            // is rewritten together with the ciphertext on every save.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encrypted = cipher.doFinal(key);
            return new EncryptedData(encrypted, cipher.getIV());
         }

         KeyPair keyPair = this.generateRsaKeyPair(alias);
         if(keyPair == null) {
            Log.e("SettingsTokenManager", "Failed to generate Keypair.");
            return null;
         }

         cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
         // PKCS#1 padding caps the input at the modulus length minus 11 bytes: with a 2048-bit
         // key, a token longer than 245 bytes throws IllegalBlockSizeException and null is
         // returned.
         byte[] encryptedData = cipher.doFinal(key);
         return new EncryptedData(encryptedData);
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      } catch (NoSuchPaddingException e) {
         e.printStackTrace();
      } catch (InvalidKeyException e) {
         e.printStackTrace();
      } catch (BadPaddingException e) {
         e.printStackTrace();
      } catch (IllegalBlockSizeException e) {
         e.printStackTrace();
      } catch (NoSuchProviderException e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Uses the cipher createCipher builds from the stored data and alias; an altered GCM ciphertext
    * or wrong key raises a BadPaddingException subclass, giving null.
    */
   private byte[] decryptKey(EncryptedData data, String alias) {
      try {
         Cipher cipher = this.createCipher(data, alias);
         if(cipher != null) {
            return cipher.doFinal(data.getCiphertext());
         }
      } catch (BadPaddingException e) {
         e.printStackTrace();
      } catch (IllegalBlockSizeException e) {
         e.printStackTrace();
      }

      return null;
   }

   private void enforcePermission(String permission) {
      // checkCallingPermission checks the process on the other end of the current binder call and
      // reports denied when no IPC is in progress.
      if(this.context.checkCallingPermission(permission) != PackageManager.PERMISSION_GRANTED) {
         Log.w("SettingsTokenManager", "No permission to call the api");
         throw new SecurityException("You need " + permission + " permission to call the api");
      }
   }

   public boolean saveToken(byte[] token, String packageName) {
      this.enforcePermission("com.amazon.permission.RESET_PASSWORD");
      Cursor cursor = this.context.getContentResolver().query(AppAccessKeyProvider.settingsUri, null, "package_name=?", new String[]{packageName}, null);
      // moveToFirst is false for an empty cursor, so an unknown package takes the insert branch;
      // if several rows match, the update below rewrites all of them.
      if(cursor.moveToFirst() && !cursor.isAfterLast()) {
         Log.i("SettingsTokenManager", "Found the existing token in db, updating it with the new one.");
         cursor.close();
         ContentValues contentValues = new ContentValues();
         EncryptedData encryptedData = this.encrypt(token, packageName);
         if(encryptedData == null) {
            Log.d("SettingsTokenManager", "Failed to update the token");
            return false;
         }
         // Only the ciphertext and IV change; package_name and keystore_alias keep their stored
         // values.
         contentValues.put("encrypted_key", encryptedData.getCiphertext());
         contentValues.put("cipher_iv", encryptedData.getIv());
         int rowCount = this.context.getContentResolver().update(AppAccessKeyProvider.settingsUri, contentValues, "package_name=?", new String[]{packageName});
         if(rowCount > 0) {
            Log.d("SettingsTokenManager", "Successfully updated the token");
            return true;
         } else {
            Log.d("SettingsTokenManager", "Failed to update the token");
            return false;
         }
      } else {
         Log.i("SettingsTokenManager", "Saving the token");
         cursor.close();
         EncryptedData encryptedData = this.encrypt(token, packageName);
         if(encryptedData == null) {
            Log.e("SettingsTokenManager", "Saving the token failed.");
            return false;
         }
         ContentValues contentValues = new ContentValues();
         contentValues.put("package_name", packageName);
         contentValues.put("encrypted_key", encryptedData.getCiphertext());
         contentValues.put("cipher_iv", encryptedData.getIv());
         // The alias equals the package name used to encrypt above, and loadKey later passes this
         // column to decryptKey.
         contentValues.put("keystore_alias", packageName);
         Uri uri = this.context.getContentResolver().insert(AppAccessKeyProvider.settingsUri, contentValues);
         if(uri == null) {
            Log.e("SettingsTokenManager", "Saving the token failed.");
            return false;
         } else {
            return true;
         }
      }
   }

   public byte[] loadKey(String packageName) {
      this.enforcePermission("com.amazon.permission.RESET_PASSWORD");
      Cursor cursor = this.context.getContentResolver().query(AppAccessKeyProvider.settingsUri, null, "package_name=?", new String[]{packageName}, null);
      if(cursor.moveToFirst() && !cursor.isAfterLast()) {
         Log.i("SettingsTokenManager", "Found the existing key in db");
         // Columns are looked up by name, and only the first matching row is read.
         byte[] encryptedKey = cursor.getBlob(cursor.getColumnIndex("encrypted_key"));
         String keystoreAlias = cursor.getString(cursor.getColumnIndex("keystore_alias"));
         byte[] ivBytes = cursor.getBlob(cursor.getColumnIndex("cipher_iv"));
         cursor.close();
         EncryptedData encryptedData = new EncryptedData(encryptedKey, ivBytes);
         return this.decryptKey(encryptedData, keystoreAlias);
      } else {
         cursor.close();
         // Null means either that no row exists or, via decryptKey, that decryption failed.
         return null;
      }
   }
}
