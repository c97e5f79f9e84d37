/*
 * Puts LibVLC behind PlaybackEngine. Preferred languages and the user agent go to the LibVLC
 * instance when it is built. Its MediaPlayer draws into a VLCVideoLayout, which view() returns.
 * Player events become the engine Listener's calls: repeated buffering updates are reduced to one
 * start and one end per fill, and track ids are LibVLC's numeric ids as strings.
 */
package com.obdadex.app;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.util.ArrayList;
import java.util.List;

/** The second engine: LibVLC. [live] needs nothing of it: LibVLC finds a live stream by itself. */
final class VlcEngine implements PlaybackEngine {

    /** setAspect's 0 fit, 1 stretch, 2 zoom. */
    private static final MediaPlayer.ScaleType[] SCALES = {MediaPlayer.ScaleType.SURFACE_BEST_FIT,
        MediaPlayer.ScaleType.SURFACE_FILL, MediaPlayer.ScaleType.SURFACE_FIT_SCREEN};

    /**
     * Owns the native instance; release() frees it after the player that uses it.
     */
    private final LibVLC libVlc;
    private final MediaPlayer player;
    private final VLCVideoLayout layout;
    private Listener listener;
    /** A fill is under way: its Buffering events are reported once, 1 as it starts, 2 when full. */
    private boolean filling;

    /**
     * Empty languages add no option, leaving LibVLC's own choice.
     */
    VlcEngine(Context context, String audioLang, String textLang, boolean live) {
        List<String> options = new ArrayList<>();
        if (!audioLang.isEmpty()) options.add("--audio-language=" + audioLang);
        if (!textLang.isEmpty()) options.add("--sub-language=" + textLang);
        libVlc = new LibVLC(context, options);
        libVlc.setUserAgent(PlayerLayer.USER_AGENT, PlayerLayer.USER_AGENT);
        player = new MediaPlayer(libVlc);
        layout = new VLCVideoLayout(context);
        // The player draws into layout, so view() only has to hand that layout out.
        player.attachViews(layout, null, true, false);
        // LibVLC delivers its events on the main thread.
        player.setEventListener(event -> {
            if (listener == null) return;
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    // e.g. updates 20, 60, 100, 100: 20 sets filling and reports 1, 60 is skipped,
                    // the first 100 clears filling and reports 2, and the second 100 is skipped.
                    boolean full = event.getBuffering() >= 100f;
                    if (full == filling) {
                        filling = !full;
                        listener.onState(full ? 2 : 1);
                    }
                    break;
                case MediaPlayer.Event.Playing:
                    // Playing reports ready even without a buffering event before it.
                    listener.onState(2);
                    break;
                case MediaPlayer.Event.EndReached:
                    listener.onState(3);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    listener.onError();
                    break;
            }
        });
    }

    @Override
    public void load(String url, long startMs) {
        // Each new load starts from no fill, so its first partial buffering reports 1 again.
        filling = false;
        player.play(Uri.parse(url));
        // The start position is set just after play starts, not passed with the media.
        if (startMs > 0) player.setTime(startMs);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void setPlaying(boolean playing) {
        if (playing) player.play();
        else player.pause();
    }

    @Override
    public long position() {
        return player.getTime();
    }

    @Override
    public long duration() {
        return player.getLength();
    }

    @Override
    public void seekTo(long positionMs) {
        player.setTime(positionMs);
    }

    @Override
    public void stop() {
        player.stop();
    }

    /** The player lets go of its media and views with it. */
    @Override
    public void release() {
        // The player goes first, while the LibVLC instance it was made from is still alive.
        player.release();
        libVlc.release();
    }

    @Override
    public View view() {
        return layout;
    }

    @Override
    public void setAspect(int aspect) {
        // aspect must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
        player.setVideoScale(SCALES[aspect]);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public List<Track> tracks(int type) {
        // Type 1 is audio; any other type reads subtitle tracks.
        MediaPlayer.TrackDescription[] all = type == 1 ? player.getAudioTracks() : player.getSpuTracks();
        int current = type == 1 ? player.getAudioTrack() : player.getSpuTrack();
        List<Track> out = new ArrayList<>();
        // None at all is null; id -1 is LibVLC's own "Disable".
        if (all == null) return out;
        for (MediaPlayer.TrackDescription t : all) {
            // Ids are LibVLC's numbers as decimal strings, which selectTrack parses back.
            if (t.id != -1) out.add(new Track(String.valueOf(t.id), t.name, t.id == current));
        }
        return out;
    }

    @Override
    public void selectTrack(int type, String id) {
        // A null id becomes -1, LibVLC's disable; it turns off audio as well as subtitles,
        // depending on the type.
        int track = id == null ? -1 : Integer.parseInt(id);
        if (type == 1) player.setAudioTrack(track);
        else player.setSpuTrack(track);
    }

    @Override
    public int[] videoSize() {
        IMedia.VideoTrack video = player.getCurrentVideoTrack();
        // Without a current video track the size is {0, 0}.
        return video == null ? new int[2] : new int[] {video.width, video.height};
    }
}
