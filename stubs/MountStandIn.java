// A plain stand-in for the telescope mount, its WiFi module and the devices behind it (the
// hardware, not rebuilt), for trying and testing the program on this machine. It listens on a
// loopback address only and sends its heartbeat to 127.0.0.1.
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Run: {@code java stubs/MountStandIn.java [--address 127.0.0.x] [--module AMW007|AMW106|AMW006|SKYQLINK]
 * [--volumes DIR]}. Tests create it in-process, call {@link #start()} and {@link #stop()}, and
 * read or set the public fields.
 */
public class MountStandIn {
    public volatile String moduleVersion = "1.2.0";
    public final byte[] pic18Memory = new byte[65536];
    /** When not empty, each PIC18 write is answered with the polled code; only code 2 stores. */
    public final Queue<Integer> pic18Codes = new ConcurrentLinkedQueue<Integer>();
    public volatile int plusBootVersion = (1 << 24) | (0 << 16) | 5;
    public volatile boolean plusSerialization = true;
    public volatile int plusMinWrite = 8, plusEraseBlock = 4096, plusMaxData = 256;
    /** The last image received whole. */
    public volatile byte[] plusImage;
    /** Data bytes of each DATA packet received since the last PROGRAM START. */
    public final List<Integer> plusPacketSizes = Collections.synchronizedList(new ArrayList<Integer>());
    public volatile int cameraVersion = (1 << 24) | (0 << 16) | 0;

    private static final int HEARTBEAT_PORT = 55555;
    private static final int PIC18 = 0x12, CAMERA = 0xB4;

    private final String address;
    private final String module;
    /** AMW007 and AMW106: port 3000 too, and their own command-mode answers. */
    private final boolean zentri;
    private final File volumes;
    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
    private DatagramSocket heartbeatSocket;
    private Thread heartbeatThread;
    private volatile boolean running, heartbeatOn;
    /** The most recently accepted port-2000 connection: sync frames go there. */
    private volatile AuxConnection current;
    /** The thread sending sync frames; it stops as soon as it is no longer this one. */
    private volatile Thread syncThread;

    /** PROGRAM START state of the Plus boot loader, used only inside the synchronized plus(). */
    private long plusStart = -1, plusAnnounced;
    private ByteArrayOutputStream plusReceived = new ByteArrayOutputStream();

    private volatile boolean driveOn;
    private volatile byte[] keptStarsense;
    private volatile long cameraSilentUntil;

    public MountStandIn(String address, String module, File volumes) {
        String m = module.toUpperCase();
        if (!Arrays.asList("AMW007", "AMW106", "AMW006", "SKYQLINK").contains(m))
            throw new IllegalArgumentException("unknown module: " + module);
        this.address = address;
        this.module = m;
        this.zentri = m.equals("AMW007") || m.equals("AMW106");
        this.volumes = volumes;
        Arrays.fill(pic18Memory, (byte) 0xFF);
    }

    static void log(String s) {
        System.out.println("[stand-in] " + s);
    }

    /** Binds the servers and the heartbeat socket, starts the threads and returns. */
    public void start() throws IOException {
        InetAddress ip = InetAddress.getByName(address);
        if (!ip.isLoopbackAddress())
            throw new IOException("the stand-in only listens on loopback addresses, not " + address);
        running = true;
        try {
            listen(ip, 2000);
            if (zentri)
                listen(ip, 3000);
            heartbeatSocket = new DatagramSocket(new InetSocketAddress(ip, 0));
        } catch (IOException e) {
            stop();
            throw e;
        }
        heartbeatOn = true;
        heartbeatThread = daemon(new Runnable() {
            public void run() {
                byte[] payload = ascii("heartbeat " + module);
                while (running) {
                    try {
                        if (heartbeatOn)
                            heartbeatSocket.send(new DatagramPacket(payload, payload.length,
                                    InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), HEARTBEAT_PORT));
                    } catch (IOException e) {
                        if (running)
                            log("heartbeat not sent: " + e);
                    }
                    if (!pause(1000))
                        return;
                }
            }
        }, "stand-in heartbeat");
    }

    /** Stops the heartbeat and sync, closes the server sockets and every connection. */
    public void stop() {
        running = false;
        heartbeatOn = false;
        syncThread = null;
        if (heartbeatThread != null)
            heartbeatThread.interrupt();
        for (ServerSocket s : servers)
            closeQuietly(s);
        closeClients(true);
        if (heartbeatSocket != null)
            heartbeatSocket.close();
        log("stopped");
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Sleeps; false when interrupted. */
    private static boolean pause(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /**
     * Closes every open connection. With reset, the connections are reset rather than closed in
     * order, so that no half-closed socket keeps a new stand-in from binding the same address.
     */
    private void closeClients(boolean reset) {
        for (Socket s : clients.toArray(new Socket[0])) {
            try {
                if (reset)
                    s.setSoLinger(true, 0);
            } catch (IOException e) {
                // closed already
            }
            closeQuietly(s);
        }
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private void listen(InetAddress ip, final int port) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        servers.add(server);
        server.bind(new InetSocketAddress(ip, port));
        daemon(new Runnable() {
            public void run() {
                while (running) {
                    final Socket s;
                    try {
                        s = server.accept();
                    } catch (IOException e) {
                        return;
                    }
                    clients.add(s);
                    if (!running) {
                        closeQuietly(s);
                        return;
                    }
                    log("port " + port + ": connection from " + s.getRemoteSocketAddress());
                    daemon(new Runnable() {
                        public void run() {
                            try {
                                if (port == 2000)
                                    new AuxConnection(s).run();
                                else
                                    serveText(s);
                            } catch (IOException e) {
                                // the connection is gone
                            } finally {
                                closeQuietly(s);
                                clients.remove(s);
                                log("port " + port + ": connection closed");
                            }
                        }
                    }, "stand-in port " + port);
                }
            }
        }, "stand-in accept " + port);
    }

    // ---- port 3000: the module's own text commands ----

    private void serveText(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            if (b != '\r' && b != '\n') {
                line.append((char) b);
                continue;
            }
            String cmd = line.toString().trim();
            line.setLength(0);
            if (cmd.length() == 0)
                continue;
            log("port 3000 command: " + cmd);
            String answer = "Unknown command";
            if (cmd.equals("version"))
                answer = (module.equals("AMW007") ? "AMW007 " : "ZENTRI-AMW106 ") + moduleVersion;
            else if (cmd.equals("get wlan.network.status"))
                answer = "2";
            else if (cmd.equals("get wlan.info"))
                answer = "down";
            else if (cmd.equals("exit"))
                answer = "OK";
            else if (cmd.startsWith("ota ") && module.equals("AMW007")) {
                ota(in, out, cmd.substring(4).trim());
                return;
            }
            out.write(ascii(answer + "\r\n"));
            out.flush();
        }
    }

    private void ota(InputStream in, OutputStream out, String version) throws IOException {
        heartbeatOn = false;
        log("OTA update to " + version + ": heartbeat stopped");
        out.write(ascii("OTA update to " + version + " started\r\n"));
        out.flush();
        pause(200);
        // Read what is left (say the LF after the CR): closing with unread input would reset the
        // connection, and the program could lose the answer.
        while (in.available() > 0)
            in.read();
        closeClients(false);
        log("module restarting: every connection closed, no heartbeat for 2 s");
        pause(2000);
        if (!running)
            return;
        moduleVersion = version;
        log("module restarted with version " + version);
        heartbeatOn = true;
    }

    // ---- port 2000: the aux bus behind the module ----

    /** One port-2000 connection: parses AUX frames, Plus frames and text. */
    private class AuxConnection {
        final Socket socket;
        final OutputStream out;
        volatile boolean commandMode;

        AuxConnection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                log("port 2000: write failed: " + e.getMessage());
                closeQuietly(socket);
            }
        }

        void run() throws IOException {
            current = this;
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                StringBuilder line = new StringBuilder();
                int dollars = 0, b;
                while ((b = in.read()) >= 0) {
                    if (b == 0x3B || b == 0x3C) {
                        // An AUX frame has one length byte, a Plus frame two (little-endian).
                        int head = b == 0x3B ? 1 : 2;
                        byte[] h = new byte[head];
                        in.readFully(h);
                        int len = le(h, 0, head);
                        byte[] f = new byte[len + head + 2];
                        f[0] = (byte) b;
                        System.arraycopy(h, 0, f, 1, head);
                        in.readFully(f, head + 1, len + 1);
                        if (!checksumOk(f) || (b == 0x3B && len < 3))
                            log("frame dropped (bad checksum or length): " + hex(f, 0, Math.min(f.length, 32)));
                        else if (b == 0x3B)
                            aux(this, f);
                        else
                            plus(this, Arrays.copyOfRange(f, 3, f.length - 1));
                    } else if (!commandMode) {
                        dollars = b == '$' ? dollars + 1 : 0;
                        if (dollars == 3) {
                            dollars = 0;
                            commandMode = true;
                            line.setLength(0);
                            log("command mode entered");
                            send(ascii(zentri ? ">" : "CMD\r\n"));
                        }
                    } else if (b == '\r' || b == '\n') {
                        String cmd = line.toString().trim();
                        line.setLength(0);
                        if (cmd.length() > 0)
                            command(cmd);
                    } else {
                        line.append((char) b);
                    }
                }
            } finally {
                if (current == this)
                    current = null;
            }
        }

        void command(String cmd) {
            log("command mode: " + cmd);
            String answer;
            if (cmd.equals("exit")) {
                commandMode = false;
                answer = zentri ? "Exit\r\n" : "EXIT\r\n";
                log("command mode left");
            } else if (zentri && cmd.startsWith("set uart.baud 1 ")) {
                log("bridge serial rate reset to " + cmd.substring(16).trim());
                answer = "Success\r\n>";
            } else if (zentri) {
                answer = "Unknown command\r\n>";
            } else if (cmd.equals("ver")) {
                answer = module.equals("AMW006") ? "Celestron WiFi Accessory " + moduleVersion + "\r\n"
                        : "WiFly Ver 2.45\r\n";
            } else {
                answer = "Unknown command\r\n";
            }
            send(ascii(answer));
        }
    }

    /** True when the bytes after the start byte, checksum included, sum to 0 (mod 256). */
    static boolean checksumOk(byte[] f) {
        int sum = 0;
        for (int i = 1; i < f.length; i++)
            sum += f[i] & 0xFF;
        return (sum & 0xFF) == 0;
    }

    /** Returns start, body..., checksum (low byte of minus the sum of the body). */
    static byte[] withChecksum(int start, byte[] body) {
        byte[] f = new byte[body.length + 2];
        f[0] = (byte) start;
        int sum = 0;
        for (int i = 0; i < body.length; i++) {
            f[i + 1] = body[i];
            sum += body[i] & 0xFF;
        }
        f[f.length - 1] = (byte) -sum;
        return f;
    }

    static String hex(byte[] b, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++)
            sb.append(String.format("%02X ", b[i] & 0xFF));
        return sb.toString().trim();
    }

    static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--)
            v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    static void putLe(byte[] b, int off, int v, int n) {
        for (int i = 0; i < n; i++)
            b[off + i] = (byte) (v >> (8 * i));
    }

    static String versionText(int v) {
        return ((v >> 24) & 0xFF) + "." + ((v >> 16) & 0xFF) + "." + (v & 0xFFFF);
    }

    // ---- AUX devices ----

    /** Replies from the request's destination to its source, with the same command. */
    private static void auxReply(AuxConnection c, byte[] request, byte... params) {
        byte[] body = new byte[4 + params.length];
        body[0] = (byte) (3 + params.length);
        body[1] = request[3];
        body[2] = request[2];
        body[3] = request[4];
        System.arraycopy(params, 0, body, 4, params.length);
        c.send(withChecksum(0x3B, body));
    }

    private void aux(AuxConnection c, byte[] f) {
        int dst = f[3] & 0xFF, cmd = f[4] & 0xFF;
        byte[] params = Arrays.copyOfRange(f, 5, f.length - 1);
        if (dst == PIC18)
            pic18(c, f, cmd, params);
        else if (dst == CAMERA)
            camera(c, f, cmd, params);
        else
            log(String.format("AUX frame to 0x%02X ignored (no such device)", dst));
    }

    private void pic18(AuxConnection c, byte[] f, int cmd, byte[] p) {
        if (cmd == 0x86) {
            log("PIC18 boot loader: start programming");
            auxReply(c, f, (byte) 2);
        } else if (cmd == 0x87 && p.length >= 4) {
            int at = 2 * (((p[0] & 0xFF) << 8) | (p[1] & 0xFF));
            Integer polled = pic18Codes.poll();
            int code = polled == null ? 2 : polled.intValue();
            if (code != 2)
                log(String.format("PIC18 write at byte address 0x%04X answered with code %d", at, code));
            else if (at + 1 < pic18Memory.length) {
                pic18Memory[at] = p[2];
                pic18Memory[at + 1] = p[3];
            }
            auxReply(c, f, (byte) code);
        } else if (cmd == 0x88) {
            auxReply(c, f, (byte) 2);
            int count = 0, low = -1, high = -1;
            for (int i = 0; i < pic18Memory.length; i++) {
                if (pic18Memory[i] != (byte) 0xFF) {
                    count++;
                    low = low < 0 ? i : low;
                    high = i;
                }
            }
            log(String.format("PIC18 boot loader left: %d bytes not 0xFF, from 0x%04X to 0x%04X", count,
                    Math.max(low, 0), Math.max(high, 0)));
            if (low >= 0)
                log("PIC18 memory from 0x" + Integer.toHexString(low) + ": "
                        + hex(pic18Memory, low, Math.min(low + 32, pic18Memory.length)));
        } else {
            log(String.format("PIC18 command 0x%02X not handled", cmd));
        }
    }

    private void camera(AuxConnection c, byte[] f, int cmd, byte[] p) {
        if (System.currentTimeMillis() < cameraSilentUntil) {
            log(String.format("camera is rebooting: command 0x%02X not answered", cmd));
            return;
        }
        File dir = new File(volumes, "CELESTRON");
        if (cmd == 0xFE) {
            int v = cameraVersion;
            log("camera version requested: " + versionText(v));
            auxReply(c, f, (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v);
        } else if (cmd == 0xF6 && p.length == 0) {
            auxReply(c, f, (byte) (driveOn ? 1 : 0));
        } else if (cmd == 0xF6 && p[0] == 1) {
            driveOn = true;
            keptStarsense = null;
            if (!dir.mkdirs() && !dir.isDirectory())
                log("could not create " + dir);
            log("camera drive on: " + dir);
            auxReply(c, f, (byte) 1);
        } else if (cmd == 0xF6 && p[0] == 0) {
            driveOn = false;
            File image = new File(dir, "starsense");
            if (image.isFile())
                keptStarsense = read(image);
            log("camera drive off: " + (image.isFile() ? "kept starsense, " + image.length() + " bytes"
                    : "no starsense file") + ", " + dir + " deleted");
            delete(dir);
            auxReply(c, f, (byte) 0);
        } else if (cmd == 0x9E) {
            log("camera boot swap: silent for 1 s");
            cameraSilentUntil = System.currentTimeMillis() + 1000;
            daemon(new Runnable() {
                public void run() {
                    pause(1000);
                    bootSwapDone();
                }
            }, "stand-in camera reboot");
        } else {
            log(String.format("camera command 0x%02X not handled", cmd));
        }
    }

    private void bootSwapDone() {
        byte[] image = keptStarsense;
        File file = new File(new File(volumes, "CELESTRON"), "starsense");
        if (image == null && file.isFile())
            image = read(file);
        if (image == null || image.length < 4) {
            log("camera restarted without a new image: version stays " + versionText(cameraVersion));
            return;
        }
        cameraVersion = ((image[0] & 0xFF) << 24) | ((image[1] & 0xFF) << 16) | ((image[2] & 0xFF) << 8)
                | (image[3] & 0xFF);
        log("camera restarted with version " + versionText(cameraVersion));
    }

    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            log("could not read " + f + ": " + e);
            return null;
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        if (f.exists() && !f.delete())
            log("could not delete " + f);
    }

    // ---- Plus boot loader ----

    private static void plusReply(AuxConnection c, byte... payload) {
        byte[] body = new byte[payload.length + 2];
        putLe(body, 0, payload.length, 2);
        System.arraycopy(payload, 0, body, 2, payload.length);
        c.send(withChecksum(0x3C, body));
    }

    private byte[] dataRequest(int packet) {
        return plusSerialization ? new byte[] {2, 1, (byte) packet, (byte) (packet >> 8)} : new byte[] {2, 1};
    }

    private synchronized void plus(AuxConnection c, byte[] p) {
        int type = p.length > 0 ? p[0] & 0xFF : -1;
        int sub = p.length > 1 ? p[1] & 0xFF : -1;
        if (type == 2 && p.length == 2 && sub == 2) {
            byte[] r = new byte[5];
            r[0] = 1;
            putLe(r, 1, plusBootVersion, 4);
            log("Plus boot loader: version " + versionText(plusBootVersion) + " requested");
            plusReply(c, r);
        } else if (type == 2 && p.length == 2 && sub == 3) {
            byte[] r = new byte[9];
            r[0] = 1;
            putLe(r, 1, plusMinWrite, 2);
            putLe(r, 3, plusEraseBlock, 4);
            putLe(r, 7, plusMaxData, 2);
            log("Plus boot loader: BlockInfo requested");
            plusReply(c, r);
        } else if (type == 2 && p.length == 2 && sub == 4) {
            log("Plus boot loader: serialization " + plusSerialization);
            plusReply(c, (byte) 1, (byte) (plusSerialization ? 1 : 0));
        } else if (type == 5 && p.length == 9) {
            plusStart = le(p, 1, 4) & 0xFFFFFFFFL;
            plusAnnounced = le(p, 5, 4) & 0xFFFFFFFFL;
            plusReceived = new ByteArrayOutputStream();
            plusPacketSizes.clear();
            log(String.format("Plus boot loader: PROGRAM START at 0x%X, %d bytes", plusStart, plusAnnounced));
            plusReply(c, p);
        } else if (type == 6 && p.length == 3) {
            log("Plus boot loader: ERASE, code " + (p[1] & 0xFF) + " " + (p[2] & 0xFF));
            plusReply(c, dataRequest(0));
        } else if (type == 1) {
            data(c, p);
        } else if (type == 2 && p.length == 7 && sub == 7) {
            restart(p);
        } else if (type == 6 && p.length == 1) {
            log("Plus boot loader: ACKNOWLEDGE" + (syncThread != null ? ", sync stopped" : " outside sync ignored"));
            syncThread = null;
        } else {
            log("Plus boot loader: payload not handled: " + hex(p, 0, Math.min(p.length, 16)));
        }
    }

    private void data(AuxConnection c, byte[] p) {
        int off = plusSerialization ? 3 : 1;
        if (plusStart < 0 || p.length < off) {
            log("Plus boot loader: DATA without PROGRAM START, or too short, ignored");
            return;
        }
        int packet = plusSerialization ? le(p, 1, 2) : plusPacketSizes.size();
        if (plusPacketSizes.isEmpty())
            log("Plus boot loader: receiving data");
        plusReceived.write(p, off, p.length - off);
        plusPacketSizes.add(p.length - off);
        if (plusReceived.size() >= plusAnnounced) {
            plusImage = plusReceived.toByteArray();
            log(String.format("image of %d bytes received whole (announced %d) at address 0x%X", plusImage.length,
                    plusAnnounced, plusStart));
            plusStart = -1;
            plusReply(c, (byte) 6);
        } else {
            plusReply(c, dataRequest(packet + 1));
        }
    }

    private void restart(byte[] p) {
        log(String.format("Plus boot loader: restart at 0x%X with update code 0x%02X", le(p, 2, 4), p[6] & 0xFF));
        byte[] image = plusImage;
        if (image != null && image.length >= 4) {
            plusBootVersion = le(image, 0, 4);
            log("Plus boot loader: new version " + versionText(plusBootVersion));
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                sync();
            }
        }, "stand-in sync");
        t.setDaemon(true);
        syncThread = t;
        t.start();
    }

    /** Sends the sync frame every 250 ms until acknowledged, replaced, stopped or 30 s pass. */
    private void sync() {
        Thread me = Thread.currentThread();
        pause(500);
        if (syncThread != me)
            return;
        log("Plus boot loader: sync started");
        byte[] frame = withChecksum(0x3C, new byte[] {2, 0, 2, 0});
        long end = System.currentTimeMillis() + 30000;
        while (syncThread == me && running && System.currentTimeMillis() < end) {
            AuxConnection c = current;
            if (c != null && !c.commandMode && !c.socket.isClosed())
                c.send(frame);
            pause(250);
        }
        if (syncThread == me) {
            syncThread = null;
            log("Plus boot loader: sync stopped, no ACKNOWLEDGE within 30 s");
        }
    }

    public static void main(String[] args) throws Exception {
        String address = "127.0.0.2", module = "AMW007", volumes = "/Volumes";
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (args[i].equals("--address") && value != null)
                address = value;
            else if (args[i].equals("--module") && value != null)
                module = value;
            else if (args[i].equals("--volumes") && value != null)
                volumes = value;
            else {
                System.err.println("usage: java stubs/MountStandIn.java [--address 127.0.0.x]"
                        + " [--module AMW007|AMW106|AMW006|SKYQLINK] [--volumes DIR]");
                System.exit(2);
            }
        }
        MountStandIn standIn = new MountStandIn(address, module, new File(volumes));
        standIn.start();
        log("running at " + address + " as " + standIn.module + ": TCP ports 2000"
                + (standIn.zentri ? " and 3000" : "") + ", heartbeat to 127.0.0.1:" + HEARTBEAT_PORT
                + ", drive folder " + new File(volumes, "CELESTRON"));
        while (true)
            Thread.sleep(60000);
    }
}
