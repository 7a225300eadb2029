/*
 * Serves /scores.php on a free localhost port and queues each request it gets, so a test can wait
 * for the next upload. Constructing it points the scores.url system property at this server; close
 * stops the server and clears the property, so it belongs in try-with-resources.
 */
package car;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Takes the score POSTs of a test on localhost and hands them to it. */
class ScoreInbox implements AutoCloseable {

    static class Score {
        final Map<String, String> values = new HashMap<String, String>();
        String body;
    }

    private final HttpServer server;
    private final LinkedBlockingQueue<Score> scores = new LinkedBlockingQueue<Score>();

    ScoreInbox() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/scores.php", exchange -> {
            Score score = new Score();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                // The limit of 2 keeps any = inside a value; only values are URL-decoded, keys
                // stay raw.
                score.values.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            score.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Length -1 answers 200 with no body; the score is queued only after the exchange is
            // closed.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            scores.add(score);
        });
        server.start();
        System.setProperty("scores.url", "http://localhost:" + server.getAddress().getPort() + "/scores.php");
    }

    Score next(int seconds) throws InterruptedException {
        return scores.poll(seconds, TimeUnit.SECONDS);
    }

    public void close() {
        server.stop(0);
        System.clearProperty("scores.url");
    }
}
