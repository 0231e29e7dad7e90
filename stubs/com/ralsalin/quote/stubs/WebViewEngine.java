/*
 * Stand-in for the WebView engine (a renderer), which Robolectric does not have: the two things
 * that Capacitor 7's bridge asks of it at start. ServiceWorkerController.getInstance() answers a
 * controller that serves no service workers (registered as a shadow in robolectric.properties),
 * and install() names an installed WebView package of the version the bridge asks for at the
 * least, which Robolectric leaves null. Pages are not rendered: Robolectric's ShadowWebView
 * records loads and scripts.
 */
package com.ralsalin.quote.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(ServiceWorkerController.class)
public class WebViewEngine {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }

  /** Robolectric resets the WebView package before each test, so each start calls this first. */
  public static void install() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = Bridge.DEFAULT_ANDROID_WEBVIEW_VERSION + ".0";
    ShadowWebView.setCurrentWebViewPackage(info);
  }
}
