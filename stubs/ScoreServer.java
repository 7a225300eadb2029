/*
 * Stand-in for the game's score server, which is outside this program. It takes the POST to
 * /scores.php that car.ScoreUploader sends and records each score: the query values as one line
 * of scores.txt, and the multipart part "uploadedfile" (the replay), when there is one, as
 * replay-N.csv beside it, N being the score's line number.
 *
 * Run: java stubs/ScoreServer.java [port] [folder]   (defaults: 8080, the working folder)
 * and start the game with -Dscores.url=http://localhost:PORT/scores.php
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

public class ScoreServer {

    private static final String[][] NAMES = {
        {"fluffyteddybear", "user"}, {"raceline", "track"}, {"thejuice", "laptime"},
        {"thefast", "drifttime"}, {"thefurious", "driftdistance"}, {"fistbump", "collisions"},
        {"redline", "topspeed"}, {"pinkmist", "manual"}, {"apocalypse", "uploadtime"}};

    private static File folder;
    private static int count;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        folder = new File(args.length > 1 ? args[1] : ".");
        File scores = new File(folder, "scores.txt");
        if (scores.exists()) {
            count = Files.readAllLines(scores.toPath()).size();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/scores.php", ScoreServer::store);
        server.start();
        System.out.println("Score server stand-in on http://localhost:" + port + "/scores.php, writing "
                + scores.getAbsolutePath());
    }

    private static synchronized void store(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        count++;
        StringBuilder line = new StringBuilder();
        for (String[] name : NAMES) {
            line.append(name[1]).append('=').append(value(query, name[0])).append('\t');
        }
        byte[] replay = part(body, exchange.getRequestHeaders().getFirst("Content-Type"), "uploadedfile");
        String replayName = "-";
        if (replay != null) {
            replayName = "replay-" + count + ".csv";
            try (FileOutputStream out = new FileOutputStream(new File(folder, replayName))) {
                out.write(replay);
            }
        }
        line.append("replay=").append(replayName);
        try (Writer out = new FileWriter(new File(folder, "scores.txt"), true)) {
            out.write(line + "\n");
        }
        System.out.println("stored score " + count + ": " + line);
        byte[] answer = "ok\n".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** The decoded value of one query parameter, or an empty string. */
    private static String value(String query, String key) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    /** The content of the named part of a multipart/form-data body, or null. */
    private static byte[] part(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.startsWith("multipart/form-data")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String piece : text.split(Pattern.quote("--" + boundary))) {
            int headersEnd = piece.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && piece.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                String content = piece.substring(headersEnd + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
