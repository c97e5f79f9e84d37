/*
 * Finds the title of the programme on air for a stream URL shaped like an Xtream Codes panel's. It
 * does this by calling the panel's get_short_epg action. URLs that don't match cost nothing.
 * Matching ones are fetched on one worker thread, and the callback runs on the main thread only
 * when a current listing is found.
 */
package com.obdadex.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The programme on air now, from the short EPG of a live stream's Xtream Codes panel. */
final class ShortEpg {

    interface Callback {
        void onProgram(String title);
    }

    /** http://host:port/[live/]user/pass/ID[.ext] */
    private static final Pattern XTREAM =
        Pattern.compile("(http://[^/]+)/(?:live/)?([^/]+)/([^/]+)/(\\d+)(?:\\.\\w+)?");

    /**
     * A single worker runs lookups one at a time, in the order they were asked for.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    /** Calls back on the main thread with the title on air now; not at all when there is none. */
    void lookup(String streamUrl, Callback callback) {
        Matcher m = XTREAM.matcher(streamUrl);
        // A URL that doesn't match ends here with no callback.
        if (!m.matches()) return;
        String api = m.group(1) + "/player_api.php?username=" + m.group(2) + "&password=" + m.group(3)
            + "&action=get_short_epg&stream_id=" + m.group(4);
        pool.execute(() -> {
            String title = onAir(api);
            if (title != null) new Handler(Looper.getMainLooper()).post(() -> callback.onProgram(title));
        });
    }

    private static String onAir(String api) {
        try {
            URLConnection connection = new URL(api).openConnection();
            connection.setRequestProperty("User-Agent", PlayerLayer.USER_AGENT);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            JSONArray listings = new JSONObject(body.toString("UTF-8")).getJSONArray("epg_listings");
            // The listing timestamps are in seconds.
            long now = System.currentTimeMillis() / 1000;
            for (int i = 0; i < listings.length(); i++) {
                JSONObject listing = listings.getJSONObject(i);
                // Start is inclusive and stop exclusive, so at a boundary the next programme
                // counts as on air.
                if (listing.getLong("start_timestamp") <= now && now < listing.getLong("stop_timestamp")) {
                    // Titles come Base64 encoded and are read as UTF-8 text.
                    return new String(Base64.decode(listing.getString("title"), Base64.DEFAULT),
                        StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            // A panel that fails answers nothing.
        }
        return null;
    }
}
