/*
 * Hands a secret to one permitted calling app over Binder, either as a stored access key or as a
 * signature from a system certificate service. Both public methods first resolve the Binder
 * caller's package name and pass it to verifyCaller. verifyCaller demands an exact package name, a
 * fixed signing-key SHA-1, a custom permission and a specific installer. getAccessKey works only
 * when a system feature flag is present: it decrypts the key stored through AppAccessKeyProvider
 * or, on first use, reads it from KeyConfig by device model, encrypts it and inserts it.
 * provideStarboardSignature works only when that flag is absent and delivers its result through
 * the callback.
 */
package com.amazon.appaccesskeyprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.amazon.android.amazonaccesscertificate.AmazonAccessCertificateManager;
import com.amazon.android.amazonaccesscertificate.StarboardMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class StarboardKeyManager extends KeystoreCrypto {
    private PackageManager packageManager;
    private KeyConfig keyConfig;

    public StarboardKeyManager(Context context) {
        super(context);
        this.keyConfig = new KeyConfig(this.context);
        this.packageManager = this.context.getPackageManager();
    }

    /**
     * Encodes the int as four big-endian bytes in a string.
     */
    private String intToString(int value) {
        // For example, 10 becomes the bytes 00 00 00 0A. ISO-8859-1 maps each byte to one char
        // from 0 to 255, so the prefix is always four chars and encodes back to the same bytes.
        byte[] bytes = new byte[]{(byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value};
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * For example, name "cert_scope" with value "42" gives 00 00 00 0A, then cert_scope, then 00
     * 00 00 02, then 42. The lengths count chars, which equal bytes after ISO-8859-1 encoding only
     * when every char is at most 255.
     */
    private String buildLengthPrefixed(String name, String value) {
        return this.intToString(name.length()) + name + this.intToString(value.length()) + value;
    }

    /**
     * A null cipher, or any caught crypto or charset failure, gives null. On the GCM path a tag
     * mismatch arrives as AEADBadTagException, which is a BadPaddingException.
     */
    private String decryptKey(EncryptedData data, String alias) {
        try {
            Cipher c = super.createCipher(data, alias);
            if (c != null) {
                byte[] plaintext = c.doFinal(data.getCiphertext());
                return new String(plaintext, "UTF-8");
            }

            return null;
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Concatenates the certScope and startTime together with length encoding
     * @param certScope
     * @param startTime
     * @return
     */
    private String buildDigestInput(String certScope, String startTime) {
        return this.buildLengthPrefixed("cert_scope", certScope) + this.buildLengthPrefixed("start_time", startTime);
    }

    private EncryptedData encryptKey(String plaintext, String alias) {
        KeyPair keyPair;
        try {
            // This mirrors createCipher. Before M, a newly generated RSA pair's public key
            // encrypts and no IV is produced; PKCS#1 padding limits the plaintext to the key's
            // size in bytes minus 11. From M on, the alias's AES key is used in GCM mode.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                keyPair = super.generateRsaKeyPair(alias);
                if (keyPair != null) {
                    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    c.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
                    byte[] ciphertext = c.doFinal(plaintext.getBytes("UTF-8"));
                    return new EncryptedData(ciphertext);
                } else {
                    Log.e("AppAccessKey", "Failed to generate Keypair.");
                    return null;
                }
            } else {
                SecretKey secretKey = super.getOrCreateSecretKey(alias);
                if (secretKey != null) {
                    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                    // Initialising without parameters lets the keystore choose a random IV, which
                    // getIV reads back after doFinal so it can be stored with the ciphertext.
                    c.init(Cipher.ENCRYPT_MODE, secretKey);
                    byte[] ciphertext = c.doFinal(plaintext.getBytes("UTF-8"));
                    return new EncryptedData(ciphertext, c.getIV());
                }
                Log.e("AppAccessKey", "Failed to get secret key");
                return null;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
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
     * Returns the hex SHA-1 of the public key in the app's first signing certificate.
     */
    private String getCertificateSha1(String callerApp) {
        PackageManager pm = this.context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(callerApp, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Signature[] signatures = packageInfo.signatures;
        if ((signatures == null) || (signatures[0] == null)) {
            return null;
        }
        byte[] cert = packageInfo.signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKeySha1 = md.digest(c.getPublicKey().getEncoded());
            // converting the byte array to HEX format
            StringBuffer hexString = new StringBuffer();
            // Each byte is masked to 0–255 and padded to two digits; 0x0A, for example, gives "0a"
            // and 0xF5 gives "f5". The SHA-1 result is therefore always 40 lowercase hex chars.
            for (int i = 0; i < publicKeySha1.length; i++) {
                String appendString = Integer.toHexString(0xFF & publicKeySha1[i]);
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns false only for a null or empty name. Every other failed check throws
     * SecurityException, so callers see false only when the UID has no package name.
     */
    private boolean verifyCaller(String callerApp) {
        if (TextUtils.isEmpty(callerApp)) {
            return false;
        }

        if (!callerApp.equals("com.amazon.firetv.youtube")) {
            Log.d("AppAccessKey", "Calling package's name is " + callerApp);
            throw new SecurityException("Caller is not YouTube");
        }

        String appCertSha1 = this.getCertificateSha1("com.amazon.firetv.youtube");
        // The caller's public-key hash must equal one fixed lowercase hex value, so a build signed
        // with another key is refused. A null hash also fails this comparison.
        if (!"5d0e57fa44bfb861f46de6f6249cef67bcf4b7f5".equals(appCertSha1)) {
            throw new SecurityException("Caller is not the official YouTube app");
        }

        // checkCallingOrSelfPermission passes when either the Binder caller or this process holds
        // the permission.
        if (this.context.checkCallingOrSelfPermission("com.amazon.customappaccesskeyprovider.permission.ACCESS_KEY") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Requires ACCESS_KEY custom permission");
        }

        // The recorded installer must be one specific store package; a package with no installer
        // record fails the null test first.
        if ((this.context.getPackageManager().getInstallerPackageName("com.amazon.firetv.youtube") == null)
                || !this.context.getPackageManager().getInstallerPackageName("com.amazon.firetv.youtube").equals("com.amazon.venezia")) {
            throw new SecurityException("Unofficial YouTube app not supported");
        }
        return true;
    }

    public String getAccessKey() {
        // This is the remote caller's UID only while a Binder call is being handled; in a local
        // call it is this process's own UID.
        int uid = Binder.getCallingUid();
        //PackageManager.getNameForUid can return null if UID does not exist
        String appName = this.packageManager.getNameForUid(uid);
        if (!verifyCaller(appName)) {
            return null;
        }

        // The stored-key path runs only when this feature flag is present; otherwise the method
        // logs and returns null.
        if (this.context.getPackageManager().hasSystemFeature("com.amazon.feature.no_starboard_enabled")) {
            //Query the database to check if app has a record in database
            Cursor cursor = this.context.getContentResolver().query(
                    AppAccessKeyProvider.appAccessKeyUri, null,
                    "package_name=?", new String[]{appName}, null);
            // moveToFirst is false for an empty result, which falls through to creating a key.
            // When several rows match, only the first is used.
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                Log.i("AppAccessKey", "Found the existing key in db");
                int ciphertextColumnIndex = cursor.getColumnIndex("encrypted_key");
                byte[] ciphertext = cursor.getBlob(ciphertextColumnIndex);
                int aliasColumnIndex = cursor.getColumnIndex("keystore_alias");
                String alias = cursor.getString(aliasColumnIndex);
                int ivColumnIndex = cursor.getColumnIndex("cipher_iv");
                // cipher_iv is null in rows written on the RSA path, which matches the
                // one-argument form of EncryptedData.
                byte[] iv = cursor.getBlob(ivColumnIndex);
                cursor.close();
                EncryptedData data = new EncryptedData(ciphertext, iv);
                return this.decryptKey(data, alias);
            }
            cursor.close();

            // Build.MODEL is the lookup name in the JSON config, so each device model needs its
            // own entry. An empty model string returns null before any lookup.
            String deviceName = Build.MODEL;
            if (deviceName.isEmpty()) return null;

            Log.i("AppAccessKey", "Request for new access key. Device name: " + deviceName);
            String accessKey = this.keyConfig.getAccessKey(deviceName);

            // KeyConfig returns "" for a missing config, a missing model entry or an array shorter
            // than two, and each of these ends in this exception.
            if (accessKey.isEmpty()) {
                throw new UnsupportedOperationException("Can not find the key in db");
            } else {
                String alias = "com.amazon.firetv.youtube";
                EncryptedData encryptedData = this.encryptKey(accessKey, alias);
                // A failed encryption still returns the plaintext key without storing it, so the
                // next call reads the config again.
                if (encryptedData == null) {
                    Log.e("AppAccessKey", "Saving the access key failed.");
                    return accessKey;
                }

                ContentValues contentValues = new ContentValues();
                // verifyCaller has already required appName to equal this fixed package name, so
                // the query above finds this row on the next call.
                contentValues.put("package_name", "com.amazon.firetv.youtube");
                contentValues.put("encrypted_key", encryptedData.getCiphertext());
                contentValues.put("cipher_iv", encryptedData.getIv());
                contentValues.put("keystore_alias", alias);

                ContentResolver cr = this.context.getContentResolver();
                // Inserting through the content resolver runs the provider's change notification.
                // A null URI means the row was not written, but the key is still returned.
                Uri url = cr.insert(AppAccessKeyProvider.appAccessKeyUri, contentValues);
                if (url == null) {
                    Log.e("AppAccessKey", "Saving the access key failed.");
                }
                return accessKey;
            }
        } else {
            Log.i("AppAccessKey", "Starboard is enabled on the current device");
            return null;
        }
    }

    /**
     * Get signature from Starboard
     * @param v3CertScope
     * @param callback
     * @return
     */
    public boolean provideStarboardSignature(String v3CertScope, ICertificationSignCallback callback) {
        int uid = Binder.getCallingUid();
        String appName = this.packageManager.getNameForUid(uid);
        if (!verifyCaller(appName)) {
            return false;
        }

        try {
            // This is the reverse of getAccessKey's flag check: when the feature is present, the
            // callback receives null and the method returns false.
            if (this.context.getPackageManager().hasSystemFeature("com.amazon.feature.no_starboard_enabled")) {
                Log.i("AppAccessKey", "Starboard is not enabled on the current device");
                callback.onCertificateSigned(null);
                return false;
            }

            AmazonAccessCertificateManager certMgr = (AmazonAccessCertificateManager)this.context.getSystemService("amazonaccesscertificateservice");
            StarboardMessage wrappedCertScope = certMgr.getCertificationScope();
            if (wrappedCertScope != null) {
                String digestInput;
                // With no caller-supplied scope, the input is the service's scope bytes plus the
                // current Unix time in seconds, each length-prefixed. A non-empty v3CertScope is
                // signed exactly as given.
                if (TextUtils.isEmpty(v3CertScope)) {
                    byte[] certScopePayload = wrappedCertScope.getDigest();
                    // ISO-8859-1 turns each byte into one char and back unchanged, so the scope
                    // bytes reappear exactly when digestInput is encoded below.
                    String certScope = new String(certScopePayload, StandardCharsets.ISO_8859_1);
                    digestInput = this.buildDigestInput(certScope,
                            String.valueOf((System.currentTimeMillis() / 1000L)));
                } else {
                    digestInput = v3CertScope;
                }

                byte[] signedCertScope = certMgr.signWithCertificationSecretKey(digestInput.getBytes(StandardCharsets.ISO_8859_1)).getDigest();
                if (signedCertScope != null) {
                    // Uses the URL-safe alphabet with no padding or line breaks; 20 signed bytes,
                    // for example, become 27 chars.
                    byte[] signature = Base64.encode(signedCertScope, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    callback.onCertificateSigned(new String(signature, StandardCharsets.US_ASCII));
                    return true;
                } else {
                    // A missing signature or scope message reaches the caller as
                    // UnsupportedOperationException. A RemoteException, by contrast, is logged and
                    // turned into false.
                    throw new UnsupportedOperationException("Can not get valid secret key.");
                }
            } else {
                throw new UnsupportedOperationException("Can not get valid starboard message");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
}
