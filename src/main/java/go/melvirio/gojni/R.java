package go.melvirio.gojni;

public final class R {
   private R() {
   }
}
