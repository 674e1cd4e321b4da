package go;

/**
 * Stand-in of the Go binding runtime: initialising it loads the native library gojni, which
 * the bound classes' natives live in.
 */
public class Seq {
    static {
        System.loadLibrary("gojni");
    }

    public static void touch() {
    }
}
