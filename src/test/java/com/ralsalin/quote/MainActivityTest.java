/*
 * Checks that starting MainActivity through TestApp registers the PriceWeb and PrintHtml plugins
 * on its Capacitor bridge, loads the bridge's app URL into its WebView, and bundles a web page
 * that calls PriceWeb.open.
 */
package com.ralsalin.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startBringsUpTheBridgeWithBothPluginsAndOpensTheWebApp() throws Exception {
    TestApp app = new TestApp();
    assertNotNull(app.bridge.getPlugin("PriceWeb"));
    assertNotNull(app.bridge.getPlugin("PrintHtml"));
    // No page renders, so the shadow's last loaded URL must equal the URL the bridge computed.
    assertEquals(app.bridge.getAppUrl(), shadowOf(app.bridge.getWebView()).getLastLoadedUrl());
    try (InputStream page = app.main.getAssets().open("public/index.html")) {
      assertTrue(new String(page.readAllBytes(), "UTF-8").contains("PriceWeb.open"));
    }
  }
}
