/*
 * Decides at launch whether the Unity engine should run with OpenGL ES, and appends -force-gles to
 * its command line when it should. The decision combines a device table, matched against lowercase
 * Build fields and SoC strings, with a crash guard kept in private SharedPreferences. onStart and
 * onStop toggle a running flag, and each launch records which API it chose. A launch that finds
 * the previous non-OpenGL session still marked running and ended by a crash forces OpenGL for one
 * day. Before Unity initializes, a cached il2cpp.usym whose size disagrees with the packaged
 * library copy is deleted.
 */
package galteria.plugin.main;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.clevertap.unity.CleverTapUnityAPI;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.List;

/**
 * Launcher activity that customizes Unity startup and forwards lifecycle events to CleverTap.
 */
public class Player extends UnityPlayerActivity {
    /**
     * One preferences file holds all three keys below; they are shared between this launch and the
     * next.
     */
    private static final String CRASH_PREFS         = "sf2_gfx_crash";
    private static final String KEY_FORCE_GL_UNTIL   = "forceGlUntil";
    private static final String KEY_RUNNING          = "running";
    private static final String KEY_GL_SESSION       = "glSession";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the length of one forced-OpenGL window.
     */
    private static final long CRASH_FORCE_GL_MS     = 24L * 60L * 60L * 1000L;

    /**
     * Substrings matched by hasSoc; a hit in any of the four sources it checks counts as a match.
     */
    private static final String[] ADRENO_505_506_SOCS = {"msm8937", "msm8940", "sdm439", "msm8953", "sdm450", "sdm632"};
    private static final String[] UNISOC_SC9863A_SOCS = {"9863a"};
    private static final String[] XIAOMI_MT6765_SOCS = {"mt6765"};

    /**
     * Returns true if OpenGL ES should be forced. The crash override is checked first, so a recent
     * crash forces OpenGL even on devices not in the table. The device checks then run in order
     * and the first match returns, so the SoC-wide checks run only when no earlier check matched.
     */
    private boolean preferOpenGl() {
        logDeviceInfo();
        if (isCrashForceGlActive()) {
            return true;
        }

        // Null Build fields become empty strings and everything is lowercased, so each matcher can
        // call equals or contains without null checks and compare only against lowercase literals.
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        String brand        = Build.BRAND        != null ? Build.BRAND.toLowerCase()        : "";
        String model        = Build.MODEL        != null ? Build.MODEL.toLowerCase()        : "";
        String device       = Build.DEVICE       != null ? Build.DEVICE.toLowerCase()       : "";
        String hardware     = Build.HARDWARE     != null ? Build.HARDWARE.toLowerCase()     : "";
        String board        = Build.BOARD        != null ? Build.BOARD.toLowerCase()        : "";

        // Всі пристрої Motorola
        if (manufacturer.contains("moto"))           return true;

        // MT6835
        if (hardware.contains("mt6835"))             return true;
        // The chip name may appear in either HARDWARE or BOARD; a match in either field is enough.
        if (board.contains("mt6835"))                return true;

        // Each helper requires its own combination of fields. New entries fit as another
        // early-return line here.
        if (isRedmi9Lancelot(manufacturer, brand, model, device, hardware)) return true;
        if (isRedmiNote7ProViolet(manufacturer, brand, model, device, hardware)) return true;
        if (isPocoC61(manufacturer, brand, model, hardware)) return true;
        if (isOppoK13x5G(manufacturer, brand, model)) return true;
        if (isVivoY315G(manufacturer, brand, model)) return true;
        if (isVivoV2437(manufacturer, brand, model)) return true;
        if (isVivoV2225(manufacturer, brand, model)) return true;
        if (isOppoOP5AD5L1(manufacturer, brand, model, device)) return true;
        if (isRealmeRE5C86L1(manufacturer, brand, model, device)) return true;
        if (isOppoF11Pro(manufacturer, brand, model)) return true;
        if (isRedmiA3xKlein(manufacturer, device)) return true;
        if (isVivoV2037(manufacturer, brand, model, device)) return true;
        if (isRealme8(manufacturer, brand, model, device)) return true;
        if (isVivo1935(manufacturer, brand, model, device)) return true;
        if (isVivoV2130(manufacturer, model, device)) return true;
        if (isVivo1938(manufacturer, model, device)) return true;
        if (isOppoA18(manufacturer, model, device)) return true;
        if (isRedmi12Fire(manufacturer, device)) return true;
        if (isGalaxyA21s(manufacturer, device)) return true;
        if (isTecnoSpark30C5G(manufacturer, model, device)) return true;
        // The last three checks go through hasSoc. It also reads ro.board.platform and, on API
        // 31+, Build.SOC_MODEL, and logs which chip group matched.
        if (isAdreno505or506(board, hardware)) return true;
        if (isGalaxyTabA8(manufacturer, model, device)) return true;
        if (isUnisocSc9863a(board, hardware)) return true;
        if (isXiaomiMt6765(manufacturer, brand, board, hardware)) return true;
        // Reached only when no crash override is active and no check matched.
        Log.w("sf2", "false not forced");

        return false;
    }

    private boolean isRedmi9Lancelot(
            String manufacturer,
            String brand,
            String model,
            String device,
            String hardware
    ) {
        // All five conditions must hold. Manufacturer and brand use substring matches, but the
        // device must equal the codename exactly, so a matching model with a different device is
        // rejected.
        boolean mfgXiaomi = manufacturer.contains("xiaomi") || manufacturer.contains("redmi");
        boolean brandOk = brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco");
        boolean modelOk = model.equals("redmi 9")
                || model.equals("redmi 9 prime")
                || model.equals("m2004j19g")
                || model.equals("m2004j19i")
                || model.equals("m2004j19c")
                || model.contains("redmi 9");
        boolean deviceOk = device.equals("lancelot");
        // Any hardware string containing "mt67" passes, so this accepts a range of chips beyond
        // the two listed.
        boolean chipOk =
                hardware.contains("mt67") ||
                hardware.contains("mt6768") ||
                hardware.contains("mt6769");

        return mfgXiaomi && brandOk && modelOk && deviceOk && chipOk;
    }

    private boolean isRedmiNote7ProViolet(
            String manufacturer,
            String brand,
            String model,
            String device,
            String hardware
    ) {
        boolean mfgXiaomi = manufacturer.contains("xiaomi") || manufacturer.contains("redmi");
        boolean brandOk = brand.contains("xiaomi") || brand.contains("redmi");
        // Accepts the exact model codes or any model containing "note 7 pro". The chip check
        // passes on any hardware containing "qcom" or "sdm".
        boolean modelOk = model.equals("redmi note 7 pro")
                || model.equals("m1901f7s")
                || model.equals("m1901f7be")
                || model.contains("note 7 pro");
        boolean deviceOk = device.equals("violet");
        boolean chipOk =
                hardware.contains("qcom") ||
                hardware.contains("sdm675") ||
                hardware.contains("sdm");

        return mfgXiaomi && brandOk && modelOk && deviceOk && chipOk;
    }

    private boolean isPocoC61(
            String manufacturer,
            String brand,
            String model,
            String hardware
    ) {
        boolean mfg = manufacturer.contains("xiaomi") || manufacturer.contains("poco");
        boolean brandOk = brand.contains("xiaomi") || brand.contains("poco") || brand.contains("redmi");
        // Only the two exact model codes pass, while the brand may contain any of three
        // substrings.
        boolean modelOk = model.equals("2312bpc51h") || model.equals("2312bpc51x");
        boolean chip = hardware.contains("mt67");
        return mfg && brandOk && modelOk && chip;
    }

    /**
     * Exact equality on all three fields, so a model string with any extra suffix does not match.
     */
    private boolean isOppoK13x5G(String manufacturer, String brand, String model) {
        boolean mfg = manufacturer.equals("oppo");
        boolean brandOk = brand.equals("oppo");
        boolean modelOk = model.equals("cph2753") || model.equals("cph2735");
        return mfg && brandOk && modelOk;
    }

    private boolean isVivoY315G(String manufacturer, String brand, String model) {
        boolean mfg = manufacturer.equals("vivo");
        boolean brandOk = brand.equals("vivo");
        boolean modelOk = model.equals("v2521l");
        return mfg && brandOk && modelOk;
    }

    private boolean isVivoV2437(String manufacturer, String brand, String model) {
        boolean mfg = manufacturer.equals("vivo");
        boolean brandOk = brand.equals("vivo");
        boolean modelOk = model.equals("v2437");
        return mfg && brandOk && modelOk;
    }

    private boolean isVivoV2225(String manufacturer, String brand, String model) {
        boolean mfg = manufacturer.equals("vivo");
        boolean brandOk = brand.equals("vivo");
        boolean modelOk = model.equals("v2225");
        return mfg && brandOk && modelOk;
    }

    /**
     * Either the model or the device may carry the code; both manufacturer and brand must match
     * exactly.
     */
    private boolean isOppoOP5AD5L1(String manufacturer, String brand, String model, String device) {
        boolean mfg = manufacturer.equals("oppo");
        boolean brandOk = brand.equals("oppo");
        boolean nameOk = model.equals("op5ad5l1") || device.equals("op5ad5l1");
        return mfg && brandOk && nameOk;
    }

    private boolean isRealmeRE5C86L1(String manufacturer, String brand, String model, String device) {
        boolean mfg = manufacturer.equals("realme");
        boolean brandOk = brand.equals("realme");
        boolean nameOk = model.equals("re5c86l1") || device.equals("re5c86l1");
        return mfg && brandOk && nameOk;
    }

    private boolean isOppoF11Pro(String manufacturer, String brand, String model) {
        boolean mfg = manufacturer.equals("oppo");
        boolean brandOk = brand.equals("oppo");
        boolean modelOk = model.equals("cph1969");
        return mfg && brandOk && modelOk;
    }

    /**
     * Only manufacturer and device codename are compared; brand and model are ignored.
     */
    private boolean isRedmiA3xKlein(String manufacturer, String device) {
        boolean mfg = manufacturer.equals("xiaomi");
        boolean deviceOk = device.equals("klein");
        return mfg && deviceOk;
    }

    private boolean isVivoV2037(String manufacturer, String brand, String model, String device) {
        boolean mfg = manufacturer.equals("vivo");
        boolean brandOk = brand.equals("vivo");
        // The model is compared with a "v" prefix and the device without one; either match
        // suffices.
        boolean nameOk = model.equals("v2037") || device.equals("2037");
        return mfg && brandOk && nameOk;
    }

    private boolean isRealme8(String manufacturer, String brand, String model, String device) {
        boolean mfg = manufacturer.equals("realme");
        boolean brandOk = brand.equals("realme");
        boolean nameOk = model.equals("rmx3085") || device.equals("rmx3085l1");
        return mfg && brandOk && nameOk;
    }

    private boolean isVivo1935(String manufacturer, String brand, String model, String device) {
        boolean mfg = manufacturer.equals("vivo");
        boolean brandOk = brand.equals("vivo");
        // As above, the model includes the brand prefix while the device value is the bare number.
        boolean nameOk = model.equals("vivo 1935") || device.equals("1935");
        return mfg && brandOk && nameOk;
    }

    /**
     * No brand check here, unlike the similar helpers above.
     */
    private boolean isVivoV2130(String manufacturer, String model, String device) {
        boolean mfg = manufacturer.equals("vivo");
        boolean nameOk = model.equals("v2130") || device.equals("2130");
        return mfg && nameOk;
    }

    private boolean isVivo1938(String manufacturer, String model, String device) {
        boolean mfg = manufacturer.equals("vivo");
        boolean nameOk = model.equals("vivo 1938") || device.equals("1938");
        return mfg && nameOk;
    }

    private boolean isOppoA18(String manufacturer, String model, String device) {
        boolean mfg = manufacturer.equals("oppo");
        // Model and device use different codes; either one suffices.
        boolean nameOk = model.equals("cph2591") || device.equals("op575dl1");
        return mfg && nameOk;
    }

    private boolean isRedmi12Fire(String manufacturer, String device) {
        boolean mfg = manufacturer.equals("xiaomi");
        boolean deviceOk = device.equals("fire");
        return mfg && deviceOk;
    }

    private boolean isGalaxyA21s(String manufacturer, String device) {
        boolean mfg = manufacturer.equals("samsung");
        boolean deviceOk = device.equals("a21s");
        return mfg && deviceOk;
    }

    private boolean isTecnoSpark30C5G(String manufacturer, String model, String device) {
        boolean mfg = manufacturer.equals("tecno");
        boolean nameOk = model.equals("tecno kl8h") || device.equals("tecno-kl8h");
        return mfg && nameOk;
    }

    private boolean isGalaxyTabA8(String manufacturer, String model, String device) {
        boolean mfg = manufacturer.equals("samsung");
        // Any model beginning with "sm-x20" counts, along with two exact device codenames,
        // provided the manufacturer matches.
        boolean isTabA8 = device.equals("gta8") ||
                          device.equals("gta8wifi") ||
                          model.startsWith("sm-x20");
        return mfg && isTabA8;
    }

    private boolean isAdreno505or506(String board, String hardware) {
        // The label is used only in the log line written on a match.
        return hasSoc(ADRENO_505_506_SOCS, "Adreno 505/506", board, hardware);
    }

    private boolean isUnisocSc9863a(String board, String hardware) {
        return hasSoc(UNISOC_SC9863A_SOCS, "Unisoc SC9863A", board, hardware);
    }

    private boolean isXiaomiMt6765(String manufacturer, String brand, String board, String hardware) {
        // Manufacturer or brand must contain one of three substrings before the SoC is checked, so
        // the same chip under another manufacturer is not forced.
        boolean xiaomiBrand = manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco")
            || brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco");
        return xiaomiBrand && hasSoc(XIAOMI_MT6765_SOCS, "Xiaomi MT6765", board, hardware);
    }

    /**
     * Returns true if any of platform, SoC model, board or hardware contains any listed substring.
     * Example: a platform of "msm8953" contains "msm8953", so it matches even when board and
     * hardware are empty.
     */
    private boolean hasSoc(String[] socs, String label, String board, String hardware) {
        String platform = getSystemProperty("ro.board.platform");
        // Build.SOC_MODEL exists only from API 31. Older versions get "", which matchesSoc rejects
        // at once.
        String socModel = Build.VERSION.SDK_INT >= 31 && Build.SOC_MODEL != null
            ? Build.SOC_MODEL.toLowerCase() : "";

        boolean match = matchesSoc(platform, socs) || matchesSoc(socModel, socs)
            || matchesSoc(board, socs) || matchesSoc(hardware, socs);

        if (match) {
            Log.w("sf2", "GFX: " + label + " SoC forced OpenGL platform=" + platform + " soc=" + socModel);
        }
        return match;
    }

    private boolean matchesSoc(String value, String[] socs) {
        // Callers pass lowercased values, so the literal substrings need no case folding.
        if (value.isEmpty()) return false;
        for (String soc : socs) {
            if (value.contains(soc)) return true;
        }
        return false;
    }

    private String getSystemProperty(String key) {
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection. Any
            // failure yields "", and the SoC check then relies on the other fields.
            Class<?> props = Class.forName("android.os.SystemProperties");
            Object val = props.getMethod("get", String.class).invoke(null, key);
            return val != null ? val.toString().toLowerCase() : "";
        } catch (Throwable ignored) { }
        return "";
    }

    /** Після краша на Vulkan форсує OpenGL на добу. */
    private boolean isCrashForceGlActive() {
        // Returns whether the forced-OpenGL window is open, and may open a new one first.
        try {
            SharedPreferences prefs = getSharedPreferences(CRASH_PREFS, MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long until = prefs.getLong(KEY_FORCE_GL_UNTIL, 0L);

            // These flags were written by the previous process. running still true means onStop
            // never ran; glSession false means that session did not use OpenGL. Only such a
            // session whose last exit was a crash opens a window, so a crash while already on
            // OpenGL does not extend it.
            boolean wasRunning = prefs.getBoolean(KEY_RUNNING, false);
            boolean lastGl = prefs.getBoolean(KEY_GL_SESSION, false);
            if (wasRunning && !lastGl && lastExitWasCrash()) {
                // Example: now = 1,000,000 gives until = 87,400,000, and every launch before that
                // time returns true.
                until = now + CRASH_FORCE_GL_MS;
                prefs.edit().putLong(KEY_FORCE_GL_UNTIL, until).apply();
                Log.w("sf2", "GFX: crash detected on Vulkan, forcing OpenGL until " + until);
            }

            // With no stored value, until is 0, so this stays false until a window has been
            // opened.
            return now < until;
        } catch (Throwable ignored) {
            // Any preference failure means no override.
            return false;
        }
    }

    /**
     * Returns true when the latest recorded exit of this process was a Java or native crash.
     */
    private boolean lastExitWasCrash() {
        // Below API 30 no exit history is available, so a crash is assumed and the running flag
        // alone decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return true;
        }
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String processName = getApplicationInfo().processName;
        // A null package means the caller's own package, with at most 5 records, newest first.
        List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(null, 0, 5);
        for (ApplicationExitInfo info : exits) {
            // The loop returns on the first record for this process, so only the latest exit
            // counts.
            if (!processName.equals(info.getProcessName())) {
                continue;
            }
            int reason = info.getReason();
            return reason == ApplicationExitInfo.REASON_CRASH
                || reason == ApplicationExitInfo.REASON_CRASH_NATIVE;
        }
        // If no record belongs to this process, the exit is also treated as a crash.
        return true;
    }

    /**
     * Must run after preferOpenGl has read the stored value, because it overwrites it for the next
     * launch.
     */
    private void saveSessionGraphics(boolean useOpenGl) {
        try {
            getSharedPreferences(CRASH_PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_GL_SESSION, useOpenGl)
                .apply();
        } catch (Throwable ignored) { }
    }

    /**
     * Errors are swallowed so the crash bookkeeping never breaks a lifecycle callback.
     */
    private void setSessionRunning(boolean running) {
        try {
            getSharedPreferences(CRASH_PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_RUNNING, running)
                .apply();
        } catch (Throwable ignored) { }
    }

    /** Видаляє il2cpp.usym, якщо його розмір не збігається з libil2cpp.usym.so. */
    private void deleteBrokenIl2CppUsym() {
        try {
            File injected = new File(getApplicationInfo().nativeLibraryDir, "libil2cpp.usym.so");
            // Both the external and internal files directories are checked. getExternalFilesDir
            // can return null, and such a root is skipped.
            File[] roots = {getExternalFilesDir(null), getFilesDir()};
            for (File root : roots) {
                if (root == null) continue;
                File usym = new File(root, "il2cpp/il2cpp.usym");
                if (!usym.exists()) continue;
                // The cached file is kept only when the packaged copy exists and has the same
                // size. With no packaged copy, any cached file is deleted.
                if (injected.exists() && injected.length() == usym.length()) continue;
                // The deletion happens inside this log message. usym.delete() is evaluated while
                // the string is built, after the size is read, so removing this call would also
                // remove the deletion.
                Log.w("sf2", "IL2CPP: deleting " + usym + " size=" + usym.length()
                    + " shipped=" + injected.length() + " ok=" + usym.delete());
            }
        } catch (Throwable ignored) { }
    }

    private void logDeviceInfo() {
        // Logs raw Build values, not the lowercased ones used for matching.
        Log.w("sf2", "=== DEVICE INFO ===");
        Log.w("sf2", "MANUFACTURER : " + Build.MANUFACTURER);
        Log.w("sf2", "BRAND        : " + Build.BRAND);
        Log.w("sf2", "MODEL        : " + Build.MODEL);
        Log.w("sf2", "DEVICE       : " + Build.DEVICE);
        Log.w("sf2", "PRODUCT      : " + Build.PRODUCT);
        Log.w("sf2", "BOARD        : " + Build.BOARD);
        Log.w("sf2", "HARDWARE     : " + Build.HARDWARE);
        Log.w("sf2", "FINGERPRINT  : " + Build.FINGERPRINT);
        Log.w("sf2", "SDK_INT      : " + Build.VERSION.SDK_INT);
        Log.w("sf2", "===================");
    }

    /**
     * Joins with a single space. Example: "-foo" plus "-force-gles" gives "-foo -force-gles"; a
     * null or empty existing value gives just "-force-gles".
     */
    private String appendCommandLineArgument(String existing, String arg) {
        if (existing == null || existing.isEmpty()) {
            return arg;
        }
        return existing + " " + arg;
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        // Unity calls this hook for the engine command line. The decision is made before the
        // choice is saved, so the previous session's flag is still readable.
        boolean useOpenGl = preferOpenGl();
        saveSessionGraphics(useOpenGl);

        // When OpenGL is not preferred, the incoming command line is returned unchanged.
        if (useOpenGl) {
            cmdLine = appendCommandLineArgument(cmdLine, "-force-gles");
            Log.w("sf2", cmdLine);
        }
        return cmdLine;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set after the activity starts and cleared in onStop. A flag still true at the next
        // launch means the process ended without reaching onStop.
        setSessionRunning(true);
    }

    @Override
    protected void onStop() {
        // Cleared before the superclass stops, so a normal stop is recorded as clean.
        setSessionRunning(false);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so a mismatched cache file is gone before the Unity activity
        // sets up.
        deleteBrokenIl2CppUsym();

        super.onCreate(savedInstanceState);
        try {
            // Wrapped so any failure in the refresh cannot stop activity creation.
            GraphicsRemoteConfig.refreshInBackground(this);
        } catch (Throwable ignored) { }
        // Tells CleverTap the launcher activity was created.
        CleverTapUnityAPI.onLauncherActivityCreate(this);
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Forwards each new intent to CleverTap after the superclass handles it.
        CleverTapUnityAPI.onLauncherActivityNewIntent(this, newIntent);
    }
}
