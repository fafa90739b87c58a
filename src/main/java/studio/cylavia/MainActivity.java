/*
 * Runs a bundled web app full screen in one WebView. Pages are served from the APK assets under a
 * fixed https origin, with network loads blocked and a strict content-security policy. The last
 * segment of the package name picks the variant: its bar colors, light or dark bar icons, and
 * whether the PocketFiles bridge is added. Through that bridge the page streams an export as
 * base64 chunks (begin, append, finish) into a cache file. The system document picker then opens,
 * and onActivityResult copies that file to the chosen URI on a background thread. The waiting flag
 * and the pending file allow one save at a time and survive recreation through the saved state.
 */
package studio.cylavia;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MainActivity extends Activity {
  // Bundled files are served only on this Android app-asset origin.
  private static final String HOST = "appassets.androidplatform.net";
  private static final String HOME = "https://" + HOST + "/index.html";
  /**
   * Request code for the document picker, checked in onActivityResult.
   */
  private static final int SAVE = 42;
  private WebView web;
  private FrameLayout root;
  private String product;
  /**
   * The export calls in Export can overwrite english, which picks the toast language.
   */
  private boolean isLight, english;
  // waiting stays true from finish until doneSaving. Static like the fixed spool file, so a copy
  // that outlives its activity frees the save for the next one.
  private static boolean waiting;
  private static File pending;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // For a package named studio.cylavia.qr this gives "qr"; a name without a dot gives
    // lastIndexOf -1 + 1 = 0, so the whole name is used.
    product = getPackageName().substring(getPackageName().lastIndexOf('.') + 1);
    english = Locale.getDefault().getLanguage().equals("en");
    isLight = product.equals("qr") || product.equals("hueform");
    int bg = Color.parseColor(isLight ? "#F8F9F6"
        : product.equals("orbit") ? "#15171A"
        : product.equals("pulse") ? "#101312"
        : product.equals("kaleido") ? "#0D1715" : "#080E16");
    Window win = getWindow();
    win.setStatusBarColor(bg);
    win.setNavigationBarColor(bg);
    // On API 29 and later this stops the system from drawing a contrast scrim over the navigation
    // bar, which would spoil the flat color.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) win.setNavigationBarContrastEnforced(false);
    if (isLight) win.getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    // Draw edge to edge and pad the content by the system bar, cutout and keyboard insets.
    root = new FrameLayout(this);
    root.setBackgroundColor(bg);
    // Below API 30 the window still fits the system windows, so no padding is applied.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      win.setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((v, in) -> {
        Insets b = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
            | WindowInsets.Type.ime());
        v.setPadding(b.left, b.top, b.right, b.bottom);
        // Consuming the insets stops the WebView from applying them a second time.
        return WindowInsets.CONSUMED;
      });
    }
    setContentView(root);

    // The constructor throws when the system WebView is missing or disabled; the fallback text
    // returns early and leaves web null, which the back, pause, resume and destroy handlers check.
    try { web = new WebView(this); } catch (RuntimeException e) {
      TextView t = new TextView(this); t.setTextColor(isLight ? Color.BLACK : Color.WHITE);
      t.setTextSize(18); t.setPadding(48, 64, 48, 48);
      t.setText("请先启用或更新系统 WebView，再打开此应用。\nPlease enable or update Android System WebView."); root.addView(t); return;
    }
    root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    web.setBackgroundColor(bg);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // All content comes from shouldInterceptRequest below.
    s.setBlockNetworkLoads(true);
    s.setAllowFileAccess(false); s.setAllowContentAccess(false);
    s.setGeolocationEnabled(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setSupportMultipleWindows(false);
    s.setSupportZoom(false); s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    s.setMediaPlaybackRequiresUserGesture(true);
    CookieManager.getInstance().setAcceptCookie(false);

    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        return !allowed(u) || (!"/".equals(u.getPath()) && !"/index.html".equals(u.getPath()));
      }
      // Serve only matching bundled assets; every other request gets an empty 404.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        String p = u.getPath();
        if (allowed(u) && p != null && r.getMethod().equals("GET")) {
          if (p.equals("/")) p = "/index.html";
          // Accepts one flat file name, optionally under vendor/. /vendor/lib.mjs passes, while
          // /a/b.js, /logo.png and names containing dots such as x.min.js get the 404.
          if (p.matches("/(vendor/)?[A-Za-z0-9_\\-]+\\.(html|m?js|css|svg)")) {
            String mt = p.endsWith(".html") ? "text/html"
                : p.endsWith(".css") ? "text/css" : p.endsWith(".svg") ? "image/svg+xml" : "application/javascript";
            try {
              WebResourceResponse resp = new WebResourceResponse(
                  mt, "UTF-8", getAssets().open(p.substring(1)));
              Map<String, String> h = new HashMap<>();
              h.put("Cache-Control", "no-store");
              // connect-src 'none' blocks fetch and XHR, while inline scripts and styles stay
              // allowed.
              h.put("Content-Security-Policy",
                  "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; "
                      + "img-src 'self' data: blob:; connect-src 'none'; object-src 'none'; "
                      + "frame-src 'none'; base-uri 'none'; form-action 'none'");
              resp.setResponseHeaders(h);
              return resp;
            } catch (IOException ignored) {}
          }
        }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", null,
            new ByteArrayInputStream(new byte[0]));
      }
    });
    if (product.equals("qr") || product.equals("kaleido")
        || product.equals("hueform")) web.addJavascriptInterface(new Export(), "PocketFiles");
    // After recreation mid-save the spool path is rebuilt, and waiting is set only if the file is
    // still there.
    if (saved != null && saved.getBoolean("saving")) synchronized (MainActivity.class) {
      pending = new File(getCacheDir(), "export.tmp"); waiting = pending.exists();
    }
    web.loadUrl(HOME);
  }
  private static boolean allowed(Uri u) {
    // getAuthority includes any port, so a URL with an explicit port is not allowed.
    return "https".equals(u.getScheme()) && HOST.equals(u.getAuthority());
  }

  private final class Export {
    /**
     * spool is the file being written, bytes the decoded total so far, and png selects PNG mode
     * versus CSS mode.
     */
    private File spool; private int bytes; private boolean png;
    private void discard() { if (spool != null) spool.delete(); spool = null; }
    /**
     * Refuses while a save is pending. Otherwise it truncates export.tmp and starts a fresh
     * export, with PNG for qr and kaleido and CSS for hueform.
     */
    @JavascriptInterface public boolean begin(boolean eng) {
      synchronized (MainActivity.class) {
        if (waiting) return false;
        english = eng; png = !product.equals("hueform"); discard(); bytes = 0;
        spool = new File(getCacheDir(), "export.tmp");
        try { new FileOutputStream(spool, false).close(); return true; }
        catch (IOException ignored) { discard(); return false; }
      }
    }
    /**
     * Each chunk is appended by reopening the file. Any failure discards the spool, so the page
     * must call begin again.
     */
    @JavascriptInterface public boolean append(String b64) {
      if (spool == null || b64 == null || b64.length() > 262144) { discard(); return false; }
      try (FileOutputStream o = new FileOutputStream(spool, true)) {
        byte[] chunk = Base64.decode(b64, Base64.DEFAULT);
        // The total over all chunks is capped at 33554432 bytes for PNG and 65536 for CSS.
        bytes += chunk.length; if (bytes > (png ? 33554432 : 65536)) { discard(); return false; }
        // The first chunk of a PNG export must start with the PNG signature.
        if (png && bytes == chunk.length && (chunk.length < 8 || chunk[0] != (byte)0x89
            || chunk[1] != 0x50 || chunk[2] != 0x4E || chunk[3] != 0x47)) {
          discard(); return false;
        }
        o.write(chunk);
        return true;
      } catch (IOException | IllegalArgumentException ignored) { discard(); return false; }
    }
    /**
     * The name must be a plain file name of at most 128 characters with the mode's extension. True
     * means the picker was requested, not that the file was saved.
     */
    @JavascriptInterface public boolean finish(String name) {
      if (spool == null || bytes == 0 || name == null || name.length() > 128
          || name.contains("/") || name.contains("\\")
          || !name.endsWith(png ? ".png" : ".css")) { discard(); return false; }
      synchronized (MainActivity.class) {
        // Rechecked under the lock so two finish calls cannot both claim pending.
        if (waiting) return false; pending = spool; spool = null; waiting = true;
      }
      runOnUiThread(() -> { try {
        Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(png ? "image/png" : "text/css")
            .putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(it, SAVE);
      } catch (RuntimeException ignored) { doneSaving(); notice("系统文件选择器不可用", "File picker unavailable"); } });
      return true;
    }
    @JavascriptInterface public void copyPalette(String text) {
      if (!product.equals("hueform") || text == null || text.length() > 8192) return;
      runOnUiThread(() -> {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("Hueform", text));
      });
    }
  }

  private void notice(String zh, String en) {
    // The save thread may finish after the activity is destroyed, so the toast is skipped then.
    runOnUiThread(() -> { if (!isDestroyed()) Toast.makeText(this, english ? en : zh, Toast.LENGTH_SHORT).show(); });
  }
  /**
   * Synchronized on the class, the same lock that begin and finish use.
   */
  private static synchronized void doneSaving() { if (pending != null) pending.delete(); pending = null; waiting = false; }
  /**
   * Only the flag is stored; the spool path is fixed, so onCreate can rebuild it.
   */
  @Override public void onSaveInstanceState(Bundle out) { out.putBoolean("saving", waiting); super.onSaveInstanceState(out); }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req != SAVE) return;
    Uri target = data == null ? null : data.getData();
    // pending can be null here after a recreation that found no spool file.
    if (res != RESULT_OK || target == null || !"content".equals(target.getScheme()) || pending == null) {
      doneSaving(); notice("已取消保存", "Save canceled"); return;
    }
    File source = pending;
    new Thread(() -> {
      try {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = getContentResolver().openOutputStream(target, "wt")) {
          if (out == null) throw new IOException();
          byte[] b = new byte[32768]; int n;
          while ((n = in.read(b)) != -1) out.write(b, 0, n);
          out.flush();
        }
        notice("文件已保存", "File saved");
      } catch (Exception e) { notice("保存失败，请重试", "Couldn't save. Try again."); }
      finally { doneSaving(); }
    }, "Save file").start();
  }
  @Override public void onBackPressed() {
    if (web == null) { finish(); return; }
    // If the page defines pocketBack and it returns true, the result string is "true" and the
    // press is consumed; otherwise the activity finishes.
    web.evaluateJavascript("window.pocketBack ? pocketBack() : false", v -> {
      if (!"true".equals(v) && !isFinishing()) finish();
    });
  }
  /**
   * The event is dispatched before web.onPause so the page can react while it is still running.
   */
  @Override public void onPause() { if (web != null) { web.evaluateJavascript("window.dispatchEvent(new Event('pocketpause'))", null); web.onPause(); } super.onPause(); }
  @Override public void onResume() { super.onResume(); if (web != null) web.onResume(); }
  @Override public void onDestroy() {
    // Clearing web makes later lifecycle callbacks skip the destroyed WebView.
    if (web != null) { root.removeView(web); web.removeJavascriptInterface("PocketFiles"); web.destroy(); web = null; }
    super.onDestroy();
  }
}
