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
    /** Pause before answering, so a test can act before the first byte. */
    volatile long answerDelayMs = 0L;
    /** Bytes after which a request without Range is cut short, its full length announced; 0 for never. */
    volatile int cutAfter = 0;
    private final HttpServer server;

    FileHost(int size) throws IOException {
        content = new byte[size];
        // A repeating pattern instead of zeros, so a resume from the wrong offset fails the byte
        // comparison.
        for (int i = 0; i < size; i++) content[i] = (byte) (i * 31 + 7);
        // Port 0 takes any free port; url() reads the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Recorded before the delay, so a request counts even if the client gives up while
            // waiting.
            ranges.add(range == null ? "" : range);
            try {
                Thread.sleep(answerDelayMs);
            } catch (InterruptedException ignored) {
            }
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            referer = exchange.getRequestHeaders().getFirst("Referer");
            int from = 0;
            // Range is honoured only when If-Range matches the ETag. Otherwise the whole file is
            // sent from 0 with 200.
            if (range != null && "\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-Range"))) {
                // Keeps the digits of "bytes=N-", so only an open-ended range is understood.
                from = Integer.parseInt(range.replaceAll("\\D", ""));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            }
            exchange.getResponseHeaders().set("ETag", "\"v1\"");
            if (status != 200) {
                // Length -1 sends headers only, with no body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            // The cut applies only to requests without Range, so a resume always reaches the end.
            int end = range == null && cutAfter > 0 ? cutAfter : size;
            // The announced length is size - from even when the loop stops at cutAfter, so the
            // client sees a short body.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, size - from);
            try (OutputStream output = exchange.getResponseBody()) {
                for (int offset = from; offset < end; offset += 1024) {
                    output.write(content, offset, Math.min(1024, end - offset));
                    output.flush();
                    if (delayPerKibMs > 0) Thread.sleep(delayPerKibMs);
                }
            } catch (InterruptedException ignored) {
                // An IOException reaches the server, which drops the connection: a cut-short body ends there.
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
