/*
 * Checks under Robolectric how AudioDeviceChangeReceiver reports the audio route. One test feeds
 * the shadow AudioManager lists of output devices and reads GetCurrentRoute. The other registers
 * the receiver, fires headset-plug broadcasts and counts the route messages that
 * UnityPlayer.UnitySendMessage logs. Both tests launch the app through PlayerTest.launch. The
 * @After step unregisters the receiver and clears the current activity, so static state does not
 * carry into the next test.
 */
package galteria.plugin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceChangeReceiverTest {
    @After
    public void unregister() {
        // This also runs after a test that has already unregistered, so unregistering a second
        // time must not throw.
        AudioDeviceChangeReceiver.UnregisterReceiver();
        UnityPlayer.currentActivity = null;
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /**
     * Counts every captured log line for the route callback, whatever route it carries. Exact-text
     * checks go through PlayerTest.logged instead.
     */
    private static long messagesToUnity() {
        return ShadowLog.getLogs().stream()
            .filter(log -> log.msg.startsWith("UnitySendMessage VoiceChatMachine.OnAndroidAudioDeviceChanged("))
            .count();
    }

    @Test
    public void currentRouteFollowsOutputDevices() throws Exception {
        // Before any launch, with currentActivity cleared by @After, the route is expected to be
        // UNKNOWN.
        assertEquals("UNKNOWN", AudioDeviceChangeReceiver.GetCurrentRoute());
        PlayerTest.launch(null);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        ShadowAudioManager shadow = shadowOf(audio);

        // A wired headset outranks Bluetooth when both are present, so the result is WIRED.
        // Removing the headset leaves BLUETOOTH.
        shadow.setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        assertEquals("WIRED", AudioDeviceChangeReceiver.GetCurrentRoute());
        shadow.setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        assertEquals("BLUETOOTH", AudioDeviceChangeReceiver.GetCurrentRoute());
        // With no output devices listed, the route falls back to EARPIECE. Turning the
        // speakerphone on then gives SPEAKER.
        shadow.setOutputDevices(List.of());
        assertEquals("EARPIECE", AudioDeviceChangeReceiver.GetCurrentRoute());
        audio.setSpeakerphoneOn(true);
        assertEquals("SPEAKER", AudioDeviceChangeReceiver.GetCurrentRoute());
    }

    @Test
    public void routeChangesReachUnityOnlyWhileRegistered() throws Exception {
        PlayerTest.launch(null);
        Context app = RuntimeEnvironment.getApplication();
        // Registering twice must still deliver each broadcast only once, which the count of 1
        // below checks.
        AudioDeviceChangeReceiver.RegisterReceiver();
        AudioDeviceChangeReceiver.RegisterReceiver();

        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        // Robolectric queues broadcasts on the main looper, and idling it delivers them before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messagesToUnity());
        // This test sets no output devices, so the reported route is EARPIECE.
        assertTrue(PlayerTest.logged("UnitySendMessage VoiceChatMachine.OnAndroidAudioDeviceChanged(EARPIECE)"));

        AudioDeviceChangeReceiver.UnregisterReceiver();
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, the second broadcast adds no message, so the count stays at 1.
        assertEquals(1, messagesToUnity());
    }
}
