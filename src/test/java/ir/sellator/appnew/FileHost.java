package ir.sellator.appnew;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A file host on 127.0.0.1 for download tests: serves one file with ETag and byte ranges. */
final class FileHost {
    final byte[] content;
    /** The Range header of each request, "" where there was none. */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    volatile String userAgent;
    volatile String referer;
    volatile int status = 200;
    /** Pause after each 1 KiB written, so a test can act during a download. */
    volatile long delayPerKibMs = 0L;
    private final HttpServer server;

    FileHost(int size) throws IOException {
        content = new byte[size];
        for (int i = 0; i < size; i++) content[i] = (byte) (i * 31 + 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "" : range);
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            referer = exchange.getRequestHeaders().getFirst("Referer");
            int from = 0;
            if (range != null && "\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-Range"))) {
                from = Integer.parseInt(range.replaceAll("\\D", ""));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            }
            exchange.getResponseHeaders().set("ETag", "\"v1\"");
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, size - from);
            try (OutputStream output = exchange.getResponseBody()) {
                for (int offset = from; offset < size; offset += 1024) {
                    output.write(content, offset, Math.min(1024, size - offset));
                    output.flush();
                    if (delayPerKibMs > 0) Thread.sleep(delayPerKibMs);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }
}
