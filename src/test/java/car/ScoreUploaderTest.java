/*
 * Calls ScoreUploader.uploadScore against a ScoreInbox and checks each query value and the body,
 * then checks that a refused connection comes out as an IOException.
 */
package car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/** The score's values travel in the query string, the replay as the part "uploadedfile". */
public class ScoreUploaderTest {

    @Test
    public void sendsEveryValueAndTheReplayOnlyForAControllersLap() throws Exception {
        File replay = File.createTempFile("replay", ".csv");
        replay.deleteOnExit();
        // One replay row of eight semicolon-separated numbers, the format RaceTest parses.
        Files.write(replay.toPath(), "15;380.0;0.0;15.0;0.0;0.0;0.0;1.0\n".getBytes("UTF-8"));
        try (ScoreInbox inbox = new ScoreInbox()) {
            // The spaces and & in the name must survive query encoding; the int and double
            // arguments come back in double form, e.g. 61234 as "61234.0" and 1500 as "1500.0",
            // while the long 1700000000 keeps its integer form.
            ScoreUploader.uploadScore(replay, "Jan de & Vries", "texas1024", 61234, 1500, 12.5, 1700000000L, 99.5, 151.25, false);
            ScoreInbox.Score score = inbox.next(10);
            assertEquals("Jan de & Vries", score.values.get("fluffyteddybear"));
            assertEquals("texas1024", score.values.get("raceline"));
            assertEquals("61234.0", score.values.get("thejuice"));
            assertEquals("1500.0", score.values.get("thefast"));
            assertEquals("12.5", score.values.get("thefurious"));
            assertEquals("99.5", score.values.get("fistbump"));
            assertEquals("151.25", score.values.get("redline"));
            assertEquals("false", score.values.get("pinkmist"));
            assertEquals("1700000000", score.values.get("apocalypse"));
            assertTrue(score.body.contains("name=\"uploadedfile\""));
            assertTrue(score.body.contains("15;380.0;0.0;15.0;0.0;0.0;0.0;1.0"));

            // With the last argument true, pinkmist reads "true" and the body is empty, so no
            // replay part is sent.
            ScoreUploader.uploadScore(replay, "Jan", "texas1024", 61234, 0, 0, 1700000000L, 0, 0, true);
            score = inbox.next(10);
            assertEquals("true", score.values.get("pinkmist"));
            assertEquals("", score.body);
        }
    }

    @Test(expected = IOException.class)
    public void throwsWhenNoServerListens() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("scores.url", "http://localhost:" + port + "/scores.php");
        try {
            ScoreUploader.uploadScore(null, "Jan", "texas1024", 1, 0, 0, 1, 0, 0, true);
        } finally {
            // Clearing the property keeps the refused URL from reaching later tests.
            System.clearProperty("scores.url");
        }
    }
}
