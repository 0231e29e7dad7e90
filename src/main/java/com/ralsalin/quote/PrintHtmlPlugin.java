/*
 * Prints caller-supplied HTML by loading it into an offscreen WebView on the UI thread. Once the
 * page finishes loading, its print adapter goes to PrintManager with A4 paper. The call resolves
 * as soon as the system print flow is started, not when printing completes. pending is cleared on
 * both the success and failure paths.
 */
package com.ralsalin.quote;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor 插件：HTML 打印。
 * 用隐藏的 Android WebView 加载 HTML（loadDataWithBaseURL），
 * 加载完成后经 createPrintDocumentAdapter 交给系统打印服务（A4）。
 */
@CapacitorPlugin(name = "PrintHtml")
public class PrintHtmlPlugin extends Plugin {

  // 持有加载中的 WebView，直到页面加载完成
  private android.webkit.WebView pending;

  @PluginMethod
  public void print(PluginCall call) {
    String html = call.getString("html");
    String name = call.getString("name", "报价单");
    // Blank or whitespace-only HTML is rejected before any WebView is created.
    if (html == null || html.trim().isEmpty()) { call.reject("打印内容为空"); return; }

    // The WebView must be created and used on the UI thread, so all work happens inside this
    // block.
    getActivity().runOnUiThread(() -> {
      try {
        android.webkit.WebView wv = new android.webkit.WebView(getContext());
        // JavaScript is off, so the HTML is rendered as static markup.
        wv.getSettings().setJavaScriptEnabled(false);
        wv.setWebViewClient(new android.webkit.WebViewClient() {
          @Override
          public void onPageFinished(android.webkit.WebView v, String url) {
            try {
              android.print.PrintManager pm = (android.print.PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
              // A device without a print service rejects the call instead of throwing.
              if (pm == null) { call.reject("这台设备没有打印服务"); return; }
              android.print.PrintDocumentAdapter adapter = v.createPrintDocumentAdapter(name);
              pm.print(name, adapter, new android.print.PrintAttributes.Builder()
                .setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4)
                .build());
              call.resolve();
            } catch (Exception e) {
              call.reject("无法打开打印: " + e.getMessage());
            } finally {
              pending = null;
            }
          }
        });
        pending = wv;
        // With a null base URL, relative links in the HTML have nothing to resolve against.
        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
      } catch (Exception e) {
        pending = null;
        call.reject("无法打开打印: " + e.getMessage());
      }
    });
  }
}
