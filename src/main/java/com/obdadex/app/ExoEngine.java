/*
 * Wraps a media3 ExoPlayer behind PlaybackEngine. Its picture and captions sit in one
 * AspectRatioFrameLayout that the caller places. The constructor fixes the HTTP user agent and the
 * preferred languages. One Player.Listener turns the player's state, error, size and cue events
 * into the engine Listener's calls and into view updates. Track ids handed out by tracks() are
 * positions in the player's current track groups, and selectTrack() reads them back the same way.
 */
package com.obdadex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The default engine: androidx.media3 ExoPlayer, HLS and progressive streams by URL. */
final class ExoEngine implements PlaybackEngine {

    /** setAspect's 0 fit, 1 stretch, 2 zoom. */
    private static final int[] RESIZE = {AspectRatioFrameLayout.RESIZE_MODE_FIT,
        AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};

    /**
     * The one player for this engine's whole life; release() ends it and nothing here rebuilds it.
     */
    private final ExoPlayer player;
    private final AspectRatioFrameLayout frame;
    /**
     * Picks the language that label() uses for track names.
     */
    private final boolean arabic;
    private Listener listener;

    /**
     * audioLang and textLang must not be null; an empty string sets no preference and leaves the
     * choice to the player.
     */
    ExoEngine(Context context, String audioLang, String textLang, boolean arabic, boolean live) {
        this.arabic = arabic;
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent(PlayerLayer.USER_AGENT);
        // DefaultDataSource serves file and content URIs itself and sends network URIs through the
        // http factory, so local files and streams play alike.
        player = new ExoPlayer.Builder(context)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(context, http)))
            .build();
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setPreferredAudioLanguage(audioLang.isEmpty() ? null : audioLang)
            .setPreferredTextLanguage(textLang.isEmpty() ? null : textLang).build());

        // The subtitles view is added after the video, so it draws on top and spans the same area.
        frame = new AspectRatioFrameLayout(context);
        // A TextureView moves and clips like any other view, as the preview rect needs.
        TextureView video = new TextureView(context);
        SubtitleView subtitles = new SubtitleView(context);
        frame.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        frame.addView(subtitles, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        player.setVideoTextureView(video);
        // The listener field is read at each event, so setListener may come before or after load,
        // and events are dropped while it is null.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Player's BUFFERING, READY, ENDED are 2, 3, 4.
                if (listener != null && state != Player.STATE_IDLE) listener.onState(state - 1);
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                // Only a live engine recovers here; for VOD the same code reaches onError like any
                // other failure.
                if (live && e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // Fell behind the live window: back to the live edge.
                    player.seekToDefaultPosition();
                    player.prepare();
                    return;
                }
                if (listener != null) listener.onError();
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                // The display ratio counts non-square pixels, e.g. 1440x1080 with pixel ratio 4/3
                // gives 1440 × 1.333 / 1080 ≈ 1.78; it is 0 while the size is unknown.
                frame.setAspectRatio(size.height == 0 ? 0
                    : size.width * size.pixelWidthHeightRatio / size.height);
            }

            @Override
            public void onCues(CueGroup cues) {
                subtitles.setCues(cues.cues);
            }
        });
    }

    @Override
    public void load(String url, long startMs) {
        // Without a start, VOD plays from 0 and live from the edge.
        player.setMediaItem(MediaItem.fromUri(url), startMs > 0 ? startMs : C.TIME_UNSET);
        player.prepare();
        player.play();
    }

    @Override
    public boolean isPlaying() {
        // Play-when-ready, not actual playback, so this is true while buffering.
        return player.getPlayWhenReady();
    }

    @Override
    public void setPlaying(boolean playing) {
        player.setPlayWhenReady(playing);
    }

    @Override
    public long position() {
        return player.getCurrentPosition();
    }

    @Override
    public long duration() {
        // While the length is unknown this is C.TIME_UNSET, a negative value, which fits the
        // interface's "0 or less".
        return player.getDuration();
    }

    @Override
    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public View view() {
        return frame;
    }

    @Override
    public void setAspect(int aspect) {
        // aspect must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
        frame.setResizeMode(RESIZE[aspect]);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Ids are "group:track" in the player's current tracks. */
    @Override
    public List<Track> tracks(int type) {
        List<Track> out = new ArrayList<>();
        List<Tracks.Group> groups = player.getCurrentTracks().getGroups();
        // g counts every group, including skipped ones, so "g:t" indexes the full list; e.g.
        // groups [video, audio, audio] give the second audio group's first track the id "2:0".
        for (int g = 0; g < groups.size(); g++) {
            Tracks.Group group = groups.get(g);
            if (group.getType() != trackType(type)) continue;
            for (int t = 0; t < group.length; t++) {
                // Unsupported tracks get no id, so they are never offered.
                if (!group.isTrackSupported(t)) continue;
                out.add(new Track(g + ":" + t, label(group.getTrackFormat(t)),
                    group.isTrackSelected(t)));
            }
        }
        return out;
    }

    @Override
    public void selectTrack(int type, String id) {
        TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(trackType(type), id == null);
        if (id != null) {
            String[] at = id.split(":");
            // The id is only valid while the current tracks are those it came from; "2:0" is group
            // 2, track 0.
            Tracks.Group group = player.getCurrentTracks().getGroups().get(Integer.parseInt(at[0]));
            // One override per type replaces any earlier choice for that type.
            params.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(),
                Integer.parseInt(at[1])));
        }
        player.setTrackSelectionParameters(params.build());
    }

    @Override
    public int[] videoSize() {
        VideoSize size = player.getVideoSize();
        return new int[] {size.width, size.height};
    }

    /** PlayerLayer's 1 audio, 2 subtitles as media3 track types. */
    private static int trackType(int type) {
        // Any type other than 1 maps to text.
        return type == 1 ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
    }

    /** The track's own label, else its language's name. */
    private String label(Format format) {
        if (format.label != null) return format.label;
        // e.g. "en" gives "English", or its Arabic name when arabic is set; with neither a label
        // nor a language the name is empty.
        return format.language == null ? "" : Locale.forLanguageTag(format.language)
            .getDisplayLanguage(arabic ? new Locale("ar") : Locale.ENGLISH);
    }
}
