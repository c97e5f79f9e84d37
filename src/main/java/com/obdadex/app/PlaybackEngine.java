package com.obdadex.app;

import android.view.View;

import java.util.List;

/** What PlayerLayer needs of a player; ExoEngine and VlcEngine supply it. */
interface PlaybackEngine {

    /** Stream events, on the main thread. */
    interface Listener {
        /** 1 buffering, 2 ready, 3 ended. */
        void onState(int state);

        void onError();
    }

    /** An audio or subtitle track; [id] is what selectTrack takes. */
    final class Track {
        final String id;
        final String label;
        final boolean selected;

        Track(String id, String label, boolean selected) {
            this.id = id;
            this.label = label;
            this.selected = selected;
        }
    }

    /** Open [url] and play it from [startMs]; 0 plays from the start, or live from the edge. */
    void load(String url, long startMs);

    boolean isPlaying();

    void setPlaying(boolean playing);

    long position();

    /** 0 or less while unknown, as for live streams. */
    long duration();

    void seekTo(long positionMs);

    void stop();

    void release();

    /** The view that shows the picture. */
    View view();

    /** 0 fit, 1 stretch, 2 zoom. */
    void setAspect(int aspect);

    /** null clears it. */
    void setListener(Listener listener);

    /** 1 audio, 2 subtitles. */
    List<Track> tracks(int type);

    /** A null id turns subtitles off. */
    void selectTrack(int type, String id);

    /** {width, height}, zeros while unknown. */
    int[] videoSize();
}
