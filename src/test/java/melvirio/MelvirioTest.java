/*
 * Runs one start/stop cycle of Melvirio and checks its string-result convention: an empty string
 * means success, and a failure returns a message that lastError then repeats. While the server
 * runs, the test connects a socket to the reported local address to show that something is
 * listening.
 */
package melvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import org.junit.Test;

public class MelvirioTest {
    @Test
    public void startListensOnLoopbackUntilStopped() throws Exception {
        Melvirio.touch();
        assertEquals("", Melvirio.start("{}"));
        assertEquals("running", Melvirio.status());
        // localAddr has the form host:port. Splitting at the last colon keeps intact a host that
        // itself contains colons.
        String addr = Melvirio.localAddr();
        int colon = addr.lastIndexOf(':');
        try (Socket socket = new Socket(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1)))) {
            assertTrue(socket.isConnected());
        }

        // Starting while already running must fail with a non-empty message.
        String again = Melvirio.start("{}");
        assertNotEquals("", again);
        assertEquals(again, Melvirio.lastError());

        assertEquals("", Melvirio.stop());
        assertEquals("stopped", Melvirio.status());
        assertEquals("", Melvirio.localAddr());
        // Stopping after a stop fails in the same way.
        String stopped = Melvirio.stop();
        assertNotEquals("", stopped);
        assertEquals(stopped, Melvirio.lastError());
    }
}
