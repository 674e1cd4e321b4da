/*
 * Declares natively implemented entry points. On first load, the static block runs Seq.touch() and
 * then _init(). Calling the empty touch() forces that load.
 */
package melvirio;

import go.Seq;

public abstract class Melvirio {
   private static native void _init();

   public static native String lastError();

   public static native String localAddr();

   public static native String start(String config);

   public static native String status();

   public static native String stop();

   public static void touch() {
   }

   private Melvirio() {
   }

   static {
      Seq.touch();
      _init();
   }
}
