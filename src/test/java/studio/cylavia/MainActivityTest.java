/*
 * Robolectric tests of MainActivity that pick a variant by rewriting the package name before each
 * start, then reach the WebView, or the fallback text, through the content view. The page's
 * PocketFiles bridge is called by reflection, and the WebViewClient is fed hand-built requests. An
 * export goes in a fixed order: begin, one or more base64 append chunks, finish with a file name,
 * then a picker result, and then the "Save file" thread writes to the document. The waiting save
 * is static and shared across activity instances, and the data waits in export.tmp in the cache
 * directory until it is written.
 */
package studio.cylavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The one page the WebView loads; the bare root of the same host serves and allows it too.
   */
  static final String HOME = "https://appassets.androidplatform.net/index.html";
  /**
   * Bytes the export checks accept as PNG data, unlike "body{}", which is refused for lacking the
   * PNG signature.
   */
  static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
  /**
   * The document the fake picker returns; tests register an in-memory output stream for it on the
   * shadow content resolver so the save thread's write can be read back.
   */
  static final Uri DOC = Uri.parse("content://documents/doc");

  /**
   * Sets the package name that getPackageName returns, then starts MainActivity as the launcher
   * does, in a new app process with no save waiting.
   */
  static ActivityController<MainActivity> open(String variant) {
    // The waiting save outlives an activity, as aWaitingSaveSurvivesRecreation shows, so it is
    // reset first; otherwise a save left by an earlier test would make begin return false.
    ReflectionHelpers.callStaticMethod(MainActivity.class, "doneSaving");
    // The base context's package info holds the name getPackageName reports, and the variant tests
    // show that colour, bar icons and bridge all follow that name.
    Object apk = ReflectionHelpers.getField(RuntimeEnvironment.getApplication().getBaseContext(), "mPackageInfo");
    ReflectionHelpers.setField(apk, "mPackageName", "studio.cylavia." + variant);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static ViewGroup root(Activity a) {
    // The first child of the content view is the activity's own layout, whose first child is the
    // WebView or, without one, the fallback TextView.
    return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  static WebView web(Activity a) {
    return (WebView) root(a).getChildAt(0);
  }

  static Object bridge(Activity a) {
    // Null when the variant adds no bridge, which eachVariantHasItsColourBarIconsAndBridge checks.
    return shadowOf(web(a)).getJavascriptInterface("PocketFiles");
  }

  /** Calls a bridge method the way the page does. */
  static Object call(Activity a, String name, Object arg) throws Exception {
    // Matches on the name alone and takes the first declared method found; setAccessible lets a
    // non-public bridge class be invoked.
    for (Method m : bridge(a).getClass().getDeclaredMethods()) {
      if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(bridge(a), arg); }
    }
    throw new NoSuchMethodException(name);
  }

  static String b64(byte[] b) {
    return Base64.encodeToString(b, Base64.NO_WRAP);
  }

  /** Streams one export through the bridge, as the page does, and returns finish's answer. */
  static boolean export(Activity a, byte[] data, String name) throws Exception {
    // The && chain stops at the first refusal, so finish is only called once begin and append both
    // returned true, and export returns false at the step that refused.
    return (boolean) call(a, "begin", true) && (boolean) call(a, "append", b64(data))
        && (boolean) call(a, "finish", name);
  }

  /** Waits for the save thread, then runs what it posted and returns the toast. */
  static String saved() throws InterruptedException {
    // Joins each thread named "Save file" for up to five seconds; if the write has already ended,
    // none is found and nothing waits.
    for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("Save file")) t.join(5000);
    // The toast is posted to the main looper, so it must be run before it can be read.
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowToast.getTextOfLatestToast();
  }

  static WebResourceRequest request(String url, String method) {
    // A minimal main-frame request with no headers and no gesture; only the URL and method vary
    // between tests.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static WebResourceResponse serve(Activity a, String url, String method) {
    WebView w = web(a);
    // Goes straight to the client the activity installed, so what it answers is exactly what the
    // page would get.
    return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, request(url, method));
  }

  @Test public void startShowsThePageFullScreenInTheVariantColour() {
    MainActivity a = open("qr").get();
    int bg = Color.parseColor("#F8F9F6");
    assertEquals(bg, a.getWindow().getStatusBarColor());
    assertEquals(bg, a.getWindow().getNavigationBarColor());
    assertEquals(bg, ((ColorDrawable) root(a).getBackground()).getColor());
    assertEquals(HOME, shadowOf(web(a)).getLastLoadedUrl());
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web(a).getLayoutParams().height);
  }

  @Test public void eachVariantHasItsColourBarIconsAndBridge() {
    // Columns are package suffix, bar colour, light or dark bar icons, and whether PocketFiles is
    // added; "other" stands for a name that matches no listed variant.
    String[][] variants = {
        {"hueform", "#F8F9F6", "light", "bridge"}, {"kaleido", "#0D1715", "dark", "bridge"},
        {"orbit", "#15171A", "dark", "none"}, {"pulse", "#101312", "dark", "none"},
        {"other", "#080E16", "dark", "none"}};
    for (String[] v : variants) {
      MainActivity a = open(v[0]).get();
      assertEquals(v[0], Color.parseColor(v[1]), a.getWindow().getStatusBarColor());
      int flags = a.getWindow().getDecorView().getSystemUiVisibility();
      // The light-status-bar flag must be set only for the light colour, so dark icons sit on
      // light bars.
      assertEquals(v[0], v[2].equals("light"), (flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
      assertEquals(v[0], v[3].equals("bridge"), bridge(a) != null);
    }
  }

  /** Stands in for a device whose system WebView is missing or disabled. */
  @Implements(WebView.class)
  public static class ShadowMissingWebView extends ShadowWebView {
    /**
     * Throwing from the constructor makes creating the WebView fail, as it would on such a device.
     */
    @Implementation protected void __constructor__(Context context) {
      throw new RuntimeException("No WebView");
    }
  }

  @Test @Config(shadows = ShadowMissingWebView.class)
  public void withoutWebViewTheTextAsksToEnableItAndBackCloses() {
    ActivityController<MainActivity> c = open("qr");
    // The TextView takes the WebView's place as the first child of the root layout.
    TextView t = (TextView) root(c.get()).getChildAt(0);
    assertTrue(t.getText().toString().contains("Please enable or update Android System WebView."));
    assertEquals(Color.BLACK, t.getCurrentTextColor());
    c.get().onBackPressed();
    assertTrue(c.get().isFinishing());
    // Running the rest of the lifecycle shows pause, resume and destroy cope with no WebView.
    c.pause().resume().destroy();
  }

  @Test public void servesBundledFilesWithPolicyAndNoStore() throws IOException {
    MainActivity a = open("qr").get();
    for (String url : new String[] {HOME, "https://appassets.androidplatform.net/"}) {
      WebResourceResponse r = serve(a, url, "GET");
      assertEquals("text/html", r.getMimeType());
      assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
      assertTrue(r.getResponseHeaders().get("Content-Security-Policy").contains("connect-src 'none'"));
      // The first byte '<' shows the body is the bundled HTML and not empty.
      assertEquals('<', r.getData().read());
    }
  }

  @Test public void anyOtherRequestGetsAnEmpty404() throws IOException {
    MainActivity a = open("qr").get();
    // Rows are plain http, a POST to the home page, a nested path, and a vendor file that is not
    // bundled; each must get status 404 with a body that reads -1 at once.
    String[][] refused = {
        {"http://appassets.androidplatform.net/index.html", "GET"}, {HOME, "POST"},
        {"https://appassets.androidplatform.net/a/b.js", "GET"},
        {"https://appassets.androidplatform.net/vendor/missing.mjs", "GET"}};
    for (String[] q : refused) {
      WebResourceResponse r = serve(a, q[0], q[1]);
      assertEquals(q[0], 404, r.getStatusCode());
      assertEquals(q[0], -1, r.getData().read());
    }
  }

  @Test public void onlyTheHomePageLoadsInTheWebView() {
    MainActivity a = open("qr").get();
    WebView w = web(a);
    WebViewClient client = shadowOf(w).getWebViewClient();
    // False lets the WebView load the URL itself; true stops it, here for any other page on the
    // same host and for outside sites alike.
    assertFalse(client.shouldOverrideUrlLoading(w, request(HOME, "GET")));
    assertFalse(client.shouldOverrideUrlLoading(w, request("https://appassets.androidplatform.net/", "GET")));
    assertTrue(client.shouldOverrideUrlLoading(w, request("https://appassets.androidplatform.net/other.html", "GET")));
    assertTrue(client.shouldOverrideUrlLoading(w, request("https://example.org/", "GET")));
  }

  @Test public void pngExportIsSavedToTheChosenDocument() throws Exception {
    MainActivity a = open("qr").get();
    assertTrue(export(a, PNG, "code.png"));
    Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("image/png", picker.getType());
    assertEquals("code.png", picker.getStringExtra(Intent.EXTRA_TITLE));
    // Only one save may wait at a time, so begin is refused until the picker answers.
    assertFalse("a second save while one waits", (boolean) call(a, "begin", true));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    shadowOf(a.getContentResolver()).registerOutputStream(DOC, out);
    // An OK result with DOC starts the save thread, which copies the spooled bytes into the
    // registered stream.
    shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DOC));
    assertEquals("File saved", saved());
    assertTrue(Arrays.equals(PNG, out.toByteArray()));
    // The spool file is removed once the write has finished.
    assertFalse(new File(a.getCacheDir(), "export.tmp").exists());
  }

  @Test public void exportsBreakingTheRulesAreRefused() throws Exception {
    MainActivity a = open("qr").get();
    // Each refused call leaves no save waiting, so the next export can begin.
    assertFalse("no PNG signature", export(a, "body{}".getBytes(), "a.png"));
    assertFalse("wrong extension", export(a, PNG, "a.css"));
    assertFalse("not a plain name", export(a, PNG, "dir/a.png"));
    assertTrue(export(a, PNG, "a.png"));
    a = open("hueform").get();
    assertTrue((boolean) call(a, "begin", true));
    // A single chunk of 262148 characters is refused on its own, before any total is counted.
    char[] big = new char[262148];
    Arrays.fill(big, 'A');
    assertFalse("chunk over its cap", (boolean) call(a, "append", new String(big)));
    // begin succeeds right after the refusal, so a refused chunk ends the export.
    assertTrue((boolean) call(a, "begin", true));
    assertTrue((boolean) call(a, "append", b64(new byte[40000])));
    // One 40000-byte chunk passes but a second, 80000 bytes in all, is refused, so the CSS total
    // cap lies between the two.
    assertFalse("total over the CSS cap", (boolean) call(a, "append", b64(new byte[40000])));
    // The refusal threw the chunks away, so finish has nothing to save.
    assertFalse("discarded after a refusal", (boolean) call(a, "finish", "p.css"));
    assertTrue(export(a, ":root{}".getBytes(), "p.css"));
    // The extension chooses the picker's type: .css asks for text/css.
    assertEquals("text/css", shadowOf(a).getNextStartedActivityForResult().intent.getType());
  }

  @Test public void cancelAndFailedWriteTellTheUserAndFreeTheSave() throws Exception {
    MainActivity a = open("qr").get();
    assertTrue((boolean) call(a, "begin", false));
    call(a, "append", b64(PNG));
    call(a, "finish", "a.png");
    // A cancelled picker brings no data, and the cancel toast is shown.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("已取消保存", ShadowToast.getTextOfLatestToast());
    assertTrue(export(a, PNG, "a.png"));
    // A stream that fails on every write, so the save thread's copy throws.
    shadowOf(a.getContentResolver()).registerOutputStream(DOC, new OutputStream() {
      @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
    });
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(DOC));
    assertEquals("Couldn't save. Try again.", saved());
    // The failed write still frees the save for the next begin.
    assertTrue((boolean) call(a, "begin", true));
  }

  @Test public void withoutAPickerTheSaveIsFreed() throws Exception {
    MainActivity a = open("qr").get();
    // With this set, starting an activity that nothing resolves throws, as on a device with no
    // document picker.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(export(a, PNG, "a.png"));
    assertEquals("File picker unavailable", ShadowToast.getTextOfLatestToast());
    assertTrue((boolean) call(a, "begin", true));
  }

  @Test public void copyPalettePutsTheTextOnTheClipboardForHueformOnly() throws Exception {
    MainActivity a = open("hueform").get();
    ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
    call(a, "copyPalette", "--color-1: #123456;");
    assertEquals("Hueform", cm.getPrimaryClip().getDescription().getLabel());
    assertEquals("--color-1: #123456;", cm.getPrimaryClip().getItemAt(0).getText());
    a = open("qr").get();
    // Cleared so that hasPrimaryClip below shows qr copied nothing.
    cm.clearPrimaryClip();
    call(a, "copyPalette", "x");
    assertFalse(cm.hasPrimaryClip());
  }

  @Test public void backAsksThePageAndClosesUnlessItAnswersTrue() {
    MainActivity a = open("qr").get();
    a.onBackPressed();
    ShadowWebView w = shadowOf(web(a));
    assertEquals("window.pocketBack ? pocketBack() : false", w.getLastEvaluatedJavascript());
    // The callback gets the script's result as JSON text: "true" keeps the activity open, and
    // "null" or anything else closes it.
    w.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(a.isFinishing());
    a.onBackPressed();
    w.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(a.isFinishing());
  }

  @Test public void pauseTellsThePageThenPausesTheWebView() {
    ActivityController<MainActivity> c = open("qr");
    ShadowWebView w = shadowOf(web(c.get()));
    c.pause();
    // The page hears pocketpause by script, and the WebView is also paused.
    assertEquals("window.dispatchEvent(new Event('pocketpause'))", w.getLastEvaluatedJavascript());
    assertTrue(w.wasOnPauseCalled());
    c.resume();
    assertTrue(w.wasOnResumeCalled());
  }

  @Test public void aWaitingSaveSurvivesRecreation() throws Exception {
    ActivityController<MainActivity> c = open("qr");
    assertTrue(export(c.get(), PNG, "a.png"));
    Intent picker = shadowOf(c.get()).getNextStartedActivityForResult().intent;
    // The waiting save is static and the spool file is on disk, so both outlast the new activity,
    // which keeps refusing begin.
    c.recreate();
    MainActivity a = c.get();
    assertFalse((boolean) call(a, "begin", true));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    shadowOf(a.getContentResolver()).registerOutputStream(DOC, out);
    shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DOC));
    assertEquals("File saved", saved());
    assertTrue(Arrays.equals(PNG, out.toByteArray()));
  }

  @Test public void recreationWithoutTheSpoolFileFreesTheSave() throws Exception {
    ActivityController<MainActivity> c = open("qr");
    assertTrue(export(c.get(), PNG, "a.png"));
    // With the spool file gone, the recreated activity has nothing to save and frees the waiting
    // save.
    assertTrue(new File(c.get().getCacheDir(), "export.tmp").delete());
    assertTrue((boolean) call(c.recreate().get(), "begin", true));
  }

  @Test public void destroyRemovesTheWebViewAndItsBridge() {
    ActivityController<MainActivity> c = open("qr");
    WebView w = web(c.get());
    // Destroy must detach the WebView, remove the PocketFiles interface and destroy the WebView.
    c.pause().stop().destroy();
    assertNull(w.getParent());
    assertNull(shadowOf(w).getJavascriptInterface("PocketFiles"));
    assertTrue(shadowOf(w).wasDestroyCalled());
  }
}
