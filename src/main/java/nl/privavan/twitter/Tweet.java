/*
 * Parses one tweet from its JSON object: the text, the author's screen_name from the nested user
 * object, and created_at as a Date.
 */
package nl.privavan.twitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tweet of a search result: its text, author and date.
 */
public class Tweet {

    public final String text;
    public final String author;
    public final Date date;

    public Tweet(JSONObject json) throws JSONException, ParseException {
        text = json.getString("text");
        author = json.getJSONObject("user").getString("screen_name");
        // Locale.US lets English day and month names parse on any device, for example "Wed Aug 27
        // 13:08:45 +0000 2008". A differently shaped string throws ParseException, and a missing
        // key throws JSONException.
        date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(json.getString("created_at"));
    }
}
