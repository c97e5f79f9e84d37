/*
 * Plays media through a full-screen PlayerLayer under Robolectric, served over HTTP from a
 * temporary folder or read from a test resource file. It checks three cases: a finished play
 * reports its duration and exits, a missing file shows the layer's error text without exiting, and
 * the preferred subtitle language is the one ticked in the subtitle menu.
 */
package com.obdadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** ExoEngine under PlayerLayer: media over HTTP from the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExoEngineTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer server;
    private final TestSupport.Host host = new TestSupport.Host();
    private final PlayerLayer.Options options = new PlayerLayer.Options();

    @Before
    public void serve() throws Exception {
        TestSupport.wav(dir.getRoot(), "a.wav", 2);
        // served() reads back the port this server is actually bound to.
        server = panel.Panel.start(0, dir.getRoot());
        options.arabic = false;
    }

    @After
    public void close() {
        server.stop(0);
    }

    private PlayerLayer open(String url) {
        PlayerLayer layer = TestSupport.layer(host);
        layer.openFull(List.of(TestSupport.item("a", url)), 0, 0, false, null, null, null, options);
        return layer;
    }

    private String served(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Test
    public void playsToTheEndAndLeavesAsFinished() {
        PlayerLayer layer = open(served("a.wav"));
        // Waits up to 10 seconds for the layer to report an exit to the host.
        assertTrue(TestSupport.until(() -> !host.exits.isEmpty(), 10000));
        // The exit record's fifth value is checked against 2000 ms and its sixth against true.
        assertEquals(2000L, host.exits.get(0)[4]);
        assertEquals(true, host.exits.get(0)[5]);
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void aFailingUrlShowsTheErrorText() {
        PlayerLayer layer = open(served("missing.wav"));
        String text = "This content isn't playing right now.";
        assertTrue(TestSupport.until(() -> TestSupport.shows(layer, text), 10000));
        assertTrue(host.exits.isEmpty());
    }

    @Test
    public void thePreferredSubtitleLanguageIsTheOneTicked() {
        options.textLang = "en";
        // A file URI, so this case needs no server.
        PlayerLayer layer = open(new File("src/test/resources/subtitled.mp4").toURI().toString());
        TestSupport.run(1000);
        TestSupport.click(layer, "Subtitles");
        assertTrue(TestSupport.shows(layer, "✓  English"));
    }
}
