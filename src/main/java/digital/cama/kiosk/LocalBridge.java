/*
 * Exposes Java methods to the page in a WebView: receipt printing on counter builds, local hub
 * start and status, the order alarm, courier GPS tracking through KeepAliveService, opening
 * external links, and HTTP requests to private-network addresses. Role checks against
 * BuildConfig.ROLE gate printing and tracking. The request method runs on a three-thread pool and
 * returns its outcome asynchronously, by posting a JavaScript callback back onto the WebView's
 * thread.
 */
package digital.cama.kiosk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** JS<->Java bridge: imprimantă de bonuri, hub-ul local și cereri spre el,
    alarma de comenzi, urmărirea GPS a curierului, deschidere de link-uri. */
public final class LocalBridge {

    private final Context ctx;
    private final WebView web;
    private final ExecutorService pool = Executors.newFixedThreadPool(3);

    LocalBridge(Context c, WebView w) {
        // The application context is kept, so the bridge does not hold on to the activity that
        // created it.
        ctx = c.getApplicationContext(); web = w;
        // conectează imprimanta DEJA la start, nu la primul print — doar pe tonomat
        if ("counter".equals(BuildConfig.ROLE)) ReceiptPrinter.get(ctx);
    }

    /** Imprimantă de bonuri legată — doar tonomatul o folosește */
    @JavascriptInterface public boolean canPrint() {
        return "counter".equals(BuildConfig.ROLE) && ReceiptPrinter.get(ctx).available();
    }
    /**
     * Unlike canPrint and print, the status is returned in every role.
     */
    @JavascriptInterface public String printerStatus() { return ReceiptPrinter.get(ctx).status(); }
    /** Tipărește textul pe imprimanta de bonuri */
    @JavascriptInterface public boolean print(String text) {
        if (!"counter".equals(BuildConfig.ROLE)) return false;
        return ReceiptPrinter.get(ctx).print(text);
    }

    @JavascriptInterface public String info() {
        try {
            LocalHub h = LocalHub.get(ctx);
            // Any failure while building the JSON, including one from the hub, returns "{}"
            // instead of throwing into JavaScript. The port is a fixed value and is not read from
            // the hub.
            return new JSONObject()
                .put("role", BuildConfig.ROLE)
                .put("ip", LocalHub.localIp())
                .put("port", LocalHub.PORT)
                .put("hub", h.running())
                .put("orders", h.count())
                .put("version", BuildConfig.VERSION_NAME)
                .toString();
        } catch (Exception e) { return "{}"; }
    }

    @JavascriptInterface public void alert(String title, String body) { OrderAlert.get(ctx).start(title, body); }
    @JavascriptInterface public void alertStop() { OrderAlert.get(ctx).stop(); }

    // ── Urmărire GPS — doar pe courier APK ──
    @JavascriptInterface public boolean trackStart() {
        if (!"courier".equals(BuildConfig.ROLE)) return false;
        KeepAliveService.track(ctx, true); return true;
    }
    /**
     * Outside courier builds this does nothing at all, while trackStart reports false.
     */
    @JavascriptInterface public void trackStop() { if ("courier".equals(BuildConfig.ROLE)) KeepAliveService.track(ctx, false); }

    /** Deschide un URL în aplicația implicită (browser). */
    @JavascriptInterface public void openExternal(String url) {
        // A URL that no app can handle ends in a swallowed exception, so JavaScript gets no
        // signal.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception ignored) {}
    }

    @JavascriptInterface public String startHub(String config) {
        LocalHub h = LocalHub.get(ctx);
        h.start(config);
        return info();   // după start, info reflectă hub-ul pornit
    }

    /** Fetch fără CORS spre hub-ul local. Rezultatul se întoarce prin
        window.__camaLocal(id,status,body) pe thread-ul WebView-ului;
        la eroare status=0 și body gol. */
    @JavascriptInterface public void request(String id, String method, String url,
                                             String body, String key, int timeoutMs) {
        pool.execute(() -> {
            // These defaults survive any exception, so a refused address, a timeout or an I/O
            // error reaches JavaScript as status 0 with an empty body.
            int status = 0; String resp = ""; HttpURLConnection c = null;
            try {
                // DOAR rețea locală
                Uri u = Uri.parse(url);
                // Only plain http to a host that isLocal accepts goes out; https or a public host
                // is rejected before any connection is made.
                if (!"http".equals(u.getScheme()) || !isLocal(u.getHost()))
                    throw new IllegalArgumentException("adresă");
                c = (HttpURLConnection) new URL(url).openConnection();
                // Clamps the timeout, used for both connect and read, to 500..10000 ms: 200
                // becomes 500, 30000 becomes 10000, and 3000 stays 3000.
                int t = Math.max(500, Math.min(timeoutMs, 10000));
                c.setConnectTimeout(t); c.setReadTimeout(t);
                // Any method other than POST, compared case-insensitively, is sent as GET, and
                // only POST writes a body.
                c.setRequestMethod("POST".equalsIgnoreCase(method) ? "POST" : "GET");
                c.setRequestProperty("X-Cama-Key", key == null ? "" : key);
                c.setUseCaches(false);
                if ("POST".equalsIgnoreCase(method)) {
                    byte[] b = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    c.setFixedLengthStreamingMode(b.length);
                    try (OutputStream os = c.getOutputStream()) { os.write(b); }
                }
                int code = c.getResponseCode();
                // Responses of 400 and above are read from the error stream, so the page still
                // gets the hub's error body along with its status.
                InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                String text = "";
                if (is != null) try (InputStream in = is) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192]; int r;
                    while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
                    text = new String(bo.toByteArray(), "UTF-8");
                }
                status = code;
                resp = text;
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
            final int st = status; final String rb = resp;
            // Both id and body are JSON-quoted into string literals, and the callback is skipped
            // if the page has not defined window.__camaLocal.
            final String script =
                "window.__camaLocal&&window.__camaLocal("+JSONObject.quote(id)+","+st+","+JSONObject.quote(rb)+")";
            // evaluateJavascript must run on the WebView's thread, so the pool thread posts the
            // call there instead of making it directly.
            web.post(() -> {
                try { web.evaluateJavascript(script, null); } catch (Exception ignored) {}
            });
        });
    }

    private static boolean isLocal(String h) {
        if (h == null) return false;
        if (h.equals("127.0.0.1") || h.startsWith("192.168.") || h.startsWith("10.")) return true;
        if (h.startsWith("172.")) {
            try { int x = Integer.parseInt(h.split("\\.")[1]); return x >= 16 && x <= 31; }
            catch (Exception ignored) {}
        }
        return false;
    }
}
