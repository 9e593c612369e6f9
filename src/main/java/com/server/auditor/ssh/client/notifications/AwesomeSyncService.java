/*
 * Base IntentService for push messages. Subclasses pass each message's extras to handleSyncBundle,
 * which starts a partial sync through AdapterRegistry only when the info extra exactly matches the
 * terminal-data-updated text.
 */
package com.server.auditor.ssh.client.notifications;

import android.app.IntentService;
import android.os.Bundle;

import com.server.auditor.ssh.client.app.AdapterRegistry;

public abstract class AwesomeSyncService extends IntentService {
   public AwesomeSyncService(String name) {
      super(name);
   }

   /**
    * Does nothing here; subclasses can override it to see status text.
    */
   protected void onSyncMessage(String msg) {
   }

   protected void handleSyncBundle(Bundle extras) {
      if (extras.containsKey("info") && "Terminal data updated!".equals(extras.getString("info")))
         startSync();
   }

   protected void startSync() {
      final AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
      adapterRegistry.getSyncServiceHelper().startPartialSync();
   }
}
