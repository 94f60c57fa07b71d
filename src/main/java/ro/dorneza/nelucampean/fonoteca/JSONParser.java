package ro.dorneza.nelucampean.fonoteca;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Fetches one API answer. A body that is not JSON gives null, a request that fails gives an empty
 * object; nothing is thrown.
 */
public class JSONParser {

    private static final OkHttpClient client = new OkHttpClient();

    public JSONObject getJSONFromUrl(String url) {
        String body;
        try {
            Request request = new Request.Builder().url(url).build();
            body = client.newCall(request).execute().body().string();
        } catch (IOException | RuntimeException e) {
            Log.d("JSONParser", "request failed: " + e);
            return new JSONObject();
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            Log.d("JSONParser", "not JSON: " + e.getMessage());
            return null;
        }
    }
}
