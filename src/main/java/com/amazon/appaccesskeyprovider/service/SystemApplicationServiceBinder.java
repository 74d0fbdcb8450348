/*
 * Server side of ISystemApplicationService that passes saveToken and getEncryptedKey straight to a
 * SettingsTokenManager.
 */
package com.amazon.appaccesskeyprovider.service;

import com.amazon.appaccesskeyprovider.ISystemApplicationService;
import com.amazon.appaccesskeyprovider.SettingsTokenManager;

public class SystemApplicationServiceBinder extends ISystemApplicationService.SystemApplicationServiceStub {
   private SettingsTokenManager tokenManager;

   SystemApplicationServiceBinder(SettingsTokenManager tokenManager) {
      this.tokenManager = tokenManager;
   }

   public boolean saveToken(byte[] token, String packageName) {
      return this.tokenManager.saveToken(token, packageName);
   }

   public byte[] getEncryptedKey(String packageName) {
      // This returns loadKey's decrypted bytes, not ciphertext, or null when the package has no
      // row or decryption fails.
      return this.tokenManager.loadKey(packageName);
   }
}
