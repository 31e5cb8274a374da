package no.zendabex.remote;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Locale;

/**
 * Play the host's audio stream with a dynamic jitter buffer + clock-drift
 * resampler:
 *
 *  Network thread ──► float ring buffer (indexed by sequence number, so
 *                     gaps become silence)
 *  Audio thread  ──► pulls bursts, fractionally resamples at rate
 *                     srcRate/outRate × (1 + drift) to track the sender's
 *                     clock, fades back in after underruns.
 *
 * The buffer target adapts to measured packet-delay-variation. When the
 * stream reconnects the packet timeline restarts; we flush, refill to
 * target and fade back in.
 */
public final class StreamPlayer {
    /**
     * CAP must stay a power of two so that MASK wraps any sequence number into the ring; 65536
     * frames at 48 kHz is about 1.37 s.
     */
    private static final int CAP = 1 << 16;            // ring frames (1.36 s @48k)
    private static final int MASK = CAP - 1;
    private final float[] ring = new float[CAP * 2];   // interleaved L,R
    private volatile long writeEnd = 0;                // packets land here, by seq
    private volatile boolean running = false;
    private AudioTrack track;
    private Thread net, audio;
    private WifiManager.WifiLock wifiLock;
    private Socket sock;

    // — link health & history —
    private volatile int srcRate = 48000;
    private volatile int gen = 0;                      // bumps on each new connection
    private volatile int reconnects = 0;
    private volatile int rebuilds = 0;
    private final double[] late = new double[512];     // jitter window
    private int lateN = 0, lateI = 0;
    private double base = Double.MAX_VALUE;            // running min of lateness
    private long baseAt = 0;
    private volatile double jitterMs = 10;             // P98.5 − base

    // — resample/drift state (audio thread owns these) —
    private double readPos = 0;
    private double adj = 0;                            // smoothed phase trim (≈ drift)
    private double targetMs = 20;
    private double extraMs = 0;                        // underrun back-off, decaying
    private volatile int underruns = 0;

    private final Context ctx;

    public StreamPlayer(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    public synchronized void start(String host, int audioPort, String code) {
        // Stopping first guarantees only one network/audio thread pair exists.
        stop();
        running = true;
        state = "connecting";
        writeEnd = 0; lateN = 0; lateI = 0; base = Double.MAX_VALUE;
        underruns = 0; extraMs = 0; reconnects = 0; rebuilds = 0;
        try {  // keep Wi-Fi radio out of power-save: +spikes otherwise
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(Build.VERSION.SDK_INT >= 29
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "bortevekk-audio");
            wifiLock.acquire();
        } catch (Exception ignored) { wifiLock = null; }
        audio = new Thread(this::play, "audio-out"); audio.start();
        net = new Thread(() -> receiveLoop(host, audioPort, code), "audio-net"); net.start();
    }

    public synchronized void stop() {
        running = false;
        // Closing the socket unblocks the network thread's connect or read, and the interrupt
        // its redial back-off, so the join can finish.
        try { if (sock != null) sock.close(); } catch (Exception ignored) {}
        if (net != null) net.interrupt();
        try { if (net != null) net.join(500); } catch (Exception ignored) {}
        try { if (audio != null) audio.join(500); } catch (Exception ignored) {}
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        wifiLock = null;
        sock = null; net = null; audio = null;
        state = "idle";
    }

    private volatile String state = "idle";

    public String stats() {
        // mouth-to-ear ≈ transport+buffer + DAC output buffer + analog tail
        double e2e = fillMsShown + outMs + 1.5;
        // Locale.US keeps decimal points as dots, so the JSON stays valid in any locale.
        return String.format(Locale.US,
                "{\"state\":\"%s\",\"latency\":%.1f,\"buffer\":%.1f,\"target\":%.1f," +
                "\"jitter\":%.1f,\"output\":%.1f,\"dropouts\":%d,\"rate\":%d,\"outRate\":%d," +
                "\"reconnects\":%d,\"rebuilds\":%d}",
                state, e2e, fillMsShown, targetShown, jitterMs, outMs, underruns,
                srcRate, outRate, reconnects, rebuilds);
    }
    private volatile double fillMsShown = 0, outMs = 0, targetShown = 0;
    private int outRate = 48000;
    private int burst = 192;        // device frames/burst (output-engine clock)

    private static int u16(byte[] b, int o) { return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8); }
    private static long u64(byte[] b, int o) {
        long v = 0; for (int i = 7; i >= 0; i--) v = (v << 8) | (b[o + i] & 0xff); return v;
    }

    // -------- network: connect, read frames, fill ring, track jitter --------
    private void receiveLoop(String host, int port, String code) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        long backoff = 200;
        while (running) {
            long connected = System.nanoTime();
            String end = receive(host, port, code);
            // A 403 means the code is wrong; redialing cannot help, so the loop stops.
            if (!running || "wrong code".equals(end)) break;
            reconnects++;
            // a refused or foreign stream keeps its reason in the state while redialing
            if ("disconnected".equals(end) || "ended".equals(end)) state = "reconnecting";
            // a connection that survived a while earns the shortest redial
            if (System.nanoTime() - connected > 5_000_000_000L) backoff = 200;
            else backoff = Math.min(2000, backoff * 2);
            try { Thread.sleep(backoff); } catch (InterruptedException e) { break; }
        }
    }

    private String receive(String host, int port, String code) {
        try {
            Socket socket = new Socket();
            socket.setTcpNoDelay(true);
            // A stream silent for 2.5 s throws here and triggers a redial.
            socket.setSoTimeout(2500);
            socket.setReceiveBufferSize(1 << 16);
            sock = socket;
            socket.connect(new InetSocketAddress(host, port), 4000);
            OutputStream os = socket.getOutputStream();
            os.write(("GET /audio?k=" + code + " HTTP/1.1\r\nHost: " + host
                    + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            os.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 8192));
            StringBuilder head = new StringBuilder();
            // Reading one byte at a time stops exactly at the blank line, so the stream sits at
            // the first body byte. Replies over 4096 bytes are rejected.
            while (!head.toString().endsWith("\r\n\r\n")) {
                int c = in.read(); if (c < 0) throw new Exception("closed");
                head.append((char) c); if (head.length() > 4096) throw new Exception("bad reply");
            }
            String status = head.toString();
            if (!status.startsWith("HTTP/1.1 200")) {
                state = status.contains("403") ? "wrong code" : "refused";
                socket.close(); return state;
            }
            byte[] hdr16 = new byte[16]; in.readFully(hdr16);
            if (hdr16[0] != 'B' || hdr16[1] != 'S' || hdr16[2] != 'P' || hdr16[3] != 'A')
                { state = "bad stream"; socket.close(); return state; }   // not our stream
            // Sample rate is a little-endian 32-bit value at bytes 8..11 of the stream header.
            srcRate = (hdr16[8] & 0xff) | ((hdr16[9] & 0xff) << 8)
                    | ((hdr16[10] & 0xff) << 16) | ((hdr16[11] & 0xff) << 24);
            // new connection = new timeline: reset and let the audio thread resync
            writeEnd = 0; lateN = 0; lateI = 0; base = Double.MAX_VALUE;
            gen++; state = "buffering";

            byte[] h = new byte[10];
            byte[] payload = new byte[2048];
            long epoch = System.nanoTime();
            while (running) {
                in.readFully(h);
                int frames = u16(h, 0);
                long seq = u64(h, 2);
                // Capping at 4096 frames bounds the payload buffer at 16 KB.
                if (frames > 4096) throw new Exception("bad packet");
                int bytes = frames * 4;
                if (bytes > payload.length) payload = new byte[bytes];
                in.readFully(payload, 0, bytes);
                double recvMs = (System.nanoTime() - epoch) / 1e6;

                // place by sequence number — gap-tolerant, self-healing
                long end = seq + frames;
                long we = writeEnd;
                // Only a forward gap shorter than 32768 frames (half the ring) is zeroed. A late
                // or duplicate packet (seq below writeEnd) just overwrites its own slots.
                if (seq > we && seq - we < 32768) {                // gap → silence it
                    for (long s = we; s < seq; s++) {
                        int i = (int) (s & MASK) * 2;
                        ring[i] = 0; ring[i + 1] = 0;
                    }
                }
                for (int i = 0; i < frames; i++) {
                    int idx = (int) ((seq + i) & MASK) * 2;
                    // 16-bit little-endian PCM. Sign extension from the high byte is cut off by
                    // the short cast.
                    short l = (short) ((payload[i * 4] & 0xff) | (payload[i * 4 + 1] << 8));
                    short r = (short) ((payload[i * 4 + 2] & 0xff) | (payload[i * 4 + 3] << 8));
                    ring[idx]     = l / 32768f;
                    ring[idx + 1] = r / 32768f;
                }
                // writeEnd only moves forward, so an out-of-order packet never pulls the write
                // edge back.
                if (end > we) writeEnd = end;

                // jitter estimate: lateness vs its running minimum
                double late = recvMs - (end * 1000.0 / srcRate);
                if (late < base || recvMs - baseAt > 4000) {
                    // base follows a new minimum at once and is re-anchored every 4 s, so a
                    // slow clock drift between sender and receiver does not build up as jitter.
                    base = late;
                    baseAt = (long) recvMs;
                }
                this.late[lateI] = late - base;
                lateI = (lateI + 1) % this.late.length;
                if (lateN < this.late.length) lateN++;
                // The percentile is re-sorted every 32 packets over at most the last 512 samples.
                if ((lateI & 31) == 0) {                     // recompute every 32 packets
                    double[] sorted = Arrays.copyOf(this.late, lateN);
                    Arrays.sort(sorted);
                    // With 512 samples this picks index 504 (98.5th percentile). With 32 samples
                    // it picks index 31, the maximum.
                    jitterMs = sorted[Math.min(lateN - 1, (int) (lateN * 0.985))];
                }
            }
            return "ended";
        } catch (Exception e) {
            // socket closed by stop() or network died — reconnect unless stopped
            return "disconnected";
        } finally {
            try { if (sock != null) sock.close(); } catch (Exception ignored) {}
        }
    }

    // -------- output: resample + drift-track, write bursts continuously --------
    private AudioTrack makeTrack() {
        AudioFormat fmt = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setSampleRate(outRate)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build();
        int minBuf = AudioTrack.getMinBufferSize(outRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT);
        AudioTrack t = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(fmt)
                .setBufferSizeInBytes(Math.max(minBuf, burst * 16))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
        // Some devices reject resizing; the size actually granted is read back below.
        try { t.setBufferSizeInFrames(burst * 2); } catch (Exception ignored) {}
        // Reported output delay is the track buffer plus one burst. For example, 384 + 192 frames
        // at 48 kHz is 12 ms.
        outMs = (t.getBufferSizeInFrames() + burst) * 1000.0 / outRate;
        return t;
    }

    private void play() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        try {
            String sr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            outRate = sr != null ? Integer.parseInt(sr) : 48000;
        } catch (Exception e) { outRate = 48000; }
        try {
            String fr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            burst = fr != null ? Integer.parseInt(fr) : 192;
        } catch (Exception e) { burst = 192; }
        // A device value outside 1..2048 falls back to 192 frames.
        if (burst <= 0 || burst > 2048) burst = 192;
        float[] pcm = new float[burst * 2];
        AudioTrack at = null;
        int syncedGen = -1;
        long beat = System.nanoTime();
        double fadeIn = 0;                                 // 0→1 over 96 frames after sync/underrun

        while (running) {
            try {
                if (at == null) { at = makeTrack(); track = at; at.play(); }

                if (syncedGen != gen) {                      // (re)sync onto the current timeline
                    // Silence keeps the track fed until the first packet of the new connection
                    // lands.
                    if (writeEnd < 1) {                      // no audio yet: output silence
                        Arrays.fill(pcm, 0f);
                        write(at, pcm); continue;
                    }
                    syncedGen = gen;
                    targetMs = Math.max(8, jitterMs + 4);
                    // Start targetMs behind the newest frame. For example, 20 ms at 48 kHz is 960
                    // frames.
                    readPos = writeEnd - targetMs * srcRate / 1000.0;
                    fadeIn = 0; state = "playing";
                }

                double step = (double) srcRate / outRate;
                long now = System.nanoTime();
                double dt = (now - beat) / 1e9;
                beat = now;

                // underrun back-off decays slowly; target follows jitter + half a
                // burst + back-off, clamped to 6..150 ms
                extraMs = Math.max(0, extraMs - dt * 0.5);
                // Example: jitter 10 ms + 3 + half of a 192-frame burst at 48 kHz (2 ms) + no
                // back-off gives 15 ms.
                double pdvMs = jitterMs + 3.0 + burst * 1000.0 / outRate * 0.5 + extraMs;
                double targetWant = Math.min(150, Math.max(6, pdvMs));
                // This is first-order smoothing with a time constant of about 0.5 s. The min(1, …)
                // keeps a long stall from overshooting the target.
                targetMs += (targetWant - targetMs) * Math.min(1, dt * 2);

                double fillMs = (writeEnd - readPos) * 1000.0 / srcRate;
                // Beyond 80 ms over target, or 200 ms behind, the stream is re-anchored rather
                // than drift-corrected, which would take too long at a 0.6% maximum speed change.
                if (fillMs > targetMs + 80 || fillMs < -200) {   // way off: resync, fade in
                    readPos = writeEnd - targetMs * srcRate / 1000.0;
                    fadeIn = 0;
                    fillMs = targetMs;
                }
                // drift lock: nudge the read speed by the measured buffer error
                double errSec = (fillMs - targetMs) / 1000.0;
                // The speed trim is capped at ±0.6%. A fill 6 ms over target gives 0.004 (0.4%
                // faster); 30 ms over clamps to 0.006.
                double want = Math.max(-0.006, Math.min(0.006, errSec / 1.5));
                // Moving 5% of the way per burst keeps the pitch change from stepping audibly.
                adj += (want - adj) * 0.05;
                step *= 1.0 + adj;
                fillMsShown = fillMs; targetShown = targetMs;

                for (int i = 0; i < burst; i++) {
                    // need 2 ahead for cubic interp; about to empty → fill with silence (+backoff)
                    if (writeEnd - readPos < 3) {
                        // An underrun is counted only if audio has played since the last sync or
                        // underrun. A run of silent frames therefore counts once and adds 5 ms of
                        // back-off, capped at 60 ms.
                        if (fadeIn > 0) { underruns++; extraMs = Math.min(60, extraMs + 5); fadeIn = 0; }
                        pcm[i * 2] = 0; pcm[i * 2 + 1] = 0;
                        continue;
                    }
                    long p0 = (long) Math.floor(readPos);
                    float f = (float) (readPos - p0);
                    float gain = (float) Math.min(1.0, fadeIn);
                    for (int ch = 0; ch < 2; ch++) {
                        // Catmull-Rom 4-point cubic
                        float ym1 = ring[(int) ((p0 - 1) & MASK) * 2 + ch];
                        float y0  = ring[(int) ((p0)     & MASK) * 2 + ch];
                        float y1  = ring[(int) ((p0 + 1) & MASK) * 2 + ch];
                        float y2  = ring[(int) ((p0 + 2) & MASK) * 2 + ch];
                        float a = 0.5f * (2f * y0 + (y1 - ym1) * f
                                + (2f * ym1 - 5f * y0 + 4f * y1 - y2) * f * f
                                + (3f * (y0 - y1) + y2 - ym1) * f * f * f);
                        pcm[i * 2 + ch] = a * gain;
                    }
                    // 96 frames is 2 ms at 48 kHz.
                    fadeIn = Math.min(1.0, fadeIn + 1.0 / 96);  // 96-frame ramp
                    readPos += step;
                }
                write(at, pcm);    // AudioTrack blocks: this paces the loop to real time
            } catch (Exception e) {
                // track failed: rebuild and resync
                rebuilds++;
                try { if (at != null) at.release(); } catch (Exception ig) {}
                // Setting syncedGen to -1 forces a fresh sync onto the current timeline with the
                // new track.
                at = null; track = null; syncedGen = -1; fadeIn = 0;
                try { Thread.sleep(100); } catch (InterruptedException ie) { break; }
            }
        }
        if (at != null) { try { at.stop(); } catch (Exception ig) {} at.release(); }
        track = null;
    }

    private static void write(AudioTrack t, float[] pcm) throws Exception {
        int off = 0;
        while (off < pcm.length) {
            int w = t.write(pcm, off, pcm.length - off, AudioTrack.WRITE_BLOCKING);
            if (w <= 0) throw new Exception("track write " + w);
            off += w;
        }
    }
}
