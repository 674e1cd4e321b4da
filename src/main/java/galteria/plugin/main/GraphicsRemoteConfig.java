/*
 * Asks a server for a per-device graphics decision and caches it in private SharedPreferences for
 * the next launch. refresh posts the manufacturer, brand, model, versionCode and versionName as
 * JSON. From a 2xx reply it reads forceOpenGl and decisionVersion and stores them with a
 * has_decision flag. With BYPASS true, refreshInBackground only logs, and hasDecision and
 * shouldForceOpenGl return false whatever is stored.
 */
package galteria.plugin.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class GraphicsRemoteConfig {
   private static final String TAG = "sf2";
   private static final String BASE_URL = "https://YOUR_ENDPOINT_HERE";
   private static final String PREFS = "galteria_gfx_config";
   private static final String KEY_FORCE_OPENGL = "force_opengl";
   private static final String KEY_DECISION_VERSION = "decision_version";
   private static final String KEY_HAS_DECISION = "has_decision";
   private static final int CONNECT_TIMEOUT_MS = 5000;
   private static final int READ_TIMEOUT_MS = 5000;
   private static final boolean TEST_MODE = false;
   private static final int TEST_DECISION_VERSION = 1;
   private static final boolean TEST_FORCE_RESULT = false;
   private static final int BUILD_VERSION_OVERRIDE = -1;
   private static final boolean BYPASS = true;
   /**
    * The flag is volatile so that GraphicsRefreshTask clearing it on a worker thread is seen by
    * other threads.
    */
   static volatile boolean running;

   private GraphicsRemoteConfig() {
   }

   /**
    * The body only logs, so no request is started through this entry point.
    */
   static void refreshInBackground(Context ctx) {
      Log.w(TAG, "gfx: BYPASS is ON \u2014 force-OpenGL system disabled");
   }

   static void refresh(Context ctx) throws Exception {
      int buildVersion = resolveBuildVersion(ctx);
      String bundleVersion = resolveBundleVersion(ctx);
      JSONObject body = new JSONObject();
      body.put("manufacturer", Build.MANUFACTURER);
      body.put("brand", Build.BRAND);
      body.put("model", Build.MODEL);
      body.put("build", buildVersion);
      body.put("bundleVersion", bundleVersion);
      String response = httpPostJson(BASE_URL, body.toString());
      // A null response stands for any network or non-2xx failure; the cached decision is then
      // left as it was.
      if (response == null) {
         return;
      } else {
         JSONObject json = new JSONObject(response);
         boolean forceOpenGl = json.optBoolean("forceOpenGl", false);
         // Example: stored v3 with has_decision true and a reply of v3 means no write; a reply of
         // v4 means a write. A reply without decisionVersion gives hasVersion false, so it always
         // writes and stores -1.
         boolean hasVersion = json.has("decisionVersion");
         int version = json.optInt("decisionVersion", -1);
         SharedPreferences prefs = prefs(ctx);
         int current = prefs.getInt(KEY_DECISION_VERSION, -1);
         if (hasVersion && version == current && prefs.getBoolean(KEY_HAS_DECISION, false)) {
            Log.w(TAG, "gfx: decision v" + version + " already applied, no change (forceOpenGl=" + prefs.getBoolean(KEY_FORCE_OPENGL, false) + ")");
         } else {
            // All three keys go through one editor, so readers see them change together; apply()
            // commits asynchronously.
            prefs.edit().putBoolean(KEY_FORCE_OPENGL, forceOpenGl).putInt(KEY_DECISION_VERSION, version).putBoolean(KEY_HAS_DECISION, true).apply();
            Log.w(TAG, "gfx: new decision v" + version + " forceOpenGl=" + forceOpenGl + " (applies next launch)");
         }
      }
   }

   private static void refreshTest(Context ctx) {
      try {
         Log.w(TAG, "GFX-TEST: TEST_MODE is ON \u2014 no server call will be made.");
         Log.w(TAG, "GFX-TEST: device MANUFACTURER=" + Build.MANUFACTURER + " BRAND=" + Build.BRAND + " MODEL=" + Build.MODEL);
         Log.w(TAG, "GFX-TEST: build=" + resolveBuildVersion(ctx) + " bundleVersion=" + resolveBundleVersion(ctx));
         Log.w(TAG, "GFX-TEST: simulated response = {\"forceOpenGl\":" + TEST_FORCE_RESULT + ",\"decisionVersion\":" + TEST_DECISION_VERSION + "}");
         SharedPreferences prefs = prefs(ctx);
         int current = prefs.getInt(KEY_DECISION_VERSION, -1);
         // The same skip rule as refresh, without a hasVersion check because the test version is a
         // constant.
         if (TEST_DECISION_VERSION == current && prefs.getBoolean(KEY_HAS_DECISION, false)) {
            Log.w(TAG, "GFX-TEST: decision v" + TEST_DECISION_VERSION + " already applied \u2014 no change.");
         } else {
            prefs.edit().putBoolean(KEY_FORCE_OPENGL, TEST_FORCE_RESULT).putInt(KEY_DECISION_VERSION, TEST_DECISION_VERSION).putBoolean(KEY_HAS_DECISION, true).apply();
            Log.w(TAG, "GFX-TEST: cached NEW decision v" + TEST_DECISION_VERSION + " -> forceOpenGl=" + TEST_FORCE_RESULT);
            Log.w(TAG, "GFX-TEST: RESTART the app now. Next launch should " + (TEST_FORCE_RESULT ? "" : "NOT ") + "force OpenGL.");
         }
      } catch (Throwable e) {
         Log.w(TAG, "GFX-TEST: failed: " + e);
      }

   }

   /**
    * On failure it returns -1, so the request still carries a number for "build".
    */
   private static int resolveBuildVersion(Context ctx) {
      try {
         PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
         return pi.versionCode;
      } catch (Throwable e) {
         Log.w(TAG, "gfx: cannot read versionCode: " + e);
         return -1;
      }
   }

   private static String resolveBundleVersion(Context ctx) {
      try {
         PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
         // A null versionName is sent as an empty string.
         return pi.versionName != null ? pi.versionName : "";
      } catch (Throwable e) {
         Log.w(TAG, "gfx: cannot read versionName: " + e);
         return "";
      }
   }

   private static SharedPreferences prefs(Context ctx) {
      return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
   }

   private static String httpPostJson(String url, String body) {
      HttpURLConnection conn = null;
      OutputStream os = null;
      BufferedReader reader = null;

      String result;
      try {
         conn = (HttpURLConnection)(new URL(url)).openConnection();
         conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
         conn.setReadTimeout(READ_TIMEOUT_MS);
         conn.setRequestMethod("POST");
         conn.setDoOutput(true);
         conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
         conn.setRequestProperty("Accept", "application/json");
         os = conn.getOutputStream();
         os.write(body.getBytes(StandardCharsets.UTF_8));
         os.flush();
         // The stream is closed and nulled here so finally does not close it again. The body must
         // be fully written before getResponseCode sends the request.
         os.close();
         os = null;
         int code = conn.getResponseCode();
         // Any status outside 200–299, such as 304 or 500, gives null.
         if (code < 200 || code >= 300) {
            Log.w(TAG, "gfx: HTTP " + code + " for " + url);
            return null;
         }

         reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
         StringBuilder sb = new StringBuilder();

         String line;
         // readLine drops line breaks, so a multi-line reply is joined into one line. JSON still
         // parses this way because its string values cannot hold raw newlines.
         while((line = reader.readLine()) != null) {
            sb.append(line);
         }

         result = sb.toString();
      } catch (Throwable e) {
         Log.w(TAG, "gfx: request failed " + url + " -> " + e);
         return null;
      } finally {
         if (os != null) {
            try {
               os.close();
            } catch (Throwable ignored) {
            }
         }

         if (reader != null) {
            try {
               reader.close();
            } catch (Throwable ignored) {
            }
         }

         if (conn != null) {
            conn.disconnect();
         }

      }

      return result;
   }

   /**
    * When BYPASS is true, the && returns false without reading the preferences.
    */
   static boolean hasDecision(Context ctx) {
      return !BYPASS && prefs(ctx).getBoolean(KEY_HAS_DECISION, false);
   }

   static boolean shouldForceOpenGl(Context ctx) {
      return !BYPASS && prefs(ctx).getBoolean(KEY_FORCE_OPENGL, false);
   }
}
