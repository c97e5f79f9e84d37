package com.obdadex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Shared by the tests: a PlayerLayer in an activity, a Host that records, media, and time. */
final class TestSupport {

    /** Records what PlayerLayer tells its host. */
    static final class Host implements PlayerLayer.Host {
        final List<String> states = new ArrayList<>();
        final List<String> categories = new ArrayList<>();
        /** Each onExit: channel, id, category, position, duration, finished. */
        final List<Object[]> exits = new ArrayList<>();

        @Override
        public void onPreviewState(String mode) {
            states.add(mode);
        }

        @Override
        public void onExit(int channel, String channelId, String category,
            long positionMs, long durationMs, boolean finished) {
            exits.add(new Object[] {channel, channelId, category, positionMs, durationMs, finished});
        }

        @Override
        public void onCategory(String categoryId) {
            categories.add(categoryId);
        }
    }

    /** A PlayerLayer filling a started activity. */
    static PlayerLayer layer(Host host) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerLayer layer = new PlayerLayer(activity, host);
        activity.setContentView(layer);
        return layer;
    }

    static PlayerLayer.Item item(String id, String url) {
        PlayerLayer.Item item = new PlayerLayer.Item();
        item.id = id;
        item.url = url;
        item.title = id;
        return item;
    }

    /** Lets [ms] of time pass, running every looper, the players' own too. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 100) {
            players();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Their threads catch up with the clock before a position is read.
        players();
    }

    /** Runs what the players' own threads have due now. */
    private static void players() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper == Looper.getMainLooper()) continue;
            try {
                shadowOf(looper).idle();
            } catch (IllegalStateException quit) {
                // A released player's thread has quit.
            }
        }
    }

    /** Runs time until [done] holds, at most [ms], giving background threads real time too. */
    static boolean until(BooleanSupplier done, long ms) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            LockSupport.parkNanos(50_000_000);
            run(100);
        }
        return done.getAsBoolean();
    }

    static void key(PlayerLayer layer, int code) {
        layer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        layer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Clicks the shown view labelled [text], or the row that holds it. */
    static void click(PlayerLayer in, String text) {
        ArrayList<View> found = new ArrayList<>();
        in.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                (view.isClickable() ? view : (View) view.getParent()).performClick();
                return;
            }
        }
        throw new AssertionError(text);
    }

    /** Whether [text] stands visible in a TextView under [view]. */
    static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        return false;
    }

    /** A silent PCM WAV of [seconds], 8 kHz, 8 bit, mono. */
    static File wav(File dir, String name, int seconds) throws IOException {
        File file = new File(dir, name);
        int size = 8000 * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + size));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(size));
            byte[] silence = new byte[size];
            java.util.Arrays.fill(silence, (byte) 0x80);
            out.write(silence);
        }
        return file;
    }
}
