// TsaStub: a stand-in time-stamp authority (RFC 3161 over HTTP) for tests; no packaged TSA server exists.
// It listens on 127.0.0.1:<port>, takes POSTs of Content-Type application/timestamp-query, hands each
// request to `openssl ts -reply -config <config>`, and answers Content-Type application/timestamp-reply.
// Start: java stubs/TsaStub.java <port> <config>   (e.g. java stubs/TsaStub.java 8318 stubs/tsa/tsa.cnf)
// The shipped config stubs/tsa/tsa.cnf signs with stubs/tsa/tsa.pem/tsa.key (SHA-1, critical timeStamping EKU,
// issued by stubs/tsa/ca.pem). It prints "listening on <port>" once ready; stop it by killing the process.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class TsaStub {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/TsaStub.java <port> <config>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File config = new File(args[1]).getAbsoluteFile();
        File serial = File.createTempFile("tsa-serial", ".txt");
        serial.deleteOnExit();
        Files.writeString(serial.toPath(), "01\n");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, config, serial);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing here ends the exchange even when handle throws before replying, so the
                // client gets a closed connection and no status.
                ex.close();
            }
        });
        server.start();
        System.out.println("listening on " + port);
        System.out.flush();
    }

    // One request at a time (the default executor is a single thread), so the serial file is never shared.
    static void handle(HttpExchange ex, File config, File serial) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (!ex.getRequestMethod().equals("POST")) {
            reply(ex, 405, "text/plain", "POST only\n".getBytes());
            return;
        }
        if (type == null || !type.equalsIgnoreCase("application/timestamp-query")) {
            reply(ex, 415, "text/plain", "expected application/timestamp-query\n".getBytes());
            return;
        }
        File query = File.createTempFile("tsa-query", ".tsq");
        File response = File.createTempFile("tsa-reply", ".tsr");
        try {
            try (InputStream in = ex.getRequestBody()) {
                Files.write(query.toPath(), in.readAllBytes());
            }
            ProcessBuilder pb = new ProcessBuilder("openssl", "ts", "-reply", "-config", config.getPath(),
                    "-queryfile", query.getPath(), "-out", response.getPath());
            // Relative file names inside the config then resolve against the config's own folder,
            // whatever directory the stub was started from.
            pb.directory(config.getParentFile());
            pb.environment().put("TSA_SERIAL", serial.getPath());
            pb.redirectErrorStream(true);
            Process p = pb.start();
            byte[] log = p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                System.err.write(log);
                reply(ex, 500, "text/plain", log);
                return;
            }
            reply(ex, 200, "application/timestamp-reply", Files.readAllBytes(response.toPath()));
        } finally {
            query.delete();
            response.delete();
        }
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
