/*
 * Registers the PriceWeb and PrintHtml plugins before super.onCreate builds the Capacitor bridge,
 * so the web app can call both.
 */
package com.ralsalin.quote;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(PriceWebPlugin.class);
    registerPlugin(PrintHtmlPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
