/*
 * Stand-in for LibVLC's org.videolan.libvlc.MediaPlayer (native code that can't run on the JVM), on the
 * test class path only. It plays nothing: it opens the media (an unreadable file or an HTTP error gives
 * EncounteredError), sends Opening, Buffering and Playing, keeps time by the clock while playing (held
 * while paused), knows the length where javax.sound.sampled reads it (WAV; else 0, as live), sends
 * EndReached there, and has no tracks. Events come on the main thread, as LibVLC's do.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class MediaPlayer {

    public static class Event extends AbstractVLCEvent {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;

        private final float buffering;

        Event(int type, float buffering) {
            super(type);
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    public static class TrackDescription {
        public final int id;
        public final String name;

        private TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final LibVLC libVlc;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = this::end;
    private EventListener listener;
    /** The opened media, null when none opened. */
    private Uri media;
    private long length;
    /** The time while not playing; while playing, the uptime at which time 0 was. */
    private long time;
    private long zero;
    private boolean playing;

    public MediaPlayer(ILibVLC libVlc) {
        this.libVlc = (LibVLC) libVlc;
    }

    /** Nothing to draw: no picture is made. */
    public void attachViews(VLCVideoLayout layout, DisplayManager displays, boolean subtitles, boolean texture) {
    }

    public void setVideoScale(ScaleType type) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void play(Uri uri) {
        stop();
        send(Event.Opening);
        try {
            length = open(uri);
        } catch (IOException e) {
            send(Event.EncounteredError);
            return;
        }
        media = uri;
        // The buffer fills at once: nothing is read.
        send(Event.Buffering, 0f);
        send(Event.Buffering, 100f);
        play();
    }

    /** Its length in ms where the JDK reads it, else 0. */
    private long open(Uri uri) throws IOException {
        URLConnection connection = new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", libVlc.userAgent);
        try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
            AudioInputStream audio = AudioSystem.getAudioInputStream(in);
            return (long) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
        } catch (UnsupportedAudioFileException e) {
            return 0;
        }
    }

    public void play() {
        if (media == null || playing) return;
        playing = true;
        run();
        send(Event.Playing);
    }

    public void pause() {
        if (!playing) return;
        time = getTime();
        playing = false;
        handler.removeCallbacks(end);
    }

    public void stop() {
        pause();
        media = null;
        time = 0;
        length = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return playing ? SystemClock.uptimeMillis() - zero : time;
    }

    public long getLength() {
        return length;
    }

    public long setTime(long time) {
        this.time = time;
        if (playing) run();
        return time;
    }

    /** Plays on from [time]. */
    private void run() {
        zero = SystemClock.uptimeMillis() - time;
        handler.removeCallbacks(end);
        if (length > 0) handler.postAtTime(end, zero + length);
    }

    private void end() {
        pause();
        time = length;
        send(Event.EndReached);
    }

    private void send(int type) {
        send(type, 0f);
    }

    private void send(int type, float buffering) {
        handler.post(() -> {
            if (listener != null) listener.onEvent(new Event(type, buffering));
        });
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public int getAudioTrack() {
        return -1;
    }

    public int getSpuTrack() {
        return -1;
    }

    public boolean setAudioTrack(int index) {
        return false;
    }

    public boolean setSpuTrack(int index) {
        return false;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public void release() {
        stop();
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
