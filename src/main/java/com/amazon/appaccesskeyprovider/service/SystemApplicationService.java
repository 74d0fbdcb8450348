/*
 * Bound service that creates a SettingsTokenManager with this service as its context and exposes
 * it through the SystemApplicationServiceBinder that onBind returns.
 */
package com.amazon.appaccesskeyprovider.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.appaccesskeyprovider.SettingsTokenManager;

public class SystemApplicationService extends Service {
   private IBinder binder;

   public IBinder onBind(Intent intent) {
      return this.binder;
   }

   public void onCreate() {
      super.onCreate();
      SettingsTokenManager tokenManager = new SettingsTokenManager(this);
      this.binder = new SystemApplicationServiceBinder(tokenManager);
   }

   public void onDestroy() {
      super.onDestroy();
      this.binder = null;
   }

   public int onStartCommand(Intent intent, int flags, int startId) {
      // Start requests are ignored, and the service is not recreated after its process is killed.
      return START_NOT_STICKY;
   }
}
