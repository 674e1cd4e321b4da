/*
 * Watches headset-plug, becoming-noisy and SCO-state broadcasts, works out the current audio
 * output route from AudioManager, and sends it as a string to a Unity object. RegisterReceiver
 * must run first so broadcasts arrive. The static sRegistered/sReceiver pair keeps one instance
 * registered on the application context, so UnregisterReceiver can remove that same object.
 * GetCurrentRoute runs the same detection on demand. Every public entry point catches any
 * Throwable and logs it, and GetCurrentRoute returns "UNKNOWN" when it cannot answer.
 */
package galteria.plugin.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AudioDeviceChangeReceiver extends BroadcastReceiver {
   private static final String TAG = "AudioDeviceChangeReceiver";
   /**
    * sRegistered and sReceiver are set together in RegisterReceiver and cleared together in
    * UnregisterReceiver; the instance is kept because unregisterReceiver needs the exact object
    * that was registered.
    */
   private static boolean sRegistered = false;
   private static AudioDeviceChangeReceiver sReceiver = null;

   /**
    * The action is only logged, never branched on: a plug, noisy or SCO broadcast each triggers a
    * full route recheck, so all three lead to the same detection.
    */
   public void onReceive(Context context, Intent intent) {
      try {
         Log.d(TAG, "Received action: " + intent.getAction());
         String route = detectRoute(context);
         Log.d(TAG, "Detected route: " + route);
         sendToUnity(route);
      } catch (Throwable t) {
         Log.e(TAG, "Error in onReceive", t);
      }
   }

   private static void sendToUnity(String state) {
      try {
         // The lambda needs an effectively final value, and a null route reaches Unity as
         // "UNKNOWN" rather than null.
         String finalState = state == null ? "UNKNOWN" : state;
         if (UnityPlayer.currentActivity != null) {
            // The message goes through the current activity's UI thread to method
            // OnAndroidAudioDeviceChanged on the Unity object named "VoiceChatMachine"; both names
            // must match the Unity scene.
            UnityPlayer.currentActivity.runOnUiThread(() -> {
               UnityPlayer.UnitySendMessage("VoiceChatMachine", "OnAndroidAudioDeviceChanged", finalState);
            });
         } else {
            Log.w(TAG, "Unity currentActivity is null; cannot send message");
         }
      } catch (Throwable e) {
         Log.e(TAG, "Error sending message to Unity", e);
      }

   }

   /**
    * Priority is wired, then Bluetooth, then speaker or earpiece. For example, a wired headset
    * plus an A2DP device gives WIRED. An A2DP device alone gives BLUETOOTH even when SCO is off,
    * because SCO and A2DP devices both set hasBluetooth.
    */
   private static String detectRoute(Context context) {
      AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      boolean speakerOn = am.isSpeakerphoneOn();
      // The SCO flag counts on its own: with SCO on and no Bluetooth device in the output list,
      // the result is still BLUETOOTH.
      boolean isScoOn = am.isBluetoothScoOn();
      AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      boolean hasWired = false;
      boolean hasBluetooth = false;

      for(AudioDeviceInfo d : devices) {
         int type = d.getType();
         // A USB headset counts as wired, so it outranks any Bluetooth device.
         if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
            hasWired = true;
         }

         if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
            hasBluetooth = true;
         }
      }

      if (hasWired) {
         return "WIRED";
      } else if (!hasBluetooth && !isScoOn) {
         return speakerOn ? "SPEAKER" : "EARPIECE";
      } else {
         return "BLUETOOTH";
      }
   }

   public static void RegisterReceiver() {
      try {
         // The application context is used by both register and unregister, so the two calls act
         // on the same context whichever activity is current.
         Context ctx = UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity.getApplicationContext() : null;
         if (ctx == null) {
            Log.w(TAG, "RegisterReceiver: context is null");
            return;
         }

         // A repeated call returns early, so the receiver is never registered twice.
         if (sRegistered) {
            Log.d(TAG, "RegisterReceiver: already registered");
            return;
         }

         IntentFilter filter = new IntentFilter();
         filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
         filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
         filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
         sReceiver = new AudioDeviceChangeReceiver();
         ctx.registerReceiver(sReceiver, filter);
         sRegistered = true;
         Log.d(TAG, "AudioDeviceChangeReceiver registered");
      } catch (Throwable t) {
         Log.e(TAG, "RegisterReceiver: exception", t);
      }

   }

   public static void UnregisterReceiver() {
      try {
         Context ctx = UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity.getApplicationContext() : null;
         if (ctx == null) {
            return;
         }

         // Calling this without a prior registration, or calling it twice, returns quietly instead
         // of letting unregisterReceiver throw.
         if (!sRegistered || sReceiver == null) {
            return;
         }

         ctx.unregisterReceiver(sReceiver);
         sReceiver = null;
         sRegistered = false;
         Log.d(TAG, "AudioDeviceChangeReceiver unregistered");
      } catch (Throwable t) {
         Log.e(TAG, "UnregisterReceiver: exception", t);
      }

   }

   public static String GetCurrentRoute() {
      try {
         Context ctx = UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity.getApplicationContext() : null;
         return ctx == null ? "UNKNOWN" : detectRoute(ctx);
      } catch (Throwable t) {
         Log.e(TAG, "GetCurrentRoute error", t);
         return "UNKNOWN";
      }
   }
}
