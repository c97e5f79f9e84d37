/*
 * Tests MainActivity end to end from a catalog URL. catalog writes a silent WAV and a JSON catalog
 * into a temporary folder, serves them with panel.Panel and starts the activity with the catalog
 * URL as intent data. It then waits until all three rows exist. Tests focus or click rows and
 * press keys, then check the layer mode, the status text, or the resume position kept in shared
 * preferences.
 */
package com.obdadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** MainActivity from a catalog URL: its rows, the preview, a movie that resumes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the catalog and media for each test and is removed after it.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer server;

    @After
    public void close() {
        // The server stays null when a test never calls catalog, as in aMissingCatalogSaysSo.
        if (server != null) server.stop(0);
    }

    private static MainActivity start(String url) {
        // Forces English, so the row and status texts match.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("arabic", false);
        // With a null url the intent carries no data, which the activity reports as "No catalog
        // URL.".
        if (url != null) intent.setData(Uri.parse(url));
        // setup takes the activity through create, start and resume before the test uses it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** One channel, movie and series; media named relatively. */
    private MainActivity catalog() throws Exception {
        // A 30 s file that every item in the catalog points to.
        TestSupport.wav(dir.getRoot(), "a.wav", 30);
        // Written with single quotes for readability; the replace turns them into the double
        // quotes JSON needs. "a.wav" is a relative URL, resolved against the catalog's own
        // address.
        Files.write(new File(dir.getRoot(), "c.json").toPath(), ("{'live':[{'id':'news','name':'News',"
            + "'items':[{'id':'c1','url':'a.wav','title':'One','number':'1'}]}],"
            + "'movies':[{'id':'m1','url':'a.wav','title':'Film'}],"
            + "'series':[{'id':'s1','name':'Show','episodes':[{'id':'e1','url':'a.wav'}]}]}")
            .replace('\'', '"').getBytes());
        server = panel.Panel.start(0, dir.getRoot());
        MainActivity a = start("http://127.0.0.1:" + server.getAddress().getPort() + "/c.json");
        // Live rows are keyed by category and item id, as in "news/c1"; movie and series rows are
        // keyed by their id alone.
        assertTrue(TestSupport.until(() -> a.rows.size() == 3, 30000));
        return a;
    }

    @Test
    public void showsTheCatalogsRows() throws Exception {
        MainActivity a = catalog();
        assertEquals("1  One", a.rows.get("news/c1").getText().toString());
        assertEquals("Film", a.rows.get("m1").getText().toString());
        assertEquals("Show", a.rows.get("s1").getText().toString());
    }

    /** The box says loading from the focus on until the host hears "playing". */
    @Test
    public void focusOnAChannelPreviewsItAndElsewhereStops() throws Exception {
        MainActivity a = catalog();
        a.rows.get("news/c1").requestFocus();
        // An empty state text means the loading message was cleared, which happens once the host
        // hears "playing".
        assertTrue(TestSupport.until(() -> a.layer.mode() == PlayerLayer.MODE_PREVIEW && a.state.length() == 0,
            30000));
        a.rows.get("m1").requestFocus();
        TestSupport.run(200);
        assertEquals(PlayerLayer.MODE_HIDDEN, a.layer.mode());
    }

    /** Paused at once, 10 s on, left; opened again it starts there. */
    @Test
    public void aMovieLeftPartWayResumesThere() throws Exception {
        MainActivity a = catalog();
        for (int i = 0; i < 2; i++) {
            // Each pass opens the movie and pauses it at once, so its position does not move while
            // time runs.
            a.rows.get("m1").performClick();
            TestSupport.key(a.layer, KeyEvent.KEYCODE_MEDIA_PAUSE);
            TestSupport.run(1000);
            // Only the first pass seeks: one Right moves 10 s. The second pass must then find
            // 10000 because it reopened there, not because it seeked.
            if (i == 0) press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
            TestSupport.run(1000);
            // The first Back hides the controls and the second leaves the player.
            press(a, KeyEvent.KEYCODE_BACK);
            press(a, KeyEvent.KEYCODE_BACK);
            assertEquals(PlayerLayer.MODE_HIDDEN, a.layer.mode());
            // A default of -1 would show that no position was stored for m1.
            assertEquals(10000, a.getSharedPreferences("resume", 0).getLong("pos:m1", -1));
        }
    }

    @Test
    public void aMissingCatalogSaysSo() {
        assertEquals("No catalog URL.", start(null).status.getText().toString());
        // A file URI to a file that was never written.
        MainActivity a = start(new File(dir.getRoot(), "none.json").toURI().toString());
        assertTrue(TestSupport.until(() -> a.status.getText().toString().startsWith("Can't read the catalog: "),
            30000));
    }

    private static void press(MainActivity a, int code) {
        // Sent through the activity rather than straight to the layer, so the activity's own key
        // handling is part of the test.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
