/*
 * Runs GraphicsRemoteConfig.refresh on the thread that executes this task and logs any failure. It
 * clears the shared running flag in finally, whether refresh succeeded or threw.
 */
package galteria.plugin.main;

import android.content.Context;
import android.util.Log;

class GraphicsRefreshTask implements Runnable {
   final Context app;

   GraphicsRefreshTask(Context app) {
      this.app = app;
   }

   public void run() {
      try {
         GraphicsRemoteConfig.refresh(this.app);
      } catch (Throwable e) {
         Log.w("sf2", "gfx: refresh failed: " + e);
      } finally {
         GraphicsRemoteConfig.running = false;
      }

   }
}
