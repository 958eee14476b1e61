/*
 * Stand-in for the BirdieSync desktop program, which is not part of this project. It holds no
 * sync logic: it connects to the app (USB mode: to the app's listener on 127.0.0.1:58928; Wi-Fi
 * mode: it listens on 127.0.0.1:58927, where the app's host setting points), does the handshake
 * on the Operation and Notification channels, answers keep-alives, prints what arrives on the
 * Notification channel, and sends what is typed on standard input, printing each reply.
 *
 * Run: java stubs/desktop/Desktop.java usb [legacy] | wifi [HOSTNAME ...]
 *
 * With "legacy" (the app's legacy mode), the USB channels are plain TCP and the handshake is the
 * 4-byte magic alone, with no response.
 *
 * In Wi-Fi mode it also answers the app's host discovery probes (UDP 58929 on 127.0.0.1) with one
 * reply per HOSTNAME (default DESKTOP), each naming 127.0.0.1.
 *
 * Input lines:
 *   ClassName name=value name=value ...   a serialized request; a value @file is the file's text,
 *                                         @@file is the file's bytes in Base64
 *   file path                             a serialized request read whole from a file
 *   raw source-version VERSION [SECONDS]  GET_SOURCE_VERSION (SECONDS: the desktop's clock)
 *   raw information [TEXT]                GET_INFORMATION with TEXT as its data
 *   raw registration PAYLOAD              SET_REGISTRATION
 *   raw additional                        GET_ADDITIONAL_INFORMATION
 *   quit
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.regex.*;
import javax.net.SocketFactory;
import javax.net.ssl.*;

public class Desktop {
    static final int RAW = 0, SERIALIZED = 1, KEEP_ALIVE = 2;
    static final String[] STATES = {"NR (not registered)", "RA (registered)", "RT (trial)", "TE (trial expired)"};

    /** One framed channel: 8-byte header (type, length; little-endian ints), then the body. */
    static class Channel {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Channel(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
        }

        synchronized void send(int type, byte[] body) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            writeInt(frame, type);
            writeInt(frame, body.length);
            frame.write(body);
            out.write(frame.toByteArray());
            out.flush();
        }

        int[] header() throws IOException {
            byte[] header = new byte[8];
            in.readFully(header);
            return new int[] {readInt(header, 0), readInt(header, 4)};
        }

        byte[] body(int length) throws IOException {
            byte[] body = new byte[length];
            in.readFully(body);
            return body;
        }

        byte[] receive(int expectedType) throws IOException {
            int[] header = header();
            if (header[0] != expectedType)
                throw new IOException("Expected message type " + expectedType + ", got " + header[0]);
            return body(header[1]);
        }
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        for (int shift = 0; shift < 32; shift += 8)
            out.write(value >>> shift);
    }

    static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    static long readLong(byte[] data, int offset) {
        return (readInt(data, offset) & 0xffffffffL) | ((long) readInt(data, offset + 4) << 32);
    }

    static void writeBytes(ByteArrayOutputStream out, byte[] value) {
        writeInt(out, value.length);
        out.write(value, 0, value.length);
    }

    /** Reads the RAW structures: ints and length-prefixed byte arrays or UTF-8 strings. */
    static class Reader {
        final byte[] data;
        int offset;

        Reader(byte[] data) {
            this.data = data;
        }

        int readInt() {
            int value = Desktop.readInt(data, offset);
            offset += 4;
            return value;
        }

        byte[] readBytes() {
            int length = readInt();
            if (length < 0)
                return null;
            byte[] value = Arrays.copyOfRange(data, offset, offset + length);
            offset += length;
            return value;
        }

        String readString() {
            byte[] value = readBytes();
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }
    }

    static byte[] handshakeRequest(String sessionId, int kind) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, 1064865884);
        writeBytes(out, "1.0.0.0".getBytes(StandardCharsets.UTF_8));
        writeBytes(out, sessionId.getBytes(StandardCharsets.UTF_8));
        writeInt(out, kind);
        writeInt(out, 2); // USB
        writeInt(out, -1);
        return out.toByteArray();
    }

    static byte[] handshakeResponse() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, 0);
        writeBytes(out, new byte[0]);
        writeBytes(out, new byte[0]);
        return out.toByteArray();
    }

    static SSLContext tls(boolean server) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        TrustManager[] trustAll = {new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
        }};
        KeyManager[] keys = null;
        if (server) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get("stubs/desktop/desktop.p12"))) {
                store.load(in, "desktop".toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, "desktop".toCharArray());
            keys = factory.getKeyManagers();
        }
        context.init(keys, trustAll, null);
        return context;
    }

    static Channel operation;
    static Channel notification;

    static void connect(String mode, boolean legacy) throws Exception {
        if (mode.equals("usb")) {
            SocketFactory factory = legacy ? SocketFactory.getDefault() : tls(false).getSocketFactory();
            String session = UUID.randomUUID().toString();
            Channel[] channels = new Channel[2];
            for (int kind = 0; kind < 2; kind++) {
                channels[kind] = new Channel(factory.createSocket("127.0.0.1", 58928));
                if (legacy) {
                    channels[kind].out.write(Arrays.copyOf(handshakeRequest(session, kind), 4));
                    System.out.println("Handshake " + (kind == 0 ? "operation" : "notification") + ": legacy magic sent");
                    continue;
                }
                channels[kind].send(RAW, handshakeRequest(session, kind));
                Reader response = new Reader(channels[kind].receive(RAW));
                System.out.println("Handshake " + (kind == 0 ? "operation" : "notification") + ": status " + response.readInt());
            }
            operation = channels[0];
            notification = channels[1];
        } else {
            SSLServerSocket server = (SSLServerSocket) tls(true).getServerSocketFactory()
                    .createServerSocket(58927, 2, InetAddress.getByName("127.0.0.1"));
            System.out.println("Listening on 127.0.0.1:58927");
            while (operation == null || notification == null) {
                Channel channel = new Channel(server.accept());
                Reader request = new Reader(channel.receive(RAW));
                int magic = request.readInt();
                request.readString();
                request.readString();
                int kind = request.readInt();
                channel.send(RAW, handshakeResponse());
                System.out.println("Handshake " + (kind == 0 ? "operation" : "notification") + ": magic " + (magic == 1064865884 ? "ok" : magic));
                if (kind == 0)
                    operation = channel;
                else
                    notification = channel;
            }
            server.close();
        }
    }

    /** Prints what the app sends on the Notification channel and answers its keep-alives. */
    static void listenToNotifications() {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    int[] header = notification.header();
                    if (header[0] == KEEP_ALIVE) {
                        notification.send(KEEP_ALIVE, new byte[0]);
                        System.out.println("[keep-alive answered]");
                    } else {
                        byte[] body = notification.body(header[1]);
                        System.out.println("NOTIFICATION:\n" + (header[0] == SERIALIZED ? text(body) : Arrays.toString(body)));
                    }
                }
            } catch (IOException e) {
                System.out.println("Notification channel closed: " + e.getMessage());
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** The reply text, with each Base64 serializedObject shown decoded below it. */
    static String text(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("<serializedObject>([A-Za-z0-9+/=]{8,})</serializedObject>").matcher(text);
        if (matcher.find())
            text += "\n--- serializedObject decoded:\n" + new String(Base64.getDecoder().decode(matcher.group(1)), StandardCharsets.UTF_8);
        return text;
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** ClassName name=value ... as the serialized text of that request. */
    static String serialize(String line) throws IOException {
        List<String> words = new ArrayList<>();
        Matcher matcher = Pattern.compile("(\\S+=\"[^\"]*\"|\\S+)").matcher(line);
        while (matcher.find())
            words.add(matcher.group(1));
        StringBuilder text = new StringBuilder("<object class = \"" + words.get(0) + "\">\n");
        for (String word : words.subList(1, words.size())) {
            int equals = word.indexOf('=');
            String name = word.substring(0, equals);
            String value = word.substring(equals + 1);
            if (value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            String element;
            if (value.startsWith("@@"))
                element = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(value.substring(2))));
            else if (value.startsWith("@"))
                element = new String(Files.readAllBytes(Paths.get(value.substring(1))), StandardCharsets.UTF_8);
            else if (value.equals("null"))
                element = "<skipped/>";
            else
                element = escape(value);
            text.append("\t<").append(name).append(">").append(element).append("</").append(name).append(">\n");
        }
        return text.append("</object>\n").toString();
    }

    static void request(byte[] body, boolean idsFollow) throws IOException {
        operation.send(SERIALIZED, body);
        int[] header = operation.header();
        String reply = text(operation.body(header[1]));
        System.out.println("REPLY:\n" + reply);
        if (idsFollow && reply.contains("<code>0</code>")) {
            byte[] block = operation.receive(RAW);
            StringBuilder ids = new StringBuilder("IDS:");
            for (int offset = 0; offset + 12 <= block.length; offset += 12)
                ids.append(" ").append(readInt(block, offset)).append("(v").append(readLong(block, offset + 4)).append(")");
            System.out.println(ids);
        }
    }

    static void raw(String[] words) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (words[1]) {
            case "source-version": {
                long now = words.length > 3 ? Long.parseLong(words[3]) : System.currentTimeMillis() / 1000;
                writeInt(out, 4);
                writeInt(out, (int) now);
                writeInt(out, (int) now);
                writeBytes(out, words[2].getBytes(StandardCharsets.UTF_8));
                writeInt(out, (int) now);
                operation.send(RAW, out.toByteArray());
                Reader reply = new Reader(operation.receive(RAW));
                System.out.println("PROTOCOL: " + reply.readInt() + " " + reply.readInt() + " " + reply.readInt()
                        + " app " + reply.readString() + " needs " + reply.readString());
                break;
            }
            case "information": {
                writeInt(out, 1);
                operation.send(RAW, out.toByteArray());
                operation.send(RAW, (words.length > 2 ? words[2] : "").getBytes(StandardCharsets.UTF_8));
                int state = new Reader(operation.receive(RAW)).readInt();
                System.out.println("STATE: " + STATES[state]);
                if (state == 1)
                    System.out.println("RESPONSE: " + Arrays.toString(operation.receive(RAW)));
                break;
            }
            case "registration": {
                writeInt(out, 5);
                writeBytes(out, words[2].getBytes(StandardCharsets.UTF_8));
                operation.send(RAW, out.toByteArray());
                System.out.println("STATE: " + STATES[new Reader(operation.receive(RAW)).readInt()]);
                break;
            }
            case "additional": {
                writeInt(out, 2);
                operation.send(RAW, out.toByteArray());
                Reader reply = new Reader(operation.receive(RAW));
                int state = reply.readInt();
                int seconds = reply.readInt();
                byte[] payload = reply.readBytes();
                System.out.println("STATE: " + STATES[state] + ", date " + new Date(seconds * 1000L)
                        + (payload != null && payload.length >= 4 ? ", days left " + readInt(payload, 0) : ""));
                break;
            }
            default:
                System.out.println("Unknown raw request " + words[1]);
        }
    }

    /** Answers each discovery probe (A8 59 B6 4C) with a HostDiscoveryResponse per host name. */
    static void answerDiscovery(List<String> names) throws IOException {
        DatagramSocket socket = new DatagramSocket(58929, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[64];
            while (true) {
                try {
                    DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                    socket.receive(probe);
                    if (probe.getLength() != 4 || (buffer[0] & 0xff) != 0xA8 || (buffer[1] & 0xff) != 0x59)
                        continue;
                    for (String name : names) {
                        byte[] reply = ("<object class = \"HostDiscoveryResponse\">\n\t<hostname>" + escape(name) + "</hostname>\n"
                                + "\t<ipAddresses class = \"list\" numberOfItems = \"1\">\n\t\t<item class = \"IpAddress\" itemNumber = \"0\">\n"
                                + "\t\t\t<ipAddress>127.0.0.1</ipAddress>\n\t\t</item>\n\t</ipAddresses>\n</object>\n").getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                    }
                    System.out.println("[discovery probe answered]");
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args[0].equals("wifi"))
            answerDiscovery(args.length > 1 ? Arrays.asList(args).subList(1, args.length) : Arrays.asList("DESKTOP"));
        connect(args.length > 0 ? args[0] : "wifi", args.length > 1 && args[0].equals("usb") && args[1].equals("legacy"));
        listenToNotifications();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            try {
                String[] words = line.split("\\s+");
                if (words[0].equals("quit"))
                    break;
                else if (words[0].equals("raw"))
                    raw(words);
                else if (words[0].equals("file"))
                    request(Files.readAllBytes(Paths.get(words[1])), words.length > 2);
                else if (words[0].equals("SetStatusRequest")) // the app answers status with no reply
                    operation.send(SERIALIZED, serialize(line).getBytes(StandardCharsets.UTF_8));
                else
                    request(serialize(line).getBytes(StandardCharsets.UTF_8), words[0].equals("GetAllObjectIdsRequest"));
            } catch (Exception e) {
                System.out.println("ERROR: " + e);
                if (e instanceof IOException)
                    break;
            }
        }
        operation.socket.close();
        notification.socket.close();
    }
}
