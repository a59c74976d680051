/*
 * Keeps the app process alive as a foreground service with a persistent notification and a partial
 * wake lock, and on courier builds runs GPS tracking while a delivery is active. Callers use the
 * static start and track helpers, which send intents that onStartCommand routes to startTracking
 * or stopTracking. Each of these re-promotes the service with or without the location foreground
 * type and updates the shared tracking flag. onTaskRemoved reads that flag to decide whether to
 * stop the service or relaunch MainActivity, and location fixes flow from the listener into
 * MainActivity.pushLocation.
 */
package digital.cama.kiosk;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Serviciul care ține telefonul în viață:
 *  1. Foreground (notificare persistentă): sistemul NU îl omoară sub memorie.
 *  2. WakeLock parțial: ține CPU-ul treaz pe ecran stins (buzunar).
 *  3. Repornire dacă utilizatorul swipe-uiește task-ul
 *     (onTaskRemoved → repornește activitatea; START_STICKY → repornește serviciul).
 *  4. GPS pe serviciu cât timp curierul livrează.
 */
public class KeepAliveService extends Service {

    static final String CHANNEL = "keepalive";
    private static final int NOTIF_ID = 4100;
    static final String ACTION_TRACK_ON  = "digital.cama.kiosk.TRACK_ON";
    static final String ACTION_TRACK_OFF = "digital.cama.kiosk.TRACK_OFF";
    /** true cât timp curierul livrează (GPS pornit pe serviciu, cu app-ul închis) */
    static volatile boolean tracking = false;
    private LocationManager lm;
    /**
     * Receives fixes from both the GPS and network providers on the main looper and forwards each
     * one to MainActivity.pushLocation; the provider status callbacks do nothing.
     */
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location loc) { MainActivity.pushLocation(loc); }
        @Override public void onStatusChanged(String p, int s, Bundle b) {}
        @Override public void onProviderEnabled(String p) {}
        @Override public void onProviderDisabled(String p) {}
    };

    /**
     * Created and acquired in onCreate and released only in onDestroy; it stays null if
     * acquisition threw.
     */
    private PowerManager.WakeLock cpu;

    /** true doar pe flavor-ul curier */
    static boolean isCourier() { return "courier".equals(BuildConfig.FLAVOR); }

    /** Pornește/oprește urmărirea GPS din serviciu. */
    static void track(Context ctx, boolean on) {
        try {
            Intent it = new Intent(ctx, KeepAliveService.class)
                .setAction(on ? ACTION_TRACK_ON : ACTION_TRACK_OFF);
            // On API 26+ both helpers use startForegroundService, which obliges the service to
            // call startForeground soon after; onCreate does that through foreground(false) before
            // any action is handled. Failures to start are swallowed.
            if (android.os.Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(it);
            else ctx.startService(it);
        } catch (Exception ignored) {}
    }

    /** Pornește serviciul (idempotent). */
    static void start(Context ctx) {
        try {
            Intent i = new Intent(ctx, KeepAliveService.class);
            if (android.os.Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        OrderAlert.createChannels(this);
        if (!foreground(false)) { stopSelf(); return; }  // fără foreground serviciul nu poate rula
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cama:counter");
            // Because the lock is not reference-counted, the single release in onDestroy frees it
            // however often it was acquired. acquire has no timeout, so the CPU stays awake for
            // the service's whole lifetime.
            cpu.setReferenceCounted(false);
            cpu.acquire();
        } catch (Exception ignored) {}
    }

    /** Promovează la foreground. withLocation=true (livrare pornită din UI)
        → tip "location": GPS-ul merge și pe ecran stins.
        withLocation=false → doar notificarea persistentă. */
    private boolean foreground(boolean withLocation) {
        Intent open = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = android.os.Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        // Counter builds always get the first text; courier builds pick between the delivery text
        // and the idle text by withLocation.
        String text = !isCourier() ? "Primește comenzile și când tableta e în altă aplicație"
            : withLocation ? "Livrare în curs · clientul vede unde ești"
            : "Primești livrările și când telefonul e în buzunar";
        Notification n = b.setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name)).setContentText(text)
            .setContentIntent(pi).setOngoing(true).build();
        try {
            // On API 34+ the type mask is always passed. On 29 to 33 the location type is passed
            // only while tracking; otherwise the untyped overload is used, which is also the only
            // path below API 29.
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                // Tip dinamic: "special_use" (0x40000000) mereu,
                // plus "location" (0x8) doar la livrare.
                int t = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    | (withLocation ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
                startForeground(NOTIF_ID, n, t);
            } else if (withLocation && android.os.Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID, n);
            }
            return true;
        } catch (Exception e) { return false; }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String a = intent == null ? null : intent.getAction();
        // A plain start intent, or the null intent of a sticky restart, carries neither action and
        // only keeps the service running.
        if (ACTION_TRACK_ON.equals(a)) startTracking(); else if (ACTION_TRACK_OFF.equals(a)) stopTracking();
        return START_STICKY; // sistem îl repornește dacă e ucis
    }

    private void startTracking() {
        // DOAR PE COURIER — tonomatul nu cere permisiune de locație
        if (!isCourier()) return;
        // Tracking needs only one of fine or coarse location; with both denied it returns before
        // changing the foreground type.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        if (!foreground(true)) return; // fgs=location indisponibil → fără GPS
        try {
            if (lm == null) lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            lm.removeUpdates(listener); // evită înregistrarea dublă
            // GPS asks for a fix every 5 s or 10 m, and the network provider every 10 s or 25 m. A
            // disabled provider is simply skipped, and tracking still becomes true even if both
            // are off.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, listener, Looper.getMainLooper());
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 25, listener, Looper.getMainLooper());
            tracking = true;
        } catch (Exception ignored) {}
    }

    private void stopTracking() {
        // The flag is cleared even if tracking never started, so a later task removal stops a
        // courier service instead of relaunching the UI.
        tracking = false;
        try { if (lm != null) lm.removeUpdates(listener); } catch (Exception ignored) {}
        foreground(false); // revine la notificarea fără locație
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Curierul care nu livrează → serviciul se oprește odată cu app-ul.
        // Altfel (tonomat sau livrare în curs) → repornim activitatea.
        if (isCourier() && !tracking) { stopSelf(); super.onTaskRemoved(rootIntent); return; }
        // Reached by counter builds and by couriers in the middle of a delivery: the activity is
        // relaunched as a new task, so the UI comes back after a swipe-away.
        try {
            Intent ui = new Intent(this, MainActivity.class);
            ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(ui);
        } catch (Exception ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // Both cleanups tolerate a service that stopped in onCreate before lm or cpu were set.
        try { if (lm != null) lm.removeUpdates(listener); } catch (Exception ignored) {}
        try { if (cpu != null && cpu.isHeld()) cpu.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
