/*
 * The app's start in its stand-in host: Robolectric plays the Android device and WebViewEngine the
 * WebView's engine. It starts MainActivity as the launcher does and prints what its Capacitor
 * bridge holds. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ralsalin.quote.stubs;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.ralsalin.quote.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    WebViewEngine.install();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge bridge = main.getBridge();
    try (InputStream page = main.getAssets().open("public/index.html")) {
      System.out.println("MainActivity is up. Capacitor bridge plugins: " + bridge.getPlugin("PriceWeb").getId()
          + ", " + bridge.getPlugin("PrintHtml").getId() + "; it opened "
          + shadowOf(bridge.getWebView()).getLastLoadedUrl() + ", the web app's public/index.html ("
          + page.readAllBytes().length + " bytes).");
    }
  }
}
