/*
 * Server side of IApplicationService that forwards both calls to the StarboardKeyManager it is
 * given when ApplicationService creates it.
 */
package com.amazon.appaccesskeyprovider.service;

import com.amazon.appaccesskeyprovider.ICertificationSignCallback;
import com.amazon.appaccesskeyprovider.IApplicationService;
import com.amazon.appaccesskeyprovider.StarboardKeyManager;

public class ApplicationServiceBinder extends IApplicationService.ApplicationServiceStub {
   private StarboardKeyManager manager;

   ApplicationServiceBinder(StarboardKeyManager manager) {
      this.manager = manager;
   }

   public String getToken() {
      return this.manager.getAccessKey();
   }

   public boolean certifySignature(String v3CertScope, ICertificationSignCallback callback) {
      // Binder calls arrive on the Binder thread pool, so the manager may be entered by several
      // threads at once.
      return this.manager.provideStarboardSignature(v3CertScope, callback);
   }
}
