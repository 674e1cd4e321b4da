/*
 * Launches the app's Player activity under Robolectric and checks, through captured log lines,
 * which command line reaches the engine. Before a launch the tests change device facts, the
 * recorded exit history, shared preferences or files on disk. They then assert on exact log text
 * through logged. AudioDeviceChangeReceiverTest also uses the static launch and logged helpers.
 * @After clears UnityPlayer.currentActivity, which a launch sets.
 */
package galteria.plugin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** Launches the app as Android does: the launcher intent of its package, with a command line. */
    static ActivityController<? extends Player> launch(String cmdLine) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The component comes from the manifest's launcher entry, so the test exercises whatever
        // class the manifest declares. asSubclass fails unless that class extends Player.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A null cmdLine is stored as a null extra, so only the flags the launch adds appear, for
        // example "-force-gles".
        intent.putExtra(UnityPlayerActivity.COMMAND_LINE_EXTRA, cmdLine);
        Class<? extends Player> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Player.class);
        // setup() drives the activity through create, start and resume, so onCreate has already
        // logged the command line when this returns.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    static boolean logged(String message) {
        // Matches whole messages only, so the expected text must be exact, spacing included.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    private static void crashInExitHistory() {
        Context app = RuntimeEnvironment.getApplication();
        // Adds a crash exit for this app's process and pid to the ActivityManager history. The
        // next launch reads this as the previous session having crashed.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
            app.getApplicationInfo().processName, Process.myPid(), ApplicationExitInfo.REASON_CRASH, 1);
    }

    @After
    public void clearCurrentActivity() {
        // Each launch makes its activity current, and clearing it keeps one test's activity out of
        // the next test.
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void launcherIntentStartsPlayerWithGivenCommandLine() throws Exception {
        // The unity.commandLine system property can supply the command line. The default,
        // "-logFile -", passes through unchanged on the default device.
        String cmdLine = System.getProperty("unity.commandLine", "-logFile -");
        Player player = launch(cmdLine).get();
        assertEquals(Player.class, player.getClass());
        assertEquals(player, UnityPlayer.currentActivity);
        assertTrue(logged("engine command line: " + cmdLine));
    }

    @Test
    public void listedDeviceForcesGles() throws Exception {
        // A manufacturer on the force list makes the launch append " -force-gles", turning
        // "-logFile -" into "-logFile - -force-gles".
        ShadowBuild.setManufacturer("motorola");
        launch("-logFile -");
        assertTrue(logged("=== DEVICE INFO ==="));
        assertTrue(logged("-logFile - -force-gles"));
        assertTrue(logged("engine command line: -logFile - -force-gles"));
    }

    @Test
    public void unlistedDeviceKeepsCommandLine() throws Exception {
        launch("-logFile -");
        assertTrue(logged("=== DEVICE INFO ==="));
        // When no rule matches, the log reports the decision as false and the command line keeps
        // its given form.
        assertTrue(logged("false not forced"));
        assertTrue(logged("engine command line: -logFile -"));
    }

    @Test
    public void socRuleForcesGles() throws Exception {
        // A board match alone is enough. With a null command line the result is just
        // "-force-gles", with no leading space.
        ShadowBuild.setBoard("msm8953");
        launch(null);
        assertTrue(logged("engine command line: -force-gles"));
    }

    @Test
    public void crashOnVulkanForcesOpenGlForADay() throws Exception {
        launch("-logFile -");
        // The crash is recorded after the first launch, so only the second launch sees it.
        crashInExitHistory();
        long before = System.currentTimeMillis();
        Player next = launch("-logFile -").get();
        long until = next.getSharedPreferences("sf2_gfx_crash", Context.MODE_PRIVATE).getLong("forceGlUntil", 0L);
        assertTrue(logged("engine command line: -logFile - -force-gles"));
        // The stored deadline is the write time plus 86_400_000 ms, which is one day. The write
        // happens between before and now, so the deadline must lie between those two bounds each
        // shifted by one day.
        assertTrue(until >= before + 86_400_000L && until <= System.currentTimeMillis() + 86_400_000L);
    }

    @Test
    public void sessionEndedByOnStopIsNoCrash() throws Exception {
        // Pausing and stopping ends the first session normally, so a crash recorded afterwards
        // does not force OpenGL on the next launch.
        launch("-logFile -").pause().stop();
        crashInExitHistory();
        // The first launch logged the same line, so clearing the log lets the assertion below see
        // only the second launch.
        ShadowLog.clear();
        launch("-logFile -");
        assertTrue(logged("engine command line: -logFile -"));
    }

    @Test
    public void mismatchedIl2CppCacheIsDeletedAndMatchingKept() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File libs = new File(app.getCacheDir(), "lib");
        libs.mkdirs();
        // Points the native library directory at a writable folder, where libil2cpp.usym.so is
        // written with 4 bytes.
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        Files.write(new File(libs, "libil2cpp.usym.so").toPath(), new byte[4]);
        File mismatched = new File(app.getFilesDir(), "il2cpp/il2cpp.usym");
        File matching = new File(app.getExternalFilesDir(null), "il2cpp/il2cpp.usym");
        for (File usym : new File[] {mismatched, matching}) {
            usym.getParentFile().mkdirs();
        }
        Files.write(mismatched.toPath(), new byte[3]);
        // The internal copy has 3 bytes and the external copy 4, like the library. A difference in
        // length alone is therefore enough to get the internal copy deleted while the external one
        // is kept.
        Files.write(matching.toPath(), new byte[4]);

        launch(null);
        assertFalse(mismatched.exists());
        assertTrue(matching.exists());
    }

    @Test
    public void createAndNewIntentReachCleverTap() throws Exception {
        ActivityController<? extends Player> controller = launch(null);
        assertTrue(logged("onLauncherActivityCreate galteria.plugin.main.Player"));
        Intent intent = new Intent("galteria.OPEN");
        // newIntent delivers the intent to the running activity. The expected log line includes
        // the intent's toString.
        controller.newIntent(intent);
        assertTrue(logged("onLauncherActivityNewIntent galteria.plugin.main.Player " + intent));
    }

    @Test
    public void bypassedRemoteConfigOnlyLogs() throws Exception {
        Player player = launch(null).get();
        assertTrue(logged("gfx: BYPASS is ON \u2014 force-OpenGL system disabled"));
        player.getSharedPreferences("galteria_gfx_config", Context.MODE_PRIVATE).edit()
            .putBoolean("has_decision", true).putBoolean("force_opengl", true).commit();
        assertFalse(GraphicsRemoteConfig.hasDecision(player));
        assertFalse(GraphicsRemoteConfig.shouldForceOpenGl(player));
    }
}
