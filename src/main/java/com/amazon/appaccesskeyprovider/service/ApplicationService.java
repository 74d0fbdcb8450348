/*
 * Bound service that builds one ApplicationServiceBinder around a StarboardKeyManager in onCreate
 * and returns it from every onBind; onDestroy drops the reference.
 */
package com.amazon.appaccesskeyprovider.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.appaccesskeyprovider.StarboardKeyManager;

public class ApplicationService extends Service {
   private IBinder binder;

   public IBinder onBind(Intent intent) {
      return this.binder;
   }

   public void onCreate() {
      super.onCreate();
      StarboardKeyManager keyManager = new StarboardKeyManager(this);
      this.binder = new ApplicationServiceBinder(keyManager);
   }

   public void onDestroy() {
      super.onDestroy();
      this.binder = null;
   }

   public int onStartCommand(Intent intent, int flags, int startId) {
      // A start request does nothing, and the system does not recreate the service after killing
      // it.
      return START_NOT_STICKY;
   }
}
