/*
 * Tests PlayerLayer's live-TV behaviour. Each test plays streams from a local HTTP server, which
 * panel.Panel starts over the stubs/panel/data directory. A shadow H.264 codec lets ExoPlayer
 * decode the transport streams under Robolectric. Each test builds channels with ch, opens them
 * through preview or openFull, and sends keys with press or TestSupport.key. It advances time with
 * TestSupport.run and until, then checks what the layer shows and what the recording Host
 * received. serve must run before any call to ch or url, because url reads the server's port.
 */
package com.obdadex.app;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** PlayerLayer's live jobs on ExoEngine, streams from the panel stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
    /**
     * Variant labels, taken by position in ch: the first variant gets 1080p, the second 720p and
     * the third 480p, so a channel can name at most three variants.
     */
    private static final String[] LABELS = {"1080p", "720p", "480p"};
    /**
     * JUnit builds a new instance for each test, so each test gets its own Host and its own
     * PlayerLayer in a freshly started activity.
     */
    private final TestSupport.Host host = new TestSupport.Host();
    private final PlayerLayer layer = TestSupport.layer(host);
    /**
     * Shared by each open in a test; the Arabic case changes it and then reopens on the same
     * layer.
     */
    private final PlayerLayer.Options options = new PlayerLayer.Options();
    /**
     * Assigned in serve and stopped in close, so each test has its own server on a fresh port.
     */
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Every test starts in English, so the label texts the assertions look for match.
        options.arabic = false;
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = panel.Panel.start(0, new File("stubs/panel/data"));
        // An H.264 decoder that passes samples through, so ExoPlayer learns the video size.
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[0]).build())
            .build());
        // The two numbers are the codec's buffer sizes, and the lambda copies each input buffer to
        // the output unchanged.
        ShadowMediaCodec.addDecoder("avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        // ExoPlayer caches the decoders it has looked up, so the cache is cleared for the codec
        // added above to be found.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @After
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    @Test
    public void fullScreenFromThePreviewKeepsTheStreamAndShowsTheStrip() throws Exception {
        // Counts requests for 101.ts, to prove that going full screen reuses the stream rather
        // than fetching it again.
        AtomicInteger asked = new AtomicInteger();
        byte[] ts = Files.readAllBytes(new File("stubs/panel/data/live/demo/demo/101.ts").toPath());
        // HttpServer picks the context with the longest matching path, so this handler answers
        // this one file in place of the panel's own.
        server.createContext("/live/demo/demo/101.ts", x -> {
            asked.incrementAndGet();
            x.sendResponseHeaders(200, ts.length);
            x.getResponseBody().write(ts);
            x.close();
        });
        PlayerLayer.Item news = ch("101", "1", "Obda News");
        news.group = "News";
        // Starts the channel as a 320×180 preview; the Host records "playing" once the engine
        // reports it.
        layer.preview(news, new Rect(0, 0, 320, 180), options);
        // Playback in this test is checked only after the engine's TextureView has been given a
        // surface.
        surface();
        assertTrue(TestSupport.until(() -> host.states.contains("playing"), 10000));
        // Request count once the preview plays; the full-screen steps below must not raise it.
        int loads = asked.get();
        // Opens the same channel full screen, at index 0 of a one-item list.
        layer.openFull(List.of(news), 0, 0, true, null, null, null, options);
        // Info shows the strip again, with the size the engine has.
        assertTrue(TestSupport.until(() -> {
            // Info is sent on every pass of the wait, so the strip is shown again until it carries
            // the engine's size.
            TestSupport.key(layer, KEYCODE_INFO);
            return TestSupport.shows(layer, "SD (96×54)");
        }, 10000));
        assertTrue(TestSupport.shows(layer, "1   Obda News") && TestSupport.shows(layer, "News"));
        // Back goes to the preview, still playing the same stream.
        press(KEYCODE_BACK);
        assertEquals(PlayerLayer.MODE_PREVIEW, layer.mode());
        // An unchanged count means no new request for 101.ts was made while switching modes.
        assertEquals(loads, asked.get());
    }

    @Test
    public void surfingWrapsAndTypedDigitsJumpAfterThePauseUnlessBackClearsThem() {
        // Opens at index 2, the last of three channels.
        open(List.of(ch("101", "1", "Obda News"), ch("102", "2", "Weather Now"), ch("210", "4", "Sport Two")),
            2, null, null);
        // Down from the last channel wraps to the first, and Up from there wraps back to the last.
        press(KEYCODE_DPAD_DOWN);
        assertTrue(TestSupport.shows(layer, "1   Obda News"));
        press(KEYCODE_DPAD_UP);
        assertTrue(TestSupport.shows(layer, "4   Sport Two"));

        // Typing the number 2 jumps to the channel numbered "2". It has not jumped after 1400 ms
        // but has by 1600 ms, so the pause ends between the two.
        TestSupport.key(layer, KEYCODE_2);
        TestSupport.run(1400);
        assertFalse(TestSupport.shows(layer, "2   Weather Now"));
        TestSupport.run(200);
        assertTrue(TestSupport.shows(layer, "2   Weather Now"));

        // A typed digit shows on screen until the jump. Back clears it, and no jump or exit
        // follows even after 2000 ms.
        press(KEYCODE_1);
        assertTrue(TestSupport.shows(layer, "1"));
        press(KEYCODE_BACK);
        assertFalse(TestSupport.shows(layer, "1"));
        TestSupport.run(2000);
        assertTrue(host.exits.isEmpty());
        // A second Back leaves. The exit reports index 1 and id 102, the channel that digit 2
        // jumped to.
        press(KEYCODE_BACK);
        assertEquals("[1, 102]", exit(2));
    }

    @Test
    public void channelPanelAsksOnceForAnotherCategoryAndPickingMakesItThePlayingList() {
        List<PlayerLayer.Item> news = List.of(ch("101", "1", "Obda News"), ch("102", "2", "Weather Now"));
        List<PlayerLayer.Category> all = List.of(new PlayerLayer.Category("news", "News"),
            new PlayerLayer.Category("sports", "Sports"));
        // Opens on the news list, with both categories offered and "news" as the current one.
        open(news, 0, all, "news");
        // Center opens the channel panel, and Left moves the focus into the category column.
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_LEFT);
        // Sports, News, Sports at once: one question, 200 ms after the last.
        for (int code : new int[] {KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN}) TestSupport.key(layer, code);
        // At 100 ms after the last key nothing has been asked. By 300 ms exactly one request has
        // been made, for the category the focus rests on.
        TestSupport.run(100);
        assertTrue(host.categories.isEmpty());
        TestSupport.run(200);
        assertEquals(List.of("sports"), host.categories);

        // Answers the request as a host would, with the sports channels.
        layer.setCategoryItems("sports", List.of(ch("202", "3", "Sport One"), ch("210", "4", "Sport Two")));
        TestSupport.run(100);
        assertTrue(TestSupport.shows(layer, "Sport One"));
        // Right moves to the channel column and Center picks Sport One, making sports the playing
        // list. Down surfs to Sport Two and Back leaves, so the exit reports index 1, id 210 and
        // category sports.
        press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_BACK);
        assertEquals("[1, 210, sports]", exit(3));

        // In Arabic the panel is mirrored: right goes to the categories, left back to the channels.
        options.arabic = true;
        // Reopens on the same layer with options now set to Arabic.
        open(news, 0, all, "news");
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT);
        assertEquals("News", focused());
        press(KEYCODE_DPAD_LEFT);
        assertEquals("Obda News", focused());
    }

    @Test
    public void anErrorOnAVariantStepsDownAndTheChooserListsAutoAndTheVariants() {
        // The top variant, 201.ts, is missing; 202.ts is 128×72, 203.ts 96×54.
        open(List.of(ch("201", "3", "Sport One", "201", "202", "203")), 0, null, null);
        surface();
        // Before the 10 s stall could step down too.
        assertTrue(TestSupport.until(() -> ShadowToast.getTextOfLatestToast() != null, 9000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("switched to 720p"));
        // The strip, shown again, takes the size of the stream when it gets ready.
        TestSupport.key(layer, KEYCODE_INFO);
        assertTrue(TestSupport.until(() -> TestSupport.shows(layer, "SD (128×72)"), 3000));

        // Center brings up the controls, whose quality button names the current choice, Auto, and
        // the variant in use.
        press(KEYCODE_DPAD_CENTER);
        TestSupport.click(layer, "Quality: Auto · 720p");
        TestSupport.run(100);
        // Each row is checked alone so a failure names the row; the tick marks Auto as the current
        // choice.
        for (String row : new String[] {"✓  Auto", "1080p", "720p", "480p"}) {
            assertTrue(row, TestSupport.shows(layer, row));
        }
    }

    @Test
    public void aLongStallStepsDownToo() {
        // 209.ts never answers: the engine stays buffering. Three short stalls can't be made to happen
        // on these 3 s files through a real ExoPlayer, so the 10 s stall stands for the stall path.
        server.createContext("/live/demo/demo/209.ts", x -> { });
        open(List.of(ch("209", "3", "Sport One", "209", "202")), 0, null, null);
        // No toast at 9.5 s but one by 10.5 s, so the stall limit falls between the two.
        TestSupport.run(9500);
        assertNull(ShadowToast.getTextOfLatestToast());
        TestSupport.run(1000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("switched to 720p"));
    }

    /** A channel of the panel's data; [variants] name its quality streams, top first. */
    private PlayerLayer.Item ch(String id, String number, String title, String... variants) {
        // The channel's id and its main URL both come from id; its variants are added in the order
        // given, labelled from LABELS.
        PlayerLayer.Item item = TestSupport.item(id, url(id));
        item.number = number;
        item.title = title;
        for (int i = 0; i < variants.length; i++) {
            item.variants.add(new PlayerLayer.Variant(LABELS[i], url(variants[i]), 0));
        }
        return item;
    }

    private String url(String id) {
        // Every stream lives under /live/demo/demo/ on the local server; this needs serve to have
        // run.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/demo/demo/" + id + ".ts";
    }

    private void open(List<PlayerLayer.Item> items, int at, List<PlayerLayer.Category> all, String category) {
        // Only the item list, the start index, the categories and the current category vary
        // between tests; the other arguments are fixed.
        layer.openFull(items, at, 0, true, null, all, category, options);
    }

    /** Each key, then time for what it posts. */
    private void press(int... codes) {
        // The 100 ms after each key lets work the key posted, such as focus moves, run before the
        // next key.
        for (int code : codes) {
            TestSupport.key(layer, code);
            TestSupport.run(100);
        }
    }

    /** Gives the engine's TextureView a surface, as a window would. */
    private void surface() {
        // Walks the layer's first child three levels down, so this breaks if the video view moves
        // in the tree.
        TextureView video = (TextureView) ((ViewGroup) ((ViewGroup) layer.getChildAt(0)).getChildAt(0)).getChildAt(0);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
    }

    /** The name in the focused panel row. */
    private String focused() {
        // Child 2 of the focused row holds the name; the casts fail if the focus is not on such a
        // row.
        return ((TextView) ((ViewGroup) layer.findFocus()).getChildAt(2)).getText().toString();
    }

    private String exit(int facts) {
        // The first exit's facts, cut to the first [facts] entries; the call throws if the host
        // has recorded no exit yet.
        return Arrays.toString(Arrays.copyOf(host.exits.get(0), facts));
    }
}
