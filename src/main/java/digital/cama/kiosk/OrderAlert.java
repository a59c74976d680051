/*
 * The order alarm: a high-priority notification that opens MainActivity, with the device's
 * default alarm sound on a loop until the page stops it. It also creates the notification
 * channels the app posts on: the keep-alive one and the one for new orders.
 */
package digital.cama.kiosk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;

/** Alarma de comandă nouă: notificare + sunet în buclă până la stop. */
final class OrderAlert {

    static final String ORDERS = "orders";
    private static final int NOTIF_ID = 4200;
    private static OrderAlert inst;
    private final Context ctx;
    /** sunetul care sună acum; null când e liniște */
    MediaPlayer player;

    private OrderAlert(Context c) { ctx = c; }

    /** O instanță pe proces, ținută pe contextul aplicației. */
    static synchronized OrderAlert get(Context c) {
        Context app = c.getApplicationContext();
        if (inst == null || inst.ctx != app) inst = new OrderAlert(app);
        return inst;
    }

    /** Canalele de notificări (API 26+). */
    static void createChannels(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(KeepAliveService.CHANNEL,
            "Serviciu activ", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(ORDERS,
            "Comenzi noi", NotificationManager.IMPORTANCE_HIGH));
    }

    synchronized void start(String title, String body) {
        Intent open = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(ctx, ORDERS) : new Notification.Builder(ctx);
        Notification n = b.setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title).setContentText(body)
            .setPriority(Notification.PRIORITY_HIGH).setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(pi).setAutoCancel(true).build();
        ctx.getSystemService(NotificationManager.class).notify(NOTIF_ID, n);
        if (player != null) return; // sună deja: doar notificarea se actualizează
        MediaPlayer p = new MediaPlayer();
        try {
            p.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build());
            p.setDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            p.setLooping(true);
            p.prepare();
            p.start();
            player = p;
        } catch (Exception e) { p.release(); }
    }

    synchronized void stop() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
        ctx.getSystemService(NotificationManager.class).cancel(NOTIF_ID);
    }
}
