/*
 * PharmacyServer: a stand-in for the pharmacy's server and its counter, for trying and testing
 * the RxPad signature pad. It is NOT the real pharmacy product. It speaks only the pad's side of
 * the protocol, as the pad's own code defines it (tcp/deliverySocket.java, tcp/pickupSocket.java,
 * pickup/signActivity.java), it never grants a licence, and it listens on or connects to
 * 127.0.0.1 only. Plain Java 17, no dependencies.
 *
 * Server mode:   java -cp target/classes pharmacy.PharmacyServer serve <port> <datafile> [version]
 *   Serves pad sessions one after another until killed. Port 0 picks a free port. The version
 *   answered to the pad's V packet is 1.06 by default; it may be any from 1.04 on (the script
 *   layout the pad reads with singleScriptObject.fromTcp_1_04, and 10-digit Rx numbers).
 *   1.04 tells the pad not to recover from drops; 1.05 and later let it reconnect and send 'f'.
 *
 * Counter mode:  java -cp target/classes pharmacy.PharmacyServer pickup <port> <devicename> <text>
 *   Connects to the pad's pickup port, sends the text (a two-character "\n" becomes a line
 *   break), then waits for the customer's signature, cancel or close. Exit code 0 only when a
 *   signature came back.
 *
 * Data file (plain ASCII, one record per line, fields separated by '|'; blank lines and lines
 * starting with '#' are skipped; trailing empty fields may be left out). Records are sent in
 * file order on every C (check) packet:
 *   F|patrec|site|rx|fill|partial|drug|strength|form|qty|days|amount|name|address|address2|city|state|zip|phone|cell|ltcf|email|flags
 *   D|rx|fill
 * F is a script to fill on the pad, D a script to delete from it. patrec, site, rx, fill and
 * partial are digits (at most 8, 4, 10, 2, 2), zero-padded when sent. amount is like 12.50.
 * flags is up to three Y/N letters: pickup ID required, ID qualifier required, HIPAA required.
 * patrec, rx, fill and name are required. See scripts.txt beside this file.
 */
package pharmacy;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class PharmacyServer {
    static final String DEFAULT_VERSION = "1.06";
    static final int IDLE_TIMEOUT_MS = 120_000;

    /** Width of each F field, in the order of the data file and of fromTcp_1_04 (356 chars). */
    static final int[] F_WIDTHS = {8, 4, 10, 2, 2, 40, 15, 5, 4, 3, 8, 40, 40, 40, 40, 2, 10, 12, 12, 6, 50, 3};
    static final String[] F_NAMES = {"patrec", "site", "rx", "fill", "partial", "drug", "strength", "form",
            "qty", "days", "amount", "name", "address", "address2", "city", "state", "zip", "phone", "cell",
            "ltcf", "email", "flags"};

    /** Next record to send to a pad (device name + serial), so an 'f' after a drop resumes there. */
    static final Map<String, Integer> resumeAt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length >= 3 && args[0].equals("serve")) {
            String version = args.length > 3 ? args[3] : DEFAULT_VERSION;
            if (!version.matches("\\d\\.\\d{1,7}") || Float.parseFloat(version) < 1.04f) {
                usage("version must look like 1.06 and be 1.04 or later");
            }
            try {
                loadPackets(Path.of(args[2])); // fail at start on a bad data file
            } catch (IllegalArgumentException | IOException e) {
                usage("data file " + args[2] + ": " + (e instanceof IOException ? e.toString() : e.getMessage()));
            }
            serve(Integer.parseInt(args[1]), Path.of(args[2]), version);
        } else if (args.length == 4 && args[0].equals("pickup")) {
            System.exit(pickup(Integer.parseInt(args[1]), args[2], args[3].replace("\\n", "\n")));
        } else {
            usage(null);
        }
    }

    static void usage(String problem) {
        if (problem != null) System.err.println(problem);
        System.err.println("usage: PharmacyServer serve <port> <datafile> [version]");
        System.err.println("       PharmacyServer pickup <port> <devicename> <text>");
        System.exit(2);
    }

    static void say(String line) {
        System.out.println(line);
    }

    // ---------------------------------------------------------------- server mode

    /** For tests in the same JVM: serves on a free port on a daemon thread and returns the port. */
    public static int start(Path data, String version) throws IOException {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> { try { serve(server, data, version); } catch (IOException ignored) { } });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    static void serve(int port, Path data, String version) throws IOException {
        serve(new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1")), data, version);
    }

    static void serve(ServerSocket listener, Path data, String version) throws IOException {
        try (ServerSocket server = listener) {
            say("listening on 127.0.0.1:" + server.getLocalPort() + " version " + version + " data " + data);
            for (;;) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(IDLE_TIMEOUT_MS);
                    say("session start " + s.getRemoteSocketAddress());
                    session(s, data, version);
                } catch (IOException e) {
                    say("session error: " + e);
                }
                say("session end");
            }
        }
    }

    /** Handles the pad's packets until it sends E or closes (deliverySocket.java). */
    static void session(Socket s, Path data, String version) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        OutputStream out = s.getOutputStream();
        for (;;) {
            int type = in.read();
            if (type < 0) {
                say("closed by pad");
                return;
            }
            switch (type) {
                case 'V' -> { // WriteVPacket: "V" + "1.05" + 5 spaces, reads 10 chars back
                    String padVersion = text(in, 9).trim();
                    send(out, "V" + padRight(version, 9));
                    say("V pad " + padVersion + ", answered " + version);
                }
                case 'L' -> { // WriteLPacket: device(6) + serial(16), then ReadASCIIAck
                    String id = text(in, 22);
                    send(out, "N");
                    say("L device '" + id.substring(0, 6).trim() + "' serial '" + id.substring(6).trim()
                            + "': licence refused (N)");
                }
                case 'C', 'f' -> sendScripts(in, out, (char) type, text(in, 22), data);
                case 'R' -> readR(in, out);
                case 'H' -> { // WriteHPacket: date(8) time(4) patrec(8), then ReadASCIIAck
                    String h = text(in, 20);
                    say("H date " + h.substring(0, 8).trim() + " time " + h.substring(8, 12).trim()
                            + " patient " + h.substring(12).trim());
                    ack(out, "H");
                }
                case 'S' -> {
                    readPoints(in);
                    ack(out, "S");
                }
                case 'X' -> say("X " + text(in, 1024).trim().replace("\n", " / ")); // WriteXPacket
                case 'E' -> { // WriteEPacket
                    say("E from pad");
                    return;
                }
                default -> {
                    say("unknown packet '" + (char) type + "' (" + type + "), closing");
                    return;
                }
            }
        }
    }

    /**
     * C (check) starts from the first record, f (recover after a drop) from the first one the pad
     * has not acknowledged. Each F or D goes in one write and waits for the pad's 'A'
     * (ReadFPacket / ReadDPacket), because the pad reads each packet with a single socket read.
     */
    static void sendScripts(DataInputStream in, OutputStream out, char type, String id, Path data)
            throws IOException {
        String who = id.substring(0, 6).trim() + "/" + id.substring(6).trim();
        say(type + " device '" + id.substring(0, 6).trim() + "' serial '" + id.substring(6).trim() + "'");
        List<String> packets;
        try {
            packets = loadPackets(data);
        } catch (IllegalArgumentException | IOException e) {
            send(out, "X" + padRight("Data file: " + e.getMessage(), 64));
            say("X sent: data file " + e.getMessage());
            return;
        }
        int next = type == 'C' ? 0 : resumeAt.getOrDefault(who, 0);
        resumeAt.put(who, next);
        for (; next < packets.size(); next++) {
            String p = packets.get(next);
            send(out, p);
            String what = p.charAt(0) == 'F'
                    ? "F rx " + p.substring(13, 23) + " fill " + p.substring(23, 25) + " patient " + p.substring(1, 9)
                    + " " + p.substring(102, 142).trim()
                    : "D rx " + p.substring(1, 11) + " fill " + p.substring(11, 13);
            int a = in.read();
            if (a != 'A') {
                say(what + " sent, no ack (" + (a < 0 ? "closed" : "got '" + (char) a + "'") + ")");
                return;
            }
            say(what + " acked");
            resumeAt.put(who, next + 1);
        }
        send(out, "E");
        resumeAt.remove(who);
        say("E sent after " + packets.size() + " records");
    }

    /** WriteRPacket: date(8) time(4) id(20) name(20) counseling(1) relation(2) count(3), then per
     *  script rx(10) fill(2), then id type(2); the pad then waits for 'A'. */
    static void readR(DataInputStream in, OutputStream out) throws IOException {
        String r = text(in, 58);
        int count = Integer.parseInt(r.substring(55, 58));
        StringBuilder rx = new StringBuilder();
        for (int i = 0; i < count; i++) {
            String one = text(in, 12);
            rx.append(' ').append(one, 0, 10).append('.').append(one, 10, 12);
        }
        String idType = text(in, 2);
        char c = r.charAt(52);
        String counsel = c == 'Y' ? "yes" : c == 'R' ? "refused" : c == 'N' ? "no" : "?";
        say("R date " + r.substring(0, 8).trim() + " time " + r.substring(8, 12).trim()
                + " name '" + r.substring(32, 52).trim() + "' id '" + r.substring(12, 32).trim()
                + "' idtype '" + idType.trim() + "' relation '" + r.substring(53, 55).trim()
                + "' counseling " + c + " (" + counsel + ") scripts " + count + ":" + rx);
        ack(out, "R");
    }

    static void ack(OutputStream out, String what) throws IOException {
        send(out, "A");
        say("A sent for " + what);
    }

    /** Builds every F and D packet of the data file, in file order. */
    static List<String> loadPackets(Path file) throws IOException {
        List<String> packets = new ArrayList<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) continue;
            try {
                if (!StandardCharsets.US_ASCII.newEncoder().canEncode(line)) {
                    throw new IllegalArgumentException("not plain ASCII");
                }
                String[] f = line.split("\\|", -1);
                if (f[0].equals("F")) {
                    packets.add(fPacket(Arrays.copyOfRange(f, 1, f.length)));
                } else if (f[0].equals("D") && f.length == 3) {
                    packets.add("D" + digits(f[1], 10, "rx", true) + digits(f[2], 2, "fill", true));
                } else {
                    throw new IllegalArgumentException("expected F|... or D|rx|fill");
                }
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("line " + lineNo + ": " + e.getMessage());
            }
        }
        return packets;
    }

    /** Lays the fields out as singleScriptObject.fromTcp_1_04 reads them. */
    static String fPacket(String[] given) {
        if (given.length > F_NAMES.length) throw new IllegalArgumentException("too many fields");
        String[] f = Arrays.copyOf(given, F_NAMES.length);
        StringBuilder sb = new StringBuilder("F");
        for (int i = 0; i < F_NAMES.length; i++) {
            String v = f[i] == null ? "" : f[i].trim();
            int w = F_WIDTHS[i];
            if (i < 5) { // patrec, site, rx, fill, partial
                sb.append(digits(v, w, F_NAMES[i], i == 0 || i == 2 || i == 3));
            } else if (F_NAMES[i].equals("amount")) { // 6 digits + 2 implied decimals
                if (!v.matches("\\d{0,6}(\\.\\d{0,2})?")) throw new IllegalArgumentException("bad amount '" + v + "'");
                String[] parts = (v + ".").split("\\.", -1);
                sb.append(digits(parts[0], 6, "amount", false)).append(padRight(parts[1], 2).replace(' ', '0'));
            } else if (F_NAMES[i].equals("flags")) { // ID required, ID qualifier required, HIPAA
                if (!v.matches("[YN]{0,3}")) throw new IllegalArgumentException("flags must be up to 3 of Y/N");
                sb.append(padRight(v, 3).replace(' ', 'N'));
            } else {
                if (v.length() > w) throw new IllegalArgumentException(F_NAMES[i] + " longer than " + w);
                if (F_NAMES[i].equals("name") && v.isEmpty()) throw new IllegalArgumentException("name is empty");
                sb.append(padRight(v, w));
            }
        }
        return sb.toString(); // 'F' + 356 chars
    }

    static String digits(String v, int width, String name, boolean required) {
        v = v.trim();
        if (v.isEmpty() && required) throw new IllegalArgumentException(name + " is empty");
        if (!v.matches("\\d{0," + width + "}")) throw new IllegalArgumentException(name + " must be at most " + width + " digits");
        return "0".repeat(width - v.length()) + v;
    }

    // ---------------------------------------------------------------- counter mode

    /** pickupSocket.GetText reads 'D' + device(6) + length(3) + text and answers 'A', or 'X' +
     *  64 chars for a wrong device; then the pad sends S (SendSignature), R (WriteReset) or C
     *  (WriteCancel, from signActivity.finish). */
    public static int pickup(int port, String device, String message) throws IOException {
        byte[] text = message.getBytes(StandardCharsets.US_ASCII);
        if (device.length() > 6 || text.length > 999) usage("device name is at most 6 chars, text at most 999");
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            send(out, "D" + padRight(device, 6) + String.format("%03d", text.length) + message);
            say("D sent device '" + device + "' text length " + text.length);
            int r = in.read();
            if (r == 'X') {
                say("X " + text(in, 64).trim());
                return 1;
            } else if (r != 'A') {
                say(r < 0 ? "closed by pad" : "unexpected '" + (char) r + "'");
                return 1;
            }
            say("A text shown on pad, waiting for customer");
            int t = in.read();
            switch (t) {
                case 'S' -> {
                    readPoints(in);
                    send(out, "A");
                    say("A sent for S");
                    return 0;
                }
                case 'R' -> say("R customer cancelled the signature");
                case 'C' -> say("C pad closed");
                case 'X' -> say("X " + text(in, 64).trim());
                case -1 -> say("closed by pad");
                default -> say("unexpected '" + (char) t + "'");
            }
            return 1;
        }
    }

    // ---------------------------------------------------------------- shared

    /** 'S' + count(3) + count x (short x, short y), big-endian; y + 16000 marks a stroke's first
     *  point (deliverySocket.WriteSPacket, pickupSocket.SendSignature). */
    static void readPoints(DataInputStream in) throws IOException {
        int count = Integer.parseInt(text(in, 3).trim());
        StringBuilder first = new StringBuilder();
        int strokes = 0;
        for (int i = 0; i < count; i++) {
            int x = in.readShort();
            int y = in.readShort();
            boolean starts = y >= 16000 || y < -16000; // the pad's short may have wrapped
            if (starts) {
                y = (short) (y - 16000);
                strokes++;
            }
            if (i < 5) first.append(' ').append(starts ? "*" : "").append('(').append(x).append(',').append(y).append(')');
        }
        say("S points " + count + " strokes " + strokes + " first" + first + (count > 5 ? " ..." : ""));
    }

    static String text(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.US_ASCII);
    }

    static void send(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    static String padRight(String s, int width) {
        return s.length() >= width ? s.substring(0, width) : s + " ".repeat(width - s.length());
    }
}
