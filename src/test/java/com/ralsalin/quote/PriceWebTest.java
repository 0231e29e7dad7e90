/*
 * Drives the PriceWeb plugin from the page's call back to the page's answer. Each test posts
 * PriceWeb.open through TestApp, catches the intent MainActivity starts for a result, builds
 * PriceWebActivity from it, and acts on the screen. It then feeds the activity's result back to
 * MainActivity and reads what the bridge sends to the page. An answer carries an action (closed,
 * screenshot or extract), the page URL, the rows JSON and a base64 screenshot, with empty strings
 * for the parts that do not apply. The fields callId, started and screen are set by open() and
 * read by answer(), so answer() only works after open().
 */
package com.ralsalin.quote;

import static com.ralsalin.quote.TestApp.find;
import static com.ralsalin.quote.TestApp.rejection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PriceWebTest {
  private TestApp app;
  private String callId;
  private Intent started;
  private ActivityController<PriceWebActivity> screen;

  @Before
  public void start() {
    app = new TestApp();
  }

  /** PriceWeb.open from the page, then the screen built from the intent that the plugin started. */
  private PriceWebActivity open(JSONObject options) throws Exception {
    // The call stays pending, because the plugin answers only when the screen returns, so its id
    // is kept for answer().
    callId = app.post("PriceWeb", "open", options);
    // This consumes the started intent, and it is kept because receiveResult needs the same intent
    // to route the result back to MainActivity.
    started = shadowOf(app.main).getNextStartedActivityForResult().intent;
    assertEquals(PriceWebActivity.class.getName(), started.getComponent().getClassName());
    // setup() runs create, start and resume, so the WebView has already loaded the URL carried by
    // the intent.
    screen = Robolectric.buildActivity(PriceWebActivity.class, started).setup();
    return screen.get();
  }

  /** Hands the finished screen's result back to MainActivity and returns what the page receives. */
  private JSONObject answer() throws Exception {
    PriceWebActivity activity = screen.get();
    // Only a finishing activity has set its final result, and this check catches a screen that
    // stayed open.
    assertTrue(activity.isFinishing());
    // Delivers the result to MainActivity's result handler. The idle() that follows lets the
    // bridge thread and the main looper run, so the plugin's resolve gets evaluated as JavaScript.
    shadowOf(app.main).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    app.idle();
    JSONObject answer = app.answer(callId);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }

  private static WebView webView(PriceWebActivity activity) {
    // With null as the text, this returns the first WebView found in a depth-first walk of the
    // decor view.
    return find(activity.getWindow().getDecorView(), WebView.class, null);
  }

  private static void click(PriceWebActivity activity, String button) {
    // Button extends TextView, so find matches it by its label. If no button has that label, find
    // returns null and the click throws.
    find(activity.getWindow().getDecorView(), Button.class, button).performClick();
  }

  /**
   * A closed answer keeps every key but leaves the URL, the rows and the screenshot as empty
   * strings. getString would throw on a missing key, so the keys must be present.
   */
  private static void assertClosed(JSONObject data) throws Exception {
    assertEquals("closed", data.getString("action"));
    assertEquals("", data.getString("url"));
    assertEquals("", data.getString("rowsJson"));
    assertEquals("", data.getString("screenshotB64"));
  }

  @Test
  public void openRejectsUrlsThatAreNotHttpAndStartsNothing() throws Exception {
    // A non-http scheme and a string with no scheme at all are both rejected with the same
    // message.
    for (String url : new String[] {"ftp://example.com/a", "not a url"}) {
      String id = app.post("PriceWeb", "open", new JSONObject().put("url", url));
      assertEquals("网址无效", rejection(app.answer(id)));
    }
    // Null here means that none of the posts started an activity.
    assertNull(shadowOf(app.main).getNextStartedActivityForResult());
  }

  @Test
  public void closeAndBackOnTheFirstPageResolveClosed() throws Exception {
    PriceWebActivity activity = open(new JSONObject().put("url", "https://example.com/p").put("title", "平台"));
    assertEquals("https://example.com/p", shadowOf(webView(activity)).getLastLoadedUrl());
    // The title option is shown as a TextView on the screen.
    assertNotNull(find(activity.getWindow().getDecorView(), TextView.class, "平台"));
    // Before any button is pressed, the call has no answer yet.
    assertNull(app.answer(callId));
    click(activity, "关闭");
    assertClosed(answer());

    activity = open(new JSONObject().put("url", "https://example.com/p"));
    // With no history to go back through, back finishes the screen with the same closed answer as
    // the button.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertClosed(answer());
  }

  @Test
  public void screenshotBringsBackTheShrunkPageAsJpegAndDeletesTheCacheFile() throws Exception {
    PriceWebActivity activity = open(new JSONObject().put("url", "https://shop.example.com/item/7?x=1#top"));
    WebView web = webView(activity);
    // Sets the edges directly to give the WebView a 2400 by 1080 size. The expected JPEG is two
    // thirds of that: 2400*2/3=1600 and 1080*2/3=720.
    web.setRight(2400);
    web.setBottom(1080);
    click(activity, "截图识别");
    JSONObject data = answer();
    assertEquals("screenshot", data.getString("action"));
    assertEquals("shop.example.com/item/7", data.getString("url"));
    assertEquals("", data.getString("rowsJson"));
    byte[] jpeg = Base64.decode(data.getString("screenshotB64"), Base64.DEFAULT);
    // Every JPEG stream begins with the SOI marker 0xFF 0xD8.
    assertEquals((byte) 0xFF, jpeg[0]);
    assertEquals((byte) 0xD8, jpeg[1]);
    Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertEquals(1600, shot.getWidth());
    assertEquals(720, shot.getHeight());
    // The screenshot file written under cacheDir/price-web must be gone by the time the answer
    // arrives. list() returns null when the directory does not exist.
    String[] left = new File(activity.getCacheDir(), "price-web").list();
    assertTrue(left == null || left.length == 0);
  }

  @Test
  public void extractOnASubdomainOfAnAllowedHostBringsBackTheScriptsRows() throws Exception {
    String script = "(function(){return JSON.stringify([{name:'A',price:9.5}]);})()";
    // Host matching ignores case and accepts subdomains, so Shop.Example.com passes for the
    // allowed host example.com.
    PriceWebActivity activity = open(new JSONObject().put("url", "https://Shop.Example.com/list")
        .put("allowedHosts", new JSONArray().put("example.com")).put("script", script));
    click(activity, "带回报价");
    WebView web = webView(activity);
    assertEquals(script, shadowOf(web).getLastEvaluatedJavascript());
    String rows = "[{\"name\":\"A\",\"price\":9.5}]";
    // evaluateJavascript returns its result JSON-encoded, so a string arrives quoted. rowsJson
    // equals the raw rows text, which means the activity unquotes it.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(rows));
    JSONObject data = answer();
    assertEquals("extract", data.getString("action"));
    // The host is lowercased before the comparison, so the test passes whether or not the activity
    // keeps the host's original case.
    assertEquals("shop.example.com/list", data.getString("url").toLowerCase());
    assertEquals(rows, data.getString("rowsJson"));
  }

  @Test
  public void extractOutsideTheAllowedHostsIsRefusedAndTheScreenStays() throws Exception {
    // shop.badexample.com ends with the text example.com but is not a subdomain of it, so it must
    // be refused.
    PriceWebActivity activity = open(new JSONObject().put("url", "https://shop.badexample.com/list")
        .put("allowedHosts", new JSONArray().put("example.com")).put("script", "rows()"));
    click(activity, "带回报价");
    // A refusal shows a toast, keeps the screen open and runs no script. The call stays unanswered
    // even after the queues are idled.
    assertEquals("当前页面不属于该平台,不能带回", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    assertNull(shadowOf(webView(activity)).getLastEvaluatedJavascript());
    app.idle();
    assertNull(app.answer(callId));
  }

  @Test
  public void extractWithoutAScriptBringsBackAScreenshot() throws Exception {
    // With no script option, the extract button falls back to a screenshot answer.
    PriceWebActivity activity = open(new JSONObject().put("url", "https://example.com/p"));
    click(activity, "带回报价");
    assertEquals("screenshot", answer().getString("action"));
  }

  @Test
  public void onlyHttpLinksLoadAndBackWalksTheRestoredHistory() throws Exception {
    PriceWebActivity activity = open(new JSONObject().put("url", "https://example.com/a"));
    WebView web = webView(activity);
    // Returning true blocks the navigation, so an intent: link is blocked. An HTTP link written in
    // capitals still loads, which shows that the scheme check ignores case.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("intent://scan/#Intent;scheme=x;end")));
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("HTTP://example.com/b")));
    // The missing engine's part: the pages it has shown.
    shadowOf(web).pushEntryToHistory("https://example.com/a");
    shadowOf(web).pushEntryToHistory("https://example.com/b");

    // recreate() destroys the activity and rebuilds it from saved state. Showing page b
    // afterwards, and reaching a with exactly one goBack, proves the history was saved and
    // restored.
    screen.recreate();
    activity = screen.get();
    web = webView(activity);
    assertEquals("https://example.com/b", web.getUrl());
    activity.getOnBackPressedDispatcher().onBackPressed();
    // While history remains, back navigates inside the WebView instead of finishing the screen.
    assertFalse(activity.isFinishing());
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertEquals("https://example.com/a", web.getUrl());
  }

  /**
   * A main-frame GET request with a gesture, used only to hand a URL to the WebViewClient.
   */
  private static WebResourceRequest link(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
