/*
 * Gives the page a UDP sender: open sets the destination and send queues packets, all on one
 * background thread, so sends run in call order after any pending open. The socket is made on the
 * first open and reused; each later open only changes the destination.
 */
package no.zendabex.remote;

import android.webkit.JavascriptInterface;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends UDP packets handed over by the page.
 *
 * Every packet is sent twice, about 4 ms apart.
 */
public final class NetBridge {

    /** Runs at THREAD_PRIORITY_URGENT_AUDIO (-19). */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(r -> {
        return new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            r.run();
        }, "remote-udp");
    });
    /**
     * Volatile so the fields written by open can also be read by close on another thread.
     */
    private volatile DatagramSocket sock;
    private volatile InetAddress addr;
    private volatile int port;

    @JavascriptInterface
    public void open(String host, int p) {
        io.execute(() -> {
            try {
                if (sock == null) sock = new DatagramSocket();
                addr = InetAddress.getByName(host);
                port = p;
            } catch (Exception e) {
                // A failed lookup clears the destination, so later sends are dropped until an open
                // succeeds.
                addr = null;
            }
        });
    }

    @JavascriptInterface
    public void send(String packet) {
        // Encoded once on the caller's thread; both sends use the same array.
        byte[] b = packet.getBytes(StandardCharsets.UTF_8);
        io.execute(() -> once(b));
        io.schedule(() -> once(b), 4, TimeUnit.MILLISECONDS);
    }

    private void once(byte[] b) {
        DatagramSocket s = sock;
        InetAddress a = addr;
        // Packets sent before open has run, or after close, are dropped without error.
        if (s == null || a == null) return;
        try {
            s.send(new DatagramPacket(b, b.length, a, port));
        } catch (Exception ignore) {
        }
    }

    public void close() {
        // Discards queued sends; only native code calls this, as the page cannot.
        io.shutdownNow();
        DatagramSocket s = sock;
        sock = null;
        if (s != null) s.close();
    }
}
