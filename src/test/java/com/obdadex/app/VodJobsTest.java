/*
 * Tests PlayerLayer's VOD and general behaviour on ExoEngine, using the 200 s MP4 files that
 * panel.Panel serves from stubs/panel/data. open builds movie, series-episode or file items and
 * opens them full screen. It waits until the engine knows the duration and sends one Down key.
 * Tests then click labels, send keys and run shadow time. They read the engine's position through
 * reflection and check it against the layer's labels, the Host's exits, the visited list and
 * stored preferences.
 */
package com.obdadex.app;

import static com.obdadex.app.TestSupport.click;
import static com.obdadex.app.TestSupport.key;
import static com.obdadex.app.TestSupport.run;
import static com.obdadex.app.TestSupport.shows;
import static com.obdadex.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.media3.ui.AspectRatioFrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** PlayerLayer's VOD and general jobs on ExoEngine, with the panel stand-in's 200 s MP4s. */
@RunWith(RobolectricTestRunner.class)
public class VodJobsTest {
    private final TestSupport.Host host = new TestSupport.Host();
    private final PlayerLayer layer = TestSupport.layer(host);
    private final PlayerLayer.Options options = new PlayerLayer.Options();
    /**
     * Started in the constructor so base can be final; JUnit makes a new instance per test, so
     * each test gets its own server, stopped in close.
     */
    private final HttpServer server;
    private final String base;

    public VodJobsTest() throws Exception {
        server = panel.Panel.start(0, new File("stubs/panel/data"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        options.arabic = false;
    }

    @After
    public void close() {
        server.stop(0);
    }

    /** Opens movie 501, or as series [series] its episodes [ids] (61x in season 2), or a file URL. */
    private void open(PlayerLayer into, String series, String... ids) {
        // Ids beginning "file:" are used as the URL. Other ids become movie or series MP4 URLs on
        // the local server, depending on whether [series] is null.
        List<PlayerLayer.Item> items = new ArrayList<>();
        for (String id : ids) {
            PlayerLayer.Item item = TestSupport.item(id, id.startsWith("file:") ? id
                : base + (series == null ? "/movie" : "/series") + "/demo/demo/" + id + ".mp4");
            // A second character of '1' puts the item in season 2, as with 611 and 612; for a
            // "file:" id that character is 'i', so season 1.
            item.season = id.charAt(1) == '1' ? 2 : 1;
            // The episodes panel can then be searched and clicked by the id.
            item.subtitle = item.detail = id;
            items.add(item);
        }
        into.openFull(items, 0, 0, false, series, null, null, options);
        // A known duration shows the media is prepared; only then are the controls usable.
        assertTrue(until(() -> engine(into).duration() > 0, 10000));
        // The tests that follow click controls and send seek keys right after open returns.
        key(into, KeyEvent.KEYCODE_DPAD_DOWN);
    }

    private static PlaybackEngine engine(PlayerLayer of) {
        try {
            // Reads PlayerLayer's private engine field by name; renaming that field turns every
            // use into an AssertionError.
            Field field = PlayerLayer.class.getDeclaredField("engine");
            field.setAccessible(true);
            return (PlaybackEngine) field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private long position() {
        return engine(layer).position();
    }

    private static int resizeMode(PlayerLayer of) {
        // The AspectRatioFrameLayout is the first child of the layer's first child.
        return ((AspectRatioFrameLayout) ((ViewGroup) of.getChildAt(0)).getChildAt(0)).getResizeMode();
    }

    @Test
    public void aspectCyclesFitStretchZoomOnTheEngineAndStays() {
        open(layer, null, "501");
        // Each click moves to the next mode: Fit, then Stretch (FILL), then Zoom (ZOOM), then Fit
        // again.
        click(layer, "Aspect: Fit");
        assertTrue(shows(layer, "Aspect: Stretch"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, resizeMode(layer));
        click(layer, "Aspect: Stretch");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, resizeMode(layer));

        // A second layer opened afterwards starts in Zoom, so the choice outlives the layer that
        // made it.
        PlayerLayer next = TestSupport.layer(host);
        open(next, null, "501");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, resizeMode(next));
        click(next, "Aspect: Zoom");
        assertTrue(shows(next, "Aspect: Fit"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, resizeMode(next));
    }

    @Test
    public void dpadSeeksCommitAfterThePauseAndADragSeeksOnRelease() {
        open(layer, null, "501");
        // 5.5 s in, so the seeks below start from a known position.
        run(5500);
        long start = position();
        key(layer, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(layer, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Three Rights and one Left add up to two 10 s steps. Nothing moves at 400 ms; by 600 ms
        // the seek has committed, to start+20000 plus up to 200 ms of playback.
        key(layer, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(layer, KeyEvent.KEYCODE_DPAD_LEFT);
        run(400);
        assertTrue(position() < start + 1000);
        run(200);
        assertTrue(position() >= start + 20000 && position() <= start + 20200);

        // After the DPAD seeks, the focus is on the seek bar.
        View bar = layer.findFocus();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 5, 0));
        // While the finger is down, dragging only moves the bar. Playback goes on from about
        // start+20 s, and the engine seeks only on release.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, 5, 0));
        run(1000);
        assertTrue(position() > start + 20000 && position() < start + 22000);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 5, 0));
        // Releasing at half the bar's width seeks to half of the 200 s file, 100000 ms exactly.
        assertEquals(100000, position());
    }

    @Test
    public void playPauseTogglesAndTheControlsHideAfterFiveSecondsUnlessPaused() {
        open(layer, null, "501");
        click(layer, "Pause");
        run(100);
        long paused = position();
        // While paused, 6 s pass and the position stays put; the controls stay up and show the
        // Play label.
        run(6000);
        assertEquals(paused, position());
        assertTrue(shows(layer, "▶  Play"));
        key(layer, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Playing again, the controls are still up at 4.8 s and gone by 5.1 s, so they hide after
        // 5 s of play.
        run(4800);
        assertTrue(shows(layer, "⏸  Pause"));
        assertTrue(position() > paused + 4500);
        run(300);
        assertFalse(shows(layer, "⏸  Pause"));
    }

    @Test
    public void choosersNoticeOrOffThenBackClosesChooserControlsAndLeaves() {
        open(layer, null, "501");
        click(layer, "Subtitles");
        // Movie 501 has neither subtitle nor other audio tracks, so each chooser shows a toast
        // instead of opening.
        assertEquals("No subtitles for this title", ShadowToast.getTextOfLatestToast());
        click(layer, "Audio");
        assertEquals("No other audio for this title", ShadowToast.getTextOfLatestToast());

        // Reopens the same layer on a local file that carries an English subtitle track.
        open(layer, null, new File("src/test/resources/subtitled.mp4").toURI().toString());
        click(layer, "Subtitles");
        assertTrue(shows(layer, "✓  Off") && shows(layer, "English"));
        // Volume keys return false, leaving them to the system, even while a chooser is open.
        assertFalse(layer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Back closes the chooser, a second Back hides the controls and a third leaves.
        key(layer, KeyEvent.KEYCODE_BACK);
        assertFalse(shows(layer, "✓  Off"));
        assertTrue(shows(layer, "Subtitles"));
        assertFalse(layer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        key(layer, KeyEvent.KEYCODE_BACK);
        assertFalse(shows(layer, "Subtitles"));
        long at = position();
        key(layer, KeyEvent.KEYCODE_BACK);
        // The exit reports the position at leaving (entry 3) and not finished (entry 5).
        assertEquals(at, host.exits.get(0)[3]);
        assertEquals(false, host.exits.get(0)[5]);
        assertEquals(View.GONE, layer.getVisibility());
        WindowInsetsController bars = ((Activity) layer.getContext()).getWindow().getInsetsController();
        // Leaving must ask for every system bar to be visible again.
        assertEquals(WindowInsets.Type.systemBars(), bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    }

    @Test
    public void seriesEpisodesPanelNextCardCountdownKeepWatchingAndTheLastEnds() {
        // Series 600 holds episodes 601 and 602 in season 1 and 611 and 612 in season 2.
        open(layer, "600", "601", "602", "611", "612");
        click(layer, "Episodes");
        run(500);
        // The panel lists both seasons but only the episodes of season 1.
        assertTrue(shows(layer, "Season 1") && shows(layer, "Season 2") && shows(layer, "601"));
        assertFalse(shows(layer, "611"));
        click(layer, "602");
        assertTrue(until(() -> position() > 0, 10000));

        // After five fast-forwards and 15 s, the next card appears with its countdown at 10, while
        // the position is between 170 s and 170.7 s.
        for (int i = 0; i < 5; i++) key(layer, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        run(15000);
        assertTrue(until(() -> shows(layer, "Next episode in 10\n611"), 8000));
        assertTrue(position() >= 170000 && position() < 170700);
        // Keep watching hides the card, and 602 plays on past 180 s.
        click(layer, "Keep watching");
        run(12000);
        assertFalse(shows(layer, "Keep watching"));
        assertTrue(position() > 180000);

        // 602 runs to its end and 611 follows on its own, starting near 0.
        run(17000);
        assertTrue(until(() -> position() < 5000 && engine(layer).duration() > 0, 10000));
        for (int i = 0; i < 5; i++) key(layer, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        run(15000);
        assertTrue(until(() -> shows(layer, "Next episode in 10\n612"), 8000));
        // Nine seconds take the countdown from 10 to 1, one step per second. When it runs out, 612
        // starts without a click.
        run(9000);
        assertTrue(shows(layer, "Next episode in 1\n612"));
        assertTrue(until(() -> position() < 5000 && engine(layer).duration() > 0, 10000));
        // Seven fast-forwards take the last episode to its end. Leaving reports 612 as finished,
        // because nothing follows it.
        for (int i = 0; i < 7; i++) key(layer, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertTrue(until(() -> !host.exits.isEmpty(), 10000));
        assertEquals("612", host.exits.get(0)[1]);
        assertEquals(true, host.exits.get(0)[5]);

        // Each entry holds an item index and a position. They are 601 (index 0), 602 (index 1)
        // watched to at least 199 s, and 611 (index 2) left near 180 s when its countdown ran out.
        List<long[]> visited = layer.takeVisited();
        assertEquals(3, visited.size());
        assertEquals(0, visited.get(0)[0]);
        assertEquals(1, visited.get(1)[0]);
        assertTrue(visited.get(1)[1] >= 199000);
        assertEquals(2, visited.get(2)[0]);
        assertTrue(visited.get(2)[1] >= 180000 && visited.get(2)[1] < 181500);
    }

    @Test
    public void skipIntroJumps85sThenASeekSoonAfterIsLearnedForTheSeries() {
        open(layer, "s", "601", "602");
        // The Skip intro button is hidden for the first second and appears by 2.5 s.
        run(1000);
        assertFalse(shows(layer, "Skip intro  ⏭"));
        assertTrue(until(() -> shows(layer, "Skip intro  ⏭"), 1500));
        long at = position();
        click(layer, "Skip intro");
        assertEquals(at + 85000, position());
        long skipped = position();
        // Rewinding soon after a skip is taken as the intro's real end. With one rewind from
        // skipped, the value stored under "intro:s" in the "player" preferences is skipped minus
        // 30000; for example 86000 gives 56000.
        key(layer, KeyEvent.KEYCODE_MEDIA_REWIND);
        run(600);
        long learned = RuntimeEnvironment.getApplication().getSharedPreferences("player", 0).getLong("intro:s", 0);
        assertEquals(skipped - 30000, learned);

        // Reopened, the same series skips to the learned position instead of jumping 85 s.
        open(layer, "s", "601", "602");
        assertTrue(until(() -> shows(layer, "Skip intro  ⏭"), 3000));
        click(layer, "Skip intro");
        assertEquals(learned, position());
    }

    @Test
    public void hostPausePausesVodAndResumesThereButReloadsLive() {
        open(layer, null, "501");
        run(3000);
        // A host pause freezes a VOD title for 2 s, and on resume it plays on from the same
        // position.
        layer.onHostPause();
        run(100);
        long paused = position();
        run(2000);
        assertEquals(paused, position());
        layer.onHostResume();
        run(1000);
        assertTrue(position() > paused + 500);

        // A live preview on its own layer. After a host pause and resume it reports "loading"
        // before "playing" again, so the stream was reloaded rather than resumed.
        PlayerLayer preview = TestSupport.layer(host);
        preview.preview(TestSupport.item("101", base + "/live/demo/demo/101.ts"), new Rect(0, 0, 160, 90), options);
        assertTrue(until(() -> host.states.contains("playing"), 10000));
        // Cleared, so only the states after the resume are checked.
        host.states.clear();
        preview.onHostPause();
        preview.onHostResume();
        assertTrue(until(() -> host.states.contains("playing"), 10000));
        assertEquals("loading", host.states.get(0));
    }

    @Test
    public void labelsFollowTheLanguageAndArabicIsRightToLeft() {
        open(layer, null, "501");
        assertEquals(View.LAYOUT_DIRECTION_LTR, layer.getLayoutDirection());
        assertTrue(shows(layer, "Aspect: Fit") && shows(layer, "⏸  Pause") && shows(layer, "Subtitles"));
        // Reopened with Arabic, the layer lays out right to left and shows Arabic labels for the
        // same three controls.
        options.arabic = true;
        open(layer, null, "501");
        assertEquals(View.LAYOUT_DIRECTION_RTL, layer.getLayoutDirection());
        assertTrue(shows(layer, "أبعاد الشاشة: ملاءمة") && shows(layer, "⏸  إيقاف مؤقت")
            && shows(layer, "الترجمة"));
    }
}
