/*
 * The counter's local order hub: a small HTTP/1.1 server on port 8787 of all interfaces, on a
 * background thread. Requests must carry the page's key in X-Cama-Key; POST /orders stores a
 * JSON order and GET /orders returns the stored ones in the order they came.
 */
package digital.cama.kiosk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** Hub-ul local de comenzi (HTTP pe rețeaua locală). */
final class LocalHub {

    static final int PORT = 8787;
    private static final LocalHub inst = new LocalHub();
    private final JSONArray orders = new JSONArray();
    private volatile String key = "";
    private volatile ServerSocket server;

    /** O instanță pe proces. */
    static LocalHub get(Context c) { return inst; }

    /** Pornește hub-ul la primul apel; apelurile următoare schimbă doar cheia. */
    synchronized void start(String config) {
        try { key = new JSONObject(config).optString("key"); } catch (Exception e) { return; }
        if (server != null) return;
        try { server = new ServerSocket(PORT); } catch (IOException e) { return; }
        Thread t = new Thread(this::serve, "cama-hub");
        t.setDaemon(true);
        t.start();
    }

    boolean running() { return server != null; }

    synchronized int count() { return orders.length(); }

    private void serve() {
        while (true) {
            try (Socket s = server.accept()) { handle(s); } catch (Exception ignored) {}
        }
    }

    /** O cerere pe conexiune: citește, răspunde, închide. */
    private void handle(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        String[] req = line(in).split(" ");
        int len = 0; String k = "";
        for (String h; !(h = line(in)).isEmpty(); ) {
            int c = h.indexOf(':');
            if (c < 0) continue;
            String n = h.substring(0, c).trim(), v = h.substring(c + 1).trim();
            if (n.equalsIgnoreCase("Content-Length")) len = Integer.parseInt(v);
            else if (n.equalsIgnoreCase("X-Cama-Key")) k = v;
        }
        byte[] body = new byte[len];
        new DataInputStream(in).readFully(body);
        int code = 200; String out;
        if (!key.equals(k)) { code = 401; out = error("cheie greșită"); }
        else if (req.length < 2 || !"/orders".equals(req[1])) { code = 404; out = error("negăsit"); }
        else if ("POST".equals(req[0])) {
            try {
                JSONObject o = new JSONObject(new String(body, StandardCharsets.UTF_8));
                synchronized (this) { orders.put(o); out = new JSONObject().put("ok", true).put("orders", orders.length()).toString(); }
            } catch (Exception e) { code = 400; out = error("comandă invalidă"); }
        } else synchronized (this) { out = orders.toString(); }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        OutputStream o = s.getOutputStream();
        o.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error")
            + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + b.length
            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        o.write(b);
        o.flush();
    }

    private static String error(String msg) { return "{\"error\":" + JSONObject.quote(msg) + "}"; }

    /** O linie de antet, fără CRLF. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.write(c);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Adresa IPv4 a tabletei în rețeaua locală, sau "" dacă nu are. */
    static String localIp() {
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(n.getInetAddresses()))
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
        } catch (Exception ignored) {}
        return "";
    }
}
