/*
 * Fetches tweets on the IntentService worker thread and announces progress through broadcasts. A
 * START broadcast goes out first, then the JSON array from a fixed URL is read and turned into
 * Tweet objects. The list is stored in a static LRU cache keyed by the query. Finally a STOP
 * broadcast on success, or an UNABLE broadcast after any caught failure, carries the same query so
 * receivers can call getTweets.
 */
package nl.privavan.twitter;

import android.app.IntentService;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchService extends IntentService {

    public static final String START_LOADING_TWEETS = "nl.privavan.twitter.START_LOADING_TWEETS";
    public static final String STOP_LOADING_TWEETS = "nl.privavan.twitter.STOP_LOADING_TWEETS";
    public static final String UNABLE_TO_LOAD_TWEETS = "nl.privavan.twitter.UNABLE_TO_LOAD_TWEETS";

    public static final String SEARCH_QUERY = "query"; // parameter

    /**
     * The request URL is fixed; the search query keys only the cache and the broadcasts, and never
     * reaches the request.
     */
    private static final String SEARCH_URL = "http://tweets.example/user/exampleuser";

    public static final String TAG = "Twitter_lib";

    // Cache element should be accessible by the search loader
    public static LruCache<String, ArrayList<Tweet>> cache = new LruCache<>(25);

    public SearchService() {
        super("nl.privavan.twitter.SearchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String searchQuery = intent.getStringExtra(SEARCH_QUERY);
        if (searchQuery == null) {
            // Thrown before any broadcast, so receivers get no START for an intent without a
            // query.
            throw new IllegalArgumentException("Twitter SearchService requires a search query in the intent.");
        }
               
        Log.d(TAG, "Broadcast start loading tweets");
        sendBroadcast(new Intent(START_LOADING_TWEETS).putExtra(SEARCH_QUERY, searchQuery));
        
        AndroidHttpClient client = null;
        try {
            String url = SEARCH_URL;
            client = AndroidHttpClient.newInstance("Sample Twitter lib");
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);

            // Get the response
            char[] buf = new char[65536];
            // The body is read in chunks of up to 65536 chars until read returns -1, so responses
            // larger than the buffer are read in full.
            StringBuilder sb = new StringBuilder();
            Reader reader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
            int read;
            try {
                do {
                    read = reader.read(buf, 0, buf.length);
                    if (read > 0) sb.append(buf, 0, read);
                } while (read >= 0);
            } finally {
                reader.close();
            }
            String strResponse = sb.toString();
            // The body must be a top-level JSON array; an object or malformed text raises
            // JSONException and leads to the UNABLE broadcast.
            JSONArray array = new JSONArray(strResponse);
            ArrayList<Tweet> tweets = new ArrayList<Tweet>();
            for (int i = 0; i < array.length(); i++) {
                // The ParseException catch below can only come from this constructor, since it is
                // the sole call in the try block that can throw it.
                tweets.add(new Tweet(array.getJSONObject(i)));
            }

            // Place in cache
            cache.put(searchQuery, tweets);
            
            // Broadcast that we're done
            Log.d(TAG, "Broadcast stop loading tweets");
            sendBroadcast(new Intent(STOP_LOADING_TWEETS)
                .putExtra(SEARCH_QUERY, searchQuery));
            // Returning here skips the UNABLE broadcast below while the finally block still closes
            // the client.
            return;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Encoding problem", e);
        } catch (IOException e) {
            Log.e(TAG, "IO problem", e);
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception", e);
        } catch (ParseException e) {
            Log.e(TAG, "Dateparsing problem", e);
        } finally {
            // Closed on every path, a failed request or read included.
            if (client != null) client.close();
        }

        Log.d(TAG, "Broadcast unable to load tweets");
        sendBroadcast(new Intent(UNABLE_TO_LOAD_TWEETS)
            .putExtra(SEARCH_QUERY, searchQuery));
    }
    
    /**
     * Returns null when the query was never loaded, failed, or has been evicted from the cache.
     */
    public static ArrayList<Tweet> getTweets(String s) {
        return cache.get(s);
    }
}
