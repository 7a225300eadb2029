/*
 * Runs a full automatic race of BasicController on texas1024 without a display and checks the
 * upload that the game sends to a local ScoreInbox. The inbox is opened first, so scores.url
 * points at it when the game starts, and it closes last, after the game is stopped.
 */
package car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import control.BasicController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RaceTest {

    /** BasicController laps texas1024 and its score and replay arrive. */
    @Test
    public void basicControllerLapsTheTrackAndUploadsItsScore() throws Exception {
        try (ScoreInbox inbox = new ScoreInbox()) {
            RaceCar app = Headless.start(new RaceCar("race tester", "texas1024", new BasicController(), false));
            ScoreInbox.Score score;
            try {
                // Waits up to 300 s; null means no score arrived in that time.
                score = inbox.next(300);
                assertNotNull("no score uploaded", score);
                assertTrue(Headless.hudNumber(app, "Lap finished: ") > 0);
            } finally {
                app.stop();
            }
            // The fourth constructor argument was false, and the upload reports pinkmist as
            // "false"; thejuice only needs to be positive and redline above 100.
            assertEquals("race tester", score.values.get("fluffyteddybear"));
            assertEquals("texas1024", score.values.get("raceline"));
            assertEquals("false", score.values.get("pinkmist"));
            assertTrue(Double.parseDouble(score.values.get("thejuice")) > 0);
            assertTrue(Double.parseDouble(score.values.get("redline")) > 100);

            // the replay travels as the part "uploadedfile": rows of 8 numbers, times rising
            assertTrue(score.body.contains("name=\"uploadedfile\""));
            List<double[]> rows = new ArrayList<double[]>();
            for (String line : score.body.split("\r?\n")) {
                String[] cells = line.split(";");
                // Only lines with exactly eight cells count as replay rows, which leaves out the
                // multipart boundaries and part headers around them.
                if (cells.length == 8) {
                    double[] row = new double[8];
                    for (int i = 0; i < 8; i++) {
                        row[i] = Double.parseDouble(cells[i]);
                    }
                    rows.add(row);
                }
            }
            assertTrue(rows.size() > 100);
            for (int i = 1; i < rows.size(); i++) {
                assertTrue(rows.get(i)[0] > rows.get(i - 1)[0]);
            }
            // the start pixel (892, 527) is world (380, 15)
            assertEquals(380, rows.get(0)[1], 3);
            assertEquals(15, rows.get(0)[3], 3);
        }
    }
}
