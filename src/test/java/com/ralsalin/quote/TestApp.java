package com.ralsalin.quote;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.ralsalin.quote.stubs.WebViewEngine;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * MainActivity started as the launcher starts it, with calls posted to its bridge the way
 * native-bridge.js posts them; answers are read from the window.Capacitor.fromNative script.
 */
final class TestApp {
  final MainActivity main;
  final Bridge bridge;
  private int callbackId;

  TestApp() {
    WebViewEngine.install();
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = main.getBridge();
  }

  /** Posts the call and returns its callback id once the bridge's thread and the UI are idle. */
  String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String id = String.valueOf(++callbackId);
    JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", pluginId)
        .put("methodName", methodName).put("options", options);
    ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
    idle();
    return id;
  }

  void idle() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    bridge.execute(done::countDown);
    done.await(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The last answer the bridge evaluated for that call, or null while the call is pending. */
  JSONObject answer(String id) {
    String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    String head = "window.Capacitor.fromNative(";
    if (js == null || !js.startsWith(head)) return null;
    try {
      JSONObject a = new JSONObject(js.substring(head.length(), js.length() - 1));
      return id.equals(a.getString("callbackId")) ? a : null;
    } catch (Exception e) {
      throw new AssertionError(js, e);
    }
  }

  /** The message of a rejected call's answer. */
  static String rejection(JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  /** The first view of that type under v, with that text where one is given. */
  static <T extends View> T find(View v, Class<T> type, String text) {
    if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T found = find(((ViewGroup) v).getChildAt(i), type, text);
      if (found != null) return found;
    }
    return null;
  }
}
