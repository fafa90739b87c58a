package studio.cylavia;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity of the built variant on Robolectric and prints what it shows.
 * Run it with: mvn -q test -Dtest=Start -Dvariant=qr
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = MainActivityTest.web(a);
    String url = shadowOf(web).getLastLoadedUrl();
    BufferedReader page = new BufferedReader(new InputStreamReader(
        MainActivityTest.serve(a, url, "GET").getData(), "UTF-8"));
    System.out.printf("package: %s%nbar colour: #%06X%nloaded: %s%nPocketFiles bridge: %s%npage: %s%n",
        a.getPackageName(), a.getWindow().getStatusBarColor() & 0xFFFFFF, url,
        shadowOf(web).getJavascriptInterface("PocketFiles") != null ? "yes" : "no", page.readLine());
  }
}
