// Stand-in for the PC program that Drop pairs with and sends to, which is not part of this
// project. It plays the paired PC on 127.0.0.1: HTTP on PORT (GET /api/list, PUT /api/up saving into
// a folder, its page at /?k=KEY; 403 without the key) and UDP on PORT+1, where "drop-find" is
// answered with {"id", "port", "name"}. Start it alone with
//   java stubs/pc/pc/PcStandIn.java [PORT [KEY [FOLDER]]]
// and it prints its pairing link; tests start the same class in their own JVM.
package pc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.stream.Stream;

public class PcStandIn {
    public final int port;
    public final String key;
    public final Path folder;
    private final HttpServer http;
    private final DatagramSocket udp;

    public PcStandIn(int port, String key, Path folder) throws IOException {
        this.port = port;
        this.key = key;
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", port + 1));
    }

    public String link() {
        return "http://127.0.0.1:" + port + "/?k=" + key;
    }

    public PcStandIn start() {
        http.start();
        Thread t = new Thread(this::answerBeacons, "drop-find");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        udp.close();
        http.stop(0);
    }

    // The first 12 hex characters of the key's SHA-256: how the phone knows its own PC.
    static String idOf(String key) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))).substring(0, 12);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private void answerBeacons() {
        byte[] buf = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (!"drop-find".equals(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8))) continue;
                byte[] reply = ("{\"id\":\"" + idOf(key) + "\",\"port\":" + port + ",\"name\":\"PC stand-in\"}")
                    .getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a bad packet: the loop condition decides
            }
        }
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) {
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String given = path.equals("/") ? query(ex, "k") : ex.getRequestHeaders().getFirst("X-Key");
            if (!key.equals(given)) {
                reply(ex, 403, "text/plain", "Forbidden");
            } else if (path.equals("/api/list") && ex.getRequestMethod().equals("GET")) {
                StringBuilder sb = new StringBuilder();
                for (Path f : files()) {
                    sb.append(sb.length() == 0 ? "" : ",").append("{\"name\":").append(quote(f.getFileName().toString()))
                        .append(",\"size\":").append(Files.size(f)).append('}');
                }
                reply(ex, 200, "application/json", "{\"files\":[" + sb + "]}");
            } else if (path.equals("/api/up") && ex.getRequestMethod().equals("PUT")) {
                String name = query(ex, "name");
                Path dest = folder.resolve(Paths.get(name == null || name.isBlank() ? "file" : name).getFileName());
                try (InputStream in = ex.getRequestBody()) {
                    Files.copy(in, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                reply(ex, 200, "application/json", "{\"ok\":true}");
            } else if (path.equals("/")) {
                StringBuilder sb = new StringBuilder("<!doctype html><title>PC</title><h1>Received on this PC</h1><ul>");
                for (Path f : files()) {
                    sb.append("<li>").append(f.getFileName().toString().replace("&", "&amp;").replace("<", "&lt;")).append("</li>");
                }
                reply(ex, 200, "text/html; charset=utf-8", sb + "</ul>");
            } else {
                reply(ex, 404, "text/plain", "Not found");
            }
        }
    }

    private Path[] files() throws IOException {
        try (Stream<Path> s = Files.list(folder)) {
            return s.filter(Files::isRegularFile).sorted().toArray(Path[]::new);
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        byte[] random = new byte[12];
        new SecureRandom().nextBytes(random);
        String key = args.length > 1 ? args[1] : hex(random);
        Path folder = args.length > 2 ? Files.createDirectories(Paths.get(args[2])) : Files.createTempDirectory("pc-stand-in");
        PcStandIn pc = new PcStandIn(port, key, folder).start();
        System.out.println("PC stand-in: files go to " + folder);
        System.out.println(pc.link());
    }
}
