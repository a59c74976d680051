/*
 * Relaunches the main activity when a boot-completed, quickboot or own-package-replaced broadcast
 * arrives, but only in non-courier builds, so the counter device comes back up unattended.
 */
package digital.cama.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Pornește automat app-ul după restart/update
    (doar pe tonomat — curierul nu e deschis automat). */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        // A null intent or null action becomes an empty or "null" string, which matches none of
        // the accepted actions, so the receiver returns without doing anything.
        String a = i == null ? "" : String.valueOf(i.getAction());
        boolean ok = Intent.ACTION_BOOT_COMPLETED.equals(a)
            || a.endsWith("QUICKBOOT_POWERON")
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a);
        if (!ok) return;
        if (!KeepAliveService.isCourier()) {
            // deschidere app (tonomatul trebuie pornit și ținut mereu sus)
            Intent ui = new Intent(ctx, MainActivity.class);
            ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try { ctx.startActivity(ui); } catch (Exception ignored) {}
        }
    }
}
