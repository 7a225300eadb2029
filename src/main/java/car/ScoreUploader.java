/*
 * Sends one race result to a score server as an HTTP POST, with every statistic in the URL query
 * string and a replay file attached as a multipart body only for non-manual runs. Each call
 * creates, uses and shuts down its own client, so uploads share no connection state.
 */
package car;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class ScoreUploader {

    /**
     * The reply body is drained and discarded, so a caller learns of a failed upload only through
     * an exception.
     */
    protected static void uploadScore(File replayFile, String userName, String trackName, double laptime, double drifttime,
            double driftdistance, long uploadTime, double collisionCounter, double topspeed,
            boolean manual) throws MalformedURLException, IOException {
        HttpClient httpclient = new DefaultHttpClient();
        // Sets the request protocol to HTTP/1.1.
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        // Numbers and the boolean become text through string concatenation, so laptime .213 turns
        // into "0.213" and manual true into "true". Each value is then UTF-8 URL-encoded, so
        // spaces or ampersands in a user or track name cannot split the query.
        String getters = "?fluffyteddybear=" + URLEncoder.encode(userName, "utf-8") + "&"
                + "raceline=" + URLEncoder.encode(trackName, "utf-8") + "&"
                + "thejuice=" + URLEncoder.encode(laptime + "", "utf-8") + "&"
                + "thefast=" + URLEncoder.encode(drifttime + "", "utf-8") + "&"
                + "thefurious=" + URLEncoder.encode(driftdistance + "", "utf-8") + "&"
                + "fistbump=" + URLEncoder.encode(collisionCounter + "", "utf-8") + "&"
                + "redline=" + URLEncoder.encode(topspeed + "", "utf-8") + "&"
                + "pinkmist=" + URLEncoder.encode(manual + "", "utf-8") + "&"
                + "apocalypse=" + URLEncoder.encode(uploadTime + "", "utf-8");

        // The scores.url system property overrides the default endpoint. The query string is
        // appended as is, so a configured URL must not already contain a '?'.
        HttpPost httppost = new HttpPost(System.getProperty("scores.url", "http://scores.example/scores.php") + getters);
        // A manual run, or a run with no replay, sends a POST with no body and carries only the
        // query parameters.
        if (replayFile != null && !manual) {
            //bestand aan het request toevoegen
            MultipartEntity mpEntity = new MultipartEntity();
            // The replay goes up as a text/csv file part under the form field uploadedfile.
            ContentBody cbFile = new FileBody(replayFile, "text/csv");
            mpEntity.addPart("uploadedfile", cbFile);
            httppost.setEntity(mpEntity);
        }
        try {
            //request verzenden
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            //opruimen
            if (resEntity != null) {
                // Reading the rest of the entity frees the connection before the shutdown in the
                // finally block.
                resEntity.consumeContent();
            }
        } finally {
            // Each call builds its own client, so it is shut down here to release its
            // connections, also when the request fails.
            httpclient.getConnectionManager().shutdown();
        }
    }

    private static void main(String[] args) {
        try {
            // Uses a manual run with a null replay, so only the query string is sent.
            uploadScore(null, "testuser", "testtrack", .213, 65.03, 789.123, 789456132, 9283, 2, true);
        } catch (MalformedURLException ex) {
            Logger.getLogger(ScoreUploader.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ScoreUploader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
