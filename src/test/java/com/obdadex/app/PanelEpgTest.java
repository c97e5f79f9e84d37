/*
 * Checks the schedule and logo requests PlayerLayer makes to panel.Panel, served from a temporary
 * directory. The first test writes a schedule file and two logo images, then waits for the "Now:"
 * line and for logos in the channel panel rows. The second test records each /player_api.php
 * request. It checks that an HLS URL asks nothing, while a user/password/id URL asks get_short_epg
 * with the player's User-Agent.
 */
package com.obdadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanelEpgTest {

    /**
     * A fresh layer and Host for each test instance.
     */
    private final PlayerLayer layer = TestSupport.layer(new TestSupport.Host());
    private HttpServer server;

    @Test
    public void liveStripShowsNowAndChannelRowsGetLogos() throws Exception {
        File dir = Files.createTempDirectory("panel").toFile();
        // The schedule the panel serves; its first line and leading number match the u, p and 7 in
        // the first channel's URL live/u/p/7.ts.
        Files.write(new File(dir, "schedule.txt").toPath(), "u p\n7 1440 Evening News\n".getBytes());
        for (String n : new String[] {"101", "102"}) {
            // Logos are saved under the names 101 and 102, which channel appends to the server's
            // base URL.
            Files.copy(new File("stubs/panel/data/logos/" + n + ".png").toPath(), new File(dir, n).toPath());
        }
        server = panel.Panel.start(0, dir);
        open(channel("live/u/p/7.ts", "101"), channel("live/u/p/8.ts", "102"));

        // The strip shows the current programme from the schedule.
        assertTrue(TestSupport.until(() -> shown("Now: Evening News").size() == 1, 10000));
        TestSupport.key(layer, KeyEvent.KEYCODE_DPAD_CENTER);
        // Center opens the panel. Each row's name contains its URL path, because TestSupport.item
        // uses the URL as the title, and the row's child 1 is its logo. The wait ends once both
        // logos have loaded.
        assertTrue(TestSupport.until(() -> shown("live/u/p/").stream().filter(name -> ((ImageView)
            ((ViewGroup) name.getParent()).getChildAt(1)).getDrawable() != null).count() == 2, 10000));
    }

    @Test
    public void onlyXtreamStreamUrlsAskTheShortEpg() throws Exception {
        List<String> asked = new ArrayList<>();
        server = panel.Panel.start(0, Files.createTempDirectory("panel").toFile());
        server.createContext("/player_api.php", exchange -> {
            // Stores the path with its query and the User-Agent header of each request, for the
            // exact comparison below.
            asked.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.close();
        });
        // An HLS URL: after 500 ms of real time and 500 ms of looper time, no short-EPG request
        // has been made.
        open(channel("hls/news/index.m3u8", ""));
        Thread.sleep(500);
        TestSupport.run(500);
        assertEquals("[]", asked.toString());

        open(channel("u/p/9", ""));
        assertTrue(TestSupport.until(() -> !asked.isEmpty(), 10000));
        // The path segments u, p and 9 become username, password and stream_id, sent with
        // PlayerLayer's own User-Agent.
        assertEquals("/player_api.php?username=u&password=p&action=get_short_epg&stream_id=9 "
            + PlayerLayer.USER_AGENT, asked.get(0));
    }

    private PlayerLayer.Item channel(String url, String logo) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        PlayerLayer.Item item = TestSupport.item(url, base + url);
        // An empty logo name points the logo at the server root.
        item.logo = base + logo;
        return item;
    }

    private void open(PlayerLayer.Item... items) {
        PlayerLayer.Options options = new PlayerLayer.Options();
        options.arabic = false;
        // Each call opens full screen on the same layer at index 0, in English.
        layer.openFull(Arrays.asList(items), 0, 0, true, null, null, null, options);
    }

    private ArrayList<View> shown(String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches any view whose text contains [text], ignoring case, so a path
        // fragment finds whole URLs.
        layer.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

}
