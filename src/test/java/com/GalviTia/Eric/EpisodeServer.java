/*
 * Runs a local HTTP server on loopback port 8173 that answers from the pages map, which starts
 * with the three sample episodes and which a test can extend before requesting. Every request is
 * counted, and a path not in the map gets a 404 with no body. While hold is set, each body is sent
 * in two halves with a wait on that latch between them, so a download can be observed part way
 * through.
 */
package com.GalviTia.Eric;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Serves the sample episodes (and whatever else a test puts in pages) on localhost:8173. */
class EpisodeServer implements AutoCloseable {

    static final String BASE = "http://localhost:8173/";

    /** path -> { content type, body } */
    final Map<String, String[]> pages = new HashMap<>();
    final AtomicInteger requests = new AtomicInteger();
    /** While set, a body is sent in two halves with this latch awaited between them. */
    volatile CountDownLatch hold;
    private final HttpServer server;

    EpisodeServer() throws IOException {
        for (int i = 1; i <= 3; i++)
            pages.put("/episode" + i + ".mp3", new String[] { "audio/mpeg", "ID3 sample episode " + i });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8173), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String[] page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page != null ? page[1].getBytes("UTF-8") : new byte[0];
            if (page != null)
                exchange.getResponseHeaders().set("Content-Type", page[0]);
            // A length of -1 tells HttpServer that no body follows the 404; for 200 the full byte
            // length is declared up front, so the two halves must add up to it.
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // hold is read once, so a test that clears it mid-request cannot split one body
                // across both branches.
                CountDownLatch latch = hold;
                if (latch != null) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    // The result of the wait is ignored: after ten seconds the second half is
                    // written anyway. For an odd length such as 21 bytes, the halves are 10 and
                    // 11.
                    latch.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
