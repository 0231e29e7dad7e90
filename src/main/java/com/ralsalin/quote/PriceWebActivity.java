/*
 * Shows a caller-supplied page in a full-screen WebView under a bar with close, screenshot and
 * extract buttons, and ends with an activity result for the caller. Extract first checks the
 * current host against the allowed list, then runs the supplied script and passes its string
 * result to finishWith. An empty script, or a press of the screenshot button, goes straight to
 * finishWith with no rows. finishWith writes any rows to a cache file, always captures a
 * screenshot file as well, and returns both paths with the page host and path. PriceWebPlugin
 * reads and deletes those files.
 */
package com.ralsalin.quote;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 平台商品网页浏览:用 App 内的 WebView 打开平台页面。
 *
 * 两档动作:
 * - 🧾 带回报价:点击后注入页内脚本把结构化商品行带回;脚本空则退化为带回截图
 * - 📷 截图识别:WebView 渲染后截图带回
 * 通过 result(action / url / rowsFile / shotFile)交还给调用方。
 * 域名白名单:当前页面主机不匹配时拦截"带回报价"。
 */
public class PriceWebActivity extends AppCompatActivity {
  /** 截图最大边(像素) */
  private static final int MAX_SHOT_EDGE = 1600;

  // result keys —— action 为 "extract"(带回结构化行)/ "screenshot"(带回截图)
  static final String RESULT_ACTION = "action";
  /**
   * Holds host plus path only, with no scheme, query or fragment.
   */
  static final String RESULT_URL = "url";
  /**
   * Absolute path of the rows JSON file; the extra is set only when the rows string is non-empty.
   */
  static final String RESULT_ROWS_FILE = "rowsFile";
  /**
   * Absolute path of the JPEG screenshot, or an empty string when capture or writing failed.
   */
  static final String RESULT_SHOT_FILE = "shotFile";

  // intent keys
  static final String EXTRA_URL = "url";
  static final String EXTRA_TITLE = "title";
  static final String EXTRA_SCRIPT = "script";
  /**
   * String list of host names; each entry matches that host and any of its subdomains.
   */
  static final String EXTRA_HOSTS = "hosts";

  private WebView webView;
  private ProgressBar progress;
  private TextView titleView;
  /**
   * Never null after onCreate; an empty script makes extract fall back to a screenshot result.
   */
  private String script = "";
  /**
   * An empty list means every host is allowed.
   */
  private ArrayList<String> allowedHosts = new ArrayList<>();

  /**
   * Converts dp to whole pixels, e.g. 38 dp at density 2.0 gives 76 px.
   */
  private int dp(int v) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
  }

  /**
   * Primary buttons get a blue fill with white text. Both minimum heights are cleared so the theme
   * minimum cannot override the fixed 38 dp height. The 6 dp start margin spaces buttons apart.
   */
  private Button barButton(String text, boolean primary) {
    Button b = new Button(this);
    b.setText(text);
    b.setAllCaps(false);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    b.setTextColor(primary ? Color.WHITE : Color.parseColor("#17233E"));
    b.setBackgroundColor(primary ? Color.parseColor("#2F80FF") : Color.parseColor("#E7ECF4"));
    b.setMinHeight(0);
    b.setMinimumHeight(0);
    b.setPadding(dp(12), dp(8), dp(12), dp(8));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38));
    lp.setMarginStart(dp(6));
    b.setLayoutParams(lp);
    return b;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final String url = getIntent().getStringExtra(EXTRA_URL);
    final String title = getIntent().getStringExtra(EXTRA_TITLE);
    script = getIntent().getStringExtra(EXTRA_SCRIPT);
    final ArrayList<String> hosts = getIntent().getStringArrayListExtra(EXTRA_HOSTS);
    // Keeps the empty default when the extra is missing, so currentHostAllowed never sees null.
    if (hosts != null) allowedHosts = hosts;
    if (script == null) script = "";

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);
    root.setFitsSystemWindows(true);

    // —— 顶栏:关闭 / 标题 / 动作按钮 ——
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(10), dp(8), dp(10), dp(8));
    bar.setBackgroundColor(Color.parseColor("#F3F5F9"));

    // Close is the first view in the row, so its leading margin is reset to zero on the next line.
    Button btnClose = barButton("关闭", false);
    ((LinearLayout.LayoutParams) btnClose.getLayoutParams()).setMarginStart(0);

    titleView = new TextView(this);
    titleView.setText(title != null ? title : "平台网页");
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    titleView.setTypeface(Typeface.DEFAULT_BOLD);
    titleView.setTextColor(Color.parseColor("#17233E"));
    titleView.setSingleLine(true);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    // Zero width with weight 1 gives the title the width left between the buttons, where it
    // ellipsizes at the end.
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    tlp.setMarginStart(dp(10));
    titleView.setLayoutParams(tlp);

    Button btnShot = barButton("截图识别", false);   // 次要:带回截图
    Button btnExtract = barButton("带回报价", true); // 主动作:页内结构化抽取

    bar.addView(btnClose);
    bar.addView(titleView);
    bar.addView(btnShot);
    bar.addView(btnExtract);

    // —— 进度条 ——
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    // Matches the 0 to 100 range that onProgressChanged reports.
    progress.setMax(100);
    progress.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

    // —— WebView ——
    webView = new WebView(this);
    // Zero height with weight 1 fills the space below the bar and progress line.
    webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    WebSettings ws = webView.getSettings();
    // JavaScript is needed for the evaluateJavascript extraction as well as for the pages.
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    ws.setLoadWithOverviewMode(true);
    ws.setUseWideViewPort(true);
    ws.setBuiltInZoomControls(true);
    ws.setDisplayZoomControls(false);
    ws.setSupportMultipleWindows(false);
    ws.setAllowFileAccess(false);
    ws.setAllowContentAccess(false);

    CookieManager cm = CookieManager.getInstance();
    // Cookies, including third-party ones, are stored and sent for the pages shown here.
    cm.setAcceptCookie(true);
    cm.setAcceptThirdPartyCookies(webView, true);

    webView.setWebViewClient(new WebViewClient() {
      // 只允许 http/https 跳转,拦截 intent:// 等其它 scheme
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        android.net.Uri u = request.getUrl();
        String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        return !("https".equals(s) || "http".equals(s));
      }

      @Override
      public void onPageFinished(WebView view, String pageUrl) {
        // Replaces the caller's title with the page's own title once loaded; a null or empty title
        // keeps the previous text.
        String t = view.getTitle();
        if (t != null && !t.isEmpty()) titleView.setText(t);
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        progress.setProgress(newProgress);
        // INVISIBLE rather than GONE keeps the 3 dp row, so the WebView does not shift when
        // loading ends.
        progress.setVisibility(newProgress >= 100 ? View.INVISIBLE : View.VISIBLE);
      }
    });

    root.addView(bar);
    root.addView(progress);
    root.addView(webView);
    setContentView(root);

    // RESULT_CANCELED is what the plugin turns into the "closed" action.
    btnClose.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
    // Passes empty rows, so only a screenshot path comes back.
    btnShot.setOnClickListener(v -> finishWith("screenshot", ""));
    btnExtract.setOnClickListener(v -> runExtract());

    // Back walks the WebView history first and cancels only from the first page.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (webView.canGoBack()) {
          webView.goBack();
        } else {
          setResult(RESULT_CANCELED);
          finish();
        }
      }
    });

    // After recreation the saved history is restored instead of reloading the intent URL.
    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      // A missing URL opens a blank page.
      webView.loadUrl(url != null ? url : "about:blank");
    }
  }

  @Override
  protected void onSaveInstanceState(android.os.Bundle outState) {
    super.onSaveInstanceState(outState);
    // Puts the WebView history into the bundle that onCreate passes to restoreState.
    webView.saveState(outState);
  }

  /** 当前页面主机是否在域名白名单内(空白名单=不限制) */
  private boolean currentHostAllowed() {
    // Host matching is case-insensitive and needs an exact match or a dot boundary. Allowed
    // "example.com" accepts "example.com" and "shop.example.com" but not "badexample.com". A null
    // URL or host is rejected.
    if (allowedHosts.isEmpty()) return true;
    String cur = webView.getUrl();
    if (cur == null) return false;
    String host = android.net.Uri.parse(cur).getHost();
    if (host == null) return false;
    host = host.toLowerCase(Locale.ROOT);
    for (String h : allowedHosts) {
      String hl = h.toLowerCase(Locale.ROOT);
      if (host.equals(hl) || host.endsWith("." + hl)) return true;
    }
    return false;
  }

  /** 注入页内脚本抽取结构化商品行;无脚本则退化为带回截图 */
  private void runExtract() {
    if (!currentHostAllowed()) {
      Toast.makeText(this, "当前页面不属于该平台,不能带回", Toast.LENGTH_LONG).show();
      return;
    }
    // Without a script there is nothing to extract, so the result is a screenshot.
    if (script.isEmpty()) {
      finishWith("screenshot", "");
      return;
    }
    // evaluateJavascript 回调给 JSON 字符串(脚本返回值被 JSON 编码)
    webView.evaluateJavascript(script, value -> {
      String rows = "";
      try {
        Object decoded = value == null ? null : new org.json.JSONTokener(value).nextValue();
        if (decoded instanceof String) rows = (String) decoded;
      } catch (Exception ignored) {}
      finishWith("extract", rows);
    });
  }

  /**
   * Writes under cache/price-web, creating the folder if needed, and returns the absolute path.
   * Any failure returns "", which callers treat as no file. The timestamp in the name keeps
   * separate results apart.
   */
  private String writeCache(String fileName, byte[] data) {
    try {
      File outDir = new File(getCacheDir(), "price-web");
      //noinspection ResultOfMethodCallIgnored
      outDir.mkdirs();
      File out = new File(outDir, fileName);
      try (FileOutputStream fos = new FileOutputStream(out)) {
        fos.write(data);
      }
      return out.getAbsolutePath();
    } catch (Exception ignored) {
      return "";
    }
  }

  /** WebView 绘图截图 → 缩图 → 缓存文件 */
  private String captureScreenshot() {
    // Before layout the size is zero and no bitmap can be made, so the result is empty.
    int w = webView.getWidth(), h = webView.getHeight();
    if (w <= 0 || h <= 0) return "";
    Bitmap bmp = null, scaled = null;
    try {
      bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(bmp);
      // A white fill makes transparent page areas come out white, since JPEG has no alpha.
      c.drawColor(Color.WHITE);
      webView.draw(c);
      // Shrinks so the longest edge is at most 1600 and never enlarges. For 1080x2400 the ratio is
      // 1600/2400 ≈ 0.667, giving 720x1600. For 800x1200 the ratio is 1 and the bitmap is reused
      // as is.
      float ratio = Math.min(1f, MAX_SHOT_EDGE / (float) Math.max(w, h));
      scaled = ratio < 1f
          ? Bitmap.createScaledBitmap(bmp, Math.round(w * ratio), Math.round(h * ratio), true)
          : bmp;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      scaled.compress(Bitmap.CompressFormat.JPEG, 86, baos);
      return writeCache("shot-" + System.currentTimeMillis() + ".jpg", baos.toByteArray());
    } catch (Throwable ignored) {
      return "";
    } finally {
      // Recycles the scaled copy only when it is a separate bitmap, so the same bitmap is not
      // recycled twice.
      if (scaled != null && scaled != bmp) scaled.recycle();
      if (bmp != null) bmp.recycle();
    }
  }

  private void finishWith(String action, String rowsJson) {
    Intent data = new Intent();
    data.putExtra(RESULT_ACTION, action);
    android.net.Uri u = webView.getUrl() == null ? null : android.net.Uri.parse(webView.getUrl());
    data.putExtra(RESULT_URL, u == null ? "" : ((u.getHost() == null ? "" : u.getHost()) + (u.getPath() == null ? "" : u.getPath())));
    if (rowsJson != null && !rowsJson.isEmpty()) {
      data.putExtra(RESULT_ROWS_FILE, writeCache("rows-" + System.currentTimeMillis() + ".json", rowsJson.getBytes(StandardCharsets.UTF_8)));
    }
    // A screenshot is taken for every action, including extract, while the WebView still exists
    // before finish.
    data.putExtra(RESULT_SHOT_FILE, captureScreenshot());
    setResult(RESULT_OK, data);
    finish();
  }

  @Override
  protected void onDestroy() {
    if (webView != null) {
      // Detaches the WebView from its parent before destroy releases it.
      ViewGroup parent = (ViewGroup) webView.getParent();
      if (parent != null) parent.removeView(webView);
      webView.destroy();
    }
    super.onDestroy();
  }
}
