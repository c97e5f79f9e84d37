/*
 * Runs PlayerLayer with options.engine set to "vlc" on a local WAV file, opened through a file
 * URI. One test plays a 2 s file to its end and checks the finished exit and the hidden layer. The
 * other opens a file that does not exist and checks that the error text shows with no exit.
 */
package com.obdadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** VlcEngine under PlayerLayer, on the LibVLC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VlcEngineTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final TestSupport.Host host = new TestSupport.Host();

    private PlayerLayer open(File file) {
        // A new layer for each call, all reporting to the same Host.
        PlayerLayer layer = TestSupport.layer(host);
        PlayerLayer.Options options = new PlayerLayer.Options();
        options.engine = "vlc";
        options.arabic = false;
        // One item at index 0, whose URL is the file's URI.
        layer.openFull(List.of(TestSupport.item("a", file.toURI().toString())), 0, 0, false,
            null, null, null, options);
        return layer;
    }

    @Test
    public void playsToTheEndAndLeavesAsFinished() throws Exception {
        PlayerLayer layer = open(TestSupport.wav(dir.getRoot(), "a.wav", 2));
        // No exit after 1.5 s of a 2 s file. By the end of the later wait, at most 1 s more, the
        // end has been reached and reported.
        TestSupport.run(1500);
        assertTrue(host.exits.isEmpty());
        assertTrue(TestSupport.until(() -> !host.exits.isEmpty(), 1000));
        // Entry 4 is the duration, 2000 ms for the 2 s file; entry 5 marks the exit as finished.
        assertEquals(2000L, host.exits.get(0)[4]);
        assertEquals(true, host.exits.get(0)[5]);
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void aMissingFileShowsTheErrorText() {
        PlayerLayer layer = open(new File(dir.getRoot(), "missing.wav"));
        String text = "This content isn't playing right now.";
        assertTrue(TestSupport.until(() -> TestSupport.shows(layer, text), 1000));
        // The error is shown in the layer; it does not make the player leave.
        assertTrue(host.exits.isEmpty());
    }
}
