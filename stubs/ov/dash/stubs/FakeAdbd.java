/*
 * FakeAdbd: a stand-in for the car's on-device adbd daemon, used by the tests and the start runner.
 * It is NOT part of the app. It speaks enough of the ADB wire protocol (CNXN, RSA AUTH, OPEN/OKAY/
 * WRTE/CLSE) for com.tananaev:adblib to connect to 127.0.0.1:<port> and run "shell:" commands, and it
 * fakes the few device commands the app uses (settings, appops, pm, getprop/setprop, echo, adbd
 * restart) against in-memory state.
 */
package ov.dash.stubs;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

public class FakeAdbd {
    // ADB commands: the four ASCII letters read as a little-endian int.
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;
    private static final int VERSION = 0x01000000, MAX_DATA = 4096;
    private static final byte[] BANNER = "device::\0".getBytes(StandardCharsets.UTF_8);
    /** DER DigestInfo prefix for SHA-1: adbd verifies the token as if it were a SHA-1 digest. */
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final String TCP_PORT = "service.adb.tcp.port";

    private record Msg(int cmd, int arg0, int arg1, byte[] data) {}
    private record Key(BigInteger modulus, BigInteger exponent) {}
    /** Output of one command line plus what it asked adbd to do once the output is delivered. */
    private static final class Exec {
        final StringBuilder out = new StringBuilder();
        boolean stop, start, restart;
    }

    public volatile boolean allowNewKeys = true;

    private final int port;
    private int boundPort;
    private boolean closed;
    private ServerSocket server;
    private Thread acceptor;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Set<Key> trustedKeys = new CopyOnWriteArraySet<>();
    private final SecureRandom random = new SecureRandom();

    private final Set<String> packages = ConcurrentHashMap.newKeySet();
    private final Map<String, String> settings = new ConcurrentHashMap<>(); // "ns/key"
    private final Map<String, String> props = new ConcurrentHashMap<>();
    private final Map<String, String> appops = new ConcurrentHashMap<>();   // "pkg/OP"
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    private final List<String> installs = new CopyOnWriteArrayList<>();

    /** @param morePackages installed packages besides "ov.dash" */
    public FakeAdbd(int port, String... morePackages) {
        this.port = port;
        packages.add("ov.dash");
        packages.addAll(Arrays.asList(morePackages));
        props.put(TCP_PORT, String.valueOf(port));
    }

    public synchronized void start() throws IOException {
        closed = false;
        if (listening()) return;
        listen();
        if (port == 0) props.put(TCP_PORT, String.valueOf(boundPort));
    }

    public synchronized void close() {
        closed = true;
        stopAdbd();
    }

    public synchronized boolean listening() {
        return server != null && !server.isClosed();
    }

    /** Runs a shell command line against the device state (no protocol) and returns its output. */
    public String run(String cmd) {
        Exec x = exec(cmd);
        afterExec(x);
        return x.out.toString();
    }

    public List<String> installs() {
        return List.copyOf(installs);
    }

    // ---------------------------------------------------------------- listener and restarts

    private void listen() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), boundPort != 0 ? boundPort : port));
        boundPort = ss.getLocalPort();
        server = ss;
        acceptor = daemon("FakeAdbd-accept-" + boundPort, () -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    connections.add(s);
                    if (ss.isClosed()) quietClose(s); // raced with a stop: drop it
                    else daemon("FakeAdbd-conn", () -> serve(s));
                }
            } catch (IOException listenerClosed) { /* stopped or restarting */ }
        });
    }

    private synchronized void stopAdbd() {
        if (server != null) quietClose(server);
        server = null;
        // The JDK frees the port only once the thread blocked in accept() has woken up and left.
        if (acceptor != null && acceptor != Thread.currentThread()) {
            try {
                acceptor.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        acceptor = null;
        for (Socket s : connections) quietClose(s);
        connections.clear();
    }

    /** adbd comes back on TCP only if service.adb.tcp.port holds a usable port. */
    private synchronized void restartAdbd() {
        stopAdbd();
        int p;
        try {
            p = Integer.parseInt(props.getOrDefault(TCP_PORT, "").trim());
        } catch (NumberFormatException e) {
            p = 0;
        }
        if (closed || p <= 0 || p > 65535) return;
        try {
            listen();
        } catch (IOException portTaken) { /* adbd stays off, as a real one would */ }
    }

    private void afterExec(Exec x) {
        if (x.restart || (x.stop && x.start)) restartAdbd();
        else if (x.stop) stopAdbd();
        else if (x.start && !listening()) restartAdbd();
    }

    // ---------------------------------------------------------------- protocol

    private void serve(Socket s) {
        try (s; InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            s.setTcpNoDelay(true);
            Deque<Msg> pending = new ArrayDeque<>();
            byte[] token = null;
            boolean online = false;
            int maxData = MAX_DATA, nextId = 1;
            while (true) {
                Msg m = pending.isEmpty() ? read(in) : pending.poll();
                if (m.cmd == CNXN) {                       // (re)start the handshake
                    online = false;
                    maxData = Math.max(1, Math.min(MAX_DATA, m.arg1));
                    token = newToken();
                    send(out, AUTH, AUTH_TOKEN, 0, token);
                } else if (!online) {
                    if (m.cmd != AUTH || token == null) continue;
                    if (m.arg0 == AUTH_SIGNATURE) {
                        if (verify(token, m.data)) online = true;
                        else send(out, AUTH, AUTH_TOKEN, 0, token = newToken());
                    } else if (m.arg0 == AUTH_RSAPUBLICKEY) {
                        Key key = parseKey(m.data);       // "the user taps Allow on the car's screen"
                        if (key == null || !(trustedKeys.contains(key) || allowNewKeys)) return;
                        trustedKeys.add(key);
                        online = true;
                    }
                    if (online) send(out, CNXN, VERSION, MAX_DATA, BANNER);
                } else if (m.cmd == OPEN) {
                    openStream(in, out, pending, m, nextId++, maxData);
                }
                // other OKAY/WRTE/CLSE refer to streams that are already closed: ignore them
            }
        } catch (IOException gone) { /* client went away or adbd was stopped */
        } finally {
            connections.remove(s);
        }
    }

    private void openStream(InputStream in, OutputStream out, Deque<Msg> pending, Msg open, int myId,
                            int maxData) throws IOException {
        int theirId = open.arg0;
        String dest = new String(open.data, StandardCharsets.UTF_8).replaceAll("\0+$", "");
        // adblib races (a real device is never fast enough to hit them, so this one leaves the client
        // a moment): open() starts waiting only after sending OPEN, so an instant reply is lost and
        // open() hangs; a CLSE arriving before open() saw the OKAY reads as "actively rejected"; and
        // a CLSE arriving while read() takes the last WRTE makes read() drop that data.
        pause(5);
        if (!dest.startsWith("shell:")) {
            send(out, CLSE, 0, theirId, null);
            return;
        }
        send(out, OKAY, myId, theirId, null);
        Exec x = exec(dest.substring("shell:".length()));
        byte[] bytes = x.out.toString().getBytes(StandardCharsets.UTF_8);
        boolean closedByClient = false;
        for (int off = 0; off < bytes.length && !closedByClient; off += maxData) {
            send(out, WRTE, myId, theirId, Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + maxData)));
            while (true) {                                 // wait for the client's OKAY for this WRTE
                Msg m = read(in);
                if (m.cmd == OKAY && m.arg1 == myId) break;
                if (m.cmd == CLSE && m.arg1 == myId) { closedByClient = true; break; }
                pending.add(m);
            }
        }
        if (!closedByClient) pause(20);
        send(out, CLSE, myId, theirId, null);             // ends the stream, or answers the client's CLSE
        afterExec(x);
    }

    private static Msg read(InputStream in) throws IOException {
        byte[] h = in.readNBytes(24);
        if (h.length < 24) throw new EOFException();
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        int cmd = b.getInt(), arg0 = b.getInt(), arg1 = b.getInt(), len = b.getInt(), sum = b.getInt();
        if (b.getInt() != ~cmd || len < 0 || len > 1 << 20) throw new IOException("bad ADB header");
        byte[] data = in.readNBytes(len);
        if (data.length < len) throw new EOFException();
        if (sum != 0 && sum != checksum(data)) throw new IOException("bad ADB checksum");
        return new Msg(cmd, arg0, arg1, data);
    }

    private static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        byte[] d = data == null ? new byte[0] : data;
        ByteBuffer b = ByteBuffer.allocate(24 + d.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(d.length).putInt(checksum(d)).putInt(~cmd).put(d);
        out.write(b.array());
        out.flush();
    }

    private static int checksum(byte[] data) {
        int sum = 0;
        for (byte x : data) sum += x & 0xff;              // the sum of the unsigned payload bytes
        return sum;
    }

    private byte[] newToken() {
        byte[] t = new byte[20];
        random.nextBytes(t);
        return t;
    }

    // ---------------------------------------------------------------- RSA keys

    /** Public key payload: base64(len, n0inv, modulus[len], rr[len], exponent; LE words) " user@host\0". */
    private static Key parseKey(byte[] payload) {
        try {
            String text = new String(payload, StandardCharsets.US_ASCII);
            byte[] raw = Base64.getMimeDecoder().decode(text.split("[\\s\\x00]+")[0]);
            ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            int words = b.getInt();
            if (words <= 0 || words > 1024 || raw.length < 12 + 8 * words) return null;
            b.getInt();                                                // n0inv
            byte[] mod = new byte[4 * words];
            b.get(mod);
            for (int i = 0, j = mod.length - 1; i < j; i++, j--) {     // little-endian -> big-endian
                byte t = mod[i]; mod[i] = mod[j]; mod[j] = t;
            }
            b.position(b.position() + 4 * words);                      // rr
            return new Key(new BigInteger(1, mod), BigInteger.valueOf(b.getInt() & 0xffffffffL));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The client encrypts PKCS#1 v1.5 padding + SHA-1 DigestInfo + token with its private key. */
    private boolean verify(byte[] token, byte[] sig) {
        for (Key k : trustedKeys) {
            int len = (k.modulus.bitLength() + 7) / 8;
            BigInteger s = new BigInteger(1, sig);
            if (sig.length != len || s.compareTo(k.modulus) >= 0) continue;
            byte[] m = s.modPow(k.exponent, k.modulus).toByteArray();
            byte[] got = new byte[len];
            int n = Math.min(len, m.length);
            System.arraycopy(m, m.length - n, got, len - n, n);
            byte[] want = new byte[len];
            int tail = SHA1_DIGEST_INFO.length + token.length;
            want[1] = 1;
            Arrays.fill(want, 2, len - tail - 1, (byte) 0xff);
            System.arraycopy(SHA1_DIGEST_INFO, 0, want, len - tail, SHA1_DIGEST_INFO.length);
            System.arraycopy(token, 0, want, len - token.length, token.length);
            if (Arrays.equals(got, want)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- shell

    private Exec exec(String line) {
        Exec x = new Exec();
        for (String part : line.split(";")) {
            String[] a = part.trim().split("\\s+");
            if (!a[0].isEmpty()) x.out.append(command(a, x));
        }
        return x;
    }

    private String command(String[] a, Exec x) {
        switch (a[0]) {
            case "settings": return settings(a);
            case "appops": return appops(a);
            case "pm": return pm(a);
            case "getprop": return (a.length > 1 ? props.getOrDefault(a[1], "") : "") + "\n";
            case "setprop":
                if (a.length < 3) return "usage: setprop NAME VALUE\n";
                if (a[1].startsWith("ctl.") && a[2].equals("adbd")) {   // init's service control
                    x.restart |= a[1].equals("ctl.restart");
                    x.stop |= a[1].equals("ctl.stop");
                    x.start |= a[1].equals("ctl.start");
                } else {
                    props.put(a[1], rest(a, 2));
                }
                return "";
            case "stop": x.stop |= a.length > 1 && a[1].equals("adbd"); return "";
            case "start": x.start |= a.length > 1 && a[1].equals("adbd"); return "";
            case "echo": return rest(a, 1) + "\n";
            default: return "/system/bin/sh: " + a[0] + ": inaccessible or not found\n";
        }
    }

    private String settings(String[] a) {
        String usage = "usage: settings get|put|delete system|secure|global KEY [VALUE]\n";
        if (a.length < 4 || !a[2].matches("system|secure|global")) return usage;
        String key = a[2] + "/" + a[3];
        switch (a[1]) {
            case "get": return settings.getOrDefault(key, "null") + "\n";
            case "put":
                if (a.length < 5) return usage;
                settings.put(key, rest(a, 4));
                return "";
            case "delete": return "Deleted " + (settings.remove(key) == null ? 0 : 1) + " rows\n";
            default: return usage;
        }
    }

    private String appops(String[] a) {
        boolean get = a.length >= 4 && a[1].equals("get"), set = a.length >= 5 && a[1].equals("set");
        if (!get && !set) return "usage: appops get PACKAGE OP | appops set PACKAGE OP MODE\n";
        if (!packages.contains(a[2])) return "Error: Unknown package: " + a[2] + "\n";
        String key = a[2] + "/" + a[3];
        if (get) return appops.containsKey(key) ? a[3] + ": " + appops.get(key) + "\n" : "No operations.\n";
        if (!a[4].matches("allow|ignore|deny|default|foreground")) return "Error: Mode " + a[4] + " is not valid\n";
        appops.put(key, a[4]);
        return "";
    }

    private String pm(String[] a) {
        String sub = a.length > 1 ? a[1] : "";
        if (sub.equals("grant") && a.length >= 4) {
            if (!packages.contains(a[2])) {
                return "Exception occurred while executing 'grant':\n"
                        + "java.lang.IllegalArgumentException: Unknown package: " + a[2] + "\n";
            }
            grants.computeIfAbsent(a[2], p -> ConcurrentHashMap.newKeySet()).add(a[3]);
            return "";
        }
        if (sub.equals("install")) {
            String installer = null, path = null;
            for (int i = 2; i < a.length; i++) {
                if (a[i].equals("-i") && i + 1 < a.length) installer = a[++i];
                else if (!a[i].startsWith("-")) path = a[i];
            }
            if (path == null) return "Error: must either specify a package size or an APK file\n";
            try {
                Path p = Path.of(path);
                if (Files.isRegularFile(p) && Files.size(p) > 0) {
                    installs.add(path + " installer=" + installer);
                    return "Success\n";
                }
            } catch (IOException | RuntimeException unreadable) { /* fails below */ }
            return "Failure [INSTALL_FAILED_INVALID_APK]\n";
        }
        return "Unknown command: " + sub + "\n";
    }

    // ---------------------------------------------------------------- helpers

    private static String rest(String[] a, int from) {
        return String.join(" ", Arrays.asList(a).subList(Math.min(from, a.length), a.length));
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void quietClose(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) { /* already gone */ }
    }
}
