/*
 * The app's jobs under Robolectric, one test a job: MainActivity is launched from the manifest's
 * launcher intent and the page's calls go through the LocalBridge it registered. Each test checks
 * the flavor it is built for (-Dflavor=courier or counter).
 */
package digital.cama.kiosk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    private final boolean courier = KeepAliveService.isCourier();
    private Application app;
    private MainActivity act;
    private WebView web;
    private LocalBridge bridge;

    @Before public void launch() {
        app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        act = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (LocalBridge) shadowOf(web).getJavascriptInterface("CamaLocal");
        shadowOf(app).clearNextStartedActivities(); // cererea de permisiuni
    }

    private KeepAliveService service(Intent i, int id) {
        KeepAliveService s = Robolectric.buildService(KeepAliveService.class, i).create().get();
        s.onStartCommand(i, 0, id);
        return s;
    }

    private static String opened(Intent i) { return i == null ? null : i.getComponent().getClassName(); }

    /** Așteaptă apelul window.__camaLocal pentru cererea id. */
    private String page(String id) throws InterruptedException {
        String js = null;
        for (int i = 0; i < 200 && (js == null || !js.contains("(\"" + id + "\"")); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
            js = shadowOf(web).getLastEvaluatedJavascript();
        }
        return js;
    }

    @Test public void launchShowsPageAndKeepsServiceInForeground() {
        assertEquals(BuildConfig.BASE_URL, shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
        assertEquals(courier ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.BLUETOOTH_CONNECT,
            shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), opened(start));
        KeepAliveService s = service(start, 1);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(courier ? "Primești livrările și când telefonul e în buzunar"
            : "Primește comenzile și când tableta e în altă aplicație", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(KeepAliveService.CHANNEL, n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            app.getSystemService(NotificationManager.class).getNotificationChannel(OrderAlert.ORDERS).getImportance());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 2));
    }

    @Test public void bootOpensMainActivityOnCounterOnly() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertEquals(courier ? null : MainActivity.class.getName(), opened(shadowOf(app).getNextStartedActivity()));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void swipedTaskStopsIdleCourierElseReopensUi() {
        KeepAliveService s = service(null, 1);
        KeepAliveService.tracking = false;
        s.onTaskRemoved(null);
        assertEquals(courier, shadowOf(s).isStoppedBySelf());
        assertEquals(courier ? null : MainActivity.class.getName(), opened(shadowOf(app).getNextStartedActivity()));
        KeepAliveService.tracking = true; // livrare în curs
        s.onTaskRemoved(null);
        KeepAliveService.tracking = false;
        assertEquals(MainActivity.class.getName(), opened(shadowOf(app).getNextStartedActivity()));
    }

    @Test public void courierTrackingSendsFixesToPage() {
        if (!courier) { assertFalse(bridge.trackStart()); return; }
        shadowOf(app).clearStartedServices();
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(bridge.trackStart());
        KeepAliveService s = service(shadowOf(app).getNextStartedService(), 1);
        assertTrue("fără permisiune", shadowOf(lm).getLocationUpdateListeners().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bridge.trackStart();
        s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(44.43); l.setLongitude(26.1); l.setAccuracy(5f);
        shadowOf(lm).simulateLocation(l);
        shadowOf(getMainLooper()).idle();
        assertEquals("window.__camaGps&&window.__camaGps(44.43,26.1,5.0)", shadowOf(web).getLastEvaluatedJavascript());

        bridge.trackStop();
        s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(KeepAliveService.tracking);
    }

    @Test public void openExternalStartsViewIntent() {
        bridge.openExternal("https://maps.example/r?q=1");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://maps.example/r?q=1", i.getDataString());
    }

    @Test public void alertRingsUntilStopped() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            new ShadowMediaPlayer.MediaInfo(1000, 0));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        bridge.alert("Comandă nouă", "Masa 4");
        MediaPlayer p = OrderAlert.get(app).player;
        bridge.alert("Comandă nouă", "Masa 5");
        assertSame("un singur sunet", p, OrderAlert.get(app).player);
        assertTrue(p.isPlaying());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Comandă nouă", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Masa 5", n.extras.getString(Notification.EXTRA_TEXT));
        bridge.alertStop();
        assertEquals(0, shadowOf(nm).size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
    }

    @Test public void printSendsEscPosToBondedPrinter() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        shadowOf(a).setEnabled(true);
        assertFalse(bridge.print("Bon"));
        if (courier) return;
        assertEquals("Nicio imprimantă legată", bridge.printerStatus());

        BluetoothDevice d = a.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(d).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        shadowOf(d).setName("POS-58");
        shadowOf(a).setBondedDevices(Collections.singleton(d));
        assertTrue(bridge.print("Bon 1"));
        assertTrue(bridge.canPrint());
        assertEquals("Conectată la POS-58", bridge.printerStatus());
        InputStream sink = shadowOf(ReceiptPrinter.get(app).sock).getOutputStreamSink();
        byte[] got = new byte[sink.available()];
        sink.read(got);
        assertEquals("\u001b@Bon 1\n\n\n\n\u001dV\u0000", new String(got, StandardCharsets.UTF_8));
    }

    @Test public void hubTakesOrdersFromPage() throws Exception {
        JSONObject info = new JSONObject(bridge.startHub("{\"key\":\"k1\"}"));
        assertTrue(info.getBoolean("hub"));
        assertEquals(8787, info.getInt("port"));
        int before = info.getInt("orders");
        String url = "http://127.0.0.1:8787/orders";

        bridge.request("1", "POST", url, "{\"masa\":4}", "k1", 3000);
        assertTrue(page("1").startsWith("window.__camaLocal&&window.__camaLocal(\"1\",200,"));
        assertEquals(before + 1, new JSONObject(bridge.info()).getInt("orders"));
        bridge.request("2", "GET", url, null, "k1", 3000);
        assertTrue(page("2").contains("{\\\"masa\\\":4}]"));

        bridge.request("3", "GET", url, null, "alta", 3000);
        assertEquals("window.__camaLocal&&window.__camaLocal(\"3\",401,"
            + JSONObject.quote("{\"error\":\"cheie greșită\"}") + ")", page("3"));
        bridge.request("4", "POST", url, "[1]", "k1", 3000);
        assertTrue(page("4").startsWith("window.__camaLocal&&window.__camaLocal(\"4\",400,"));
        bridge.request("5", "GET", "http://127.0.0.1:8787/altceva", null, "k1", 3000);
        assertTrue(page("5").startsWith("window.__camaLocal&&window.__camaLocal(\"5\",404,"));
        assertEquals(before + 1, new JSONObject(bridge.info()).getInt("orders"));
        bridge.request("6", "GET", "https://127.0.0.1:8787/orders", null, "k1", 3000);
        assertTrue(page("6").endsWith("(\"6\",0,\"\")"));
        bridge.request("7", "GET", "http://example.com:8787/orders", null, "k1", 3000);
        assertTrue(page("7").endsWith("(\"7\",0,\"\")"));
    }
}
