/*
 * Checks the URL and options from JavaScript, starts PriceWebActivity for a result, and turns the
 * returned file paths into strings for the call. The call stays pending until onWebResult receives
 * it with the activity result. onWebResult reads the rows text and screenshot bytes from the cache
 * files and deletes them. It always resolves, using action "closed" with empty fields when the
 * user cancelled.
 */
package com.ralsalin.quote;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 打开平台商品网页(PriceWebActivity),
 * 把带回的结果(action / url / rowsJson / screenshotB64)交还给 JS。
 */
@CapacitorPlugin(name = "PriceWeb")
public class PriceWebPlugin extends Plugin {

  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url", "");
    android.net.Uri uri = url == null ? null : android.net.Uri.parse(url);
    // Only http and https URLs with a scheme are accepted; anything else rejects the call at once.
    if (uri == null || uri.getScheme() == null || !("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))) {
      call.reject("网址无效");
      return;
    }
    java.util.ArrayList<String> hosts = new java.util.ArrayList<>();
    com.getcapacitor.JSArray arr = call.getArray("allowedHosts", new com.getcapacitor.JSArray());
    try {
      // Null entries are skipped and others are stringified. An exception stops copying and keeps
      // what was already added; an empty list lets the activity allow every host.
      for (Object h : arr.toList()) if (h != null) hosts.add(String.valueOf(h));
    } catch (Exception ignored) {}

    Intent intent = new Intent(getContext(), PriceWebActivity.class);
    intent.putExtra(PriceWebActivity.EXTRA_URL, url);
    intent.putExtra(PriceWebActivity.EXTRA_TITLE, call.getString("title", "平台网页"));
    intent.putExtra(PriceWebActivity.EXTRA_SCRIPT, call.getString("script", ""));
    intent.putStringArrayListExtra(PriceWebActivity.EXTRA_HOSTS, hosts);
    // The callback name must match the onWebResult method below.
    startActivityForResult(call, intent, "onWebResult");
  }

  @ActivityCallback
  private void onWebResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    JSObject ret = new JSObject();
    Intent data = result.getData();
    // Cancelling, pressing back on the first page, or a result with no data all resolve as
    // "closed" rather than rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || data == null) {
      ret.put("action", "closed");
      ret.put("url", "");
      ret.put("rowsJson", "");
      ret.put("screenshotB64", "");
      call.resolve(ret);
      return;
    }
    ret.put("action", data.getStringExtra(PriceWebActivity.RESULT_ACTION));
    ret.put("url", data.getStringExtra(PriceWebActivity.RESULT_URL));
    // A missing extra gives a null path, which reads as an empty string.
    ret.put("rowsJson", readText(data.getStringExtra(PriceWebActivity.RESULT_ROWS_FILE)));
    ret.put("screenshotB64", readBase64(data.getStringExtra(PriceWebActivity.RESULT_SHOT_FILE)));
    call.resolve(ret);
  }

  /**
   * Returns an empty array for a null or empty path without touching the disk. The finally block
   * deletes the file even when reading fails, so result files do not pile up in the cache.
   */
  private static byte[] readAndDelete(String path) {
    if (path == null || path.isEmpty()) return new byte[0];
    File f = new File(path);
    try (InputStream in = new FileInputStream(f); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[16384];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toByteArray();
    } catch (Exception ignored) {
      return new byte[0];
    } finally {
      //noinspection ResultOfMethodCallIgnored
      f.delete();
    }
  }

  private static String readText(String path) {
    return new String(readAndDelete(path), StandardCharsets.UTF_8);
  }

  private static String readBase64(String path) {
    byte[] bytes = readAndDelete(path);
    // An empty or unreadable file gives "" instead of encoding nothing; NO_WRAP keeps the Base64
    // on a single line.
    return bytes.length == 0 ? "" : Base64.encodeToString(bytes, Base64.NO_WRAP);
  }
}
