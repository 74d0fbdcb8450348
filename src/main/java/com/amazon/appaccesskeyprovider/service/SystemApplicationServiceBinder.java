package com.amazon.appaccesskeyprovider.service;

import com.amazon.appaccesskeyprovider.ISystemApplicationService;
import com.amazon.appaccesskeyprovider.SettingsTokenManager;

public class SystemApplicationServiceBinder extends ISystemApplicationService.SystemApplicationServiceStub {
   private SettingsTokenManager tokenManager;

   SystemApplicationServiceBinder(SettingsTokenManager tokenManager) {
      this.tokenManager = tokenManager;
   }

   public boolean saveToken(byte[] accessKey, String packageName) {
      return this.tokenManager.saveToken(accessKey, packageName);
   }

   public byte[] getEncryptedKey(String packageName) {
      return this.tokenManager.loadKey(packageName);
   }
}
