/*
 * Tests the PrintHtml plugin, which loads the given HTML into an offscreen WebView held in its
 * private field pending. Only after that page finishes loading does it hand the page to the print
 * service and resolve the call. RecordingPrintManager replaces PrintManager.print so that tests
 * can check the job name and print attributes. Its fields are static, so jobName is reset before
 * each test. Tests read the pending WebView by reflection and fire onPageFinished themselves to
 * move the call forward.
 */
package com.ralsalin.quote;

import static com.ralsalin.quote.TestApp.rejection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintHtmlTest.RecordingPrintManager.class)
public class PrintHtmlTest {
  /** Robolectric has no print service: this records what is handed to it. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    static String jobName;
    static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
      jobName = name;
      attributes = attrs;
      return null;
    }
  }

  private TestApp app;

  @Before
  public void start() {
    app = new TestApp();
    // Only jobName needs resetting, because attributes is read only after a print that has just
    // set it.
    RecordingPrintManager.jobName = null;
  }

  private String print(JSONObject options) throws Exception {
    return app.post("PrintHtml", "print", options);
  }

  /** The plugin's offscreen WebView, loaded and waiting for its page to finish. */
  private WebView pending() throws Exception {
    // Reads the plugin's private field by name, so renaming that field in PrintHtmlPlugin breaks
    // these tests.
    Field f = PrintHtmlPlugin.class.getDeclaredField("pending");
    f.setAccessible(true);
    return (WebView) f.get(app.bridge.getPlugin("PrintHtml").getInstance());
  }

  /** The missing engine's part: the page finishes loading. */
  private void finishLoading(WebView web) throws Exception {
    // Fires the plugin's print step. The idle() that follows runs the bridge and UI work that the
    // step queues.
    shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
    app.idle();
  }

  @Test
  public void blankHtmlIsRejected() throws Exception {
    assertEquals("打印内容为空", rejection(app.answer(print(new JSONObject()))));
    // HTML made only of whitespace counts as blank, the same as a missing html key, and neither
    // case creates a pending WebView.
    assertEquals("打印内容为空", rejection(app.answer(print(new JSONObject().put("html", " \n\t ")))));
    assertNull(pending());
  }

  @Test
  public void loadedHtmlGoesToThePrintServiceOnA4UnderItsName() throws Exception {
    String id = print(new JSONObject().put("html", "<h1>报价</h1>").put("name", "报价单-7"));
    WebView web = pending();
    // The HTML is loaded as UTF-8 text/html data, and the call stays unanswered until the page
    // finishes.
    ShadowWebView.LoadDataWithBaseURL load = shadowOf(web).getLastLoadDataWithBaseURL();
    assertEquals("<h1>报价</h1>", load.data);
    assertEquals("text/html", load.mimeType);
    assertEquals("UTF-8", load.encoding);
    assertNull(app.answer(id));

    finishLoading(web);
    assertEquals("报价单-7", RecordingPrintManager.jobName);
    assertEquals(PrintAttributes.MediaSize.ISO_A4, RecordingPrintManager.attributes.getMediaSize());
    assertTrue(app.answer(id).getBoolean("success"));
    // Once the job is printed, pending is cleared so that the next print starts a fresh WebView.
    assertNull(pending());

    print(new JSONObject().put("html", "<p>1</p>"));
    finishLoading(pending());
    // Without a name option, the job gets the default name 报价单.
    assertEquals("报价单", RecordingPrintManager.jobName);
  }

  @Test
  public void aDeviceWithoutAPrintServiceIsRejected() throws Exception {
    // Walks down the ContextWrapper chain to the ContextImpl, whose shadow holds the system
    // services. It then removes the print service so the plugin cannot look it up.
    Context base = app.main.getBaseContext();
    while (base instanceof ContextWrapper) base = ((ContextWrapper) base).getBaseContext();
    ((ShadowContextImpl) Shadow.extract(base)).removeSystemService(Context.PRINT_SERVICE);

    String id = print(new JSONObject().put("html", "<p>1</p>"));
    finishLoading(pending());
    // The rejection comes only after the page finishes loading, and nothing reaches the print
    // manager.
    assertEquals("这台设备没有打印服务", rejection(app.answer(id)));
    assertNull(RecordingPrintManager.jobName);
  }
}
