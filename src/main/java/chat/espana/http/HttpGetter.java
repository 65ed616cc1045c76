/*
 * Fetches a URL with HTTP GET and returns the whole body as text, or null on failure. Errors are
 * only logged, so callers must treat null as the failure signal.
 */
package chat.espana.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpGetter {

    private static final String TAG = HttpGetter.class.getSimpleName();

    /**
     * Reads line by line and appends '\n' after each line, so line endings become '\n' and a
     * non-empty body always ends with one. Returns null if reading breaks off. The stream is
     * closed in every case.
     */
    private String readStream(InputStream is) {

        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        String line;

        try {
            while ((line = br.readLine()) != null) {
                total.append(line).append('\n');
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // A body cut short is no answer.
            return null;
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return total.toString();
    }

    public String get(String request) {

        String response = null;

        try {

            URL url = new URL(request);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            // process the response.
            response = readStream(new BufferedInputStream(connection.getInputStream()));
        }
        catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        }
        catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        }
        catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        // Still null here if any step threw.
        return response;
    }
}
