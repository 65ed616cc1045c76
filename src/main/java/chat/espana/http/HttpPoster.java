/*
 * Sends form-encoded key/value pairs with HTTP POST and returns the response body as text, or null
 * on any failure. post writes the encoded body first and only then reads the response. Errors are
 * logged rather than thrown.
 */
package chat.espana.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpPoster {

    private static final String TAG = HttpGetter.class.getSimpleName();

    /**
     * Each line is given a trailing '\n'. A read error returns null, and the stream is closed
     * either way.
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

    /**
     * Encodes each key and value as UTF-8 form data and joins the pairs with '&' in HashMap
     * iteration order, which is unspecified. For example {"a":"b c"} gives "a=b+c", and an empty
     * map gives an empty string.
     */
    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            }
            else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            // A null value makes encode throw, which ends up in post's generic catch and yields a
            // null response.
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    public String post(String urlString, HashMap<String, String> data) {
        String response = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both the connect wait and the read wait are capped at 15 seconds; hitting either
            // throws an IOException that is caught below.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            // Enabling output is what allows a request body to be written.
            connection.setDoOutput(true);

            // send request.
            OutputStream writer = connection.getOutputStream();
            BufferedWriter output = new BufferedWriter(new OutputStreamWriter(writer, "UTF-8"));
            output.write(encodeParams(data));
            output.flush();
            // The body must be flushed and closed before getInputStream, since reading the
            // response is what completes the request.
            output.close();
            writer.close();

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
        return response;
    }
}
