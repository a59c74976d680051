/*
 * The app's start: a full-screen WebView that shows the web app at BuildConfig.BASE_URL with
 * LocalBridge as its "CamaLocal" JavaScript interface. It starts KeepAliveService, asks for the
 * runtime permissions of its flavor's jobs, and hands GPS fixes from the service to the live page.
 */
package digital.cama.kiosk;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /** activitatea cu pagina vie; null când nu există */
    private static volatile MainActivity live;
    private WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient()); // navigarea rămâne în WebView
        web.addJavascriptInterface(new LocalBridge(this, web), "CamaLocal");
        setContentView(web);
        web.loadUrl(BuildConfig.BASE_URL);
        live = this;
        KeepAliveService.start(this);
        askPermissions();
    }

    /** Permisiunile cerute de job-urile flavor-ului. */
    private void askPermissions() {
        List<String> p = new ArrayList<>();
        if (KeepAliveService.isCourier()) {
            p.add(Manifest.permission.ACCESS_FINE_LOCATION);
            p.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if (Build.VERSION.SDK_INT >= 31) p.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (Build.VERSION.SDK_INT >= 33) p.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!p.isEmpty()) requestPermissions(p.toArray(new String[0]), 1);
    }

    @Override protected void onDestroy() {
        if (live == this) live = null;
        super.onDestroy();
    }

    /** Trimite o poziție GPS paginii vii, pe thread-ul WebView-ului. */
    static void pushLocation(Location l) {
        MainActivity a = live;
        if (a == null) return;
        String js = "window.__camaGps&&window.__camaGps("
            + l.getLatitude() + "," + l.getLongitude() + "," + l.getAccuracy() + ")";
        a.web.post(() -> {
            try { a.web.evaluateJavascript(js, null); } catch (Exception ignored) {}
        });
    }
}
